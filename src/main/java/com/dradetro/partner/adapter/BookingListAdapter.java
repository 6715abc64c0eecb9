/*
 * Renders current bookings as rows showing spot id, vehicle registration, status, date, start and
 * end time and the driver's photo. For each row it opens the MyDatabaseManager singleton and
 * resolves three ids from the booking through it: parking spot, vehicle and driver. It closes the
 * database at the end of onBindViewHolder. The driver photo is fetched with Glide from
 * AppGlobal.userImagePath plus the stored photo name. Text fields fall back to "--", an empty
 * string or the raw stored value when a value is missing or cannot be formatted.
 */
package com.dradetro.partner.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.dradetro.partner.App;
import com.dradetro.partner.R;
import com.dradetro.partner.object.BookingObject;
import com.dradetro.partner.object.MyVehicleListObject;
import com.dradetro.partner.object.ParkingSpotsObject;
import com.dradetro.partner.object.UsersObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;

import java.util.ArrayList;

public class BookingListAdapter extends RecyclerView.Adapter<BookingListAdapter.ViewHolder> {

    private ArrayList<BookingObject> arrayList = new ArrayList<>();
    private Context context;
    /**
     * Shared database helper; onBindViewHolder opens it for each row and closes it only after the
     * spot, vehicle and driver lookups are done.
     */
    public MyDatabaseManager myDB;
    public SharedPreferences.Editor editor;
    /**
     * Preferences file "parking_partner", opened in private mode in the constructor, with an
     * editor taken from it there.
     */
    public SharedPreferences sharedPreferences;
    public ProgressDialog progressDialog;

    /**
     * Per-row lookup results: each is replaced while a row is bound and read later in the same
     * call, for example the vehicle found early is used when the registration number is set at the
     * end.
     */
    private BookingObject bookingObject;
    private ParkingSpotsObject parkingSpotsObject;
    private MyVehicleListObject myVehicleListObject;
    private UsersObject usersObject;

    public BookingListAdapter(Context context, ArrayList<BookingObject> arrayList) {
        this.arrayList = arrayList;
        this.context = context;
        myDB = MyDatabaseManager.getInstance(context);
        sharedPreferences = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        progressDialog = new ProgressDialog(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_booking_list, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        myDB.open();
        bookingObject = arrayList.get(position);

        if (bookingObject != null) {

            parkingSpotsObject = myDB.getParkingSpotsInfo(bookingObject.parkingspot_id);

            // The id is shown as plain text by concatenating it with an empty string, so id 12
            // shows as "12"; when no spot is found the field is cleared.
            if (parkingSpotsObject != null) {
                try {
                    showLog("parking spot id : " + parkingSpotsObject.getId());
                    holder.tvSpotId.setText("" + parkingSpotsObject.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                holder.tvSpotId.setText("");
            }

            // A vehicle id of 0 skips the lookup and clears myVehicleListObject, which later
            // leaves the registration field empty.
            if (bookingObject.getVehicle_id() != 0) {
                showLog("vehicle Id " + bookingObject.getVehicle_id());
                myVehicleListObject = myDB.getVehicleInfo(bookingObject.getVehicle_id());
            } else {
                myVehicleListObject = null;
            }

        }
        // A driver id of 0, or no driver in the database, shows the placeholder image. Otherwise
        // Glide loads AppGlobal.userImagePath followed by the photo name. A load still pending for
        // the row this holder showed before is dropped first.
        Glide.with(context).clear(holder.driverImage);
        if (bookingObject != null && bookingObject.getDriver_id() != 0) {
            usersObject = myDB.getDriverInfo(bookingObject.getDriver_id());

            if (usersObject != null) {
                showLog("path " + AppGlobal.userImagePath + usersObject.photo);
                // FitCenter scales the photo to fit the view; the same preview drawable is shown
                // while the image loads and if the load fails.
                RequestOptions options = new RequestOptions()
                        .transforms(new FitCenter())
                        .placeholder(R.drawable.ic_user_preview)
                        .error(R.drawable.ic_user_preview)
                        .priority(Priority.HIGH);
                Glide.with(context)
                        .load(AppGlobal.userImagePath + usersObject.photo)
                        .apply(options)
                        .into(holder.driverImage);
            } else {
                holder.driverImage.setImageResource(R.drawable.ic_user_preview);
            }
        } else {
            holder.driverImage.setImageResource(R.drawable.ic_user_preview);
        }

        if (bookingObject != null) {
            // A status that is null or the literal text "null" shows as "--".
            if (bookingObject.getStatus_name() != null && !bookingObject.getStatus_name().equals("null")) {
                holder.tvStatus.setText(bookingObject.getStatus_name());
            } else {
                holder.tvStatus.setText("--");
            }

            // Start time, end time and date each go through an App helper. A null value shows
            // "--", and an exception from the helper leaves the stored string on screen unchanged.
            if (bookingObject.getStart_at() != null) {
                try {
                    holder.tvStartTime.setText(App.convertIn12From24Format(bookingObject.getStart_at()));
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.tvStartTime.setText(bookingObject.getStart_at());
                }
            } else {
                holder.tvStartTime.setText("--");
            }

            if (bookingObject.getEnd_at() != null) {
                try {
                    holder.tvEndTime.setText(App.convertIn12From24Format(bookingObject.getEnd_at()));
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.tvEndTime.setText(bookingObject.getEnd_at());
                }
            } else {
                holder.tvEndTime.setText("--");
            }

            if (bookingObject.getParking_date() != null) {
                try {
                    holder.tvDate.setText(App.parseDateToddMMyyyy(bookingObject.getParking_date()));
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.tvDate.setText(bookingObject.getParking_date());
                }
            } else {
                holder.tvDate.setText("--");
            }

        }
        // The registration number is shown after "Reg No: "; with no vehicle the field is cleared
        // so a reused holder does not keep an earlier row's number.
        if (myVehicleListObject != null) {
            holder.tvVehicleRegNo.setText("Reg No: " + myVehicleListObject.getReg_no());
        } else {
            holder.tvVehicleRegNo.setText("");
        }
        // Closed only after every lookup for this row, pairing with the open at the top of the
        // method.
        myDB.close();

    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvVehicleRegNo;
        ImageView ivVehicleImage;
        TextView tvStatus;
        TextView tvDate;
        TextView tvStartTime;
        TextView tvEndTime;
        TextView tvSpotId;
        ImageView driverImage;

        ViewHolder(View view) {
            super(view);

            tvVehicleRegNo = view.findViewById(R.id.tv_vehicle_reg_no);
            tvStatus = view.findViewById(R.id.tv_status);
            tvDate = view.findViewById(R.id.tv_date);
            tvStartTime = view.findViewById(R.id.tv_start_time);
            tvEndTime = view.findViewById(R.id.tv_end_time);
            tvSpotId = view.findViewById(R.id.tv_spot_id);
            driverImage = view.findViewById(R.id.iv_driver_image);
            ivVehicleImage = view.findViewById(R.id.iv_vehicle_image);
        }
    }

    /**
     * Has an empty body, so the spot, vehicle and photo path messages built above are not written
     * anywhere.
     */
    private void showLog(String message) {
    }
}
