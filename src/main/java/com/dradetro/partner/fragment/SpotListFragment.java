/*
 * onResume shows the spots stored for user_id at once, then asks the shared GetSpotListSync for
 * the server list with this fragment as its DataSendListener; pull-to-refresh sends the same
 * request. Success reloads from the database only when the data changed, and Failed stops the
 * spinner and sends the user to LoginActivity or shows a dialog. Unlike the booking list, every
 * load builds a new adapter over the refilled list, and the menu offers an add action. onPause
 * unregisters the listener.
 */
package com.dradetro.partner.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dradetro.partner.AddEditSpotActivity;
import com.dradetro.partner.LoginActivity;
import com.dradetro.partner.R;
import com.dradetro.partner.adapter.ParkingSpotListAdapter;
import com.dradetro.partner.listener.DataSendListener;
import com.dradetro.partner.object.ParkingSpotsObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.volley.GetSpotListSync;

import java.util.ArrayList;

/**
 * The owner's spots from the local database, refreshed from the server on resume and on
 * pull-to-refresh. The adapter opens a spot's details and switches a spot on or off; the add
 * action opens the empty spot form.
 */
public class SpotListFragment extends Fragment implements DataSendListener {
    public static final String TAG = "SpotListFragment";
    private View mView;
    private Context context;
    private ArrayList<ParkingSpotsObject> arrayList = new ArrayList<>();
    private RecyclerView recyclerView;
    private ParkingSpotListAdapter adapter;
    private SharedPreferences sharedPreferences;
    private MyDatabaseManager myDB;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stored spots are shown before the network call, so the list has content even if the
        // request fails.
        generateSpotListRecyclerView();
        GetSpotListSync getSpotListSync = GetSpotListSync.getInstance(context);
        getSpotListSync.dataSendListener = this;
        getSpotListSync.parseData("parkingspot/spotowner/spotlist");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared sync outlives this screen: it stops calling back here until onResume sets
        // the listener again.
        GetSpotListSync getSpotListSync = GetSpotListSync.getInstance(context);
        // Cleared only while this fragment is still the listener, so one set by another screen in
        // the meantime stays.
        if (getSpotListSync.dataSendListener == this)
            getSpotListSync.dataSendListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_spot_list, container, false);
        // Needed so that onCreateOptionsMenu runs and can add the add action.
        setHasOptionsMenu(true);

        myDB = MyDatabaseManager.getInstance(context);
        sharedPreferences = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);

        recyclerView = mView.findViewById(R.id.recycle_view);
        swipeRefreshLayout = mView.findViewById(R.id.swipe_refresh);

        swipeRefreshLayout.setOnRefreshListener(() -> {
            GetSpotListSync getSpotListSync = GetSpotListSync.getInstance(context);
            getSpotListSync.dataSendListener = SpotListFragment.this;
            getSpotListSync.parseData("parkingspot/spotowner/spotlist");
        });

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // Clearing first keeps only this screen's add item in the menu.
        inflater.inflate(R.menu.menu_add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                return true;

            // ADD_SPOT opens AddEditSpotActivity with an empty form, the same extras the dashboard
            // button sends.
            case R.id.action_add:
                Intent intent = new Intent(context, AddEditSpotActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("flag", AppGlobal.ADD_SPOT);
                intent.putExtras(bundle);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void generateSpotListRecyclerView() {
        myDB.open();
        arrayList.clear();
        // user_id falls back to 0 when nothing is stored, so the query then runs for id 0.
        arrayList.addAll(myDB.getAllSpotsList(sharedPreferences.getInt("user_id", 0)));
        myDB.close();

        // The layout manager and animator are set only once, while the adapter is replaced on
        // every load.
        if (adapter == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setNestedScrollingEnabled(true);
        }
        // A new adapter on every load: after a switch on/off the adapter replaces this list with
        // one of its own, so notifying it would keep showing that list.
        adapter = new ParkingSpotListAdapter(context, arrayList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void Success(boolean refreshed) {
        // The spinner stops on every answer, whether anything changed or not.
        swipeRefreshLayout.setRefreshing(false);
        // When refreshed is false nothing new was stored, so the current adapter and list stay.
        if (refreshed) {
            generateSpotListRecyclerView();
        }
    }

    @Override
    public void Failed(int code, String error) {
        swipeRefreshLayout.setRefreshing(false);
        // For code 2, CLEAR_TASK together with NEW_TASK leaves LoginActivity as the only screen in
        // a new task.
        if (code == 2) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Through the context: the answer may come after the user has left this screen.
            context.startActivity(intent);
        }
        // Code 111 shows the given error text; any other code only stops the spinner.
        if (code == 111) {
            buildAlertInvalid(error);
        }
    }

    private void buildAlertInvalid(String error) {
        // A cancelable dialog whose only button closes it; nothing follows it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Alert!!");
        builder.setMessage(error)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }
}
