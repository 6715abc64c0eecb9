/*
 * Shows the partner's parking spots as rows with a photo, address, approval status, spot number
 * and an on/off toggle. Binding loads each spot's photos from the device database and draws the
 * first one with Glide. Tapping the row or the address opens the details screen, passing the spot
 * and the shown image as PNG bytes. Tapping the toggle records the row's holder and position in
 * fields, shows a progress dialog and sends a SpotOnOff request with this adapter as its listener.
 * Success and Failed then reload the whole spot list from the database, restyle the recorded row
 * and refresh; Failed may also open the login screen or show an alert.
 */
package com.dradetro.partner.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.dradetro.partner.LoginActivity;
import com.dradetro.partner.R;
import com.dradetro.partner.SpotDetailsActivity;
import com.dradetro.partner.listener.DataSendListenerWith2Method;
import com.dradetro.partner.object.MediasObject;
import com.dradetro.partner.object.ParkingSpotsObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.volley.SpotOnOff;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ParkingSpotListAdapter extends RecyclerView.Adapter<ParkingSpotListAdapter.ViewHolder> implements DataSendListenerWith2Method {

    /**
     * Holds the media of the most recently bound spot only, because each bind overwrites it.
     */
    private ArrayList<MediasObject> mediasArrayList = new ArrayList<>();
    private ArrayList<ParkingSpotsObject> arrayList = new ArrayList<>();
    private Context context;
    public MyDatabaseManager myDB;
    public SharedPreferences sharedPreferences;
    public SharedPreferences.Editor editor;
    public ProgressDialog progressDialog;
    /**
     * viewHolder and position are set by the toggle click and read by Success and Failed, so only
     * one request's row is tracked at a time. A second tap before the reply arrives moves both
     * fields to the new row.
     */
    private ViewHolder viewHolder;
    private int position;

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivImage;
        TextView tvLocationAddress, tvStatus, tvSpotId;
        LinearLayout layoutMain, layoutParent;
        ToggleButton toggleOnOff;

        ViewHolder(View view) {
            super(view);

            ivImage = view.findViewById(R.id.iv_image);
            tvLocationAddress = view.findViewById(R.id.tv_address);
            tvStatus = view.findViewById(R.id.tv_rent);
            tvSpotId = view.findViewById(R.id.tv_spot_id);
            layoutMain = view.findViewById(R.id.ll_main_row);
            toggleOnOff = view.findViewById(R.id.toggleButton1);
            layoutParent = view.findViewById(R.id.layout_parent);
        }
    }

    public ParkingSpotListAdapter(Context ctx, ArrayList<ParkingSpotsObject> arrayList) {
        this.arrayList = arrayList;
        this.context = ctx;

        // The adapter keeps the shared database manager and the "parking_partner" preferences,
        // which supply the API token and user id used below.
        myDB = MyDatabaseManager.getInstance(context);
        sharedPreferences = ctx.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        progressDialog = new ProgressDialog(ctx);
    }

    @NonNull
    @Override
    public ParkingSpotListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_parking_list, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull final ParkingSpotListAdapter.ViewHolder holder, final int position) {

        final ParkingSpotsObject parkingSpotsObject = arrayList.get(position);
        showLog("parkingspot ID: " + parkingSpotsObject.getId());

        // device database
        myDB.open();
        // The database is opened and closed around each query, so every bind pays for a read. A
        // null or empty result falls back to the preview drawable.
        mediasArrayList = myDB.getAllMediasList(parkingSpotsObject.getId());
        myDB.close();

        if (mediasArrayList != null && mediasArrayList.size() > 0) {
            RequestOptions options = new RequestOptions()
                    .transforms(new FitCenter())
                    .placeholder(R.drawable.ic_parking_spot_preview)
                    .error(R.drawable.ic_parking_spot_preview)
                    .priority(Priority.HIGH);

            // Only the first photo is shown, its file name appended to the global image path. The
            // preview drawable covers both the load in progress and a failed load.
            Glide.with(context).load(AppGlobal.parkingSpotImagePath + mediasArrayList.get(0).getPhoto()).apply(options).into(holder.ivImage);
        } else {
            holder.ivImage.setImageResource(R.drawable.ic_parking_spot_preview);
        }

        holder.tvLocationAddress.setText(arrayList.get(position).getAddress());

        // A null status clears the label. "0" shows Pending, and any other value shows Approved.
        if (arrayList.get(position).getStatus() != null) {
            if (parkingSpotsObject.getStatus().equals("0")) {
                holder.tvStatus.setText("Pending");
                holder.tvStatus.setTextColor(context.getResources().getColor(R.color.colorTxtYellow));
            } else {
                holder.tvStatus.setText("Approved");
                holder.tvStatus.setTextColor(context.getResources().getColor(R.color.colorTxtGreen));
            }
        } else {
            holder.tvStatus.setText("");
        }

        holder.tvSpotId.setText("Spot # " + parkingSpotsObject.getId());

        // Both listeners pass the drawable the image view holds at tap time, which may still be
        // the placeholder if Glide has not finished loading.
        holder.layoutMain.setOnClickListener(view -> openParkingDetails(holder.ivImage.getDrawable(), parkingSpotsObject));
        holder.tvLocationAddress.setOnClickListener(view -> openParkingDetails(holder.ivImage.getDrawable(), parkingSpotsObject));

        //for increasing button click area
        View parent = (View) holder.toggleOnOff.getParent();
        // Posting defers the work until the row has been laid out, when getHitRect returns the
        // toggle's real bounds in its parent's coordinates. For example, a toggle at left 500, top
        // 20, right 600, bottom 80 becomes a touch target from 400,-80 to 700,180 pixels. A parent
        // holds one TouchDelegate, so each rebind replaces the previous one.
        parent.post(() -> {
            Rect rect = new Rect();
            holder.toggleOnOff.getHitRect(rect);
            rect.top -= 100;    // increase top hit area
            rect.left -= 100;   // increase left hit area
            rect.bottom += 100; // increase bottom hit area
            rect.right += 100;  // increase right hit area
            parent.setTouchDelegate(new TouchDelegate(rect, holder.toggleOnOff));
        });

        // An active value of 1 shows the toggle checked and the row fully opaque. Any other value
        // unchecks it and dims the background and image to alpha 80 of 255.
        if (arrayList.get(position).getActive() == 1) {
            holder.toggleOnOff.setChecked(true);
            holder.toggleOnOff.setVisibility(View.VISIBLE);
            holder.layoutMain.getBackground().setAlpha(255);
            holder.ivImage.setAlpha(255);
        } else {
            holder.toggleOnOff.setChecked(false);
            holder.toggleOnOff.setVisibility(View.VISIBLE);
            holder.layoutMain.getBackground().setAlpha(80);
            holder.ivImage.setAlpha(80);
        }

        holder.toggleOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Success and Failed restyle the row that was toggled.
                viewHolder = holder;
                ParkingSpotListAdapter.this.position = position;
                attemptSpotOnOff(position);
            }
        });
    }

    /**
     * The request carries a fixed authentication value, the stored token (null when none is saved)
     * and the spot id. The result comes back through Success or Failed because this adapter is set
     * as the listener before parseData runs. The dialog is cancelable, so the user can dismiss it
     * while the request continues.
     */
    private void attemptSpotOnOff(int position) {
        progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(true);
        progressDialog.show();

        String apiToken = sharedPreferences.getString("api_token", null);

        HashMap<String, String> dataMap = new HashMap<>();

        dataMap.put("authentication", "MP.online.app");
        dataMap.put("api_token", apiToken);
        dataMap.put("id", String.valueOf(arrayList.get(position).getId()));

        SpotOnOff spotOnOff = new SpotOnOff(context, dataMap);
        spotOnOff.dataSendListenerWith2Method = this;
        spotOnOff.parseData();
    }

    /**
     * The spot travels as a Serializable extra and the image as PNG bytes, so the details screen
     * can show the picture without loading it again.
     */
    private void openParkingDetails(Drawable drawable, ParkingSpotsObject parkingSpotObject) {

        Intent intent = new Intent(context, SpotDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("ParkingSpotObject", parkingSpotObject);

        // get the image and convert bitmap into byte[] then put the byte array into bundle
        Bitmap firstPictureBitmap = drawableToBitmap(drawable);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        firstPictureBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        bundle.putByteArray("FirstPicture", stream.toByteArray());

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void Success() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        myDB.open();
        // The list is replaced from the database for the saved user id, or 0 when none is stored,
        // rather than edited in place. The row therefore shows the spot's state as stored in the
        // database after the request.
        arrayList = myDB.getAllSpotsList(sharedPreferences.getInt("user_id", 0));
        myDB.close();

        // The bounds check stops a shorter reloaded list from throwing; if the position is past
        // its end, the row takes the opaque branch. notifyDataSetChanged then rebinds every row
        // from the reloaded list.
        if (position < arrayList.size() && arrayList.get(position).getActive() == 0) {
            viewHolder.layoutMain.getBackground().setAlpha(80);
            viewHolder.ivImage.setAlpha(80);
        } else {
            viewHolder.layoutMain.getBackground().setAlpha(255);
            viewHolder.ivImage.setAlpha(255);
        }
        notifyDataSetChanged();
    }

    @Override
    public void Failed(int statusCode, String message) {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        // Failed reloads and restyles the row exactly as Success does, so the row again matches
        // the stored state before any follow-up below.
        myDB.open();
        arrayList = myDB.getAllSpotsList(sharedPreferences.getInt("user_id", 0));
        myDB.close();

        if (position < arrayList.size() && arrayList.get(position).getActive() == 0) {
            viewHolder.layoutMain.getBackground().setAlpha(80);
            viewHolder.ivImage.setAlpha(80);
        } else {
            viewHolder.layoutMain.getBackground().setAlpha(255);
            viewHolder.ivImage.setAlpha(255);
        }
        notifyDataSetChanged();

        // A status code of 2 opens the login screen. The flags start it in a new task and clear
        // the existing one, so Back does not return to this list.
        if (statusCode == 2) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        // A status code of 111 shows the returned message in an alert the user can dismiss.
        if (statusCode == 111) {
            buildAlertInvalid(message);
        }
    }

    private void buildAlertInvalid(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Alert!!");
        builder.setMessage(message)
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
     * Returns the drawable's own bitmap when it is a BitmapDrawable that holds one. Otherwise it
     * draws the drawable into a new ARGB_8888 bitmap at its intrinsic size. A drawable with no
     * intrinsic size, such as a ColorDrawable reporting -1, gets a 1 by 1 bitmap instead, since
     * createBitmap rejects zero or negative sizes.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private void showLog(String message) {
    }
}
