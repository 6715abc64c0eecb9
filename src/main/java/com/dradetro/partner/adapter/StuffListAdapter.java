/*
 * Lists the user's stuff in swipeable rows, one per list entry. Each row is filled from the local
 * database record with the entry's id, and checked entries show a check mark. A row's delete
 * button sends a delete request, DeleteSuccess then starts a stuff-list sync, and Success reloads
 * the list for the stored user_id and redraws it. The apiCall flag allows only one delete request
 * at a time: it is set when a request starts and cleared in DeleteSuccess. When flag equals
 * AppGlobal.REQUEST_ADD_STUFF_FOR_SPOT, swiping is turned off.
 */
package com.dradetro.partner.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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
import com.dradetro.partner.listener.DataSendListener;
import com.dradetro.partner.listener.DeleteStuffListener;
import com.dradetro.partner.object.UsersObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.volley.DeleteStuff;
import com.dradetro.partner.volley.GetStuffListSync;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class StuffListAdapter extends RecyclerSwipeAdapter<StuffListAdapter.ViewHolder> implements DeleteStuffListener , DataSendListener{

    private Context context;
    private ArrayList<UsersObject> arrayList = new ArrayList<>();
    private MyDatabaseManager myDB;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private ProgressDialog progressDialog;
    /**
     * True from the moment a delete request is sent until DeleteSuccess runs, whatever its status.
     */
    private boolean apiCall;
    /**
     * Fixed at construction, so every row of one adapter takes the same swipe branch in bind.
     */
    private int flag;
    public static final String TAG = "FR";

    public StuffListAdapter(Context context, ArrayList<UsersObject> arrayList, int flag) {
        this.arrayList = arrayList;
        this.context = context;
        myDB = MyDatabaseManager.getInstance(context);
        sharedPreferences = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        this.flag = flag;
        progressDialog = new ProgressDialog(context);
        // Cleared once here, not on every bind: a rebind while a delete is pending keeps it set.
        apiCall = false;
    }

    @Override
    public StuffListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_item_stuff_list, parent, false);
        return new StuffListAdapter.ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Each bind opens, queries and closes the database on the UI thread. Name, phone and photo
        // come from the database record, while isChecked and the stuff id come from the list
        // entry.
        myDB.open();
        UsersObject usersObject = myDB.getUsersInfo(arrayList.get(position).getId());
        myDB.close();

        holder.tvName.setText(usersObject.getName());
        holder.tvPhone.setText(usersObject.getPhone());

        // Only null counts as no photo here, so an empty or "null" name is still passed to Glide.
        if(usersObject.getPhoto() != null){
            RequestOptions options = new RequestOptions()
                    .transforms(new FitCenter())
                    .placeholder(R.drawable.ic_user_preview)
                    .error(R.drawable.ic_user_preview)
                    .priority(Priority.HIGH);
            Glide.with(context)
                    .load(AppGlobal.userImagePath + usersObject.getPhoto())
                    .apply(options)
                    .into(holder.ivImage);
        } else {
            holder.ivImage.setImageResource(R.drawable.ic_user_preview);
        }

        // Both branches set the visibility, so a recycled row never keeps an earlier row's check
        // mark.
        if(arrayList.get(position).isChecked()) {
            holder.ivCheckMark.setVisibility(View.VISIBLE);
        } else if(!arrayList.get(position).isChecked()) {
            holder.ivCheckMark.setVisibility(View.GONE);
        }


        if(flag != AppGlobal.REQUEST_ADD_STUFF_FOR_SPOT)
        {
            // Rows in this mode swipe in the LayDown show mode.
            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

            // Handling different events when swiping
            // The listener is added once per row view: a recycled row already has it.
            if (!holder.swipeListenerAdded) {
                holder.swipeListenerAdded = true;
                holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                    @Override
                    public void onOpen(SwipeLayout layout) {
                        // Each time a row opens, a Tada animation plays on the trash view for 1000
                        // ms after a 100 ms delay.
                        YoYo.with(Techniques.Tada).duration(1000).delay(100).playOn(layout.findViewById(R.id.trash));
                    }
                });
            }

            // The double-click handler does nothing and is replaced on every bind.
            holder.swipeLayout.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {
                @Override
                public void onDoubleClick(SwipeLayout layout, boolean surface) {
                }
            });
        } else {
            holder.swipeLayout.setSwipeEnabled(false);
        }

        // The delete listener is set in every mode, including the one where swiping is turned off.
        holder.buttonDelete.setOnClickListener(v -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Alert!!");
            builder.setMessage("Do you want to delete?");
            builder.setPositiveButton("YES", (dialog, which) -> {
                // While a request is pending, YES only closes the dialog.
                if(!apiCall) {
                    progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
                    progressDialog.setCancelable(true);
                    progressDialog.show();

                    String api_token = sharedPreferences.getString("api_token", null);

                    HashMap<String, String> params = new HashMap<>();
                    params.put("authentication", "MP.online.app");
                    params.put("api_token", api_token);
                    // Uses the stuff id of the entry at the bind-time position.
                    params.put("id", String.valueOf(arrayList.get(position).getStuff_id()));

                    DeleteStuff deleteStuff = new DeleteStuff(context, params);
                    deleteStuff.deleteStuffListener = StuffListAdapter.this;
                    deleteStuff.parseData();
                    // Set after the request starts and cleared only in DeleteSuccess, so deletes
                    // stay blocked until that callback arrives.
                    apiCall = true;
                }
                dialog.dismiss();
            });
            builder.setNegativeButton("NO", (dialog, which) -> dialog.dismiss());
            builder.show();
        });

        // The swipe library's item manager records each position's open or closed state, so a
        // recycled row shows the state of its new position.
        mItemManger.bind(holder.itemView, position);
    }



    @Override
    public void DeleteSuccess(boolean status, String msg) {
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if(status) {
            GetStuffListSync getStuffList = GetStuffListSync.getInstance(context);
            // The shared instance has a single listener field, so whoever registered last receives
            // the sync result.
            getStuffList.dataSendListener = StuffListAdapter.this;
            getStuffList.parseData("user/stufflist");
        }
        apiCall = false;
    }

    @Override
    public void Success(boolean status) {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if(status) {
            myDB.open();
            // clear() empties the list object currently held, which is the caller's list until
            // setFilter replaces it. The database result then becomes the new list, using user_id
            // 0 when none is stored.
            arrayList.clear();
            arrayList = myDB.getAllStuffList(sharedPreferences.getInt("user_id", 0));
            notifyDataSetChanged();
            myDB.close();
        }
    }

    @Override
    public void Failed(int code, String msg) {
        // Code 2 opens the login screen with CLEAR_TASK and NEW_TASK, which discards the current
        // task's back stack. Codes other than 2 and 111 are ignored.
        if(code == 2) {
            context.startActivity(new Intent(context, LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        if(code == 111) {
            buildAlertInvalid(msg);
        }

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
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Copies nList into a new list, so later changes to nList do not reach the adapter and the
     * previous list is left untouched.
     */
    public void setFilter(ArrayList<UsersObject> nList) {
        arrayList = new ArrayList<>();
        arrayList.addAll(nList);
        notifyDataSetChanged();
    }


    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        SwipeLayout swipeLayout;
        Button buttonDelete;
        CircleImageView ivImage;
        TextView tvName, tvPhone;
        ImageView ivCheckMark;
        boolean swipeListenerAdded;

        ViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe);
            buttonDelete = itemView.findViewById(R.id.delete);
            ivImage = itemView.findViewById(R.id.iv_image);
            tvName = itemView.findViewById(R.id.tv_title);
            tvPhone = itemView.findViewById(R.id.tv_phone);
            ivCheckMark = itemView.findViewById(R.id.iv_check_mark);
        }
    }

}
