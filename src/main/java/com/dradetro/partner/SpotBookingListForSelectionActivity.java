/*
 * Shows the signed-in owner's bookings from the local database as a list and returns the tapped
 * booking's id to the caller as an activity result. Each resume reloads the list from the
 * database, then starts a sync through the shared GetBookingListSync with this activity as its
 * listener. A successful sync reloads the list again. A failure shows a toast and, for certain
 * error codes, sends the user to login or shows an alert. onPause detaches the listener only if it
 * still points here, and a tap checks one booking, records its id and finishes with RESULT_OK.
 */
package com.dradetro.partner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dradetro.partner.adapter.BookingListAdapter;
import com.dradetro.partner.listener.DataSendListener;
import com.dradetro.partner.object.BookingObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.RecyclerTouchListener;
import com.dradetro.partner.volley.GetBookingListSync;

import java.util.ArrayList;

public class SpotBookingListForSelectionActivity extends AppCompatActivity implements DataSendListener{

    public static final String TAG = "SpotBookingListFragment";

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private ProgressDialog progressDialog;
    private Bundle bundle;

    private RecyclerView recyclerViewBooking;
    private BookingListAdapter adapter;

    /**
     * The adapter holds this same instance, so generateBookingRecyclerView refills it in place
     * instead of replacing it, and the adapter built once keeps seeing current data.
     */
    private ArrayList<BookingObject> arrayList = new ArrayList<>();

    /**
     * -1 means nothing has been picked yet; attemptAddBookingForReport refuses to return a result
     * while it stays -1.
     */
    private int bookingId = -1;

    /**
     * Stays -1 unless the launching extras carry REQUEST_ADD_BOOKING_FOR_REPORT under
     * "requestCode".
     */
    private int requestCode = -1;

    private MyDatabaseManager myDB;


    @Override
    public void onResume() {
        super.onResume();
        // Loads from the database first, so cached bookings are on screen before the network sync
        // answers.
        generateBookingRecyclerView();

        GetBookingListSync getBookingList = GetBookingListSync.getInstance(this);
        // The sync is a single shared instance, so this assignment makes this screen the receiver
        // of its Success and Failed calls, replacing any earlier listener.
        getBookingList.dataSendListener = this;
        getBookingList.parseData("parkingspot/spotowner/bookinglist");

    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared sync outlives this screen: it stops calling back here until onResume sets
        // the listener again.
        GetBookingListSync getBookingList = GetBookingListSync.getInstance(this);
        if (getBookingList.dataSendListener == this)
            getBookingList.dataSendListener = null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spot_booking_list_for_selection);
        Toolbar mToolbar = findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        progressDialog = new ProgressDialog(this);

        myDB = MyDatabaseManager.getInstance(getApplicationContext());
        sharedPreferences = getSharedPreferences("parking_partner", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        bundle = getIntent().getExtras();
        recyclerViewBooking = findViewById(R.id.recycle_view);

        // The code is copied only when it equals REQUEST_ADD_BOOKING_FOR_REPORT; any other value,
        // or no extras at all, leaves it at -1.
        if (bundle != null && bundle.getInt("requestCode") == AppGlobal.REQUEST_ADD_BOOKING_FOR_REPORT) {
            requestCode = bundle.getInt("requestCode");
        }

        // Tapping a booking makes it the only checked one and returns it as the result
        recyclerViewBooking.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerViewBooking, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // Every previously checked row is unchecked and redrawn individually, so at most
                // one row shows as checked after the tap.
                for (int c = 0; c < arrayList.size(); c++) {
                    if (arrayList.get(c).getChecked() == true) {
                        BookingObject bookingObject = arrayList.get(c);
                        bookingObject.setChecked(false);
                        arrayList.set(c, bookingObject);
                        adapter.notifyItemChanged(c);
                    }
                }
                BookingObject bookingObject = arrayList.get(position);
                bookingObject.setChecked(true);
                arrayList.set(position, bookingObject);
                adapter.notifyItemChanged(position);
                // The id is set before the call below, so attemptAddBookingForReport sees a value
                // other than -1 and finishes right away with this booking.
                bookingId = arrayList.get(position).getId();
                showLog("bookingId " + bookingId);

                attemptAddBookingForReport();

            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Nothing is inflated here; the up arrow comes from the action bar configured in onCreate.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Reads the bookings for the stored user_id (0 when absent) between open and close and refills
     * arrayList. The first call builds the adapter and a vertical layout, and later calls only
     * notify the adapter of the new contents.
     */
    private void generateBookingRecyclerView() {
        myDB.open();
        arrayList.clear();
        arrayList.addAll(myDB.getAllBookingListForSelection(sharedPreferences.getInt("user_id", 0) ));
        myDB.close();

        if (adapter == null) {

            adapter = new BookingListAdapter(this, arrayList);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            recyclerViewBooking.setLayoutManager(mLayoutManager);
            recyclerViewBooking.setItemAnimator(new DefaultItemAnimator());
            recyclerViewBooking.setAdapter(adapter);
            recyclerViewBooking.setNestedScrollingEnabled(true);


        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by GetBookingListSync; on false nothing is reloaded, so the list keeps what the
     * database held at resume.
     */
    @Override
    public void Success(boolean success) {
        if (success) {
            generateBookingRecyclerView();
        }
    }

    @Override
    public void Failed(int errorCode, String message) {
        Toast.makeText(this, "Error Code : "+errorCode, Toast.LENGTH_SHORT).show();

        // Code 2 starts login in a cleared task, so back cannot return to this screen.
        if (errorCode == 2) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }

        // Code 111 shows the server's message in a dismissible alert; every other code gets only
        // the toast above.
        if (errorCode == 111) {
            buildAlertInvalid(message);
        }

    }


    private void buildAlertInvalid(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert!!");
        builder.setMessage(message).setCancelable(true).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Puts the chosen id in a Bundle under "bookingId", sets RESULT_OK and closes. With bookingId
     * still -1 it only shows a toast and the screen stays open.
     */
    private void attemptAddBookingForReport() {
        boolean cancel = false;

        if (bookingId == -1) {
            cancel = true;
            Toast.makeText(getApplicationContext(), "Please Select Booking", Toast.LENGTH_SHORT).show();
        }

        if (!cancel) {
            showLog("TEST "+bookingId);
            Intent returnIntent = new Intent();
            Bundle mBundle = new Bundle();
            mBundle.putInt("bookingId", bookingId);
            returnIntent.putExtras(mBundle);
            setResult(RESULT_OK,returnIntent);
            finish();

        }
    }


    private void showLog(String msg) {
    }
}
