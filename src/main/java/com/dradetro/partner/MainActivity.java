/*
 * Runs the main screen: a navigation drawer whose entries swap fragments into one frame container
 * or open other activities. onCreate reads the user type, phone number and user id from the
 * "parking_partner" preferences, shows or hides drawer sections by user type, fills the drawer
 * header from the local database, starts device registration and chooses the first fragment from
 * an intent extra, saved state or the owner's spot count. onResume reads a one-shot
 * "ForwardAction" preference to redirect to a fragment. menuItemFlag links createMenuFragment to
 * onBackPressed, so back first returns to the spot list before leaving the activity.
 */
package com.dradetro.partner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.dradetro.partner.fragment.DashboardFragment;
import com.dradetro.partner.fragment.ReportListFragment;
import com.dradetro.partner.fragment.SpotBookingHistoryFragment;
import com.dradetro.partner.fragment.SpotBookingListFragment;
import com.dradetro.partner.fragment.SpotListFragment;
import com.dradetro.partner.fragment.StuffListFragment;
import com.dradetro.partner.listener.RegisterSuccessListener;
import com.dradetro.partner.object.ParkingSpotsObject;
import com.dradetro.partner.object.UsersObject;
import com.dradetro.partner.popup.LogoutPopup;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.volley.RegisterUserDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Activity that handles drawer clicks itself and receives the device-registration result through
 * RegisterSuccessListener.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, RegisterSuccessListener {

    private Activity activity;
    private UsersObject usersObject;
    private MyDatabaseManager myDB;
    private DashboardFragment dashboardFragment;
    private SpotListFragment spotListFragment;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private ImageView navUserImage, navEdit;
    private TextView navUserName, navUserEmail;
    private TextView tvFaq, tvAbout;
    private LinearLayout layout_nav_parent;
    private LinearLayout navSpotList, navBookingHistory, navStuffList, navBookingList, navReportList, navLogout;
    private LinearLayout layout_nav_section_1, layout_nav_section_2, layout_nav_section_3;
    private SharedPreferences sharedPreferences;
    private Intent intent;
    private SharedPreferences.Editor editor;
    private Fragment fragment = null;
    private Bundle receivedBundle;
    private String mPhoneNumber = "";
    private boolean isLogout = false;
    int flag = -1;
    private ProgressDialog progressDialog;
    /**
     * Set by createMenuFragment and cleared by onBackPressed; while true, back shows the spot list
     * instead of finishing the activity.
     */
    private boolean menuItemFlag = false;
    /**
     * Read once in onCreate from preferences; -1 when unset, which matches neither user type, so
     * drawer sections keep their layout defaults and loadDashboard shows nothing.
     */
    private int userType = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu stays empty;
        // invalidateOptionsMenu in createMenuFragment calls this again.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // sharedPreferences and editor are set in onCreate, which always runs before the first
        // onResume; an empty default matches neither action.
        String action = sharedPreferences.getString("ForwardAction", "");
        if (action.equals("SpotListFragment")) {
            showLog("switchTo:SpotListFragment");
            // The key is removed before switching, so the redirect happens once rather than on
            // every later resume.
            editor.remove("ForwardAction");
            editor.apply();
            loadDashboard();
        }else if(action.equals("ReportList")){
            showLog("switchTo:ReportList");
            editor.remove("ForwardAction");
            editor.apply();
            createMenuFragment(AppGlobal.MENU_REPORT_LIST);
        }
    }

    /**
     * The editor is created once here and kept in a field; the code that uses it calls apply, so
     * lint's missing-commit warning does not apply.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_dashboard));
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorTxtGreen));
        setSupportActionBar(toolbar);

        myDB = MyDatabaseManager.getInstance(getApplicationContext());
        sharedPreferences = getSharedPreferences("parking_partner", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        progressDialog = new ProgressDialog(this);
        dashboardFragment = new DashboardFragment();
        spotListFragment = new SpotListFragment();

        // The user type decides which drawer sections are shown and which fragment loadDashboard
        // opens first.
        userType = sharedPreferences.getInt("user_type", -1);

        // In non-debug builds copyAppDb returns at once; an IOException is printed and startup
        // continues.
        try {
            copyAppDb();
        } catch (IOException e) {
            e.printStackTrace();
        }


        navUserImage = findViewById(R.id.nav_user_image);
        navUserName = findViewById(R.id.nav_user_name);
        navUserEmail = findViewById(R.id.nav_user_email);
        navEdit = findViewById(R.id.nav_edit);

        navSpotList = findViewById(R.id.nav_spot_list);
        navBookingHistory = findViewById(R.id.nav_booking_history);
        navBookingList = findViewById(R.id.nav_booking_list);
        navStuffList = findViewById(R.id.nav_stuff_list);
        navReportList = findViewById(R.id.nav_report_list);
        navLogout = findViewById(R.id.nav_logout);

        layout_nav_parent = findViewById(R.id.layout_nav_parent);
        layout_nav_section_1 = findViewById(R.id.layout_nav_section_1);
        layout_nav_section_2 = findViewById(R.id.layout_nav_section_2);
        layout_nav_section_3 = findViewById(R.id.layout_nav_section_3);

        tvFaq = findViewById(R.id.tvFaq);
        tvAbout = findViewById(R.id.tvAbout);

        navSpotList.setOnClickListener(this);
        navBookingHistory.setOnClickListener(this);
        navBookingList.setOnClickListener(this);
        navStuffList.setOnClickListener(this);
        navReportList.setOnClickListener(this);
        navLogout.setOnClickListener(this);
        navEdit.setOnClickListener(this);
        tvFaq.setOnClickListener(this);
        tvAbout.setOnClickListener(this);


        // Staff lose drawer sections 1 and 3, owners see all three sections; section 2 is never
        // hidden here.
        if (userType == AppGlobal.SPOT_STUFF) {
            hideItem();
        } else if (userType == AppGlobal.SPOT_OWNER) {
            showItem();
        }

        // The registration helper gets this activity, which also implements
        // RegisterSuccessListener for the outcome.
        new RegisterUserDevice(this).parseData();

        // The database is opened only for this lookup and closed right after; without a stored
        // phone number usersObject stays null and the header is left as laid out.
        myDB.open();
        mPhoneNumber = sharedPreferences.getString("phone", null);
        if (mPhoneNumber != null) {
            usersObject = myDB.getUsersInfo(mPhoneNumber);
        }
        myDB.close();

        if (usersObject != null) {
            // A literal "null" string is handled like a real null, so the header shows an empty
            // name rather than the word "null".
            if (usersObject.name != null && !usersObject.name.equals("null")) {
                navUserName.setText(usersObject.name);
            } else {
                navUserName.setText("");
            }

            if (usersObject.email != null && !usersObject.email.equals("null")) {
                navUserEmail.setText(usersObject.email);
            } else {
                navUserEmail.setText("");
            }

            // The image URL is AppGlobal.userImagePath plus the stored file name; Glide shows the
            // preview drawable while loading and on failure.
            if (usersObject.photo != null) {
                showLog("path " + AppGlobal.userImagePath + usersObject.photo);
                RequestOptions options = new RequestOptions()
                        .transforms(new FitCenter())
                        .placeholder(R.drawable.ic_user_preview)
                        .error(R.drawable.ic_user_preview)
                        .priority(Priority.HIGH);
                Glide.with(this)
                        .load(AppGlobal.userImagePath + usersObject.photo)
                        .apply(options)
                        .into(navUserImage);
            } else {
                navUserImage.setImageResource(R.drawable.img_driver);
            }
        }

        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // An extra of 0 (also the default when it is missing) means no menu entry was asked for;
        // any other value goes to createMenuFragment.
        int menuItem = getIntent().getIntExtra("menuItem", 0);
        if (menuItem == 0) {
            // After recreation the fragment manager restores its own fragments, so only the
            // reference is fetched instead of loading a new dashboard.
            if (savedInstanceState != null) {
                fragment = getSupportFragmentManager().getFragment(savedInstanceState, "fragment");
            } else {
                loadDashboard();
            }
        } else {
            createMenuFragment(menuItem);
        }
        // The toggle links the drawer to the toolbar's hamburger icon; syncState then shows the
        // icon for the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        // The toolbar navigation click toggles the drawer, opening it when it is hidden and
        // closing it when visible.
        toggle.setToolbarNavigationClickListener(view -> {
            if (drawer.isDrawerVisible(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                drawer.openDrawer(GravityCompat.START);
            }
        });

        // Every callback is empty, so this listener has no effect on drawer behaviour.
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    /**
     * Sets the toolbar title, swaps the matching fragment into frame_container and sets
     * menuItemFlag so that back returns to the spot list. menuItem should be one of the five
     * AppGlobal menu constants; any other value leaves fragment at its previous value.
     */
    void createMenuFragment(int menuItem) {
        switch (menuItem) {
            case AppGlobal.MENU_SPOT_LIST: {
                toolbar.setTitle(getResources().getString(R.string.title_spot_list));
                fragment = new SpotListFragment();
                break;
            }
            case AppGlobal.MENU_STUFF_LIST: {
                toolbar.setTitle(getResources().getString(R.string.title_stuff_list));
                fragment = new StuffListFragment();
                break;
            }
            case AppGlobal.MENU_BOOKING_HISTORY: {
                toolbar.setTitle(getResources().getString(R.string.title_spot_booking_history));
                fragment = new SpotBookingHistoryFragment();
                break;
            }
            case AppGlobal.MENU_BOOKING_LIST: {
                toolbar.setTitle(getResources().getString(R.string.title_spot_booking_list));
                fragment = new SpotBookingListFragment();
                break;
            }
            case AppGlobal.MENU_REPORT_LIST: {
                toolbar.setTitle(getResources().getString(R.string.title_report_list));
                fragment = new ReportListFragment();
                break;
            }
        }
        // Rebuilds the options menu, which onCreateOptionsMenu keeps empty.
        activity.invalidateOptionsMenu();
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        menuItemFlag = true;
    }

    /**
     * Copies the app's SQLite database file byte for byte to ParkingPartner.sqlite in external
     * storage root, replacing any earlier copy, only in debug builds.
     */
    public void copyAppDb() throws IOException {
        showLog("copyAppDb");
        if (!AppGlobal.isDebug) {
            return;
        }
        showLog("copyAppDb");
        File sd = Environment.getExternalStorageDirectory();
        File data = getDatabasePath("ParkingPartner.sqlite");

        // Nothing is copied when external storage is not writable or the database file does not
        // exist yet.
        if (sd.canWrite()) {
            String backupDBPath = "ParkingPartner.sqlite";
            File currentDB = data;
            File backupDB = new File(sd, backupDBPath);

            if (currentDB.exists()) {
                // try-with-resources closes both channels, even when transferFrom throws; the
                // exception then goes to the caller.
                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                     FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs the request code; results are not acted on here.
        showLog("MainActivityResultCode:" + requestCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Spot list is swapped in directly rather than through createMenuFragment, so
            // menuItemFlag stays unchanged and back does not return to the spot list first.
            case R.id.nav_spot_list: {
                try {
                    copyAppDb();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                toolbar.setTitle(getResources().getString(R.string.title_spot_list));
                fragment = new SpotListFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
                break;
            }
            case R.id.nav_booking_history: {
                createMenuFragment(AppGlobal.MENU_BOOKING_HISTORY);
                break;
            }
            case R.id.nav_booking_list: {
                createMenuFragment(AppGlobal.MENU_BOOKING_LIST);
                break;
            }
            case R.id.nav_stuff_list: {
                try {
                    copyAppDb();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                createMenuFragment(AppGlobal.MENU_STUFF_LIST);
                break;
            }
            case R.id.nav_report_list: {
                createMenuFragment(AppGlobal.MENU_REPORT_LIST);
                break;
            }
            case R.id.nav_edit: {
                intent = new Intent(this, UpdateProfileActivity.class);
                startActivity(intent);
                break;
            }
            // Logout is shown as a popup dialog; the drawer is closed behind it.
            case R.id.nav_logout: {
                new LogoutPopup().show(getSupportFragmentManager(), "LogoutPopup");
                isLogout = true;
                if (drawer.isDrawerVisible(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                }
                break;
            }
            case R.id.tvFaq: {
                intent = new Intent(this, FaqActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.tvAbout: {
                intent = new Intent(this, AboutUsActivity.class);
                startActivity(intent);
                break;
            }
        }

        // After any click, an open drawer is closed; when the drawer is already closed, the
        // default back behaviour runs instead.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order of precedence: close an open drawer, then return from a menu fragment to the spot
     * list, then default back. Example: opening Report list, then pressing back twice shows the
     * spot list first, then leaves the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (menuItemFlag) {
                menuItemFlag = false;
                baseFragmentAttach();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Shows a fresh SpotListFragment under the dashboard title; it is the screen back returns to
     * from any menu fragment.
     */
    private void baseFragmentAttach() {
        toolbar.setTitle(getResources().getString(R.string.title_dashboard));
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new SpotListFragment()).commit();
    }

    private void showLog(String msg) {
    }


    /**
     * Staff start on the booking list. Owners start on the spot list when the database has spots
     * for the stored user_id (0 when missing) and on DashboardFragment when it has none; if the
     * query returns null, or the user type is neither, no fragment is replaced.
     */
    private void loadDashboard() {
        if (userType == AppGlobal.SPOT_STUFF) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container
                    , new SpotBookingListFragment()).commit();
            toolbar.setTitle(getResources().getString(R.string.title_spot_booking_list));

        } else if (userType == AppGlobal.SPOT_OWNER) {
            toolbar.setTitle(getResources().getString(R.string.title_dashboard));
            myDB.open();
            // The database is opened only for this query and closed at once.
            ArrayList<ParkingSpotsObject> spotsList = myDB.getAllSpotsList(sharedPreferences.getInt("user_id", 0));
            myDB.close();

            if (spotsList != null) {
                if (spotsList.size() > 0) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container
                            , new SpotListFragment()).commit();
                    toolbar.setTitle(getResources().getString(R.string.title_dashboard));
                } else {//no spots found
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container
                            , new DashboardFragment()).commit();
                    toolbar.setTitle(getResources().getString(R.string.title_dashboard));
                }
            }
        }
    }

    /**
     * Called with the device-registration outcome; a success is only logged and a failure is
     * ignored.
     */
    @Override
    public void RegistrationSuccessful(boolean isSuccessful, String result) {
        if (isSuccessful) {
            showLog("Registration Successful");
        }
    }

    /**
     * Hides sections 1 and 3 for staff; section 2 keeps its layout visibility.
     */
    private void hideItem() {
        layout_nav_section_1.setVisibility(View.GONE);
        layout_nav_section_3.setVisibility(View.GONE);
    }

    /**
     * Makes all three drawer sections visible for owners, undoing any layout default of hidden.
     */
    private void showItem() {
        layout_nav_section_1.setVisibility(View.VISIBLE);
        layout_nav_section_2.setVisibility(View.VISIBLE);
        layout_nav_section_3.setVisibility(View.VISIBLE);
    }
}
