/*
 * Lists the rows from getAllStuffList for the user_id saved in the "parking_partner" preferences,
 * and keeps them current through GetStuffListSync. Each resume draws the cached rows, registers
 * this fragment as the sync's DataSendListener and requests "user/stufflist". Pull-to-refresh
 * repeats that request. Answers come back through Success, which reloads from the database when
 * refreshed is true, or through Failed, which may open LoginActivity or show an alert.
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

import com.dradetro.partner.AddStuffActivity;
import com.dradetro.partner.LoginActivity;
import com.dradetro.partner.R;
import com.dradetro.partner.adapter.StuffListAdapter;
import com.dradetro.partner.listener.DataSendListener;
import com.dradetro.partner.object.UsersObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.volley.GetStuffListSync;

import java.util.ArrayList;

/**
 * The owner's staff from the local database, refreshed from the server on resume and on
 * pull-to-refresh. A row swipes open to delete (the adapter sends the delete and resyncs); the add
 * action opens AddStuffActivity.
 */
public class StuffListFragment extends Fragment implements DataSendListener {
    public static final String TAG = "StuffListFragment";
    private View mView;
    /**
     * Set in onAttach; every database, preference, dialog and activity call below depends on it.
     */
    private Context context;
    /**
     * Handed to the adapter on its first build, then cleared and refilled in place on each reload.
     */
    private ArrayList<UsersObject> arrayList = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Null until the first reload, which builds it and wires the RecyclerView.
     */
    private StuffListAdapter adapter;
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
        // Cached rows show first; Success redraws them if the sync reports a refresh.
        generateRecyclerViewForStuff();
        GetStuffListSync getStuffListSync = GetStuffListSync.getInstance(context);
        // Setting the listener before parseData routes this request's answer back to this
        // fragment.
        getStuffListSync.dataSendListener = this;
        getStuffListSync.parseData("user/stufflist");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared sync outlives this screen: it stops calling back here until onResume sets
        // the listener again.
        GetStuffListSync getStuffListSync = GetStuffListSync.getInstance(context);
        if (getStuffListSync.dataSendListener == this)
            getStuffListSync.dataSendListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_stuff_list, container, false);
        // Without this, the menu callbacks below are not called and the add action does not
        // appear.
        setHasOptionsMenu(true);

        // Set here because generateRecyclerViewForStuff, first run from onResume, needs them and
        // the view.
        myDB = MyDatabaseManager.getInstance(context);
        sharedPreferences = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);

        recyclerView = mView.findViewById(R.id.recycle_view);
        swipeRefreshLayout = mView.findViewById(R.id.swipe_refresh);

        swipeRefreshLayout.setOnRefreshListener(() -> {
            GetStuffListSync getStuffListSync = GetStuffListSync.getInstance(context);
            getStuffListSync.dataSendListener = StuffListFragment.this;
            getStuffListSync.parseData("user/stufflist");
        });

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only menu_add's items in this menu.
        menu.clear();
        inflater.inflate(R.menu.menu_add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Consumes Up with no action.
            case android.R.id.home:
                return true;

            case R.id.action_add:
                Bundle bundle = new Bundle();
                bundle.putInt("flag", AppGlobal.ADD_STUFF);
                Intent intent = new Intent(context, AddStuffActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Re-reads all rows for the stored user_id, 0 when none is saved, holding the database open
     * only for the query.
     */
    private void generateRecyclerViewForStuff() {
        myDB.open();
        arrayList.clear();
        arrayList.addAll(myDB.getAllStuffList(sharedPreferences.getInt("user_id", 0)));
        myDB.close();

        if (adapter == null) {
            // Any flag but 105 leaves swipe-to-delete on.
            adapter = new StuffListAdapter(context, arrayList, AppGlobal.STUFF_LIST_FRAGMENT);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            recyclerView.setNestedScrollingEnabled(true);
        } else {
            // setFilter hands the adapter a copy: after a delete it has swapped in a list of its
            // own, which notifyDataSetChanged alone would keep showing.
            adapter.setFilter(arrayList);
        }
    }

    /**
     * Every answer stops the spinner; a false flag leaves the shown rows as they are.
     */
    @Override
    public void Success(boolean refreshed) {
        swipeRefreshLayout.setRefreshing(false);
        if (refreshed) {
            generateRecyclerViewForStuff();
        }
    }

    /**
     * Only codes 2 and 111 act beyond stopping the spinner: 2 opens LoginActivity, and 111 shows
     * the error text.
     */
    @Override
    public void Failed(int code, String error) {
        swipeRefreshLayout.setRefreshing(false);
        if (code == 2) {
            Intent intent = new Intent(context, LoginActivity.class);
            // Together these start LoginActivity as the root of a fresh task, clearing the whole
            // back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Through the context: the answer may come after the user has left this screen.
            context.startActivity(intent);
        }
        if (code == 111) {
            buildAlertInvalid(error);
        }
    }

    /**
     * Cancelable, so back also closes it; Ok just cancels.
     */
    private void buildAlertInvalid(String error) {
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
