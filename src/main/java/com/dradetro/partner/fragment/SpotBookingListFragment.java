/*
 * arrayList is created once, handed to the adapter on the first load, and afterwards only cleared
 * and refilled in place. onResume shows the rows stored for user_id at once, then asks the shared
 * GetBookingListSync for the server list with this fragment as its DataSendListener;
 * pull-to-refresh sends the same request. Success reloads from the database only when told the
 * data changed. Failed stops the spinner and either sends the user to LoginActivity or shows the
 * error in a dialog. onPause unregisters, so answers that arrive later are not delivered here.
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

import com.dradetro.partner.BookingDetailsActivity;
import com.dradetro.partner.LoginActivity;
import com.dradetro.partner.R;
import com.dradetro.partner.adapter.BookingListAdapter;
import com.dradetro.partner.listener.DataSendListener;
import com.dradetro.partner.object.BookingObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.RecyclerTouchListener;
import com.dradetro.partner.volley.GetBookingListSync;

import java.util.ArrayList;

/**
 * Open and in-progress bookings of the spots the user owns or is assigned to, from the local
 * database, refreshed from the server on resume and on pull-to-refresh. A tap opens the booking.
 */
public class SpotBookingListFragment extends Fragment implements DataSendListener {
    public static final String TAG = "SpotBookingListFragment";
    private View mView;
    private Context context;
    /**
     * Never replaced, only refilled, so the adapter and the click handler always refer to the same
     * list object.
     */
    private ArrayList<BookingObject> arrayList = new ArrayList<>();
    private RecyclerView recyclerViewBooking;
    private BookingListAdapter adapter;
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
        // Stored rows are shown before the network call, so the screen has content even if the
        // request fails.
        generateBookingRecyclerView();
        GetBookingListSync getBookingList = GetBookingListSync.getInstance(context);
        getBookingList.dataSendListener = this;
        getBookingList.parseData("parkingspot/spotowner/bookinglist");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared sync outlives this screen: it stops calling back here until onResume sets
        // the listener again.
        GetBookingListSync getBookingList = GetBookingListSync.getInstance(context);
        // Cleared only while this fragment is still the listener, so a listener another screen set
        // in the meantime is left alone.
        if (getBookingList.dataSendListener == this)
            getBookingList.dataSendListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_spot_booking_list, container, false);
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        myDB = MyDatabaseManager.getInstance(context);
        sharedPreferences = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);

        recyclerViewBooking = mView.findViewById(R.id.recycle_view);
        swipeRefreshLayout = mView.findViewById(R.id.swipe_refresh);

        // Only a tap does something; a long press is ignored.
        recyclerViewBooking.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerViewBooking, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // position indexes arrayList, which matches the shown rows because the adapter is
                // notified after each refill.
                attemptShowDetails(arrayList.get(position));
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        // Registers the listener again before the request, just as onResume does.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            GetBookingListSync getBookingList = GetBookingListSync.getInstance(context);
            getBookingList.dataSendListener = SpotBookingListFragment.this;
            getBookingList.parseData("parkingspot/spotowner/bookinglist");
        });

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes menu items added elsewhere and adds none, so this screen has no actions of its
        // own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void generateBookingRecyclerView() {
        myDB.open();
        arrayList.clear();
        // user_id falls back to 0 when nothing is stored, so the query then runs for id 0.
        arrayList.addAll(myDB.getAllBookingList(sharedPreferences.getInt("user_id", 0)));
        myDB.close();

        // The first call wires the RecyclerView; later calls reuse the adapter and only notify it,
        // because the list object is the same.
        if (adapter == null) {
            adapter = new BookingListAdapter(context, arrayList);
            recyclerViewBooking.setLayoutManager(new LinearLayoutManager(context));
            recyclerViewBooking.setItemAnimator(new DefaultItemAnimator());
            recyclerViewBooking.setAdapter(adapter);
            recyclerViewBooking.setNestedScrollingEnabled(true);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /** BookingDetailsActivity reads these extras only with requestCode 203. */
    private void attemptShowDetails(BookingObject bookingObject) {
        // The Intent is built from the context saved in onAttach, and all ids come from the
        // locally stored booking row.
        Intent intent = new Intent(context, BookingDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("requestCode", AppGlobal.REQUEST_BOOKING_DETAILS);
        bundle.putInt("bookingId", bookingObject.getId());
        bundle.putInt("parkingSpotId", bookingObject.parkingspot_id);
        bundle.putInt("vehicleId", bookingObject.getVehicle_id());
        bundle.putInt("driverId", bookingObject.getDriver_id());
        bundle.putString("status", bookingObject.getStatus_name());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void Success(boolean refreshed) {
        // The spinner stops on every answer, whether anything changed or not.
        swipeRefreshLayout.setRefreshing(false);
        // When refreshed is false nothing new was stored, so the list on screen stays as it is.
        if (refreshed) {
            generateBookingRecyclerView();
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
