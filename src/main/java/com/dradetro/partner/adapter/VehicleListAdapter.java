/*
 * Binds a list of vehicle objects to swipeable rows and reloads that list when a sync callback
 * reports success. Each row shows the brand and model names, looked up by id in the local
 * database, plus the registration number and the photo loaded through Glide. A check mark appears
 * on the row whose id equals the selected id passed to the constructor. Swiping is turned off when
 * the flag is the add-car-for-report request. Success refetches the user's vehicles from the
 * database, while Failed sends code 2 to the login screen and shows code 111 errors in a dialog.
 */
package com.dradetro.partner.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.dradetro.partner.LoginActivity;
import com.dradetro.partner.R;
import com.dradetro.partner.listener.DataSendListenerWith2Method;
import com.dradetro.partner.object.MyVehicleListObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;

import java.util.ArrayList;

public class VehicleListAdapter extends RecyclerSwipeAdapter<VehicleListAdapter.ViewHolder> implements DataSendListenerWith2Method{

    private Context context;
    private ArrayList<MyVehicleListObject> arrayList = new ArrayList<>();
    private SharedPreferences sharedPreferences;
    private MyDatabaseManager myDB;
    private boolean apiCall = false;
    /**
     * Fixed for the adapter's life, so every row takes the same swipe branch in onBindViewHolder.
     */
    private int flag = 0;
    /**
     * Each bound row compares its vehicle id with this value, and only a match shows the check
     * mark.
     */
    private int vehicleIdSelected = -1;

    public VehicleListAdapter(Context context, ArrayList<MyVehicleListObject> arrayList, int flag, int vehicleIdSelected) {
        // The caller's list object itself is kept, not a copy, so later changes to it show here
        // once the adapter is notified.
        this.arrayList = arrayList;
        this.context = context;
        // The same preferences file holds the "user_id" that Success reads.
        sharedPreferences = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
        myDB = MyDatabaseManager.getInstance(context);
        this.flag = flag;
        this.vehicleIdSelected = vehicleIdSelected;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_car_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        apiCall = false;

        // The database stays open only for the name lookups and the selection check, and it is
        // closed again before the swipe setup on every bind.
        myDB.open();

        // Two lookups by id are joined with a space, so brand "A" and model "B" show as "A B",
        // drawn in capitals by the next line.
        viewHolder.tvVehicleTitle.setText(myDB.getVehicleBrand(arrayList.get(position).getVehiclebrand_id()) + " " +
                myDB.getVehicleModel(arrayList.get(position).getVehiclemodel_id()));
        viewHolder.tvVehicleTitle.setAllCaps(true);
        viewHolder.tvVehicleId.setText(arrayList.get(position).getReg_no());

        // A photo counts as missing when it is null, the literal text "null" or empty.
        if(arrayList.get(position).getPhoto() != null && !arrayList.get(position).getPhoto().equals("null")
        && !arrayList.get(position).getPhoto().equals("")) {
            RequestOptions options = new RequestOptions()
                    .transforms(new FitCenter())
                    .placeholder(R.drawable.ic_car_preview)
                    .error(R.drawable.ic_car_preview)
                    .priority(Priority.HIGH);
            // The URL is the global image base path followed by the photo name, and the preview
            // drawable shows while loading and on error.
            Glide.with(context).load(AppGlobal.vehicleImagePath + arrayList.get(position).getPhoto()).apply(options).into(viewHolder.ivCarPhoto);
        }else {
            // Setting the preview image explicitly keeps a recycled row from showing the previous
            // vehicle's photo.
            viewHolder.ivCarPhoto.setImageResource(R.drawable.ic_car_preview);
        }

        // Both branches set the visibility so a recycled row never keeps the mark of the vehicle
        // it showed before.
        if(arrayList.get(position).getId() == vehicleIdSelected){
            viewHolder.ivCheckMark.setVisibility(View.VISIBLE);
        }else {
            viewHolder.ivCheckMark.setVisibility(View.GONE);
        }

        myDB.close();

        if(flag != AppGlobal.REQUEST_ADD_CAR_FOR_REPORT){
            viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            // The listener is added once per row view: a recycled row already has it.
            if (!viewHolder.swipeListenerAdded) {
                viewHolder.swipeListenerAdded = true;
                viewHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                    @Override
                    public void onOpen(SwipeLayout layout) {
                        // Opening a row plays a one-second Tada animation on the trash view after
                        // a 100 ms delay.
                        YoYo.with(Techniques.Tada).duration(1000).delay(100).playOn(layout.findViewById(R.id.trash));
                    }
                });
            }
            // A fresh listener that does nothing replaces the old one on every bind.
            viewHolder.swipeLayout.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {
                @Override
                public void onDoubleClick(SwipeLayout layout, boolean surface) {
                }
            });
        }else {
            // Rows for the report flow cannot be swiped open at all.
            viewHolder.swipeLayout.setSwipeEnabled(false);
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return 0;
    }


    /**
     * API CALL BACK METHODS
     * */

    @Override
    public void Success() {
        myDB.open();
        arrayList.clear();
        // The user id falls back to 0 when none is stored. Clearing first also empties the
        // caller's list, because it is the same object. After this the adapter holds a new list
        // from the database, separate from the caller's.
        arrayList = myDB.getAllMyVehicleList(sharedPreferences.getInt("user_id", 0));
        notifyDataSetChanged();
        myDB.close();
        apiCall = false;
    }

    @Override
    public void Failed(int code, String error) {
        // Code 2 opens the login screen with flags that clear the existing task, so Back cannot
        // return here. NEW_TASK also allows starting it from a context that is not an activity.
        if(code == 2){
            Intent in = new Intent(context, LoginActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(in);
        }
        // Only codes 2 and 111 get a reaction, and any other code is ignored.
        if(code == 111){
            buildAlertInvalid(error);
        }
    }

    /**
     * The dialog uses the context given to the constructor and closes on "Ok" or when cancelled.
     */
    private void buildAlertInvalid(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Alert!!");
        builder
                .setMessage(error)
                .setCancelable(true)
                .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    @Override
    public int getItemCount() {
        // After a Success this is the size of the reloaded list, not the caller's list.
        return arrayList.size();
    }

    /**
     * The child views are looked up once for each inflated row. swipeListenerAdded stays with the
     * row view across rebinds, so the open listener is attached only once.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvVehicleTitle, tvVehicleId;
        Button buttonDelete;
        SwipeLayout swipeLayout;
        ImageView ivCarPhoto, ivCheckMark;
        LinearLayout llMainLayout;
        boolean swipeListenerAdded;

        public ViewHolder(View itemView) {
            super(itemView);

            swipeLayout = itemView.findViewById(R.id.swipe);
            buttonDelete = itemView.findViewById(R.id.delete);
            tvVehicleTitle = itemView.findViewById(R.id.tv_title);
            tvVehicleId = itemView.findViewById(R.id.tv_id);
            ivCarPhoto = itemView.findViewById(R.id.iv_car);
            ivCheckMark = itemView.findViewById(R.id.iv_check_mark);
            llMainLayout = itemView.findViewById(R.id.ll_main_layout);
        }
    }

    private void showLog(String msg){
        // Messages are logged at error level under the tag "VLA", and only when the global debug
        // switch is on.
        if(!AppGlobal.isDebug)
            return;
        Log.e("VLA", msg);
    }
}
