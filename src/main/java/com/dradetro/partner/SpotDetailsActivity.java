/*
 * Shows one parking spot's details and the stuff assigned to it. onCreate fills the views from the
 * ParkingSpotsObject and picture bytes in the intent extras and builds the stuff grid from the
 * local database. Each onResume sends two requests, one for the spot's details and one for its
 * stuff list, with this activity as listener for both. A successful details sync rereads the spot
 * and its media from the database, refreshes the views including day labels, and with more than
 * one photo swaps the single image for a slider. A successful stuff sync redraws the grid,
 * failures are routed by error code, and the edit menu opens AddEditSpotActivity with the current
 * spot.
 */
package com.dradetro.partner;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.dradetro.partner.adapter.StuffAdapter;
import com.dradetro.partner.listener.DataSendListenerWith2Method;
import com.dradetro.partner.listener.SpotDetailsSyncListener;
import com.dradetro.partner.object.MediasObject;
import com.dradetro.partner.object.ParkingSpotsObject;
import com.dradetro.partner.object.UsersObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.volley.GetSpotDetails;
import com.dradetro.partner.volley.GetStuffListForSpot;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SpotDetailsActivity extends AppCompatActivity implements SpotDetailsSyncListener, DataSendListenerWith2Method {

    public static final String TAG = "SpotDetailsActivity";

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private ProgressDialog progressDialog;
    private Bundle bundle;

    private SliderLayout sliderShow;

    private LinearLayout mLayoutStuff;
    private TextView tvParkingNo, tvAddress, tvDaySchedule, tvTimeSchedule, tvStatus, mTvStuff;
    private ImageView ivPhoto;
    private RecyclerView mRecycleViewStuff;

    private MyDatabaseManager myDB;

    private StuffAdapter stuffAdapter;

    /**
     * Replaced from the database after each successful details sync and read only to build the
     * slider.
     */
    private ArrayList<MediasObject> mediasArrayList = new ArrayList<>();
    private ArrayList<UsersObject> stuffArrayList = new ArrayList<>();

    private ParkingSpotsObject parkingSpotsObject;
    /**
     * Day ids parsed from the spot's day_of_week JSON; both this and daysItems are rebuilt on each
     * loadSpotDetails call.
     */
    private JSONArray daysJsonArray;

    private ArrayList<String> daysItems = new ArrayList<>();

    /**
     * Stays -1 until the extras supply a spot; it keys both requests and every database lookup, so
     * without a spot the requests carry "-1".
     */
    private int parkingSpotId = -1;
    /**
     * Set once the slider is filled, so later successful syncs, one per resume, do not add the
     * same photos again.
     */
    private boolean hasSlide = false;

    @Override
    public void onResume() {
        super.onResume();

        // Both requests go out on every resume using the id from onCreate, so returning from the
        // edit screen fetches the spot again.
        getParkingSpotDetails();

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("authentication", "AUTH_KEY_PLACEHOLDER");
        postParams.put("api_token", sharedPreferences.getString("api_token", ""));
        postParams.put("parkingspot_id", String.valueOf(parkingSpotId));
        GetStuffListForSpot getStuffListForSpot = new GetStuffListForSpot(this, postParams);
        getStuffListForSpot.dataSendListenerWith2Method = this;
        getStuffListForSpot.parseData();
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spot_details);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        sliderShow = findViewById(R.id.slider);

        bundle = getIntent().getExtras();

        sharedPreferences = getSharedPreferences("parking_partner", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        myDB = MyDatabaseManager.getInstance(this);
        progressDialog = new ProgressDialog(this);

        tvParkingNo = findViewById(R.id.tv_parking_no);
        tvAddress = findViewById(R.id.tv_address);
        tvDaySchedule = findViewById(R.id.tv_day_schedule);
        tvTimeSchedule = findViewById(R.id.tv_time_schedule);
        tvStatus = findViewById(R.id.tv_status);
        ivPhoto = findViewById(R.id.iv_photo);

        mLayoutStuff = findViewById(R.id.layout_stuff);
        mTvStuff = findViewById(R.id.tv_stuff);
        mRecycleViewStuff = findViewById(R.id.recycle_view_stuff);


        // Without extras the title, views and parkingSpotId stay unset, and the stuff grid below
        // is built for spot -1.
        if (bundle != null) {
            if (ab != null) {
                ab.setTitle("Spot Details");
            }

            parkingSpotsObject = (ParkingSpotsObject) bundle.getSerializable("ParkingSpotObject");

            if (parkingSpotsObject != null) {
                parkingSpotId = parkingSpotsObject.getId();
                showLog("parkingSpotId " + parkingSpotId);

                try {
                    // The first picture arrives as encoded bytes; a null array leaves the image
                    // view cleared, and decode errors are only printed.
                    byte[] byteArray = bundle.getByteArray("FirstPicture");

                    Bitmap bitmap = null;

                    if (byteArray != null)
                        bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                    ivPhoto.setImageBitmap(bitmap);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                tvParkingNo.setText(String.valueOf(parkingSpotId));

                tvAddress.setText(parkingSpotsObject.getAddress());

                try {
                    // Hours are shown in 12-hour form; if the conversion throws, the raw open and
                    // close values are joined with " to " instead.
                    tvTimeSchedule.setText(App.convertIn12From24Format(parkingSpotsObject.getOpen_at()) + " to " + App.convertIn12From24Format(parkingSpotsObject.getClose_at()));
                } catch (Exception e) {
                    e.printStackTrace();
                    tvTimeSchedule.setText(parkingSpotsObject.getOpen_at() + " to " + parkingSpotsObject.getClose_at());
                }

               // Status "0" shows as Pending in yellow and any other non-null value as Approved in
               // green; a null status leaves the label as laid out.
               if (parkingSpotsObject.getStatus() != null) {
                   if (parkingSpotsObject.getStatus().equals("0")) {
                       tvStatus.setText("  (Pending)  ");
                       tvStatus.setTextColor(getResources().getColor(R.color.colorTxtYellow));
                   } else {
                       tvStatus.setText("  (Approved)  ");
                       tvStatus.setTextColor(getResources().getColor(R.color.colorTxtGreen));
                   }
               }
            }

        }

        // Built here from the database so the grid appears before the stuff request answers.
        generateRecyclerViewForStuff();
    }


    /**
     * Repeats the onCreate view filling for a spot reread after a sync, and also fills the day
     * schedule, which onCreate leaves empty. The picture still comes from the launching extras,
     * not from the reread spot.
     */
    private void loadSpotDetails(ParkingSpotsObject spotObject) {
        if (spotObject != null) {
            parkingSpotId = spotObject.getId();
            showLog("parkingSpotId " + parkingSpotId);

            try {
                byte[] byteArray = bundle.getByteArray("FirstPicture");
                Bitmap bitmap = null;

                if (byteArray != null)
                    bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                ivPhoto.setImageBitmap(bitmap);

            } catch (Exception e) {
                e.printStackTrace();
            }

            tvParkingNo.setText(String.valueOf(parkingSpotId));

            tvAddress.setText(spotObject.getAddress());

            try {
                tvTimeSchedule.setText(App.convertIn12From24Format(spotObject.getOpen_at()) + " to " + App.convertIn12From24Format(spotObject.getClose_at()));
            } catch (Exception e) {
                e.printStackTrace();
                tvTimeSchedule.setText(spotObject.getOpen_at() + " to " + spotObject.getClose_at());
            }

            // Day ids come as a JSON array and are shown by their labels from the local database
            if (spotObject.getDay_of_week() != null) {
                daysItems = new ArrayList<>();
                try {
                    daysJsonArray = new JSONArray(spotObject.getDay_of_week());
                    showLog("daysJsonArray " + daysJsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Days that are not a JSON array show as none.
                    daysJsonArray = new JSONArray();
                }

                // If reading an entry throws, null is added in its place.
                for (int i = 0; i < daysJsonArray.length(); i++) {
                    String daysOfWeek = null;
                    try {
                        daysOfWeek = daysJsonArray.getString(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    daysItems.add(daysOfWeek);
                    showLog("daysItems " + daysItems);
                }

                myDB.open();
                ArrayList<String> labels = new ArrayList<>();

                for (int i = 0; i < daysItems.size(); i++) {
                    // Each id is parsed as an int and mapped to its label; for example ids
                    // ["1","3"] give two labels, which are joined with ", " below.
                    labels.add(myDB.getDaysLabel(Integer.parseInt(daysItems.get(i))));
                }
                myDB.close();

                tvDaySchedule.setText(TextUtils.join(", " , labels));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_edit:
                attemptEditSpot();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        editor.putString("ForwardAction", "SpotListFragment").apply();
    }

    /**
     * Opens the add/edit screen in edit mode (flag EDIT_SPOT) with the spot as last loaded, either
     * from the extras or from the latest successful sync.
     */
    private void attemptEditSpot() {
        Bundle mBundle = new Bundle();
        mBundle.putInt("flag", AppGlobal.EDIT_SPOT);
        mBundle.putSerializable("ParkingSportObject", parkingSpotsObject);
        Intent intent = new Intent(this, AddEditSpotActivity.class);
        intent.putExtras(mBundle);
        myStartActivity(intent);
    }

    /**
     * Starts the intent 100 ms later through a Handler on the calling thread, adding CLEAR_TOP so
     * that if the target is already in the back stack, the activities above it are closed.
     */
    private void myStartActivity(Intent intent) {
        final Intent myIntent = intent;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
            }
        }, 100);
    }

    /**
     * While the list is empty it takes the database's list as stuffArrayList and builds a 3-column
     * grid adapter around it. Otherwise a fresh list is copied into the same instance and the
     * adapter is notified. An empty first result means the next call takes the first branch again
     * and builds a new adapter.
     */
    public void generateRecyclerViewForStuff() {
        myDB.open();
        if (stuffArrayList.size() == 0) {

            stuffArrayList = myDB.getAllStuffListForSpot(parkingSpotId);
            showLog("List " + stuffArrayList);

            if (stuffArrayList != null) {
                stuffAdapter = new StuffAdapter(this, stuffArrayList, parkingSpotId);
                RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 3);
                mRecycleViewStuff.setLayoutManager(mLayoutManager);
                mRecycleViewStuff.setItemAnimator(new DefaultItemAnimator());
                mRecycleViewStuff.setAdapter(stuffAdapter);
                mRecycleViewStuff.setNestedScrollingEnabled(true);
            }
        } else {
            ArrayList<UsersObject> mList = myDB.getAllStuffListForSpot(parkingSpotId);
            if (mList != null) {
                stuffArrayList.clear();
                stuffArrayList.addAll(mList);
                stuffAdapter.notifyDataSetChanged();
            }
        }

        myDB.close();
    }

    /**
     * On success it rereads the spot and its media from the local database by parkingSpotId
     * instead of using the response; on failure only msg is toasted.
     */
    @Override
    public void SpotDetailsSyncSuccess(boolean response, String msg) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if (response )  {
            try {
                myDB.open();
                // If this read throws, the previous parkingSpotsObject is kept and drawn again
                // below.
                parkingSpotsObject = myDB.getParkingSpotsInfo(parkingSpotId);
                myDB.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (parkingSpotsObject != null) {
                showLog("PDA "+parkingSpotsObject);
                loadSpotDetails(parkingSpotsObject);

                try {
                    myDB.open();
                    mediasArrayList = myDB.getAllMediasList(parkingSpotId);
                    myDB.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // With more than one photo the slider replaces the single image, built only once
            if (mediasArrayList!= null && !hasSlide && mediasArrayList.size() > 1) {
                // Each slide's image address is the shared spot image path followed by the photo's
                // name.
                for (MediasObject mediasObject : mediasArrayList) {
                    TextSliderView textSliderView = new TextSliderView(this);
                    textSliderView
                            .image(AppGlobal.parkingSpotImagePath + mediasObject.getPhoto())
                            .setOnImageLoadListener(new BaseSliderView.ImageLoadListener() {
                                @Override
                                public void onStart(BaseSliderView target) {
                                }

                                @Override
                                public void onEnd(boolean result, BaseSliderView target) {
                                }
                            });

                    sliderShow.addSlider(textSliderView);
                }
                hasSlide = true;
                sliderShow.startAutoCycle(10000, 7000, true);

                // INVISIBLE keeps the image's space in the layout while the slider shows in its
                // place.
                ivPhoto.setVisibility(View.INVISIBLE);
                sliderShow.setVisibility(View.VISIBLE);
                sliderShow.startAutoCycle(10000, 7000, true);
            }

        } else {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the spot id under "id" with the stored api_token ("" if none); the answer comes back
     * through SpotDetailsSyncSuccess.
     */
    private void getParkingSpotDetails() {
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("authentication", "AUTH_KEY_PLACEHOLDER");
        postParams.put("api_token", sharedPreferences.getString("api_token", ""));
        postParams.put("id", String.valueOf(parkingSpotId));
        GetSpotDetails getSpotDetails = new GetSpotDetails(this, postParams);
        getSpotDetails.spotDetailsSyncListener = this;
        getSpotDetails.parseData();
    }

    /**
     * Stuff request callback; the grid is redrawn from the local database.
     */
    @Override
    public void Success() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        generateRecyclerViewForStuff();
    }

    @Override
    public void Failed(int errorCode, String message) {
        // Code 2 restarts at login in a fresh task and code 111 shows the message; other codes
        // produce no feedback here, unlike the booking list screen, which toasts every code.
        if (errorCode == 2) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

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

    private void showLog(String msg) {
    }
}
