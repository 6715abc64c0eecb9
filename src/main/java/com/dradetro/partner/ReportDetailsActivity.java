/*
 * Shows one complaint with its linked parking spot, booking and vehicle, and a chat thread that
 * can be posted to. onCreate reads the complaint and its linked rows from MyDatabaseManager and
 * fills the header views. It then builds the chat list from the database and starts
 * messageChecker, which sends its first GetComplainDetails request at once; onResume sends one
 * more. Each successful sync calls back into ComplainDetailsSyncSuccess, which reloads the chat
 * list from the database. Sending goes through AddChatMessage and adds a pending item to the list
 * at once; ChatSendSuccess reloads the list and ChatSendFailed takes the pending item back out.
 */
package com.dradetro.partner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradetro.partner.adapter.ChatMessageAdapter;
import com.dradetro.partner.listener.ChatListener;
import com.dradetro.partner.listener.ComplainDetailsSyncListener;
import com.dradetro.partner.object.BookingObject;
import com.dradetro.partner.object.ComplainObject;
import com.dradetro.partner.object.MyVehicleListObject;
import com.dradetro.partner.object.ParkingSpotsObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.volley.AddChatMessage;
import com.dradetro.partner.volley.GetComplainDetails;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Shows one complaint loaded from the local database by "complainId", plus its chat thread. It
 * refreshes the details from the server on every resume, and every 10 seconds while it is open.
 */
public class ReportDetailsActivity extends AppCompatActivity implements ChatListener, ComplainDetailsSyncListener {

    private ProgressDialog progressDialog;
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;
    private MyDatabaseManager myDB;
    /**
     * Created with the activity on the main thread, so the no-argument constructor binds it to the
     * main looper and messageChecker runs there.
     */
    private Handler handler = new Handler();
    private Bundle bundle;
    private NestedScrollView nestedScrollView;
    private Button buttonSendMessage;
    private RecyclerView recyclerViewMessage;
    private ChatMessageAdapter chatMessageAdapter;
    /**
     * This list object is given to the adapter on the first load, and later reloads refill it in
     * place.
     */
    private ArrayList<ComplainObject> chatMessageArrayList = new ArrayList<>();
    private EditText etMessage;
    private TextView tvTitle, tvAddress, tvStatus, tvDateTime, tvVehicleRegNo, tvAmount;
    private LinearLayout layoutAmount, layoutStatus;
    private View viewFocus;

    /**
     * A value of -1 means "not given"; these stay -1 unless the intent carries the report-details
     * request code.
     */
    private int requestType = -1;
    private int requestCode = -1;
    private int complainId = -1;
    private int parkingSpotId = -1;
    private int vehicleId = -1;
    private int driverId = -1;
    private int bookingId = -1;
    private boolean isScrolled = true;

    private ComplainObject complainObject;
    private ParkingSpotsObject parkingSpotsObject;
    private BookingObject bookingObject;
    private MyVehicleListObject vehicleListObject;

    /**
     * Delay between polls in milliseconds, as passed to Handler.postDelayed: 10000 ms is 10 s.
     */
    private int interval = 10000;
    /**
     * Zero until the first non-null chat list has built the adapter; after that,
     * generateChatRecycleView refills the list instead of building a new adapter.
     */
    private int messageListInitializeCount = 0;

    @Override
    public void onResume() {
        super.onResume();

        // Android runs onResume after onCreate, so sharedPreferences and complainId are already
        // set here. If the intent had no id, the request is sent with "-1".
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("authentication", "MP.online.app");
        parameters.put("api_token", sharedPreferences.getString("api_token", ""));
        parameters.put("id", String.valueOf(complainId));

        GetComplainDetails getComplainDetails = new GetComplainDetails(ReportDetailsActivity.this, parameters);
        // The listener must be set before parseData, or the result has nowhere to go.
        getComplainDetails.complainDetailsSyncListener = this;
        getComplainDetails.parseData();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_details);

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
        editor = sharedPreferences.edit();

        bundle = getIntent().getExtras();
        nestedScrollView = findViewById(R.id.scrollView);
        buttonSendMessage = findViewById(R.id.button_send_message);
        viewFocus = findViewById(R.id.view_focus);
        recyclerViewMessage = findViewById(R.id.recycler_view_message);
        etMessage = findViewById(R.id.et_message);

