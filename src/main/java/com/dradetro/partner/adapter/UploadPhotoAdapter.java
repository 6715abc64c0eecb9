/*
 * Fills a grid of photo slots from a list of MediasObject. Each slot shows either a picture with a
 * remove icon, or the upload icon with its caption. Tapping the picture calls clickListenerUpload
 * with the slot position. Tapping remove calls clickListenerDeleteTemp in add mode and
 * clickListenerDelete in edit mode. Every listener is optional and skipped when null. mFlag is
 * fixed by the constructor, while setFlag can change the edit-mode source later.
 */
package com.dradetro.partner.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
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
import com.dradetro.partner.listener.ClickListenerDelete;
import com.dradetro.partner.listener.ClickListenerDeleteTemp;
import com.dradetro.partner.listener.ClickListenerUpload;
import com.dradetro.partner.object.MediasObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;

import java.util.ArrayList;

/**
 * Grid of photo slots, where mFlag picks the source. With 101 it shows local bitmaps. With 102 it
 * shows a slot's local bitmap when the image flag is 213 and the slot has one, and the server photo
 * otherwise. Empty slots show the upload icon.
 */
public class UploadPhotoAdapter extends RecyclerView.Adapter<UploadPhotoAdapter.MyViewHolder> {
    public ClickListenerUpload clickListenerUpload;
    public ClickListenerDelete clickListenerDelete;
    public ClickListenerDeleteTemp clickListenerDeleteTemp;
    private ArrayList<MediasObject> arrayList = new ArrayList<>();
    private Context context;
    private MyDatabaseManager myDB;
    /**
     * Both start at -1. mFlagImageFrom stays -1 until setFlag is called, so edit mode shows server
     * photos by default.
     */
    private int mFlag = -1, mFlagImageFrom = -1;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layoutUploadPhoto;
        public TextView tvUploadPhoto;
        public ImageView ivUploadPhoto, ivRemove;

