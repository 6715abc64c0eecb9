/*
 * Shows one parking booking from the local database and lets the user act on it according to its
 * status. onCreate reads the booking, spot, vehicle and driver ids and the status from the
 * launching Intent's extras, but only when its requestCode equals REQUEST_BOOKING_DETAILS. It
 * loads each record through MyDatabaseManager, opening and closing the database around every
 * query, and fills the views. The status picks the buttons: "Open" offers start or cancel,
 * "Progress" offers complete or report, and any other status offers only report. Start, cancel and
 * complete build a parameter map for a volley request class that calls back into this activity,
 * and each callback dismisses the shared progress dialog.
 */
package com.dradetro.partner;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.dradetro.partner.listener.CancelBookingListener;
import com.dradetro.partner.listener.CompleteListener;
import com.dradetro.partner.listener.ReportListener;
import com.dradetro.partner.listener.StartBookingListener;
import com.dradetro.partner.object.BookingObject;
import com.dradetro.partner.object.ComplainObject;
import com.dradetro.partner.object.MyVehicleListObject;
import com.dradetro.partner.object.ParkingSpotsObject;
import com.dradetro.partner.object.UsersObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.ImagePopup;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.volley.CancelBooking;
import com.dradetro.partner.volley.CompleteBooking;
import com.dradetro.partner.volley.StartBooking;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

public class BookingDetailsActivity extends AppCompatActivity implements StartBookingListener, ReportListener, CompleteListener, CancelBookingListener {

    private ParkingSpotsObject parkingSpotsObject = new ParkingSpotsObject();
    private BookingObject bookingObject = new BookingObject();
    private UsersObject driverObject;
    private MyVehicleListObject vehicleObject;
    private Bundle bundle;
    private ArrayList<ComplainObject> complainObjectArrayList = new ArrayList<ComplainObject>();
    private ProgressDialog progressDialog;
    private MyDatabaseManager myDB;
    private SharedPreferences sharedPreferences;

    /**
     * A value of -1 means "not known". complainsId stays -1 when no complaint is stored for the
     * booking. The id fields stay -1 when their extra is absent, and the matching database lookup
     * below is then skipped.
     */
    private int complainsBookingId = -1;
    private int complainsId = -1;
    private int vehicleId = -1;
    private int driverId = -1;
    private int parkingSpotId = -1;
    private int bookingId = -1;
    private int requestCode = -1;
    private String status = null;

    private TextView tvSpotId, tvStartTime, tvEndTime, tvDriverName, tvVehicleRegNo;
    private ImageView ivDriverImage, civVehicleImage;
    private Button buttonStart, buttonCancel, buttonReport;

    /**
     * Must run after setContentView, because findViewById searches the inflated layout. Called
     * earlier, every field would be null.
     */
    private void findViews() {
        tvSpotId = findViewById(R.id.tv_spot_id);
        tvStartTime = findViewById(R.id.tv_start_time);
        tvEndTime = findViewById(R.id.tv_end_time);
        tvDriverName = findViewById(R.id.tvDriverName);
        tvVehicleRegNo = findViewById(R.id.tv_vehicle_reg_no);
        ivDriverImage = findViewById(R.id.ivDriverImage);
        civVehicleImage = findViewById(R.id.civ_vehicle_image);
        buttonStart = findViewById(R.id.button_start);
        buttonCancel = findViewById(R.id.button_cancel);
        buttonReport = findViewById(R.id.button_report);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_details);
        findViews();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        progressDialog = new ProgressDialog(this);
        myDB = MyDatabaseManager.getInstance(getApplicationContext());
        sharedPreferences = getSharedPreferences("parking_partner", MODE_PRIVATE);

