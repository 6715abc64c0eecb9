/*
 * Media entry that can hold both a photo string and an in-memory Bitmap; accessors copy fields
 * without checks.
 */
package com.dradetro.partner.object;

import android.graphics.Bitmap;

public class MediasObject {

    private int id;
    private int parkingspot_id;
    /**
     * photo and bitmapPhoto are independent; setting one leaves the other unchanged.
     */
    private String photo;
    /**
     * The Bitmap is held by reference, so this object keeps it in memory for as long as it lives.
     */
    private Bitmap bitmapPhoto;
    private int deleted;
    private String created_at;
    private String updated_at;
    private String deleted_at;
    /**
     * Public with a setter but no getter; readers use the field directly.
     */
    public boolean isChecked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setParkingspot_id(int parkingspot_id) {
        this.parkingspot_id = parkingspot_id;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public Bitmap getBitmapPhoto() {
        return bitmapPhoto;
    }

    public void setBitmapPhoto(Bitmap bitmapPhoto) {
        this.bitmapPhoto = bitmapPhoto;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public void setDeleted_at(String deleted_at) {
        this.deleted_at = deleted_at;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
