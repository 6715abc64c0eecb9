package com.dradetro.partner;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dradetro.partner.adapter.StuffListAdapter;
import com.dradetro.partner.listener.CompleteListener;
import com.dradetro.partner.listener.DataSendListener;
import com.dradetro.partner.object.UsersObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.RecyclerTouchListener;
import com.dradetro.partner.volley.AddStuffForSpot;
import com.dradetro.partner.volley.GetStuffListSync;

import java.util.ArrayList;
import java.util.HashMap;

public class StuffListForSelectionActivity extends AppCompatActivity implements DataSendListener, CompleteListener {
    public static final String TAG = "StuffListFragment";
    ActionBar actionBar;
    private RecyclerView recyclerView;
    private Bundle bundle;
    private ProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private MyDatabaseManager myDB;
    private ArrayList<UsersObject> arrayList = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private StuffListAdapter adapter;
    private int flag = 0;
    public int parkingSpotId = -1;
    private int userId=-1;



    @Override
    public void onResume() {
        super.onResume();
        generateRecyclerViewForStuff();
        GetStuffListSync getStuffListSync = GetStuffListSync.getInstance(this);
        getStuffListSync.dataSendListener = this;
        getStuffListSync.parseData("user/stufflist");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared sync outlives this screen: it stops calling back here until onResume sets
        // the listener again.
        GetStuffListSync getStuffListSync = GetStuffListSync.getInstance(this);
        if (getStuffListSync.dataSendListener == this)
            getStuffListSync.dataSendListener = null;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stuff_list_for_selection);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        progressDialog = new ProgressDialog(this);
        myDB = MyDatabaseManager.getInstance(getApplicationContext());
        sharedPreferences = getSharedPreferences("parking_partner", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        bundle = getIntent().getExtras();

        recyclerView = findViewById(R.id.recycle_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);


        if (null != bundle) {

            if (bundle.getInt("flag", -1) == AppGlobal.REQUEST_ADD_STUFF_FOR_SPOT) {

                flag = bundle.getInt("flag", -1);
                parkingSpotId = bundle.getInt("parkingSpotId", -1);
                showLog("ID Check " + flag);
                showLog("ID Check " + parkingSpotId);
                generateRecyclerViewForStuff();

                // Single selection: uncheck all others, check the tapped item and assign it to the spot
                recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
                    @Override
                    public void onClick(View view, final int position) {

                        for (int i = 0; i < arrayList.size(); i++) {
                            if (arrayList.get(i).isChecked()) {
                                UsersObject usersObject = arrayList.get(i);
                                usersObject.setChecked(false);
                                arrayList.set(i, usersObject);
                                adapter.notifyItemChanged(i);
                            }
                        }

                        UsersObject usersObject = arrayList.get(position);
                        usersObject.setChecked(true);
                        arrayList.set(position, usersObject);
                        adapter.notifyItemChanged(position);
                        userId = arrayList.get(position).getId();

                        attemptAddStuff();


                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));

            } else {
                flag = 0;
            }

        }
        swipeRefreshLayout.setOnRefreshListener(() -> {



            GetStuffListSync getStuffListSync = GetStuffListSync.getInstance(StuffListForSelectionActivity.this);
            getStuffListSync.dataSendListener = StuffListForSelectionActivity.this;
            getStuffListSync.parseData("user/stufflist");


        });


    }


    private void generateRecyclerViewForStuff() {
        myDB.open();
        arrayList.clear();
        arrayList.addAll(myDB.getAllStuffList(sharedPreferences.getInt("user_id", 0)));
        myDB.close();

        if (adapter == null) {
            adapter = new StuffListAdapter(this, arrayList, flag);

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            recyclerView.setNestedScrollingEnabled(true);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_add, menu);

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle bundle = new Bundle();
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_add:

                bundle.putInt("flag", AppGlobal.ADD_STUFF);
                Intent intentReg = new Intent(this, AddStuffActivity.class);
                intentReg.putExtras(bundle);
                startActivity(intentReg);
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void Success(boolean result) {
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (result == true) {
            generateRecyclerViewForStuff();
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void Failed(int errorCode, String message) {
        swipeRefreshLayout.setRefreshing(false);
        Toast.makeText(StuffListForSelectionActivity.this, "Error Code : " + errorCode, Toast.LENGTH_SHORT).show();
        if (errorCode == 2) {
            Intent loginWindow = new Intent(StuffListForSelectionActivity.this, LoginActivity.class);
            loginWindow.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loginWindow.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            loginWindow.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            loginWindow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(loginWindow);
        }
        if (errorCode == 111) {
            buildAlertInvalid(message);
        }
    }

    private void buildAlertInvalid(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(StuffListForSelectionActivity.this);
        builder.setTitle("Alert!!");
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void CompleteSuccess(boolean result, String message) {
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (result == true) {
            onBackPressed();
            if (flag == AppGlobal.REQUEST_ADD_STUFF_FOR_SPOT) {
                Toast.makeText(StuffListForSelectionActivity.this, "Stuff Added!", Toast.LENGTH_SHORT).show();
            }
        } else {
            onBackPressed();
            Toast.makeText(StuffListForSelectionActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }


    void attemptAddStuff() {

        boolean cancel = false;

        if (userId == -1) {
            cancel = true;
            Toast.makeText(this, "Please Select Stuff", Toast.LENGTH_SHORT).show();
        }

        if (cancel) {

        } else {


            showLog("TEST " + userId );
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setCancelable(true);
            progressDialog.show();
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("authentication", "YOUR_AUTH_KEY");
            param.put("api_token", sharedPreferences.getString("api_token", null));
            param.put("user_id", String.valueOf(userId));
            param.put("parkingspot_id", String.valueOf(parkingSpotId));
            showLog("checking ID " + userId);
            showLog("checking ID " + parkingSpotId);
            AddStuffForSpot addStuffForSpot = new AddStuffForSpot(this, param);
            addStuffForSpot.completeListener = this;
            addStuffForSpot.parseData();

        }


    }


    private void showLog(String message) {

    }


}