        // With no extras, or a different requestCode, nothing is loaded and the views keep their
        // layout defaults. The image popup block at the end still runs.
        bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getInt("requestCode") == AppGlobal.REQUEST_BOOKING_DETAILS) {

                requestCode = bundle.getInt("requestCode", -1);
                bookingId = bundle.getInt("bookingId", -1);
                parkingSpotId = bundle.getInt("parkingSpotId", -1);
                if (bundle.containsKey("vehicleId")) {
                    vehicleId = bundle.getInt("vehicleId", -1);
                } else {
                    vehicleId = -1;
                }
                if (bundle.containsKey("driverId")) {
                    driverId = bundle.getInt("driverId", -1);
                } else {
                    driverId = -1;
                }

                // A null status skips all button setup, so the buttons keep the layout's
                // visibility and have no click listeners.
                status = bundle.getString("status", null);

                showLog("requestCode " + requestCode);
                showLog("parkingSpot Id " + parkingSpotId);
                showLog("vehicle Id " + vehicleId);
                showLog("driver Id " + driverId);
                showLog("status " + status);

                if (status != null) {

                    // The complaint id is read once, at creation. Both report click handlers below
                    // use this stored value.
                    myDB.open();
                    complainsId = myDB.getComplainsId(bookingId);
                    myDB.close();
                    showLog("complainsId: " + complainsId);

                    // The comparison is exact and case-sensitive: only "Open" and "Progress" get
                    // their own branches, and every other non-null string falls to default.
                    switch (status) {
                        case "Open":

                            buttonStart.setVisibility(View.VISIBLE);
                            buttonCancel.setVisibility(View.VISIBLE);
                            buttonReport.setVisibility(View.GONE);

                            buttonStart.setText("Start");
                            buttonCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    attemptCancelBooking();
                                }
                            });
                            buttonStart.setOnClickListener((v) -> {
                                attemptStartBooking();
                            });

                            break;

                        // buttonStart's visibility is not set in this branch, so it keeps whatever
                        // the layout gives it and is relabelled as the complete action.
                        case "Progress":

                            buttonReport.setVisibility(View.VISIBLE);
                            buttonCancel.setVisibility(View.GONE);

                            buttonStart.setText("Complete");
                            buttonStart.setOnClickListener((v) -> {
                                attemptCompleteBooking();
                            });
                            // If a complaint already exists for this booking, its details screen
                            // opens with that id. Otherwise attemptReport opens the form to file a
                            // new one.
                            buttonReport.setOnClickListener((v) -> {
                                showLog("complainsId: " + complainsId);
                                if (complainsId != -1) {
                                    Intent intent = new Intent(this, ReportDetailsActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("requestCode", AppGlobal.REQUEST_REPORT_DETAILS);
                                    bundle.putInt("complainId", complainsId);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } else {
                                    attemptReport();
                                }
                            });

                            break;

                        // Only the report action is offered here. buttonCancel's visibility is
                        // left as the layout sets it.
                        default:

                            buttonStart.setVisibility(View.GONE);
                            buttonReport.setVisibility(View.VISIBLE);

                            buttonReport.setOnClickListener((v) -> {
                                showLog("complainsId: " + complainsId);
                                if (complainsId != -1) {
                                    Intent intent = new Intent(this, ReportDetailsActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("requestCode", AppGlobal.REQUEST_REPORT_DETAILS);
                                    bundle.putInt("complainId", complainsId);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } else {
                                    attemptReport();
                                }
                            });

                            break;
                    }

                }

                // The stored start and end times are shown in 12-hour form. If
                // App.convertIn12From24Format cannot parse them, the raw stored strings are shown
                // instead, so the fields are never left empty when a record exists.
                if (bookingId != -1) {
                    myDB.open();
                    bookingObject = myDB.getBookingInfo(bookingId);
                    myDB.close();
                    if (bookingObject != null) {
                        try {
                            tvStartTime.setText(App.convertIn12From24Format(bookingObject.start_at));
                            tvEndTime.setText(App.convertIn12From24Format(bookingObject.end_at));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            tvStartTime.setText(bookingObject.start_at);
                            tvEndTime.setText(bookingObject.end_at);
                        }
                    }
                }

                // Shows the spot as "Spot # " plus its id. The text becomes a link to the spot's
                // details only for users whose saved "user_type" is SPOT_OWNER;
                // ChooseUserTypeActivity writes that preference, and 0 is read when it is missing.
                if (parkingSpotId != -1) {
                    myDB.open();
                    parkingSpotsObject = myDB.getParkingSpotsInfo(parkingSpotId);
                    myDB.close();
                    if (parkingSpotsObject != null) {
                        try {
                            tvSpotId.setText("Spot # " + parkingSpotsObject.getId());
                            if (sharedPreferences.getInt("user_type", 0) == AppGlobal.SPOT_OWNER) {
                                tvSpotId.setOnClickListener((v) -> {
                                    openParkingDetails(parkingSpotsObject);
                                });
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The driver photo URL is AppGlobal.userImagePath joined with the record's photo
                // name. Glide shows the user placeholder while loading and on error. The
                // placeholder is also set directly when there is no driver id or no stored record.
                if (driverId != -1) {
                    myDB.open();
                    driverObject = myDB.getUsersInfo(driverId);
                    myDB.close();
                    if (driverObject != null) {
                        RequestOptions options = new RequestOptions()
                                .transforms(new FitCenter())
                                .placeholder(R.drawable.ic_user_preview)
                                .error(R.drawable.ic_user_preview)
                                .priority(Priority.HIGH);
                        Glide.with(this)
                                .load(AppGlobal.userImagePath + driverObject.getPhoto())
                                .apply(options)
                                .into(ivDriverImage);
                        showLog("path " + AppGlobal.userImagePath + driverObject.getPhoto());
                        tvDriverName.setText(driverObject.getName());
                    } else {
                        ivDriverImage.setImageResource(R.drawable.ic_user_preview);
                    }
                } else {
                    ivDriverImage.setImageResource(R.drawable.ic_user_preview);
                }

                // Same pattern for the vehicle, using the car placeholder. A missing vehicle id
                // also sets the registration text to "--". An id with no stored record leaves that
                // text unchanged.
                if (vehicleId != -1) {
                    myDB.open();
                    vehicleObject = myDB.getVehicleInfo(vehicleId);
                    myDB.close();
                    if (vehicleObject != null) {
                        RequestOptions options = new RequestOptions()
                                .transforms(new FitCenter())
                                .placeholder(R.drawable.ic_car_preview)
                                .error(R.drawable.ic_car_preview)
                                .priority(Priority.HIGH);
                        Glide.with(this)
                                .load(AppGlobal.vehicleImagePath + vehicleObject.getPhoto())
                                .apply(options)
                                .into(civVehicleImage);
                        showLog("path " + AppGlobal.vehicleImagePath + vehicleObject.getPhoto());
                        tvVehicleRegNo.setText("Reg No: " + vehicleObject.getReg_no());
                    } else {
                        civVehicleImage.setImageResource(R.drawable.ic_car_preview);
                    }
                } else {
                    civVehicleImage.setImageResource(R.drawable.ic_car_preview);
                    tvVehicleRegNo.setText("--");
                }
            }
        }

        // Builds a full-screen viewer for the vehicle photo that opens when the vehicle image is
        // tapped. The screen width is only logged. Any exception in this block, including one
        // raised when no vehicle record was loaded, is caught and printed, so onCreate still
        // completes.
        try {
            Resources resources = Resources.getSystem();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            int width = metrics.widthPixels;

            showLog("Width " + width);
            ImagePopup imagePopup = new ImagePopup(this);
            imagePopup.setBackgroundColor(Color.BLACK);
            imagePopup.setFullScreen(true);// Optional
            imagePopup.setHideCloseIcon(false);// Optional
            imagePopup.setImageOnClickClose(true);// Optional
            // The photo field is checked for both a real null and the literal text "null". Only
            // then is the popup attached.
            if (vehicleObject.getPhoto() != null && !vehicleObject.getPhoto().equals("null")) {
                imagePopup.initiatePopupWithPicasso(AppGlobal.vehicleImagePath + vehicleObject.getPhoto());
                civVehicleImage.setOnClickListener((v) -> {
                    imagePopup.viewPopup();
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes all four ids, with -1 for any that are unknown. The requestCode tells
     * AddReportActivity that it was opened from this screen.
     */
    private void attemptReport() {

        Intent intent = new Intent(this, AddReportActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("requestCode", AppGlobal.REQUEST_REPORT_ADD_FROM_BOOKING_DETAILS);
        bundle.putInt("bookingId", bookingId);
        bundle.putInt("parkingSpotId", parkingSpotId);
        bundle.putInt("vehicleId", vehicleId);
        bundle.putInt("driverId", driverId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Shows the progress dialog, then sends the start request. StartBookingSuccess dismisses the
     * dialog. Because the dialog is cancelable, the user may close it first, which is why the
     * callbacks check isShowing before dismissing.
     */
    private void attemptStartBooking() {

        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(true);
        progressDialog.show();

        HashMap<String, String> map = new HashMap<>();
        map.put("authentication", "YOUR_AUTHENTICATION_KEY");
        // Sends the token saved in preferences, or null if none has been stored.
        map.put("api_token", sharedPreferences.getString("api_token", null));

        map.put("id", String.valueOf(bookingId));

        showLog("checking bookingId " + bookingId);

        // The listener has to be assigned before parseData, or the result would not reach
        // StartBookingSuccess.
        StartBooking startBooking = new StartBooking(this, map);
        startBooking.startBookingListener = this;
        startBooking.parseData();
    }

    /**
     * Asks the user to confirm that the driver or car differs from the booking. Only the
     * "Different" answer sends the cancel request; "Same" simply closes the dialog.
     */
    private void attemptCancelBooking() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert!!");
        builder.setMessage("You are allow to cancel if chauffeur or car not same as booking details");

        String positiveText = "Different";
        builder.setPositiveButton(positiveText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.setMessage(getResources().getString(R.string.please_wait));
                        progressDialog.setCancelable(true);
                        progressDialog.show();

                        HashMap<String, String> map = new HashMap<>();
                        map.put("authentication", "YOUR_AUTHENTICATION_KEY");
                        map.put("api_token", sharedPreferences.getString("api_token", null));

                        map.put("id", String.valueOf(bookingId));

                        showLog("checking bookingId " + bookingId);

                        CancelBooking cancelBooking = new CancelBooking(BookingDetailsActivity.this, map);
                        cancelBooking.cancelBookingListener = BookingDetailsActivity.this;
                        cancelBooking.parseData();

                        dialog.dismiss();
                    }
                });

        String negativeText = "Same";
        builder.setNegativeButton(negativeText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Unlike start and cancel, the request map for completing a booking carries only the booking
     * id.
     */
    private void attemptCompleteBooking() {

        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(true);
        progressDialog.show();

        HashMap<String, String> map = new HashMap<>();
        map.put("id", String.valueOf(bookingId));

        showLog("checking bookingId " + bookingId);

        CompleteBooking completeBooking = new CompleteBooking(this, map);
        completeBooking.completeListener = this;
        completeBooking.parseData();
    }

    /**
     * The toolbar's up arrow (android.R.id.home) behaves exactly like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Leaves the screen whatever the outcome. On failure, a toast prefixed "Error: " appears only
     * when the server gave a response text.
     */
    @Override
    public void ReportSuccess(boolean status, String response) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (status) {

            onBackPressed();
            Toast.makeText(this, "Booking Updated!", Toast.LENGTH_SHORT).show();
        } else {
            onBackPressed();
            if (response != null) {
                Toast.makeText(this, "Error: " + response, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only a successful start leaves the screen. On failure the user stays here and can try again,
     * and the response text is shown when present.
     */
    @Override
    public void StartBookingSuccess(boolean status, String response) {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (status) {

            Toast.makeText(this, "Booking Start Successful!", Toast.LENGTH_SHORT).show();
            onBackPressed();

        } else {
            if (response != null) {
                Toast.makeText(this, response, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Leaves the screen on both outcomes. On failure the response text is shown only when it is
     * non-null.
     */
    @Override
    public void CompleteSuccess(boolean status, String response) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (status) {

            onBackPressed();
            Toast.makeText(this, "Booking Completed!", Toast.LENGTH_SHORT).show();
        } else {
            onBackPressed();
            if (response != null) {
                Toast.makeText(this, response, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Behaves like StartBookingSuccess: only success leaves the screen, and a failure keeps the
     * user here.
     */
    @Override
    public void CancelBookingSuccess(boolean status, String response) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (status) {

            Toast.makeText(this, "Booking Cancel Successful!", Toast.LENGTH_SHORT).show();
            onBackPressed();

        } else {
            if (response != null) {
                Toast.makeText(this, response, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Passes the whole spot record, serialized under the key "ParkingSpotObject", so
     * SpotDetailsActivity needs no database lookup. putSerializable requires ParkingSpotsObject to
     * be Serializable.
     */
    private void openParkingDetails(ParkingSpotsObject parkingSpotsObject) {
        Intent intent = new Intent(this, SpotDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("ParkingSpotObject", parkingSpotsObject);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void showLog(String string) {
    }
}