        tvTitle = findViewById(R.id.tv_title);
        tvAddress = findViewById(R.id.tv_address);
        tvStatus = findViewById(R.id.tv_status);
        tvDateTime = findViewById(R.id.tv_date_time);
        tvVehicleRegNo = findViewById(R.id.tv_vehicle_reg_no);
        tvAmount = findViewById(R.id.tv_amount);

        layoutAmount = findViewById(R.id.layout_amount);
        layoutStatus = findViewById(R.id.layout_status);

        if (bundle != null) {
            // Extras with any other requestCode skip the whole block: the ids stay -1 and the
            // header views keep their layout defaults.
            if (bundle.getInt("requestCode") == AppGlobal.REQUEST_REPORT_DETAILS) {

                requestType = bundle.getInt("requestType", -1);
                requestCode = bundle.getInt("requestCode", -1);
                complainId = bundle.getInt("complainId", -1);

                if (complainId != -1) {
                    myDB.open();
                    complainObject = myDB.getComplainInfo(complainId);
                    myDB.close();
                }
                // A report not stored on the device yet (or no id) shows no details; its thread
                // still loads from the server.
                if (complainObject == null)
                    complainObject = new ComplainObject();

                // A stored id of 0 means "not linked" and becomes -1. The booking and vehicle ids
                // below follow the same rule.
                parkingSpotId = complainObject.getParkingspot_id();
                if (parkingSpotId == 0)
                    parkingSpotId = -1;

                if (parkingSpotId != -1) {
                    myDB.open();
                    parkingSpotsObject = myDB.getParkingSpotsInfo(parkingSpotId);
                    myDB.close();

                    if (parkingSpotsObject != null) {
                        // An address stored as the literal text "null" is treated as missing, and
                        // the view keeps its layout text.
                        if (parkingSpotsObject.getAddress() != null && !parkingSpotsObject.getAddress().equals("null")) {
                            tvAddress.setText(parkingSpotsObject.getAddress());
                        }
                    } else {
                        tvAddress.setVisibility(View.GONE);

                        // If the spot cannot be shown, the complaint title takes the place of the
                        // address line.
                        tvTitle.setVisibility(View.VISIBLE);
                        tvTitle.setText(complainObject.getTitle());
                    }
                } else {
                    tvAddress.setVisibility(View.GONE);

                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(complainObject.getTitle());
                }

                bookingId = complainObject.getBooking_id();
                if (bookingId == 0)
                    bookingId = -1;

                if (bookingId != -1) {
                    myDB.open();
                    bookingObject = myDB.getBookingInfo(bookingId);
                    myDB.close();

                    if (bookingObject != null) {
                        tvStatus.setText(bookingObject.getStatus_name());

                        String start, end;
                        try {
                            // If either time fails to parse, both fall back to the raw stored
                            // strings, so the two ends are always shown in the same format.
                            start = App.convertIn12From24Format(bookingObject.getStart_at());
                            end = App.convertIn12From24Format(bookingObject.getEnd_at());
                        } catch (ParseException e) {
                            e.printStackTrace();

                            start = bookingObject.getStart_at();
                            end = bookingObject.getEnd_at();
                        }

                        // This catches any Exception, not only ParseException, and falls back to
                        // the unformatted parking date followed by the times already chosen above.
                        try {
                            tvDateTime.setText(
                                    App.parseDateToddMMyyyy(bookingObject.getParking_date())
                                            + ", " + start + " - " + end
                            );
                        } catch (Exception e) {
                            e.printStackTrace();

                            tvDateTime.setText(
                                    bookingObject.getParking_date() + ", " + start + " - " + end
                            );
                        }

                        tvAmount.setText(bookingObject.getAmount());
                    } else {
                        // Without a booking row, the status, date-time and amount rows are all
                        // hidden, not left empty.
                        layoutStatus.setVisibility(View.GONE);
                        tvDateTime.setVisibility(View.GONE);
                        layoutAmount.setVisibility(View.GONE);
                    }
                } else {
                    layoutStatus.setVisibility(View.GONE);
                    tvDateTime.setVisibility(View.GONE);
                    layoutAmount.setVisibility(View.GONE);
                }

                vehicleId = complainObject.getVehicle_id();
                if (vehicleId == 0)
                    vehicleId = -1;

                if (vehicleId != -1) {
                    myDB.open();
                    vehicleListObject = myDB.getVehicleInfo(vehicleId);
                    myDB.close();

                    if (vehicleListObject != null)
                        tvVehicleRegNo.setText("Car : " + vehicleListObject.getReg_no());
                    else
                        tvVehicleRegNo.setVisibility(View.GONE);
                } else
                    tvVehicleRegNo.setVisibility(View.GONE);
            }
        }

