package com.dradetro.partner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dradetro.partner.listener.ReportListener;
import com.dradetro.partner.object.BookingObject;
import com.dradetro.partner.object.ParkingSpotsObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.volley.AddComplain;

import java.util.HashMap;

/**
 * Files a report about a booking. Opened from the report list (requestCode 209), where the booking
 * is picked through SpotBookingListForSelectionActivity (requestCode 208), or from
 * BookingDetailsActivity (requestCode 205) with the booking's ids already set (-1 = absent).
 */
public class AddReportActivity extends AppCompatActivity implements ReportListener {

    private ProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;
    private MyDatabaseManager myDB;
    private Bundle bundle;

    private TextView tvBooking;
    private EditText etTitle, etDetails;
    private Button btnSubmit;

    private int requestCode = -1;
    private int bookingId = -1;
    private int parkingSpotId = -1;
    private int vehicleId = -1;
    private int driverId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_report);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressDialog = new ProgressDialog(this);
        myDB = MyDatabaseManager.getInstance(getApplicationContext());
        sharedPreferences = getSharedPreferences("parking_partner", MODE_PRIVATE);

        tvBooking = findViewById(R.id.tv_booking);
        etTitle = findViewById(R.id.et_title);
        etDetails = findViewById(R.id.et_details);
        btnSubmit = findViewById(R.id.btn_submit);

        bundle = getIntent().getExtras();
        if (bundle != null) {
            requestCode = bundle.getInt("requestCode", -1);
            if (requestCode == AppGlobal.REQUEST_REPORT_ADD_FROM_BOOKING_DETAILS) {
                bookingId = bundle.getInt("bookingId", -1);
                parkingSpotId = bundle.getInt("parkingSpotId", -1);
                vehicleId = bundle.getInt("vehicleId", -1);
                driverId = bundle.getInt("driverId", -1);
                showBooking();
            }
        }

        // Only a report opened from the list picks its booking here; from a booking it is fixed.
        if (requestCode == AppGlobal.ADD_REPORT) {
            tvBooking.setOnClickListener(v -> {
                Intent intent = new Intent(this, SpotBookingListForSelectionActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putInt("requestCode", AppGlobal.REQUEST_ADD_BOOKING_FOR_REPORT);
                intent.putExtras(mBundle);
                startActivityForResult(intent, AppGlobal.REQUEST_ADD_BOOKING_FOR_REPORT);
            });
        }

        btnSubmit.setOnClickListener(v -> attemptSubmitReport());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppGlobal.REQUEST_ADD_BOOKING_FOR_REPORT && resultCode == RESULT_OK && data != null) {
            bookingId = data.getIntExtra("bookingId", -1);

            myDB.open();
            BookingObject bookingObject = myDB.getBookingInfo(bookingId);
            myDB.close();

            if (bookingObject != null) {
                parkingSpotId = bookingObject.parkingspot_id;
                vehicleId = bookingObject.getVehicle_id();
                driverId = bookingObject.getDriver_id();
            }
            showBooking();
        }
    }

    /**
     * Shows the spot address and the booking's date and times; without a stored booking only its
     * number.
     */
    private void showBooking() {
        if (bookingId == -1)
            return;

        myDB.open();
        BookingObject bookingObject = myDB.getBookingInfo(bookingId);
        ParkingSpotsObject parkingSpotsObject = parkingSpotId == -1 ? null : myDB.getParkingSpotsInfo(parkingSpotId);
        myDB.close();

        String text = getString(R.string.report_booking_number, bookingId);
        if (bookingObject != null) {
            String start, end;
            try {
                start = App.convertIn12From24Format(bookingObject.getStart_at());
                end = App.convertIn12From24Format(bookingObject.getEnd_at());
            } catch (Exception e) {
                start = bookingObject.getStart_at();
                end = bookingObject.getEnd_at();
            }
            String date;
            try {
                date = App.parseDateToddMMyyyy(bookingObject.getParking_date());
            } catch (Exception e) {
                date = bookingObject.getParking_date();
            }
            text = getString(R.string.report_booking_time, date, start, end);
        }
        if (parkingSpotsObject != null && parkingSpotsObject.getAddress() != null && !parkingSpotsObject.getAddress().equals("null"))
            text = parkingSpotsObject.getAddress() + "\n" + text;
        tvBooking.setText(text);
    }

    private void attemptSubmitReport() {
        etTitle.setError(null);
        etDetails.setError(null);

        String title = etTitle.getText().toString().trim();
        String details = etDetails.getText().toString().trim();

        View focusView = null;
        if (TextUtils.isEmpty(details)) {
            etDetails.setError(getString(R.string.enter_report_details));
            focusView = etDetails;
        }
        if (TextUtils.isEmpty(title)) {
            etTitle.setError(getString(R.string.enter_report_title));
            focusView = etTitle;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(true);
        progressDialog.show();

        // AddComplain sends the map as it is, so the caller adds the authentication and token. An
        // absent id (-1) is sent as 0, the value the list queries read as "none".
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("authentication", "MP.online.app");
        parameters.put("api_token", sharedPreferences.getString("api_token", ""));
        parameters.put("title", title);
        parameters.put("details", details);
        parameters.put("booking_id", String.valueOf(Math.max(bookingId, 0)));
        parameters.put("parkingspot_id", String.valueOf(Math.max(parkingSpotId, 0)));
        parameters.put("vehicle_id", String.valueOf(Math.max(vehicleId, 0)));
        parameters.put("driver_id", String.valueOf(Math.max(driverId, 0)));
        parameters.put("sourcetype", "2");

        AddComplain addComplain = new AddComplain(AddReportActivity.this, parameters);
        addComplain.reportListener = this;
        addComplain.parseData();
    }

    /**
     * On success the screen closes; the report list reloads in its onResume. A failure is shown by
     * AddComplain's toast and the form stays.
     */
    @Override
    public void ReportSuccess(boolean status, String message) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if (status) {
            Toast.makeText(this, R.string.report_sent, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
