/*
 * Lists the user's complaint reports. Stored data appears first, then the list refreshes through
 * the shared GetComplainListSync instance. onCreateView must run before onResume, because it sets
 * up the database, the preferences, the recycler view, tap handling and pull-to-refresh that
 * onResume's reload uses. onResume shows the database rows, registers this fragment as the sync's
 * listener and requests "complain/lists", and onPause unregisters it. Success reloads from the
 * database, and Failed stops the refresh spinner and shows code 111 errors in a dialog. Tapping a
 * row marks it as the only checked item and opens its details, and the menu's add action opens the
 * add-report screen.
 */
package com.dradetro.partner.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import com.dradetro.partner.AddReportActivity;
import com.dradetro.partner.R;
import com.dradetro.partner.ReportDetailsActivity;
import com.dradetro.partner.adapter.ComplainListAdapter;
import com.dradetro.partner.listener.DataSendListener;
import com.dradetro.partner.object.ComplainObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.RecyclerTouchListener;
import com.dradetro.partner.util.VerticalSpaceItemDecoration;
import com.dradetro.partner.volley.GetComplainListSync;

import java.util.ArrayList;

public class ReportListFragment extends Fragment implements DataSendListener {
    public static final String TAG = "SpotBookingListFragment";
    private View mView;
    private Context context;
    private Bundle bundle;
    /**
     * Holds the id of the last tapped complaint, or -1 before any tap. In this class it is only
     * logged.
     */
    private int complainId = -1;
    /**
     * This same list object is handed to the adapter and refilled in place, so the adapter sees
     * new contents without being rebuilt.
     */
    private ArrayList<ComplainObject> arrayList = new ArrayList<>();
    private RecyclerView recyclerView;
    private ComplainListAdapter adapter;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private MyDatabaseManager myDB;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog progressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored here because onCreateView and the later callbacks all use this context.
        this.context = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stored rows show immediately, and the network sync replaces them later through Success.
        generateReportListRecyclerView();
        GetComplainListSync getComplainListSync = GetComplainListSync.getInstance(context);
        getComplainListSync.dataSendListener = this;
        getComplainListSync.parseData("complain/lists");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared sync outlives this screen: it stops calling back here until onResume sets
        // the listener again.
        GetComplainListSync getComplainListSync = GetComplainListSync.getInstance(context);
        // The listener is cleared only if it is still this fragment, so a listener that another
        // screen registered in the meantime is left in place.
        if (getComplainListSync.dataSendListener == this)
            getComplainListSync.dataSendListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_report_list, container, false);
        setHasOptionsMenu(true);

        myDB = MyDatabaseManager.getInstance(context);
        sharedPreferences = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        progressDialog = new ProgressDialog(context);

        recyclerView = mView.findViewById(R.id.recycle_view);
        swipeRefreshLayout = mView.findViewById(R.id.swipe_refresh);

       // A tap unchecks every checked item, then checks the tapped one and redraws only the
       // changed rows. For example, with item 1 checked and item 3 tapped, rows 1 and 3 are
       // redrawn and only item 3 stays checked. The details screen for that item then opens.
       recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                for ( int i = 0; i< arrayList.size(); i++) {

                    if (arrayList.get(i).isChecked()) {
                        ComplainObject complainObject = arrayList.get(i);
                        complainObject.setChecked(false);
                        arrayList.set(i, complainObject);
                        adapter.notifyItemChanged(i);
                    }
                }

                ComplainObject complainObject = arrayList.get(position);
                complainObject.setChecked(true);
                arrayList.set(position, complainObject);
                adapter.notifyItemChanged(position);

                complainId = arrayList.get(position).getId();
                showLog("complainId "+complainId);
                attemptShowDetails(position);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        // Pull-to-refresh registers this fragment as the listener again and repeats the sync. The
        // spinner stops in Success or Failed.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            GetComplainListSync getComplainListSync = GetComplainListSync.getInstance(context);
            getComplainListSync.dataSendListener = ReportListFragment.this;
            getComplainListSync.parseData("complain/lists");
        });

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first removes any items added earlier, so only the items from menu_add are
        // shown.
        menu.clear();

        inflater.inflate(R.menu.menu_add, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button is consumed without any action.
            case android.R.id.home:
                return true;

            case R.id.action_add:
                // The screen is started without asking for a result. The list still updates when
                // this fragment resumes afterwards, because onResume reloads it.
                Intent intent = new Intent(context, AddReportActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("requestCode", AppGlobal.ADD_REPORT);
                intent.putExtras(bundle);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Refills the shared list from the database for the stored user id, which is 0 when missing.
     * The first call builds the adapter, the layout manager and the size_1dp spacing. Later calls
     * only notify the adapter, so the spacing decoration is never added twice.
     */
    private void generateReportListRecyclerView() {
        myDB.open();
        arrayList.clear();
        arrayList.addAll(myDB.getAllComplainList(sharedPreferences.getInt("user_id", 0)));
        myDB.close();

        if(adapter == null) {
            adapter = new ComplainListAdapter(context, arrayList);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            final int padding = (int) getResources().getDimension(R.dimen.size_1dp);
            recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(context, padding));

            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            recyclerView.setNestedScrollingEnabled(true);
        }else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void Success(boolean success) {
        // The spinner is stopped on every result, even when the sync was started by onResume
        // rather than a pull.
        swipeRefreshLayout.setRefreshing(false);
        // An unsuccessful result leaves the list as it is.
        if(success) {
            generateReportListRecyclerView();
        }
    }

    @Override
    public void Failed(int code, String error) {
        swipeRefreshLayout.setRefreshing(false);
        // Any other failure code only stops the spinner.
        if(code == 111){
            buildAlertInvalid(error);
        }
    }

    private void buildAlertInvalid(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Alert!!");
        builder
                .setMessage(error)
                .setCancelable(true)
                .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void attemptShowDetails(int position){
        Intent intent = new Intent(context, ReportDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("requestCode", AppGlobal.REQUEST_REPORT_DETAILS);
        // The details screen gets the id of the item at the tapped position, along with the
        // details request code.
        bundle.putInt("complainId", arrayList.get(position).getId());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The body is empty, so every call to it does nothing.
     */
    private void showLog(String msg){
    }
}
