/*
 * Runs the form for creating a parking spot, or editing one passed in the launch intent, with the
 * mode chosen by the intent's "flag" extra. District, region and area pickers read their rows from
 * the local database in a cascade: each pick reloads the next list and resets the levels below it.
 * Days, opening times, a map-picked location with a reverse-geocoded address, and up to four
 * photos fill shared fields. attemptSubmit validates those fields and posts them through
 * AddOrEditSpot, while DeleteSpot removes the spot. Photos pass from a source popup through a
 * permission check to the camera or gallery, and are then Base64-encoded off the main thread into
 * the upload lists.
 */
package com.dradetro.partner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dradetro.partner.adapter.AreaAdapter;
import com.dradetro.partner.adapter.DaysAdapter;
import com.dradetro.partner.adapter.DistrictAdapter;
import com.dradetro.partner.adapter.RegionAdapter;
import com.dradetro.partner.adapter.UploadPhotoAdapter;
import com.dradetro.partner.listener.AddEditSpotListener;
import com.dradetro.partner.listener.ClickListenerDelete;
import com.dradetro.partner.listener.ClickListenerDeleteTemp;
import com.dradetro.partner.listener.ClickListenerUpload;
import com.dradetro.partner.listener.DataSendListenerWith2Method;
import com.dradetro.partner.listener.ImageSourceSelectListener;
import com.dradetro.partner.object.AreaObject;
import com.dradetro.partner.object.DaysObject;
import com.dradetro.partner.object.DistrictsObject;
import com.dradetro.partner.object.MediasObject;
import com.dradetro.partner.object.ParkingSpotsObject;
import com.dradetro.partner.object.RegionsObject;
import com.dradetro.partner.popup.UploadPhotoPopup;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.CustomTimePickerDialog;
import com.dradetro.partner.util.ImageUtil;
import com.dradetro.partner.util.ImageUtils;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.RecyclerTouchListener;
import com.dradetro.partner.volley.AddOrEditSpot;
import com.dradetro.partner.volley.DeleteSpot;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity is its own click, network-result, photo-slot and image-source listener. The
 * adapters, popup and request classes therefore report back through the overridden methods below
 * rather than through separate objects, and all of them share this instance's fields.
 */
public class AddEditSpotActivity extends AppCompatActivity implements AddEditSpotListener, View.OnClickListener, DataSendListenerWith2Method, ClickListenerUpload, ClickListenerDelete, ClickListenerDeleteTemp, ImageSourceSelectListener {
    //Global Variable
    ArrayList<String> selectedDaysList = new ArrayList<>();
    /**
     * Created in findViews and shown by attemptSubmit; attemptDelete replaces it with a new
     * non-cancelable dialog. Each result callback dismisses whichever instance the field holds at
     * that moment, and only if it is showing.
     */
    public ProgressDialog progressDialog;
    /**
     * Edits the "parking_partner" preferences opened in findViews. Only Success(boolean, String)
     * writes through it, storing the ForwardAction value before returning to MainActivity.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;
    //Global Variable
    private MyDatabaseManager myDB;
    //LayoutViews
    private Button buttonSubmit, buttonDelete;
    /**
     * tvAvailability shows day names. tempAvailability holds the matching numeric day ids as text,
     * and the day-toggle handler copies mAvailability from that text.
     */
    private TextView tvSelectedDistrict, tvAvailability, tempAvailability, tvSelectedArea, tvSelectedRegion, tvSetParkingLocation, tvStartTime, tvEndTime;
    private EditText etName, etPostCode, etPhone, etAddress, etLatitude, etLongitude, etRestrictions, etFacilities, etSearchDistrict, etSearchArea, etSearchRegion;
    private RecyclerView recyclerViewDistrict, recyclerViewArea, recyclerViewRegion, recyclerViewAvailability, recyclerViewUploadPhoto;
    private LinearLayout layoutSearchDistrict, layoutSearchArea, layoutSearchRegion, layoutAvailability, layoutStartTime, layoutEndTime, layoutDistrict, layoutArea, layoutRegion;
    private ImageView ivArrowDistrict, ivArrowAvailability, ivArrowArea, ivArrowRegion;
    /**
     * Shared by both time pickers. Each picker opens at the hour and minute last chosen in either
     * one, because both listeners write into this single calendar.
     */
    private Calendar myCalendar;
    /**
     * Comma-joined day ids such as "0,6", posted as day_of_week. Null means no day is selected,
     * and attemptSubmit refuses to send while it is null.
     */
    private String mAvailability = null;
    /**
     * Static result slot for getImgBitmapFromUri. The background load writes it and the waiting
     * caller reads it; it is reset to null at the start of each call, so a failed load returns
     * null.
     */
    public static Bitmap mBitmap;

    //ArrayList
    private ArrayList<DaysObject> daysOfWeekArrayList = new ArrayList<>();
    private ArrayList<String> timeItems = new ArrayList<>();
    private ArrayList<DistrictsObject> districtArrayList = new ArrayList<>();
    /**
     * These are the rows the district adapter currently shows. Click positions index into this
     * list, so the search watcher keeps it equal to the filtered rows, while districtArrayList
     * keeps the full set to filter from. The area and region pairs work the same way.
     */
    private ArrayList<DistrictsObject> districtArrayListForSearch = new ArrayList<>();
    private ArrayList<AreaObject> areaArrayList = new ArrayList<>();
    private ArrayList<AreaObject> areaArrayListForSearch = new ArrayList<>();
    private ArrayList<RegionsObject> regionArrayList = new ArrayList<>();
    private ArrayList<RegionsObject> regionArrayListForSearch = new ArrayList<>();
    /**
     * Holds exactly four slots once generateRecyclerViewForUploadPhoto has run, and slot i is grid
     * cell i. A slot keeps a bitmap for display and a photo string, which is either Base64 text
     * picked in this session or a stored file name.
     */
    private ArrayList<MediasObject> uploadPhotoArrayList = new ArrayList<>();
    /**
     * Base64 strings posted as photos[n] when adding a spot. The 4 is only an initial capacity.
     * selectedImage removes a slot's earlier string before adding the new one, and the temporary
     * delete also removes the slot's string.
     */
    private ArrayList<String> ImageFinalList = new ArrayList<>(4);
    /**
     * Media stored locally for the spot being edited, in database order. attemptDeleteSpotPhoto
     * reads the media id at the same index as the grid slot, because slots were filled from this
     * list index by index.
     */
    private ArrayList<MediasObject> mediasArrayList = new ArrayList<>();
    private ArrayList<String> daysItems = new ArrayList<>();

    //Adapter
    private DaysAdapter daysOfWeekAdapter;
    private DistrictAdapter districtAdapter;
    private AreaAdapter areaAdapter;
    private RegionAdapter regionAdapter;
    private UploadPhotoAdapter uploadPhotoAdapter;

    //Global Variable
    private int parkingSpotId = -1, flag = -1, flagImageFrom = -1, districtId = -1, areaId = -1, regionId = -1;
    /**
     * Opening and closing times in the 24-hour "HH:mm" form that is posted, e.g. "14:30", while
     * the TextViews show a 12-hour form. They stay null until the edit data or a picker sets them,
     * and submit refuses null.
     */
    private String mStartTime = null;
    private String mEndTime = null;
    /**
     * True while the availability list is open. The header click and onBackPressed flip it
     * together with the list's visibility, so the two must stay in step.
     */
    private boolean checkFlag = false;
    /**
     * The photo slot waiting for an image. It is kept in a field because camera and gallery
     * results arrive later, in onActivityResult and then in the Base64 task, and both write into
     * this slot.
     */
    private int position = -1;
    private int requestCode;
    /**
     * Each of these two values serves three roles: the source code returned by the photo popup,
     * the permission request code, and the activity request code. This lets each callback tell a
     * camera capture from a gallery pick.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_SELECT_FILE = 2;
    /**
     * Path of the file created in openCamera for the camera output. onActivityResult decodes the
     * image from this path, because the camera writes the picture to the file given in
     * EXTRA_OUTPUT.
     */
    private String imageUri = "";
    private String image = "";
    public String finalImage = "";
    public boolean FLAG_DELETE = false;
    /**
     * Parallel change lists posted as photos[i][type] and photos[i][value] when editing. Index i
     * pairs "add" with a Base64 image, or "delete" with a media id, so entries must be added and
     * removed at the same index in both lists.
     */
    public ArrayList<String> photoTypeArrayList = new ArrayList<>();
    public ArrayList<String> photoValueArrayList = new ArrayList<>();
    MediasObject tempMediasObject;
    private ImageLoader imageLoader;
    private UploadPhotoPopup uploadPhotoPopup;
    private ImageUtils imageUtils;
    private ParkingSpotsObject parkingSpotsObject;
    private JSONArray daysJsonArray;
    private Bundle bundle;
    private JSONArray timeArray;

