/*
 * Renders past bookings as rows of date, time range, spot address, spot number and amount. Each
 * bind opens the MyDatabaseManager singleton, looks up the booking's parking spot by
 * parkingspot_id, fills the row and then closes the database, so open and close stay paired within
 * one call. Where a value cannot be formatted or found, the row falls back to the raw stored value
 * or a fixed placeholder.
 */
package com.dradetro.partner.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradetro.partner.App;
import com.dradetro.partner.R;
import com.dradetro.partner.object.BookingObject;
import com.dradetro.partner.object.ParkingSpotsObject;
import com.dradetro.partner.util.MyDatabaseManager;

import java.util.ArrayList;

public class BookingHistoryAdapter extends RecyclerView.Adapter<BookingHistoryAdapter.ViewHolder> {
    private ArrayList<BookingObject> arrayList = new ArrayList<>();
    private Context context;
    private MyDatabaseManager myDB;
    /**
     * Hold the booking and spot of the row being bound; onBindViewHolder overwrites them as it
     * goes and reads them later in the same call.
     */
    private BookingObject bookingObject;
    private ParkingSpotsObject parkingSpotsObject;

    public BookingHistoryAdapter(Context context, ArrayList<BookingObject> arrayList) {
        this.arrayList = arrayList;
        this.context = context;
        myDB = MyDatabaseManager.getInstance(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_booking_history, parent, false);
        return new ViewHolder(itemView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The database must be open before getParkingSpotsInfo runs; it stays open until the end
        // of this method, after every lookup for the row.
        myDB.open();
        bookingObject = arrayList.get(position);
        if (bookingObject != null && !bookingObject.equals("null")) {

            parkingSpotsObject = myDB.getParkingSpotsInfo(bookingObject.parkingspot_id);

            if (bookingObject.getVehicle_id() != 0) {
                showLog("vehicle Id " + bookingObject.getVehicle_id());
            }

            // The date and both times go through App helpers; if any of those calls throws, both
            // text views show the stored strings unchanged, for example a start of "14:00" and an
            // end of "16:00" give "14:00 - 16:00".
            try {
                holder.tvDate.setText(App.parseDateToddMMyyyy(bookingObject.getParking_date()));
                holder.tvTime.setText(App.convertIn12From24Format(bookingObject.getStart_at()) + " - " + App.convertIn12From24Format(bookingObject.getEnd_at()));
            } catch (Exception e) {
                e.printStackTrace();
                holder.tvDate.setText(bookingObject.getParking_date());
                holder.tvTime.setText(bookingObject.getStart_at() + " - " + bookingObject.getEnd_at());
            }

        }

        // With no spot found, the address reads "Address not found!" and the spot number below
        // reads "Spot # 0".
        if (parkingSpotsObject != null && !parkingSpotsObject.equals("null")) {
            holder.tvAddress.setText(parkingSpotsObject.getAddress());
        } else {
            holder.tvAddress.setText("Address not found!");
        }

        if (parkingSpotsObject != null && !parkingSpotsObject.equals("null")) {
            holder.tvParkingNo.setText("Spot # " + parkingSpotsObject.getId());
        } else {
            holder.tvParkingNo.setText("Spot # " + 0);
        }

        // An amount that is null or the text "null" shows as "0.0 BDT"; otherwise " BDT" is
        // appended to the stored amount, so "150" shows as "150 BDT".
        if (bookingObject != null && bookingObject.getAmount() != null && !bookingObject.getAmount().equals("null")) {
            holder.tvAmount.setText(bookingObject.getAmount() + " BDT");
        } else {
            holder.tvAmount.setText("0.0 BDT");
        }

        myDB.close();
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvDate;
        TextView tvTime;
        TextView tvAddress;
        TextView tvParkingNo;
        TextView tvAmount;

        ViewHolder(View view) {
            super(view);

            tvDate = view.findViewById(R.id.tv_date);
            tvTime = view.findViewById(R.id.tv_time);
            tvAddress = view.findViewById(R.id.tv_address);
            tvParkingNo = view.findViewById(R.id.tv_parking_no);
            tvAmount = view.findViewById(R.id.tv_amount);
        }
    }

    /**
     * Has an empty body, so the vehicle id message built above is not written anywhere.
     */
    private void showLog(String message) {
    }
}
