/*
 * Shows the stuff entries of one parking spot in a RecyclerView, followed by one extra row that
 * opens a selection screen for adding more. getItemCount reports one more than the list size.
 * getItemViewType and onBindViewHolder both treat the position equal to the list size as that add
 * row, and the view type is the layout id itself. Deleting a row asks for confirmation, sends a
 * delete request whose result comes back through Success, and removes the row from the shown list
 * at once. The context, the "parking_partner" preferences and one ProgressDialog are shared by
 * these steps.
 */
package com.dradetro.partner.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.dradetro.partner.R;
import com.dradetro.partner.StuffListForSelectionActivity;
import com.dradetro.partner.listener.DataSendListenerWithErrorMsg;
import com.dradetro.partner.object.UsersObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.volley.DeleteStuffForSpot;

import java.util.ArrayList;
import java.util.HashMap;

public class StuffAdapter extends RecyclerView.Adapter<StuffAdapter.ViewHolder> implements DataSendListenerWithErrorMsg {

    public Context context;
    public ArrayList<UsersObject> arrayList = new ArrayList<>();
    public MyDatabaseManager myDB;
    public SharedPreferences sharedPreferences;
    public SharedPreferences.Editor editor;
    public ProgressDialog progressDialog;
    /**
     * The -1 default is always replaced by the constructor argument. The id is sent to the
     * selection screen and compared with 0 in Success.
     */
    public int parkingSpotId = -1;

    public StuffAdapter(Context context, ArrayList<UsersObject> arrayList, int parkingSpotId) {
        this.arrayList = arrayList;
        this.context = context;
        myDB = MyDatabaseManager.getInstance(context);
        sharedPreferences = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        progressDialog = new ProgressDialog(context);
        this.parkingSpotId = parkingSpotId;
        showLog("SA ID" + parkingSpotId);
    }

    @Override
    public StuffAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // The view type arrives as a layout resource id from getItemViewType, so it can be
        // inflated as is. Any other value gets the add-button layout.
        if (viewType == R.layout.single_item_stuff_details) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.single_item_stuff_details, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.button_add, parent, false);
        }
        // One holder class serves both layouts, and findViewById returns null for ids the inflated
        // layout lacks. Bind therefore uses only layoutAdd on the add row, and only the name,
        // photo and delete views on the other rows.
        return new StuffAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(StuffAdapter.ViewHolder holder, final int position) {
        //last item shows the add button
        if (position == arrayList.size()) {
            // With three entries, positions 0 to 2 are stuff rows and position 3 is this add row.
            holder.layoutAdd.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putInt("flag", AppGlobal.REQUEST_ADD_STUFF_FOR_SPOT);
                bundle.putInt("parkingSpotId", parkingSpotId);
                Intent myIntent = new Intent(context, StuffListForSelectionActivity.class);
                myIntent.putExtras(bundle);
                myStartActivity(myIntent);

            });
        } else {
            holder.mTvName.setText(arrayList.get(position).getName());
            // A photo counts as absent when it is null, the literal text "null", or empty. All
            // three cases show the placeholder.
            if (arrayList.get(position).getPhoto() != null && !arrayList.get(position).getPhoto().equals("null") && !arrayList.get(position).getPhoto().equals("")) {
                RequestOptions options = new RequestOptions()
                        .transforms(new FitCenter())
                        .placeholder(R.drawable.ic_user_preview)
                        .error(R.drawable.ic_user_preview)
                        .priority(Priority.HIGH);
                // The URL is AppGlobal.userImagePath followed by the stored photo name. The
                // placeholder shows while loading and again if loading fails.
                Glide.with(context)
                        .load(AppGlobal.userImagePath + arrayList.get(position).getPhoto())
                        .apply(options)
                        .into(holder.mPhoto);
            } else {
                // Setting the drawable explicitly keeps a recycled holder from showing the photo
                // of the row it held before.
                holder.mPhoto.setImageResource(R.drawable.ic_user_preview);
            }

            // The lambda captures the position at bind time, so rows must be rebound whenever
            // positions shift.
            holder.mIvDelete.setOnClickListener(v -> attemptDelete(position));
        }


    }

    /**
     * After confirmation, sends the row's getParkingspot_stuff_id to the server and drops the row
     * from the list in the same step. The server's answer arrives later in Success.
     */
    private void attemptDelete(int position) {
        //removing the item
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Alert!!");
        builder.setMessage("Do you want to delete?");
        builder.setPositiveButton("YES", (dialog, which) -> {
            progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
            progressDialog.setCancelable(true);
            progressDialog.show();
            String api_token = sharedPreferences.getString("api_token", null);

            HashMap<String, String> params = new HashMap<>();
            params.put("authentication", "MP.online.app");
            params.put("api_token", api_token);
            params.put("id", String.valueOf(arrayList.get(position).getParkingspot_stuff_id()));

            DeleteStuffForSpot deleteStuffForSpot = new DeleteStuffForSpot(context, params);
            // Registers this adapter so the request's outcome reaches Success.
            deleteStuffForSpot.dataSendListenerWithErrorMsg = StuffAdapter.this;
            deleteStuffForSpot.parseData();

            // The row is removed right after the request starts, so it stays removed locally even
            // if Success later reports a failure.
            arrayList.remove(arrayList.get(position));
            notifyItemRemoved(position);
            // Rebinds the rows from the removed position onward so their delete lambdas capture
            // their new positions. For example, removing position 1 of four entries rebinds the
            // old rows 2 and 3 as 1 and 2.
            notifyItemRangeChanged(position, arrayList.size());
            dialog.dismiss();
        });
        builder.setNegativeButton("NO", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    @Override
    public void Success(boolean status, String message) {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        if (status) {
            myDB.open();
            showLog("DA ID" + parkingSpotId);
            if (parkingSpotId != 0) {
                notifyDataSetChanged();
            }
            myDB.close();
        } else
            buildAlertInvalid(message);
    }

    @Override
    public int getItemCount() {
        return arrayList.size() + 1;
    }

    private void myStartActivity(final Intent myIntent) {
        // The Handler is created on the calling thread, here the UI thread of the click, and
        // starts the activity 100 ms later with FLAG_ACTIVITY_CLEAR_TOP.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(myIntent);
            }
        }, 100);
    }

    private void buildAlertInvalid(String msg) {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle("Alert!!");
        builder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == arrayList.size()) {
            return R.layout.button_add;
        } else {
            return R.layout.single_item_stuff_details;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTvName;
        ImageView mPhoto, mIvDelete;
        LinearLayout layoutAdd;

        ViewHolder(View itemView) {
            super(itemView);
            mTvName = itemView.findViewById(R.id.tv_name);
            mIvDelete = itemView.findViewById(R.id.iv_remove);
            mPhoto = itemView.findViewById(R.id.civ_photo);
            layoutAdd = itemView.findViewById(R.id.layout_add);
        }
    }

    /**
     * The body is empty, so every showLog call in this class has no effect.
     */
    private void showLog(String msg) {
    }
}
