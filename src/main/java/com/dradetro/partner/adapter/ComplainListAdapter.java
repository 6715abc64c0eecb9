/*
 * Lists complaint reports with their creation time, title and details. The time is parsed as a UTC
 * "yyyy-MM-dd HH:mm:ss" string and shown in the device's zone as month name, day, year and 12-hour
 * time. A field that is null or holds the text "null" gets its own placeholder text.
 */
package com.dradetro.partner.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradetro.partner.R;
import com.dradetro.partner.object.ComplainObject;
import com.dradetro.partner.util.MyDatabaseManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ComplainListAdapter extends RecyclerView.Adapter<ComplainListAdapter.ViewHolder> {

    private ArrayList<ComplainObject> arrayList = new ArrayList<>();
    private Context context;
    public MyDatabaseManager myDB;
    public ProgressDialog progressDialog;

    public ComplainListAdapter(Context context, ArrayList<ComplainObject> arrayList) {
        this.arrayList = arrayList;
        this.context = context;
        myDB = MyDatabaseManager.getInstance(context);
        progressDialog = new ProgressDialog(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_report_list, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // A created_at that is null or "null" ends up as dashes through the check below, whatever
        // this value is; a non-null string that fails to parse shows these zeros instead.
        String createdTime = "00-00-0000 00:00";

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));


            // On a device set six hours ahead of UTC, a stored time of 09:15:00 is formatted as
            // 03:15 PM.
            Date myDate = sdf.parse(arrayList.get(position).getCreated_at());
            SimpleDateFormat sdfOut = new SimpleDateFormat("MMMM dd, yyyy, hh:mm a");
            sdfOut.setTimeZone(TimeZone.getDefault());

            createdTime = sdfOut.format(myDate);
            showLog("time" + createdTime);

        } catch (Exception e) {
            createdTime = "00-00-0000 00:00";
        }


        // Each field is checked separately, so one missing value does not blank the others.
        if (arrayList.get(position).getCreated_at() != null && !arrayList.get(position).getCreated_at().equals("null")) {
            holder.tvDateTime.setText(createdTime);
        } else {
            holder.tvDateTime.setText("--/--/----, --:--");
        }

        // Title and details fall back to "No Title Available!" and "No Details Available!"
        // respectively.
        if (arrayList.get(position).getTitle() != null && !arrayList.get(position).getTitle().equals("null")) {
            holder.tvReportTitle.setText(arrayList.get(position).getTitle());
        } else {
            holder.tvReportTitle.setText("No Title Available!");
        }

        if (arrayList.get(position).getDetails() != null && !arrayList.get(position).getDetails().equals("null")) {
            holder.tvReportDetails.setText(arrayList.get(position).getDetails());
        } else {
            holder.tvReportDetails.setText("No Details Available!");
        }

    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvDateTime;
        TextView tvReportTitle;
        TextView tvReportDetails;


        ViewHolder(View view) {
            super(view);

            tvDateTime = view.findViewById(R.id.tvDateTime);
            tvReportTitle = view.findViewById(R.id.tvReportTitle);
            tvReportDetails = view.findViewById(R.id.tvReportDetails);
        }
    }

    /**
     * Has an empty body, so the formatted time passed to it is not recorded.
     */
    private void showLog(String message) {
    }

}