        // Starts the page at the header, not partway down the chat.
        nestedScrollView.fullScroll(View.FOCUS_UP);
        generateChatRecycleView();

        buttonSendMessage.setOnClickListener(v -> attemptSubmitReport());

        // On finger lift, this waits 200 ms and then scrolls so that viewFocus sits at the top of
        // the scroll view. Returning false lets the EditText still handle the touch itself,
        // including focus and cursor placement.
        etMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    Log.e("Count", "Clicked");
                    recyclerViewMessage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nestedScrollView.smoothScrollTo(0, viewFocus.getTop());
                        }
                    }, 200);
                }

                return false;
            }
        });

        // Runs the first poll right away, so an opening screen sends both this request and the one
        // from onResume.
        startMessageUpdatingTask();
    }

    private void attemptSubmitReport() {
        etMessage.setError(null);

        boolean cancel = false;
        View focusView = null;

        // A message of only whitespace is rejected. A message that passes is sent as typed,
        // untrimmed.
        if (TextUtils.isEmpty(etMessage.getText().toString().trim())) {
            etMessage.setError(getString(R.string.error_field_required));
            focusView = etMessage;
            cancel = true;
        }

        if (cancel)
            // There was an error; don't attempt to send the message.
            return;
        else {
            if (cancel) {
                // There was an error; focus the first form field with an error.
                focusView.requestFocus();
            } else {
                // Send the message
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("authentication", "MP.online.app");
                parameters.put("api_token", sharedPreferences.getString("api_token", ""));
                // The message is posted as a child of this complaint through "parent".
                parameters.put("parent", String.valueOf(complainId));
                parameters.put("details", etMessage.getText().toString());

                AddChatMessage addChatMessage = new AddChatMessage(ReportDetailsActivity.this, parameters);
                addChatMessage.chatListener = this;
                addChatMessage.parseData();

                // This local object hides the complainObject field; it stands only for the pending
                // chat bubble.
                ComplainObject complainObject = new ComplainObject();
                complainObject.setDetails(etMessage.getText().toString());
                // Marked unsent so ChatSendFailed can find it. Rows reloaded from the database
                // replace it once the send succeeds.
                complainObject.setSent(false);
                complainObject.setMyMessage(true);
                complainObject.setCreated_at(getDateTime());

                // The pending message goes last; ChatSendFailed removes the last unsent item on
                // failure.
                chatMessageArrayList.add(chatMessageArrayList.size(), complainObject);
                chatMessageAdapter.notifyItemInserted(chatMessageArrayList.size() - 1);
                chatMessageAdapter.notifyItemRangeChanged(chatMessageArrayList.size() - 1, chatMessageArrayList.size());
                showLog("addMessage " + etMessage.getText().toString());
                // The field is cleared only after its text has been copied into both the request
                // and the pending item.
                etMessage.setText("");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu is shown but holds no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When opened from a notification, back goes to MainActivity and stores "ForwardAction" as
        // "ReportList" in preferences, not back to whatever screen was below. CLEAR_TOP together
        // with NEW_TASK reuses an existing MainActivity, and finish then removes this screen.
        if (requestType == AppGlobal.NOTIFICATION_REPORT_DETAILS) {
            editor.putString("ForwardAction", "ReportList").apply();
            Intent i = new Intent(ReportDetailsActivity.this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        } else
            super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, messageChecker would keep posting itself every interval after the activity
        // is gone.
        stopMessageUpdatingTask();
    }

    /**
     * Reads the thread for complainId from the database on every call, and never from the network.
     * On the first call it builds the adapter. Later calls clear and refill the same list object,
     * so the adapter keeps showing the current messages; a null result leaves the list unchanged.
     * Any pending unsent item is lost on a refill, because only stored rows come back.
     */
    private void generateChatRecycleView() {
        myDB.open();

        if (messageListInitializeCount == 0) {
            chatMessageArrayList = myDB.getChatMessages(complainId);
            if (chatMessageArrayList != null) {
                chatMessageAdapter = new ChatMessageAdapter(ReportDetailsActivity.this, chatMessageArrayList);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(ReportDetailsActivity.this);
                recyclerViewMessage.setLayoutManager(mLayoutManager);
                recyclerViewMessage.setItemAnimator(new DefaultItemAnimator());
                recyclerViewMessage.setAdapter(chatMessageAdapter);
                // Nested scrolling is switched off so the outer NestedScrollView does all the
                // scrolling.
                recyclerViewMessage.setNestedScrollingEnabled(false);
                messageListInitializeCount = messageListInitializeCount + 1;
            }
        } else {
            ArrayList<ComplainObject> syncList = myDB.getChatMessages(complainId);
            if (syncList != null) {
                chatMessageArrayList.clear();
                chatMessageArrayList.addAll(syncList);
                chatMessageAdapter.notifyDataSetChanged();
            }
        }

        myDB.close();
        etMessage.setFocusable(true);
    }

    @Override
    public void ComplainDetailsSyncSuccess(boolean result, String message) {
        // result and message are not checked; any success reloads the list from the database.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        generateChatRecycleView();
    }

    @Override
    public void GetChatListSuccess() {
        generateChatRecycleView();
    }

    @Override
    public void GetChatListFailed(int failed_type) {
        // Only failed_type 2 leads anywhere: it opens LoginActivity in a cleared new task. Any
        // other type is ignored.
        if (failed_type == 2) {
            Intent i = new Intent(ReportDetailsActivity.this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    @Override
    public void ChatSendSuccess(int id) {
        // A delay of 0 still queues the scroll behind the current call, so it runs after
        // generateChatRecycleView below has refilled the list.
        nestedScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                nestedScrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, 0);

        generateChatRecycleView();

        etMessage.setFocusable(true);
    }

    @Override
    public void ChatSendFailed(int failed_type, String message) {
        // Undoes the optimistic add in attemptSubmitReport by removing the last unsent item. A
        // reload from the database since then has already dropped it, and nothing is removed.
        int index = chatMessageArrayList.size() - 1;
        while (index >= 0 && chatMessageArrayList.get(index).isSent())
            index--;
        if (index >= 0) {
            chatMessageArrayList.remove(index);
            chatMessageAdapter.notifyItemRemoved(index);
            chatMessageAdapter.notifyItemRangeChanged(index, chatMessageArrayList.size());
        }

        // For failed_type 2, the pending item is removed first and then the user is sent to
        // LoginActivity, as in GetChatListFailed.
        if (failed_type == 2) {
            Intent i = new Intent(ReportDetailsActivity.this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

        // For failed_type 111, the server's message is shown in a dismissible alert.
        if (failed_type == 111)
            buildAlertInvalid(message);
    }

    private void showLog(String message) {
    }

    private void buildAlertInvalid(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReportDetailsActivity.this);
        builder.setTitle("Alert!!");
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * "HH" is the hour from 0 to 23, so five past midnight is written as 00:05:00.
     */
    private String getDateTime() {
        // Locale.ENGLISH keeps the digits in ASCII whatever the device locale is, so the string
        // matches the stored created_at format.
        String currentDateTimeString = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(java.util.Calendar.getInstance().getTime());
        showLog(currentDateTimeString);
        return currentDateTimeString;
    }

    /**
     * Each run sends one sync request and then posts itself again after interval ms. The finally
     * block keeps the loop alive even if the request setup throws.
     */
    Runnable messageChecker = new Runnable() {
        @Override
        public void run() {
            try {
                updateChatRecycleView();
            } finally {
                handler.postDelayed(messageChecker, interval);
            }
        }
    };

    void startMessageUpdatingTask() {
        // This calls run directly rather than posting it, so the first request goes out right away
        // on the calling thread.
        messageChecker.run();
    }

    void stopMessageUpdatingTask() {
        if (handler != null) {
            // This removes only the pending post; it cannot stop a request that has already been
            // sent, and whose callback may still arrive.
            handler.removeCallbacks(messageChecker);
        }
    }

    private void updateChatRecycleView() {
        // Uses the same parameters as onResume, so a scheduled poll and a resume both fetch the
        // same complaint.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("authentication", "MP.online.app");
        parameters.put("api_token", sharedPreferences.getString("api_token", ""));
        parameters.put("id", String.valueOf(complainId));

        GetComplainDetails getComplainDetails = new GetComplainDetails(ReportDetailsActivity.this, parameters);
        getComplainDetails.complainDetailsSyncListener = this;
        getComplainDetails.parseData();
    }
}