        public MyViewHolder(View view) {
            super(view);
            layoutUploadPhoto = view.findViewById(R.id.layoutUploadPhoto);
            tvUploadPhoto = view.findViewById(R.id.tvUploadPhoto);
            ivUploadPhoto = view.findViewById(R.id.ivUploadPhoto);
            ivRemove = view.findViewById(R.id.iv_remove);
        }
    }


    public UploadPhotoAdapter(Context context, ArrayList<MediasObject> arrayList, int flag) {
        this.arrayList = arrayList;
        this.context = context;
        myDB = MyDatabaseManager.getInstance(context);
        mFlag = flag;
    }

    /**
     * Does not notify the adapter, so rows already shown keep their content until they are next
     * bound.
     */
    public void setFlag(int flag) {
        this.mFlagImageFrom = flag;
    }

    @NonNull
    @Override
    public UploadPhotoAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_item_upload_spot_photo, parent, false);
        return new UploadPhotoAdapter.MyViewHolder(v);
    }


    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {

        // Enlarge the touch area of the remove icon
        final View parent = (View) holder.ivRemove.getParent();
        // Posting defers the work until after layout, so getHitRect returns real bounds. Each side
        // grows by 100 px, so a 48 by 48 icon at (10,10) gets a touch area from (-90,-90) to
        // (158,158). A parent holds one TouchDelegate, so each bind replaces the previous one.
        parent.post(() -> {
            final Rect rect = new Rect();
            holder.ivRemove.getHitRect(rect);
            rect.top -= 100;
            rect.left -= 100;
            rect.bottom += 100;
            rect.right += 100;
            parent.setTouchDelegate(new TouchDelegate(rect, holder.ivRemove));
        });

        // If mFlag matches neither mode, only the upload click below is set and the slot views
        // keep whatever an earlier bind left.
        if (mFlag == AppGlobal.ADD_SPOT) {
            MediasObject object = arrayList.get(position);
            if (object.getBitmapPhoto() != null) {
                showLog("test " + object.getBitmapPhoto());
                // A filled slot uses FIT_XY with no padding, and an empty slot uses CENTER with 20
                // px padding. Each branch sets all of these because holders are recycled.
                holder.ivUploadPhoto.setImageBitmap(object.getBitmapPhoto());
                holder.tvUploadPhoto.setVisibility(View.GONE);
                holder.ivUploadPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.ivUploadPhoto.setPadding(0, 0, 0, 0);
                holder.ivRemove.setVisibility(View.VISIBLE);
                holder.ivRemove.setClickable(true);
                holder.ivRemove.setOnClickListener(v -> {
                    if (clickListenerDeleteTemp != null)
                        clickListenerDeleteTemp.itemDeleteClickedTemp(position);
                });
            } else {
                // An old remove listener may stay attached, but the icon is hidden and not
                // clickable, so it cannot fire.
                holder.ivRemove.setVisibility(View.GONE);
                holder.ivRemove.setClickable(false);
                holder.ivRemove.setFocusable(false);
                holder.ivUploadPhoto.setImageResource(R.drawable.ic_upload);
                holder.tvUploadPhoto.setVisibility(View.VISIBLE);
                holder.ivUploadPhoto.setScaleType(ImageView.ScaleType.CENTER);
                holder.ivUploadPhoto.setPadding(20, 20, 20, 20);
            }
        } else if (mFlag == AppGlobal.EDIT_SPOT) {
            if (mFlagImageFrom == AppGlobal.FLAG_LOCAL && arrayList.get(position).getBitmapPhoto() != null) {
                MediasObject object = arrayList.get(position);
                if (object.getBitmapPhoto() != null) {
                    showLog("test " + object.getBitmapPhoto());
                    holder.ivUploadPhoto.setImageBitmap(object.getBitmapPhoto());
                    holder.tvUploadPhoto.setVisibility(View.GONE);
                    holder.ivUploadPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
                    holder.ivUploadPhoto.setPadding(0, 0, 0, 0);
                    holder.ivRemove.setVisibility(View.VISIBLE);
                    holder.ivRemove.setClickable(true);
                    holder.ivRemove.setFocusable(true);
                    // In edit mode, removal goes to clickListenerDelete, not the temporary-delete
                    // listener.
                    holder.ivRemove.setOnClickListener(v -> {
                        if (clickListenerDelete != null)
                            clickListenerDelete.itemDeleteClicked(position);
                    });
                } else {
                    holder.ivRemove.setVisibility(View.GONE);
                    holder.ivRemove.setClickable(false);
                    holder.ivRemove.setFocusable(false);
                    holder.ivUploadPhoto.setImageResource(R.drawable.ic_upload);
                    holder.tvUploadPhoto.setVisibility(View.VISIBLE);
                    holder.ivUploadPhoto.setScaleType(ImageView.ScaleType.CENTER);
                    holder.ivUploadPhoto.setPadding(20, 20, 20, 20);
                }
            } else {
                // Reached when the source is not FLAG_LOCAL or the slot has no bitmap. The photo
                // URL is AppGlobal.parkingSpotImagePath followed by the photo name.
                MediasObject object = arrayList.get(position);
                if (object.getPhoto() != null) {
                    showLog("test " + object.getPhoto());
                    RequestOptions options = new RequestOptions()
                            .transforms(new FitCenter())
                            .placeholder(R.drawable.ic_upload)
                            .error(R.drawable.ic_upload)
                            .priority(Priority.HIGH);
                    // The placeholder and the error image are both the upload icon. A failed load
                    // therefore looks like an empty slot, but the remove icon stays visible.
                    Glide.with(context)
                            .load(AppGlobal.parkingSpotImagePath + object.getPhoto())
                            .apply(options)
                            .into(holder.ivUploadPhoto);
                    holder.tvUploadPhoto.setVisibility(View.GONE);
                    holder.ivUploadPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
                    holder.ivUploadPhoto.setPadding(0, 0, 0, 0);
                    holder.ivRemove.setVisibility(View.VISIBLE);
                    holder.ivRemove.setClickable(true);
                    holder.ivRemove.setFocusable(true);
                    holder.ivRemove.setOnClickListener(v -> {
                        if (clickListenerDelete != null)
                            clickListenerDelete.itemDeleteClicked(position);
                    });
                } else {
                    holder.ivRemove.setVisibility(View.GONE);
                    holder.ivRemove.setClickable(false);
                    holder.ivRemove.setFocusable(false);
                    holder.ivUploadPhoto.setImageResource(R.drawable.ic_upload);
                    holder.tvUploadPhoto.setVisibility(View.VISIBLE);
                    holder.ivUploadPhoto.setScaleType(ImageView.ScaleType.CENTER);
                    holder.ivUploadPhoto.setPadding(20, 20, 20, 20);
                }
            }
        }

        // Set for every slot, filled or empty, in every mode.
        holder.ivUploadPhoto.setOnClickListener(v -> {
            if (clickListenerUpload != null)
                clickListenerUpload.itemUploadClicked(position);
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Copies nList into a fresh list, so the caller's list and the previous list are not modified.
     */
    public void setFilter(ArrayList<MediasObject> nList) {
        arrayList = new ArrayList<>();
        arrayList.addAll(nList);
        notifyDataSetChanged();
    }

    /**
     * The body is empty, so the showLog calls in bind have no effect.
     */
    private void showLog(String msg) {
    }
}