    /**
     * Hides keyboard.
     *
     * @param activity activity to hide keyboard from.
     */
    @SuppressWarnings("unused")
    public static void hideKeyboard (@NonNull final Activity activity) {
        final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService (Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus ();
        // When nothing has focus, a throwaway View is created so that hideSoftInputFromWindow
        // still receives a token from some view instead of failing on a null view.
        if (view == null) {
            view = new View (activity);
        }
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow (view.getWindowToken (), 0);
        }
    }


    /**
     * Binds views and shared helpers and must run after setContentView. onCreate relies on it
     * having read the intent extras into bundle and created myDB before the add/edit branch uses
     * them.
     */
    public void findViews() {
        progressDialog = new ProgressDialog(this);

        myDB = MyDatabaseManager.getInstance(getApplicationContext());
        sharedPreferences = getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Null when the activity is started without extras. onCreate then enters neither mode, so
        // flag stays -1.
        bundle = getIntent().getExtras();

        //RecyclerView
        recyclerViewDistrict = findViewById(R.id.recyclerViewDistrict);
        layoutDistrict = findViewById(R.id.layoutDistrict);
        layoutSearchDistrict = findViewById(R.id.layoutSearchDistrict);
        etSearchDistrict = findViewById(R.id.etSearchDistrict);
        tvSelectedDistrict = findViewById(R.id.tvSelectedDistrict);
        ivArrowDistrict = findViewById(R.id.ivArrowDistrict);

        recyclerViewArea = findViewById(R.id.recyclerViewArea);
        layoutArea = findViewById(R.id.layoutArea);
        layoutSearchArea = findViewById(R.id.layoutSearchArea);
        etSearchArea = findViewById(R.id.etSearchArea);
        tvSelectedArea = findViewById(R.id.tvSelectedArea);
        ivArrowArea = findViewById(R.id.ivArrowArea);

        recyclerViewRegion = findViewById(R.id.recyclerViewRegion);
        layoutRegion = findViewById(R.id.layoutRegion);
        layoutSearchRegion = findViewById(R.id.layoutSearchRegion);
        etSearchRegion = findViewById(R.id.etSearchRegion);
        tvSelectedRegion = findViewById(R.id.tvSelectedRegion);
        ivArrowRegion = findViewById(R.id.ivArrowRegion);

        layoutAvailability = findViewById(R.id.layoutAvailability);
        tvAvailability = findViewById(R.id.tvAvailability);
        tempAvailability = findViewById(R.id.tvAvailabilityTemp);
        recyclerViewAvailability = findViewById(R.id.recyclerViewAvailability);
        ivArrowAvailability = findViewById(R.id.ivArrowAvailability);

        layoutStartTime = findViewById(R.id.layout_start_time);
        layoutEndTime = findViewById(R.id.layout_end_time);
        tvStartTime = findViewById(R.id.tv_start_time);
        tvEndTime = findViewById(R.id.tv_end_time);

        etName = findViewById(R.id.etName);
        etPostCode = findViewById(R.id.etPostCode);
        etPhone = findViewById(R.id.etPhone);
        etAddress = findViewById(R.id.etAddress);
        etLatitude = findViewById(R.id.etLatitude);
        etLongitude = findViewById(R.id.etLongitude);
        etRestrictions = findViewById(R.id.etRestrictions);
        etFacilities = findViewById(R.id.etFacilities);

        buttonSubmit = findViewById(R.id.button_submit);
        buttonDelete = findViewById(R.id.button_delete);

        tvSetParkingLocation = findViewById(R.id.tvSetParkingLocation);

        recyclerViewUploadPhoto = findViewById(R.id.recyclerViewUploadPhoto);

        // Starts at the current time, which is where both time pickers open until one of them is
        // used.
        myCalendar = Calendar.getInstance();

        imageUtils = new ImageUtils(getApplicationContext());

        //OnClickListener
        buttonSubmit.setOnClickListener(this);
        buttonDelete.setOnClickListener(this);
        tvSetParkingLocation.setOnClickListener(this);

    }

    /**
     * Routes the three views registered in findViews. The map screen's result comes back to
     * onActivityResult under AppGlobal.REQUEST_SET_LOCATION.
     */
    @Override
    public void onClick(View view) {
        if (view == tvSetParkingLocation) {
            startActivityForResult(new Intent(this, ParkingMapActivity.class), AppGlobal.REQUEST_SET_LOCATION);
        } else if (view == buttonSubmit) {
            hideKeyboard(AddEditSpotActivity.this);
            attemptSubmit();
        } else if (view == buttonDelete) {
            hideKeyboard(AddEditSpotActivity.this);
            attemptDelete();
        }
    }

    /**
     * Builds the screen in a fixed order: views and toolbar, image loader, enlarged hit area, then
     * the add or edit branch that fills fields and ids. The availability and district lists come
     * only after that branch, because they read flag, daysItems and districtId as it set them.
     * Listeners for the pickers, multi-line fields and time dialogs are wired last.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_spot);
        findViews();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Initialize the image loader singleton
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .build();
        // Paired with imageLoader.destroy() in onDestroy, so each creation of this activity
        // initializes the shared loader singleton again with a default configuration.
        ImageLoader.getInstance().init(configuration);
        // Get singleton instance
        imageLoader = ImageLoader.getInstance();

        tvSetParkingLocation.setPaintFlags(tvSetParkingLocation.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Posted to the parent's queue so it runs after layout, when getHitRect returns real
        // bounds. A hit rect of left 10, top 10, right 110, bottom 50 grows to -190, -190, 310,
        // 250, so touches up to 200 px around the link still open the map.
        final View parent = (View) tvSetParkingLocation.getParent();  // parent of the view whose hit area is enlarged
        parent.post( new Runnable() {
            public void run() {
                final Rect rect = new Rect();
                tvSetParkingLocation.getHitRect(rect);
                rect.top -= 200;    // increase top hit area
                rect.left -= 200;   // increase left hit area
                rect.bottom += 200; // increase bottom hit area
                rect.right += 200;  // increase right hit area
                parent.setTouchDelegate( new TouchDelegate( rect , tvSetParkingLocation));
            }
        });


        // flag is copied only in these two branches, so any other value leaves it at -1.
        // attemptSubmit then adds no photo parameters and, since flag is not ADD_SPOT, posts to
        // the edit endpoint.
        if (bundle != null) {
            if (bundle.getInt("flag", -1) == AppGlobal.ADD_SPOT) {
                if (actionBar != null) actionBar.setTitle("Add Spot");
                buttonDelete.setVisibility(View.GONE);
                flag = bundle.getInt("flag", -1);
                generateRecyclerViewForUploadPhoto();

            } else if (bundle.getInt("flag", -1) == AppGlobal.EDIT_SPOT) {
                if (actionBar != null) actionBar.setTitle("Edit Spot");
                buttonDelete.setVisibility(View.VISIBLE);
                flag = bundle.getInt("flag", -1);
                // The spot arrives as a Serializable under the "ParkingSportObject" key. Its ids
                // seed districtId, regionId and areaId, so the lists built later can check and
                // label the current choices.
                parkingSpotsObject = (ParkingSpotsObject) bundle.getSerializable("ParkingSportObject");
                if (parkingSpotsObject != null) {
                    parkingSpotId = parkingSpotsObject.getId();
                    etName.setText(parkingSpotsObject.getName());
                    districtId = parkingSpotsObject.getDistrict_id();
                    regionId = parkingSpotsObject.getRegion_id();
                    areaId = parkingSpotsObject.getArea_id();
                    etPostCode.setText(parkingSpotsObject.getPost_code());
                    etPhone.setText(parkingSpotsObject.getPhone());
                    etAddress.setText(parkingSpotsObject.getAddress());
                    etLatitude.setText(parkingSpotsObject.getLatitude());
                    etLongitude.setText(parkingSpotsObject.getLongitude());
                    // Keeps the first five characters as the posted HH:mm value. For example, a
                    // stored "14:30:00" becomes "14:30", which is then shown as "02:30 PM" using
                    // the default locale's AM/PM marker.
                    mStartTime = parkingSpotsObject.getOpen_at().substring(0, 5);
                    mEndTime = parkingSpotsObject.getClose_at().substring(0, 5);
                    try {
                        //12:30 PM
                        SimpleDateFormat inFormat = new SimpleDateFormat("H:mm");
                        Date date = inFormat.parse(mStartTime);
                        SimpleDateFormat outFormat = new SimpleDateFormat("hh:mm aa");
                        tvStartTime.setText(outFormat.format(date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    try {
                        //12:30 PM
                        SimpleDateFormat inFormat = new SimpleDateFormat("H:mm");
                        Date date = inFormat.parse(mEndTime);
                        SimpleDateFormat outFormat = new SimpleDateFormat("hh:mm aa");
                        tvEndTime.setText(outFormat.format(date));

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                    // Html.fromHtml turns the stored markup into styled text. Submit later sends
                    // the field's plain text back.
                    etRestrictions.setText(Html.fromHtml(parkingSpotsObject.getRestrictions()));
                    etFacilities.setText(Html.fromHtml(parkingSpotsObject.getFacilities()));
                    //recyclerView
                    generateRegionRecyclerView(districtId);
                    generateAreaRecyclerView(regionId);
                    generateRecyclerViewForUploadPhoto();

                    if (parkingSpotsObject.getDay_of_week() != null) {
                        try {
                            // day_of_week is stored as a JSON array string. getString reads
                            // numbers as text, so both [1,3] and ["1","3"] put "1" and "3" into
                            // daysItems.
                            daysJsonArray = new JSONArray(parkingSpotsObject.getDay_of_week());
                            showLog("daysJsonArray " + daysJsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Days that are not a JSON array are none; the user picks them again.
                            daysJsonArray = new JSONArray();
                        }
                        for (int i = 0; i < daysJsonArray.length(); i++) {
                            String days = null;
                            try {
                                days = daysJsonArray.getString(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            daysItems.add(days);
                            showLog("daysItems " + daysItems);
                        }
                        // Each id is parsed as an integer and looked up in the database for its
                        // label. selectedDaysList therefore holds the names shown in
                        // tvAvailability, while daysItems keeps the ids used for matching and
                        // posting.
                        myDB.open();
                        for (int i = 0; i < daysItems.size(); i++) {
                            String label = myDB.getDaysLabel(Integer.parseInt(daysItems.get(i)));
                            selectedDaysList.add(label);
                        }
                        myDB.close();
                        tvAvailability.setText(TextUtils.join(", ", selectedDaysList));
                        tempAvailability.setText(TextUtils.join(", ", daysItems));
                        // mAvailability takes the same comma form as the day list, e.g. "1,3",
                        // and tempAvailability shows "1, 3".
                        mAvailability = TextUtils.join(",", daysItems);
                        showLog("CheckDays " + tvAvailability);
                        showLog("CheckDays " + tempAvailability);
                        showLog("CheckDays " + mAvailability);
                    }
                }
            }
        }

        // Must come after the edit branch: the availability list checks the days listed in
        // daysItems, and the district list checks districtId.
        generateAvailabilityRecyclerView();
        generateDistrictRecyclerView();

        // Done, or Enter on keyboards that report IME_NULL, submits from the last field just as
        // the Save action does; returning true consumes the key.
        etFacilities.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    attemptSubmit();
                    hideKeyboard(AddEditSpotActivity.this);
                    return true;
                }
                return false;
            }
        });

        // Tapping the header toggles the search box and the list together and swaps the arrow to
        // match, so all three always show the same open or closed state.
        layoutDistrict.setOnClickListener(view -> {
            hideKeyboard(AddEditSpotActivity.this);
            if (layoutSearchDistrict.getVisibility() == View.GONE) {
                layoutSearchDistrict.setVisibility(View.VISIBLE);
                recyclerViewDistrict.setVisibility(View.VISIBLE);
                ivArrowDistrict.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_up));
            } else {
                layoutSearchDistrict.setVisibility(View.GONE);
                recyclerViewDistrict.setVisibility(View.GONE);
                ivArrowDistrict.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_down));
            }
        });

        // Regions depend on a district, so this list stays closed with a prompt until districtId
        // is set. The area header below requires regionId in the same way.
        layoutRegion.setOnClickListener(view -> {
            hideKeyboard(AddEditSpotActivity.this);
            showLog("test ID " + districtId);
           if (districtId != -1) {
            if (layoutSearchRegion.getVisibility() == View.GONE) {
                layoutSearchRegion.setVisibility(View.VISIBLE);
                recyclerViewRegion.setVisibility(View.VISIBLE);
                ivArrowRegion.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_up));
            } else {
                layoutSearchRegion.setVisibility(View.GONE);
                recyclerViewRegion.setVisibility(View.GONE);
                ivArrowRegion.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_down));
            }
           } else {
               Toast.makeText(AddEditSpotActivity.this, "Please Select District!", Toast.LENGTH_SHORT).show();
            }
        });

        layoutArea.setOnClickListener(view -> {
            hideKeyboard(AddEditSpotActivity.this);
            showLog("test ID " + regionId);
            if (regionId != -1) {
                if (layoutSearchArea.getVisibility() == View.GONE) {
                    layoutSearchArea.setVisibility(View.VISIBLE);
                    recyclerViewArea.setVisibility(View.VISIBLE);
                    ivArrowArea.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_up));
                } else {
                    layoutSearchArea.setVisibility(View.GONE);
                    recyclerViewArea.setVisibility(View.GONE);
                    ivArrowArea.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_down));
                }
            } else {
                Toast.makeText(AddEditSpotActivity.this, "Please Select Region!", Toast.LENGTH_SHORT).show();
            }
        });

        // Uses checkFlag as the open state instead of reading visibility, which is why
        // onBackPressed resets checkFlag whenever it closes the list.
        layoutAvailability.setOnClickListener(view -> {
            hideKeyboard(AddEditSpotActivity.this);
            if (!checkFlag) {
                checkFlag = true;
                recyclerViewAvailability.setVisibility(View.VISIBLE);
                ivArrowAvailability.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up));
            } else {
                checkFlag = false;
                recyclerViewAvailability.setVisibility(View.GONE);
                ivArrowAvailability.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down));
            }
        });


        // recyclerview item click.set single selected value.
        recyclerViewDistrict.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerViewDistrict, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Unchecks any previously checked row among the rows shown, then checks the tapped
                // row, so at most one visible row is marked. Positions refer to
                // districtArrayListForSearch, so after a search they index the filtered rows.
                for (int i = 0; i < districtArrayListForSearch.size(); i++) {
                    if (districtArrayListForSearch.get(i).isChecked()) {
                        DistrictsObject districtsObject = districtArrayListForSearch.get(i);
                        districtsObject.setChecked(false);
                        districtArrayListForSearch.set(i, districtsObject);
                        districtAdapter.notifyItemChanged(i);
                    }
                }
                DistrictsObject districtsObject = districtArrayListForSearch.get(position);
                districtsObject.setChecked(true);
                districtArrayListForSearch.set(position, districtsObject);
                districtAdapter.notifyItemChanged(position);
                districtId = districtArrayListForSearch.get(position).getId();
                showLog("districtId " + districtId);

                tvSelectedDistrict.setText(districtArrayListForSearch.get(position).getName());
                layoutSearchDistrict.setVisibility(View.GONE);
                recyclerViewDistrict.setVisibility(View.GONE);
                ivArrowDistrict.setImageDrawable(ContextCompat.getDrawable(AddEditSpotActivity.this, R.drawable.ic_arrow_down));
                // A district pick reloads regions for that district and resets region and area to
                // unselected (-1), restoring their prompt labels. Submit therefore cannot pair the
                // new district with a region or area chosen under the old one.
                generateRegionRecyclerView(districtId);

                areaId = -1;
                tvSelectedArea.setText(getResources().getString(R.string.select_area));

                regionId = -1;
                tvSelectedRegion.setText(getResources().getString(R.string.select_region));

            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // recyclerview item click.set single selected value.
        recyclerViewRegion.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerViewRegion, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Same single-choice marking as the district list, applied to the region rows
                // currently shown.
                for (int i = 0; i < regionArrayListForSearch.size(); i++) {
                    if (regionArrayListForSearch.get(i).isChecked()) {
                        RegionsObject regionsObject = regionArrayListForSearch.get(i);
                        regionsObject.setChecked(false);
                        regionArrayListForSearch.set(i, regionsObject);
                        regionAdapter.notifyItemChanged(i);
                    }
                }
                RegionsObject regionsObject = regionArrayListForSearch.get(position);
                regionsObject.setChecked(true);
                regionArrayListForSearch.set(position, regionsObject);
                regionAdapter.notifyItemChanged(position);
                regionId = regionArrayListForSearch.get(position).getId();
                showLog("regionId " + regionId);
                tvSelectedRegion.setText(regionArrayListForSearch.get(position).getName());
                layoutSearchRegion.setVisibility(View.GONE);
                recyclerViewRegion.setVisibility(View.GONE);
                ivArrowRegion.setImageDrawable(ContextCompat.getDrawable(AddEditSpotActivity.this, R.drawable.ic_arrow_down));
                // A new region reloads its areas and clears only the area choice; the district
                // choice is kept.
                generateAreaRecyclerView(regionId);

                areaId = -1;
                tvSelectedArea.setText(getResources().getString(R.string.select_area));
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // recyclerview item click.set single selected value.
        recyclerViewArea.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerViewArea, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Area is the last level of the cascade: a pick marks the row, stores areaId and
                // closes the list without reloading anything.
                for (int i = 0; i < areaArrayListForSearch.size(); i++) {
                    if (areaArrayListForSearch.get(i).isChecked()) {
                        AreaObject areaObject = areaArrayListForSearch.get(i);
                        areaObject.setChecked(false);
                        areaArrayListForSearch.set(i, areaObject);
                        areaAdapter.notifyItemChanged(i);
                    }
                }
                AreaObject areaObject = areaArrayListForSearch.get(position);
                areaObject.setChecked(true);
                areaArrayListForSearch.set(position, areaObject);
                areaAdapter.notifyItemChanged(position);
                areaId = areaArrayListForSearch.get(position).getId();
                showLog("areaId " + areaId);
                tvSelectedArea.setText(areaArrayListForSearch.get(position).getName());
                layoutSearchArea.setVisibility(View.GONE);
                recyclerViewArea.setVisibility(View.GONE);
                ivArrowArea.setImageDrawable(ContextCompat.getDrawable(AddEditSpotActivity.this, R.drawable.ic_arrow_down));
            }

            @Override
            public void onLongClick(View view, int position) {

            }

        }));

        // Let multi-line fields scroll inside the scrolling parent
        etRestrictions.setOnTouchListener((v, event) -> {
            // While a finger is on the field, the scrolling parent is told not to take the
            // gesture, so the text scrolls inside the field; ACTION_UP hands scrolling back.
            // Returning false keeps the field's own touch handling for the cursor and selection.
            if (v.getId() == R.id.etRestrictions) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
            }
            return false;
        });

        // Same scroll hand-off for the facilities field.
        etFacilities.setOnTouchListener((v, event) -> {
            if (v.getId() == R.id.etFacilities) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
            }
            return false;
        });


        // Each pick produces two formats: a display form with leading spaces and AM/PM, and the
        // HH:mm form that is posted. Choosing 18:05 shows "  06:05 PM" and sets mStartTime to
        // "18:05". Locale.ENGLISH fixes the marker and digits regardless of the device language.
        TimePickerDialog.OnTimeSetListener timePickerListenerStart = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
                myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                myCalendar.set(Calendar.MINUTE, minutes);

                SimpleDateFormat sdf = new SimpleDateFormat("  hh:mm a", Locale.ENGLISH);
                SimpleDateFormat sdfUpload = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

                tvStartTime.setText(sdf.format(myCalendar.getTime()));
                mStartTime = sdfUpload.format(myCalendar.getTime());
                showLog("mStartTime " + mStartTime);
            }

        };

        // Mirrors the start listener but writes tvEndTime and mEndTime. Because it also sets
        // myCalendar, the next picker of either kind opens at this time.
        TimePickerDialog.OnTimeSetListener timePickerListenerEnd = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
                myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                myCalendar.set(Calendar.MINUTE, minutes);

                SimpleDateFormat sdf = new SimpleDateFormat("  hh:mm a", Locale.ENGLISH);
                SimpleDateFormat sdfUpload = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

                tvEndTime.setText(sdf.format(myCalendar.getTime()));
                mEndTime = sdfUpload.format(myCalendar.getTime());
                showLog("mEndTime " + mEndTime);
            }

        };

        // Opens the picker at the calendar's current hour and minute, in 24-hour mode when the
        // device setting asks for it.
        layoutStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new CustomTimePickerDialog(AddEditSpotActivity.this, timePickerListenerStart,
                        myCalendar.get(Calendar.HOUR_OF_DAY),
                        myCalendar.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(AddEditSpotActivity.this)).show();
            }
        });

        layoutEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new CustomTimePickerDialog(AddEditSpotActivity.this, timePickerListenerEnd,
                        myCalendar.get(Calendar.HOUR_OF_DAY),
                        myCalendar.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(AddEditSpotActivity.this)).show();
            }
        });
    }

    /**
     * Shows a non-cancelable wait dialog and posts only the spot id. DeleteSpot reports back to
     * this activity through the listener field assigned below, whose callbacks dismiss this
     * dialog.
     */
    private void attemptDelete() {
        progressDialog = new ProgressDialog(AddEditSpotActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Preparing post params
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("id", String.valueOf(parkingSpotId));
        DeleteSpot deleteSpot = new DeleteSpot(this, postParams);
        deleteSpot.dataSendListenerWith2Method = this;
        deleteSpot.parseData();
    }

    /**
     * Runs every check before deciding, so all problems appear at once: text fields get inline
     * errors, while missing picker and time choices raise toasts. When nothing fails it builds the
     * form parameters and posts to the add or edit endpoint, and the reply comes back through
     * addEditSpotListener.
     */
    private void attemptSubmit() {
        // The dialog is shown before validation and is dismissed again if any check fails, so a
        // rejected form never leaves it spinning.
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(true);
        progressDialog.show();

        String parking_name = etName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String address = etAddress.getText().toString().trim();
        String latitude = etLatitude.getText().toString().trim();
        String longitude = etLongitude.getText().toString().trim();
        String restrictions = etRestrictions.getText().toString().trim();
        String facilities = etFacilities.getText().toString().trim();

        // First check for empty string fields
        boolean cancel = false;

        // Check name first if exists
        if (TextUtils.isEmpty(parking_name)) {
            cancel = true;
            etName.setError(getString(R.string.enter_name));
        }

        //Check if the District type parameter is set
        if (districtId == -1) {
            cancel = true;
            Toast.makeText(AddEditSpotActivity.this, getResources().getString(R.string.select_district), Toast.LENGTH_SHORT).show();
        }

        //Check if the Region type parameter is set
        if (regionId == -1) {
            cancel = true;
            Toast.makeText(AddEditSpotActivity.this, getResources().getString(R.string.select_region), Toast.LENGTH_SHORT).show();
        }

        //Check if the Area type parameter is set
        if (areaId == -1) {
            cancel = true;
            Toast.makeText(AddEditSpotActivity.this, getResources().getString(R.string.select_area), Toast.LENGTH_SHORT).show();
        }

        if (TextUtils.isEmpty(phone)) {
            cancel = true;
            etPhone.setError(getString(R.string.enter_phone));
        }
        if (TextUtils.isEmpty(address)) {
            cancel = true;
            etAddress.setError(getString(R.string.enter_address));
        }
        if (TextUtils.isEmpty(latitude)) {
            cancel = true;
            etLatitude.setError(getString(R.string.enter_latitude));
        }
        if (TextUtils.isEmpty(longitude)) {
            cancel = true;
            etLongitude.setError(getString(R.string.enter_longitude));
        }

        //Check if the start time parameter is set
        if (mStartTime == null) {
            cancel = true;
            Toast.makeText(AddEditSpotActivity.this, getResources().getString(R.string.select_start_time), Toast.LENGTH_SHORT).show();
        }

        //Check if the end time parameter is set
        if (mEndTime == null) {
            cancel = true;
            Toast.makeText(AddEditSpotActivity.this, getResources().getString(R.string.select_end_time), Toast.LENGTH_SHORT).show();
        }

        //Check if the Availability parameter is set
        if (mAvailability == null) {
            cancel = true;
            Toast.makeText(AddEditSpotActivity.this, getResources().getString(R.string.select_availability), Toast.LENGTH_SHORT).show();
        }

        //check if the restrictions parameter is set
        if (TextUtils.isEmpty(restrictions)) {
            cancel = true;
            etRestrictions.setError(getString(R.string.enter_restrictions));
        }

        //check if the facilities parameter is set
        if (TextUtils.isEmpty(facilities)) {
            cancel = true;
            etFacilities.setError(getString(R.string.enter_facilities));
        }

        // Any single failure cancels the whole submit; nothing is sent partially.
        if (cancel) {
            // There were errors; hide the progress dialog.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } else {
            // The post code is optional and is sent trimmed. Restrictions and facilities are
            // validated after trimming but sent as typed. Times and ids are sent in their stored
            // forms, e.g. district_id "12" and open_at "09:00".
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("authentication", "YOUR_AUTHENTICATION_TOKEN");
            postParams.put("api_token", sharedPreferences.getString("api_token", ""));
            postParams.put("name", parking_name);
            postParams.put("district_id", String.valueOf(districtId));
            postParams.put("area_id", String.valueOf(areaId));
            postParams.put("region_id", String.valueOf(regionId));
            postParams.put("phone", phone);
            postParams.put("post_code", etPostCode.getText().toString().trim());
            postParams.put("address", address);
            postParams.put("latitude", latitude);
            postParams.put("longitude", longitude);
            postParams.put("open_at", mStartTime);
            postParams.put("close_at", mEndTime);
            postParams.put("restrictions", etRestrictions.getText().toString());
            postParams.put("facilities", etFacilities.getText().toString());
            postParams.put("day_of_week", mAvailability);
            showLog("day_of_week " + mAvailability);

           // Adding sends each Base64 string in ImageFinalList under its list index; two picked
           // images become photos[0] and photos[1].
           if (flag == AppGlobal.ADD_SPOT) {

               for (int iImg = 0; iImg < ImageFinalList.size(); iImg++) {
                    String base64String = ImageFinalList.get(iImg);
                   if (base64String != null) {
                       postParams.put("" + "photos" + "[" + iImg + "]", base64String);
                       showLog("checking Image Final : " + base64String);
                   }
            }

           } else if (flag == AppGlobal.EDIT_SPOT) {

               // Editing sends the change lists instead. Types ["add", "delete"] with values
               // [Base64, "17"] post photos[0][type]=add, photos[0][value]=the image,
               // photos[1][type]=delete and photos[1][value]=17.
               for (int i = 0; i < photoTypeArrayList.size(); i++) {
                   String stringImageType = photoTypeArrayList.get(i);
                   if (stringImageType != null) {
                       postParams.put(("" + "photos" + "[" + i + "][type]"), stringImageType);
                       showLog("checking stringImageType : " + stringImageType);
                   }
               }

               for (int j = 0; j < photoValueArrayList.size(); j++) {
                   String stringImageValue = photoValueArrayList.get(j);
                   if (stringImageValue != null) {
                       postParams.put(("" + "photos" + "[" + j + "][value]"), stringImageValue);
                       showLog("checking stringImageValue : " + stringImageValue);
                   }
               }
            }

            AddOrEditSpot addOrEditSpot = new AddOrEditSpot(this);
            addOrEditSpot.addEditSpotListener = this;
            // Only the edit request carries the spot id; the add endpoint receives none.
            if (flag == AppGlobal.ADD_SPOT) {
                addOrEditSpot.parseData(postParams, "parkingspot/spotowner/add");
            } else {
                postParams.put("id", String.valueOf(parkingSpotId));
                addOrEditSpot.parseData(postParams, "parkingspot/spotowner/edit");
            }
        }
    }

    /**
     * Adds the save action, which onOptionsItemSelected maps to attemptSubmit.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    /**
     * Home acts like back, so an open availability list closes before the screen does. Save hides
     * the keyboard and submits; other items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_save:
                hideKeyboard(AddEditSpotActivity.this);
                attemptSubmit();
                break;
            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }

    /**
     * The first back press closes an open availability list, and the next one leaves the screen.
     * The district, region and area lists are not checked here.
     */
    @Override
    public void onBackPressed() {
        if (recyclerViewAvailability.getVisibility() == View.VISIBLE) {
            checkFlag = false;
            recyclerViewAvailability.setVisibility(View.GONE);
            ivArrowAvailability.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the four-cell photo grid. In edit mode it fills slots from the spot's stored media,
     * loading each file from AppGlobal.parkingSpotImagePath at 100 by 100 through
     * getImgBitmapFromUri, which waits for each load before continuing. Add mode shows four empty
     * slots. The adapter's upload and delete clicks all return to this activity.
     */
    private void generateRecyclerViewForUploadPhoto() {

        mediasArrayList.clear();
        uploadPhotoArrayList.clear();
        myDB.open();
        // Reads media for parkingSpotId, which stays -1 in add mode. Only the edit branch below
        // copies from the list read here.
        mediasArrayList = myDB.getAllMediasList(parkingSpotId);
        myDB.close();

        showLog("mediasLength " + mediasArrayList.size());

        // four empty photo slots
        uploadPhotoArrayList = getAllUploadPhotoItemList();

        if (flag == AppGlobal.EDIT_SPOT) {
            // ImageFinalList feeds only add-mode uploads, so it starts empty when editing.
            ImageFinalList.clear();

            if (mediasArrayList != null) {
                for (int i = 0; i < mediasArrayList.size(); i++) {
                    String image = mediasArrayList.get(i).getPhoto();
                    if (image != null) {
                        tempMediasObject = new MediasObject();
                        tempMediasObject = mediasArrayList.get(i);
                        showLog("CHECKING IMAGE " + mediasArrayList.get(i).getPhoto());

                        tempMediasObject.setPhoto(mediasArrayList.get(i).getPhoto());

                        // Blocks this loop until Glide delivers or fails. A null bitmap leaves the
                        // slot with its file name but no image.
                        Bitmap converted_bitmap = getImgBitmapFromUri(AppGlobal.parkingSpotImagePath + tempMediasObject.getPhoto(), AddEditSpotActivity.this);
                        tempMediasObject.setBitmapPhoto(converted_bitmap);
                        Log.d("TAG", "Image loaded");
                        if (converted_bitmap != null) {
                            ImageUtil.convert(converted_bitmap);
                        }

                        showLog(" tempMediasObject " + tempMediasObject.getPhoto());

                        // Media i fills slot i with its stored file name as the photo string. The
                        // loop stops after index 3, so a spot with more than four photos shows its
                        // first four.
                        uploadPhotoArrayList.set(i, tempMediasObject);

                        showLog("imageArray" + uploadPhotoArrayList.get(i).getPhoto());
                    }
                    if (i == 3) {
                        break;
                    }
                }
            }
        }

        showLog("arrayList size " + uploadPhotoArrayList.size());
        uploadPhotoAdapter = new UploadPhotoAdapter(this, uploadPhotoArrayList, flag);
        uploadPhotoAdapter.clickListenerUpload = this;
        uploadPhotoAdapter.clickListenerDelete = this;
        uploadPhotoAdapter.clickListenerDeleteTemp = this;
        // Four columns place all four slots on one row.
        final RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 4);
        recyclerViewUploadPhoto.setLayoutManager(mLayoutManager);
        recyclerViewUploadPhoto.setItemAnimator(new DefaultItemAnimator());
        recyclerViewUploadPhoto.setAdapter(uploadPhotoAdapter);
        recyclerViewUploadPhoto.setNestedScrollingEnabled(false);
    }


    /**
     * Four fresh, unchecked, empty slots. The grid's size and the index-3 stop in the loader both
     * match this count.
     */
    private ArrayList<MediasObject> getAllUploadPhotoItemList() {
        ArrayList<MediasObject> arrayList = new ArrayList<>();
        //dummy
        MediasObject mediasObject = new MediasObject();
        mediasObject.setChecked(false);
        arrayList.add(mediasObject);

        MediasObject mediasObject1 = new MediasObject();
        mediasObject1.setChecked(false);
        arrayList.add(mediasObject1);

        MediasObject mediasObject2 = new MediasObject();
        mediasObject2.setChecked(false);
        arrayList.add(mediasObject2);

        MediasObject mediasObject3 = new MediasObject();
        mediasObject3.setChecked(false);
        arrayList.add(mediasObject3);
        return arrayList;
    }


    /**
     * Loads every district, copies them into the displayed list and, in edit mode, checks and
     * labels the stored districtId. If the database returns null, neither list nor adapter is
     * built, and the watcher below has no adapter to filter.
     */
    private void generateDistrictRecyclerView() {
        myDB.open();
        districtArrayList = myDB.getAllDistricts();
        myDB.close();

        if (districtArrayList != null) {

            districtArrayListForSearch.clear();
            districtArrayListForSearch.addAll(districtArrayList);

            if (flag == AppGlobal.EDIT_SPOT) {
                for (int i = 0; i < districtArrayListForSearch.size(); i++) {
                    if (districtArrayListForSearch.get(i).getId() == districtId) {
                        DistrictsObject districtsObject = districtArrayListForSearch.get(i);
                        districtsObject.setChecked(true);
                        tvSelectedDistrict.setText(districtsObject.getName());
                        districtArrayListForSearch.set(i, districtsObject);
                        break;
                    }
                }

            }

            if (districtArrayListForSearch != null) {
                districtAdapter = new DistrictAdapter(this, districtArrayListForSearch);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
                recyclerViewDistrict.setLayoutManager(mLayoutManager);
                recyclerViewDistrict.setItemAnimator(new DefaultItemAnimator());
                recyclerViewDistrict.setAdapter(districtAdapter);
                recyclerViewDistrict.setNestedScrollingEnabled(true);
            }
        }

        // Add Text Change Listener
        etSearchDistrict.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Case-insensitive substring match against the full list: typing "NOR" keeps any name
            // containing "nor", such as "North", and clearing the box brings every row back.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Call back the Adapter with current character to Filter
                String text = s.toString().toLowerCase();

                ArrayList<DistrictsObject> mData = new ArrayList<>();
                for (DistrictsObject district : districtArrayList) {
                    if (district.getName().toLowerCase().contains(text)) {
                        mData.add(district);
                    }
                }

                // Replacing the displayed list keeps click positions aligned with the rows the
                // adapter now shows.
                districtArrayListForSearch.clear();
                districtArrayListForSearch.addAll(mData);

                districtAdapter.setFilter(mData);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Loads the regions of the given district id; otherwise it follows
     * generateDistrictRecyclerView, marking regionId in edit mode. It runs again on every district
     * pick, each time building a new adapter over the same displayed list.
     */
    private void generateRegionRecyclerView(int id) {
        myDB.open();
        regionArrayList = myDB.getAllRegion(id);
        myDB.close();

        if (regionArrayList != null) {

            regionArrayListForSearch.clear();
            regionArrayListForSearch.addAll(regionArrayList);

            if (flag == AppGlobal.EDIT_SPOT) {
                for (int i = 0; i < regionArrayListForSearch.size(); i++) {
                    if (regionArrayListForSearch.get(i).getId() == regionId) {
                        RegionsObject regionsObject = regionArrayListForSearch.get(i);
                        regionsObject.setChecked(true);
                        tvSelectedRegion.setText(regionsObject.getName());
                        regionArrayListForSearch.set(i, regionsObject);
                        break;
                    }
                }

            }

            if (regionArrayListForSearch != null) {
                regionAdapter = new RegionAdapter(this, regionArrayListForSearch);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
                recyclerViewRegion.setLayoutManager(mLayoutManager);
                recyclerViewRegion.setItemAnimator(new DefaultItemAnimator());
                recyclerViewRegion.setAdapter(regionAdapter);
                recyclerViewRegion.setNestedScrollingEnabled(true);
            }
        }

        etSearchRegion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Call back the Adapter with current character to Filter
                String text = s.toString().toLowerCase();

                ArrayList<RegionsObject> mData = new ArrayList<>();
                // Reads regionArrayList at the moment the text changes, so the filter always works
                // on the regions of the most recently chosen district.
                for (RegionsObject region : regionArrayList) {
                    if (region.getName().toLowerCase().contains(text)) {
                        mData.add(region);
                    }
                }

                regionArrayListForSearch.clear();
                regionArrayListForSearch.addAll(mData);

                regionAdapter.setFilter(mData);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Loads the areas of the given region id and, in edit mode, checks and labels areaId. It is
     * rebuilt on each region pick, like the region list.
     */
    private void generateAreaRecyclerView(int id) {
        myDB.open();
        areaArrayList = myDB.getAllArea(id);
        myDB.close();

        if (areaArrayList != null) {

            areaArrayListForSearch.clear();
            areaArrayListForSearch.addAll(areaArrayList);

            if (flag == AppGlobal.EDIT_SPOT) {
                for (int i = 0; i < areaArrayListForSearch.size(); i++) {
                    if (areaArrayListForSearch.get(i).getId() == areaId) {
                        AreaObject areaObject = areaArrayListForSearch.get(i);
                        areaObject.setChecked(true);
                        tvSelectedArea.setText(areaObject.getName());
                        areaArrayListForSearch.set(i, areaObject);
                        break;
                    }
                }
            }

            areaAdapter = new AreaAdapter(this, areaArrayListForSearch);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            recyclerViewArea.setLayoutManager(mLayoutManager);
            recyclerViewArea.setItemAnimator(new DefaultItemAnimator());
            recyclerViewArea.setAdapter(areaAdapter);
            recyclerViewArea.setNestedScrollingEnabled(true);
        }

        etSearchArea.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Call back the Adapter with current character to Filter
                String text = s.toString().toLowerCase();

                ArrayList<AreaObject> mData = new ArrayList<>();
                // Filters the full area list of the current region with the same lowercase
                // substring match used for districts and regions.
                for (AreaObject area : areaArrayList) {
                    if (area.getName().toLowerCase().contains(text)) {
                        mData.add(area);
                    }
                }
                areaArrayListForSearch.clear();
                areaArrayListForSearch.addAll(mData);

                areaAdapter.setFilter(mData);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Builds the seven-day checklist. In edit mode a day is checked when its id, as text, appears
     * in daysItems; id 3 matches "3". This runs only if selectedDaysList is non-empty, which the
     * edit branch fills from the same ids.
     */
    private void generateAvailabilityRecyclerView() {
        daysOfWeekArrayList = getAllItemList();

        if (daysOfWeekArrayList != null) {

            if (flag == AppGlobal.EDIT_SPOT) {
                if (selectedDaysList.size() != 0) {
                    showLog("selected " + selectedDaysList);
                    for (int i = 0; i < daysOfWeekArrayList.size(); i++) {
                        // Ids are compared as strings because daysItems holds the text read from
                        // the JSON array.
                        String dayId = String.valueOf(daysOfWeekArrayList.get(i).getId());
                        if (daysItems.contains(dayId)) {
                            DaysObject daysObject = daysOfWeekArrayList.get(i);
                            daysObject.setChecked(true);
                            daysOfWeekArrayList.set(i, daysObject);
                        }
                    }
                }
            }

            daysOfWeekAdapter = new DaysAdapter(this, daysOfWeekArrayList);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            recyclerViewAvailability.setLayoutManager(mLayoutManager);
            recyclerViewAvailability.setItemAnimator(new DefaultItemAnimator());
            recyclerViewAvailability.setAdapter(daysOfWeekAdapter);
            recyclerViewAvailability.setNestedScrollingEnabled(true);
        }

        // Each tap flips one day, then rebuilds all three availability values from scratch in list
        // order, Sunday first. Checking Saturday and then Monday yields "Monday, Saturday" on
        // screen and mAvailability "1,6".
        recyclerViewAvailability.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerViewAvailability, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {

                // Toggle the clicked day and rebuild the availability text
                DaysObject daysObject = daysOfWeekArrayList.get(position);
                if (daysObject.isChecked) {
                    daysObject.setChecked(false);
                } else {
                    daysObject.setChecked(true);
                }
                daysOfWeekArrayList.set(position, daysObject);
                daysOfWeekAdapter.notifyItemChanged(position);

                tvAvailability.setText("");
                tempAvailability.setText("");
                mAvailability = null;

                for (DaysObject daysOfWeek : daysOfWeekArrayList) {
                    if (daysOfWeek.isChecked) {
                        if (tvAvailability.getText().toString().equals("")) {
                            tvAvailability.setText(daysOfWeek.getTitle());
                            tempAvailability.setText(String.valueOf(daysOfWeek.getId()));
                            mAvailability = tempAvailability.getText().toString();
                            showLog("mAvailability " + mAvailability);
                        } else {
                            tvAvailability.append(", " + daysOfWeek.getTitle());
                            tempAvailability.append("," + daysOfWeek.getId());
                            mAvailability = tempAvailability.getText().toString();
                            showLog("mAvailability " + mAvailability);
                        }
                    }
                }

                // With no day checked, mAvailability stays null, which attemptSubmit rejects, and
                // a prompt replaces the day names.
                if (mAvailability == null) {
                    tvAvailability.setText("Please select available days!");
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    /**
     * Ids 0 to 6 run from Sunday to Saturday, and these ids are the values carried in day_of_week.
     */
    private ArrayList<DaysObject> getAllItemList() {
        ArrayList<DaysObject> allData = new ArrayList<>();
        DaysObject st0 = new DaysObject();
        st0.setId(0);
        st0.setTitle("Sunday");
        st0.setChecked(false);
        allData.add(st0);
        DaysObject st1 = new DaysObject();
        st1.setId(1);
        st1.setTitle("Monday");
        st1.setChecked(false);
        allData.add(st1);
        DaysObject st2 = new DaysObject();
        st2.setId(2);
        st2.setTitle("Tuesday");
        st2.setChecked(false);
        allData.add(st2);
        DaysObject st3 = new DaysObject();
        st3.setId(3);
        st3.setTitle("Wednesday");
        st3.setChecked(false);
        allData.add(st3);
        DaysObject st4 = new DaysObject();
        st4.setId(4);
        st4.setTitle("Thursday");
        st4.setChecked(false);
        allData.add(st4);
        DaysObject st5 = new DaysObject();
        st5.setId(5);
        st5.setTitle("Friday");
        st5.setChecked(false);
        allData.add(st5);
        DaysObject st6 = new DaysObject();
        st6.setId(6);
        st6.setTitle("Saturday");
        st6.setChecked(false);
        allData.add(st6);
        return allData;
    }

    /**
     * Result of an add or edit request. On success it clears the upload list, stores
     * "SpotListFragment" as ForwardAction, opens MainActivity on the spot list menu item and
     * finishes, so back does not return to the form. On failure it shows the server message.
     */
    @Override
    public void Success(boolean status, String message) {

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        if (status) {
            if (flag == AppGlobal.EDIT_SPOT) {
                ImageFinalList.clear();
            } else {
                ImageFinalList.clear();
            }

            // Written before MainActivity starts, so the value is saved by the time that activity
            // can read the preference.
            editor.putString("ForwardAction", "SpotListFragment");
            editor.apply();

            // Redirecting to Main Activity
            Intent intent = new Intent(AddEditSpotActivity.this, MainActivity.class);
            intent.putExtra("menuItem", AppGlobal.MENU_SPOT_LIST);
            startActivity(intent);
            finish(); // Not to return back

        } else {
            buildAlertInvalid(message);
        }
    }

    /**
     * Cancelable alert with one Ok button that only closes it; used for server messages from
     * failed requests.
     */
    private void buildAlertInvalid(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert!!");
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Success without a message. It returns to the spot list like the add/edit success, but writes
     * no ForwardAction preference and does not touch the upload list.
     */
    @Override
    public void Success() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        Intent intent = new Intent(AddEditSpotActivity.this, MainActivity.class);
        intent.putExtra("menuItem", AppGlobal.MENU_SPOT_LIST);
        startActivity(intent);
        finish(); // Not to return back
    }

    /**
     * Every failure first dismisses the wait dialog. Code 2 opens LoginActivity as the root of a
     * fresh task, clearing this screen and the rest of the back stack. Code 111 shows the message,
     * and any other code only ends the wait.
     */
    @Override
    public void Failed(int code, String message) {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        // The four flags together make LoginActivity the only activity in a new task.
        if (code == 2) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        if (code == 111) {
            buildAlertInvalid(message);
        }
    }

    /**
     * Grid slot callbacks from the adapter: the upload click starts image selection, and the two
     * delete clicks lead to the queued server-side removal or the local-only clear below.
     */
    @Override
    public void itemUploadClicked(int position) {
        attemptUpload(position);

    }

    @Override
    public void itemDeleteClicked(int position) {
        attemptDeleteSpotPhoto(position);
    }

    @Override
    public void itemDeleteClickedTemp(int position) {
        attemptDeleteSpotPhotoTemp(position);
    }

    /**
     * Asks for confirmation, then empties the slot only on YES; NO just closes the dialog.
     */
    private void attemptDeleteSpotPhotoTemp(int position) {
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);

        // set title
        alertDialog.setTitle("Alert!!");

        // set message
        alertDialog.setMessage("Do you want to delete?");

        // set positive button: Yes message
        alertDialog.setPositiveButton("YES", (dialog, which) -> {

            // This clears the local slot and drops its image from the upload list; nothing is queued
            // for the server, unlike attemptDeleteSpotPhoto.
            ImageFinalList.remove(uploadPhotoArrayList.get(position).getPhoto());
            // Once both fields are null, the slot counts as empty, and a later pick's
            // ImageFinalList removal in selectedImage has nothing old to drop.
            uploadPhotoArrayList.get(position).setPhoto(null);
            uploadPhotoArrayList.get(position).setBitmapPhoto(null);

            uploadPhotoAdapter.notifyDataSetChanged();
            dialog.dismiss();
        });

        // set negative button: No message
        alertDialog.setNegativeButton("NO", (dialog, which) -> {
            dialog.dismiss();
        });

        // show alert
        alertDialog.show();
    }

    /**
     * Asks for confirmation before changing the edit-mode change lists; NO leaves both lists and
     * the slot untouched.
     */
    private void attemptDeleteSpotPhoto(int position) {
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);

        // set title
        alertDialog.setTitle("Alert!!");

        // set message
        alertDialog.setMessage("Do you want to delete?");

        // set positive button: Yes message
        alertDialog.setPositiveButton("YES", (dialog, which) -> {

            // A photo picked in this session (its Base64 is a queued "add") is only un-queued.
            // A server photo gets a queued removal by media id; it goes away only when the edit is
            // submitted.
            int added = photoValueArrayList.indexOf(uploadPhotoArrayList.get(position).getPhoto());
            // Removing at the same index from both lists keeps each remaining type paired with its
            // value.
            if (added >= 0) {
                photoTypeArrayList.remove(added);
                photoValueArrayList.remove(added);
            } else {
                photoTypeArrayList.add("delete");
                // The media id comes from mediasArrayList at the slot's index, matching how
                // generateRecyclerViewForUploadPhoto filled the grid.
                photoValueArrayList.add(String.valueOf(mediasArrayList.get(position).getId()));
            }

            uploadPhotoArrayList.get(position).setPhoto(null);
            uploadPhotoArrayList.get(position).setBitmapPhoto(null);

            uploadPhotoAdapter.notifyDataSetChanged();
            dialog.dismiss();
        });

        // set negative button: No message
        alertDialog.setNegativeButton("NO", (dialog, which) -> {
            dialog.dismiss();
        });

        // show alert
        alertDialog.show();
    }

    /**
     * Remembers the slot, toggles its checked mark, then opens UploadPhotoPopup with the slot and
     * request code in its arguments. The popup's choice comes back through imageSourceSelected,
     * and the resulting image lands in the slot held by position.
     */
    private void attemptUpload(int position) {
        this.position = position;
        MediasObject uploadPhotoObject = uploadPhotoArrayList.get(position);
        if (uploadPhotoObject.isChecked) {
            uploadPhotoObject.setChecked(false);
        } else {
            uploadPhotoObject.setChecked(true);
        }
        uploadPhotoArrayList.set(position, uploadPhotoObject);
        uploadPhotoAdapter.notifyItemChanged(position);

        // This local bundle shadows the field of the same name; only the popup receives it.
        Bundle bundle = new Bundle();
        bundle.putInt("requestCode", AppGlobal.REQUEST_UPLOAD_PHOTO);
        bundle.putInt("position", position);

        uploadPhotoPopup = new UploadPhotoPopup();
        uploadPhotoPopup.imageSourceSelectListener = this;
        uploadPhotoPopup.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        uploadPhotoPopup.show(fragmentManager, "UploadPhotoPopup");
    }

    /**
     * Releases the loader singleton initialized in onCreate, so the next creation can initialize
     * it again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the imageLoader instance after using.
        imageLoader.destroy();
    }

    /**
     * Shows the decoded bitmap in the slot at once, before any Base64 text exists. The slot's
     * photo string and the upload lists change only when ImageString finishes, and FLAG_LOCAL is
     * handed to the adapter through setFlag.
     */
    public void setImageBitmap(Bitmap imageBitmap, int position) {
        this.position = position;
        flagImageFrom = AppGlobal.FLAG_LOCAL;

        showLog("selected Image Bitmap " + imageBitmap);

        MediasObject mediasObject = uploadPhotoArrayList.get(position);

        mediasObject.setBitmapPhoto(imageBitmap);
        uploadPhotoArrayList.set(position, mediasObject);
        uploadPhotoAdapter.setFlag(flagImageFrom);
        uploadPhotoAdapter.notifyItemChanged(position);
    }

    /**
     * Called from ImageString with the Base64 text. Dropping the slot's previous string before
     * storing the new one means re-picking slot 2 replaces its image instead of sending both.
     */
    public void selectedImage(String fileName, int position) {
        this.position = position;
        flagImageFrom = AppGlobal.FLAG_LOCAL;
        showLog("selected Image " + fileName);
        MediasObject mediasObject = uploadPhotoArrayList.get(position);
        // A re-picked slot replaces its earlier image in the upload list.
        ImageFinalList.remove(mediasObject.getPhoto());
        mediasObject.setPhoto(fileName);
        uploadPhotoArrayList.set(position, mediasObject);
        uploadPhotoAdapter.setFlag(flagImageFrom);
        uploadPhotoAdapter.notifyItemChanged(position);

        // Added after the slot is updated. Edit mode never posts this list, because its uploads go
        // through the change lists.
        ImageFinalList.add(fileName);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void imageSourceSelected(int sourceFrom) {
        // Only positive source codes go further, and the permission check then acts only on
        // REQUEST_CAMERA and REQUEST_SELECT_FILE.
        if (sourceFrom > 0) {
            CheckPermissionCameraStorage(sourceFrom);
            showLog("Camera Image Source" + sourceFrom);
        }
    }

    /**
     * Handles three results: the map location, a camera capture and a gallery pick. The location
     * branch fills the coordinates and reverse-geocodes one address line. The photo branches
     * decode a bitmap, show it in the remembered slot and start its Base64 encoding.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Shows the toolbar again on every return, whatever activity produced the result.
        getSupportActionBar().show();

        showLog("check point 1");
        if (requestCode == AppGlobal.REQUEST_SET_LOCATION && resultCode == Activity.RESULT_OK) {

            showLog("onActivityResult :" + requestCode);
            //latitude,longitude
            String myLat = (data != null) ? data.getStringExtra("lat") : null;
            String myLng = (data != null) ? data.getStringExtra("lng") : null;

            double latD = Double.parseDouble(myLat);
            double lngD = Double.parseDouble(myLng);

            etLatitude.setError(null);
            etLongitude.setError(null);
            etAddress.setError(null);

            etLatitude.setText(myLat);
            etLongitude.setText(myLng);
            // The address is cleared first, so a failed or empty lookup never leaves an old
            // address next to new coordinates.
            etAddress.setText("");


            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = null;  //address of the picked location
            try {
                // Asks for at most one match, whose first address line fills the field; an
                // IOException leaves the field empty.
                addresses = geocoder.getFromLocation(latD, lngD, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (addresses != null && !addresses.isEmpty()) {
                etAddress.setText(addresses.get(0).getAddressLine(0));
            }
        }

        if (resultCode == RESULT_OK) {
            showLog("requestCode:" + requestCode);
            if (requestCode == REQUEST_CAMERA) {
                // The camera wrote its image to the file from openCamera. It is decoded with 200
                // by 200 passed to ImageUtils, then given to imageProcess with the same path, and
                // the result of that step is what gets shown and encoded.
                File imgFile = new File(imageUri);
                Bitmap bitmap = imageUtils.decodeBitmapFromFile(imgFile.getAbsolutePath(), 200, 200);
                Bitmap rotatedBitmap = imageUtils.imageProcess(bitmap, imageUri);
                if (rotatedBitmap != null) {
                    // Encoding runs on the thread pool, keeping the quality-100 JPEG compression
                    // and Base64 step off the main thread, while setImageBitmap shows the preview
                    // immediately.
                    new ImageString(rotatedBitmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    showLog("Bitmap Size " + rotatedBitmap.getHeight() + "*" + rotatedBitmap.getWidth());
                    setImageBitmap(rotatedBitmap, position);
                }
            } else if (requestCode == REQUEST_SELECT_FILE) {
                showLog("REQUEST_SELECT_FILE");
                try {
                    // The gallery returns a content URI in the intent, which ImageUtils decodes. A
                    // FileNotFoundException leaves the slot as it was.
                    Bitmap bitmap = imageUtils.decodeUri(data.getData());
                    if (bitmap != null) {
                        new ImageString(bitmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        showLog("Bitmap Size " + bitmap.getHeight() + "*" + bitmap.getWidth());
                        setImageBitmap(bitmap, position);
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Compresses the bitmap into memory and Base64-encodes the bytes with NO_WRAP, so the text has
     * no line breaks and fits in a single form field. Quality runs from 0 to 100 and is ignored
     * for lossless formats such as PNG.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Encodes one bitmap as JPEG at quality 100 in doInBackground. onPostExecute runs on the main
     * thread and uses position as it stands when the task finishes, so the image lands in the slot
     * most recently chosen.
     */
    private class ImageString extends AsyncTask<String, String, String> {
        Bitmap bitmap;

        ImageString(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 100);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // A non-null result updates the slot and ImageFinalList through selectedImage, then
            // appends an "add" pair to the change lists.
            if (s != null) {
                image = s;
                showLog(image);
                selectedImage(image, position);

                // Both modes append the pair, but only edit mode posts the change lists; type and
                // value are added together to keep their indices paired.
                photoTypeArrayList.add("add");
                photoValueArrayList.add(image);
            }
        }
    }

    private class ImageParsingFromFacebook extends AsyncTask<String, String, String> {
        String url = "";

        ImageParsingFromFacebook(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL image_url = new URL(url);
                showLog("image_url:" + image_url);
                Bitmap bmp = BitmapFactory.decodeStream(image_url.openConnection().getInputStream());
                finalImage = String.valueOf(bmp);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


        }
    }


    /**
     * Glide's get() must not run on the main thread, so the load runs on the pool and this waits
     * for it: the result is imgURL's bitmap, or null when it fails to load.
     */
    public static Bitmap getImgBitmapFromUri(String imgURL, Activity activity) {
        // A latch of one makes the caller wait on await until the worker counts down in finally.
        // That happens after a successful load, after either caught exception, and after any other
        // exception thrown in the worker.
        final CountDownLatch loaded = new CountDownLatch(1);
        mBitmap = null;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // into(100, 100) returns a future target, and get() blocks the worker thread
                    // until Glide finishes or fails.
                    mBitmap = Glide.with(activity)
                            .asBitmap()
                            .load(imgURL)
                            .into(100, 100)
                            .get();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } finally {
                    loaded.countDown();
                }

            }
        });

        try {
            loaded.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mBitmap;
    }

    /**
     * Camera and storage permission are both required for either source, so a gallery pick also
     * asks for the camera. Missing permissions are collected with readable names; when both are
     * missing, the rationale reads "Camera, Storage". With nothing missing, the source opens at
     * once. Otherwise the request uses the source code as its request code, handled in
     * onRequestPermissionsResult.
     */
    private void CheckPermissionCameraStorage(final int sourceFrom) {

        int camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int wtStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        final List<String> listPermissionNeeded = new ArrayList<>();
        String permissionText = "";
        if (camera != PackageManager.PERMISSION_GRANTED) {
            listPermissionNeeded.add(Manifest.permission.CAMERA);
            if (permissionText.length() > 0) {
                permissionText = permissionText + ", ";
            }
            permissionText = permissionText + "Camera";
        }
        if (wtStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionText.length() > 0) {
                permissionText = permissionText + ", ";
            }
            permissionText = permissionText + "Storage";
        }

        if (sourceFrom == REQUEST_CAMERA || sourceFrom == REQUEST_SELECT_FILE) {
            if (!listPermissionNeeded.isEmpty()) {
                // If the system wants an explanation for either permission, the dialog comes first
                // and only OK sends the request. Cancel leaves the slot without an image.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showMessageOKCancel("This App needs " + permissionText + " Services permissions to Add Photo",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ActivityCompat.requestPermissions(AddEditSpotActivity.this, listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]), sourceFrom);
                                    }
                                }
                            });
                } else {
                    if (sourceFrom == REQUEST_CAMERA) {
                        ActivityCompat.requestPermissions(this, listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]), REQUEST_CAMERA);
                    } else {
                        ActivityCompat.requestPermissions(this, listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]), REQUEST_SELECT_FILE);
                    }
                }
            } else {
                openCamera(sourceFrom);
            }
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        Map<String, Integer> perms = new HashMap<>();
        showLog("onRequestPermissionsResult");

        // Both entries start as granted, because only missing permissions were requested; the
        // results then overwrite the requested ones. If only CAMERA was asked for and denied, the
        // map shows it denied and the source does not open.
        switch (requestCode) {
            case REQUEST_CAMERA:
                // Permissions not requested were already granted
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    // Opens the source only when both permissions are granted. A denial ends here
                    // with no message, and the slot stays as it was.
                    if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openCamera(REQUEST_CAMERA);
                    }
                }
                break;

            case REQUEST_SELECT_FILE:
                // Permissions not requested were already granted
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openCamera(REQUEST_SELECT_FILE);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Cancel has no listener, so it only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * REQUEST_CAMERA creates an image file, keeps its path in imageUri and gives the camera a
     * FileProvider content URI under the app's provider authority, since file URIs cannot be
     * passed to other apps on newer Android versions. REQUEST_SELECT_FILE opens a chooser over a
     * gallery pick.
     */
    private void openCamera(int requestCode) {
        if (requestCode == REQUEST_CAMERA) {
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File file = imageUtils.createImageFile();
                imageUri = String.valueOf(file);
                Uri uri = FileProvider.getUriForFile(AddEditSpotActivity.this, "com.dradetro.partner.provider", file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                startActivityForResult(intent, REQUEST_CAMERA);
            } catch (IOException e) {
                // If the image file cannot be created, no capture starts and the slot gets no
                // image.
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_SELECT_FILE) {
            // Picks from the shared external image collection; the result URI comes back in the
            // intent for REQUEST_SELECT_FILE.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_SELECT_FILE);
        }
    }

    // Logging is disabled
    private void showLog(String info) {
    }
}
