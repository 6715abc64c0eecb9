/*
 * Data holder whose accessors each read or write one field with no checks. Besides the row columns
 * it carries three boolean flags, checked, myMessage and sent, which all start false.
 */
package com.dradetro.partner.object;

public class ComplainObject {

    private int id;
    /**
     * An int reference as given; 0 when never set, like every int field here.
     */
    private int parent;
    private int user_id;
    private int admin_id;
    /**
     * The spot, vehicle, driver and booking ids are plain ints; nothing here checks that they
     * match existing rows.
     */
    private int parkingspot_id;
    private int vehicle_id;
    private int driver_id;
    private int booking_id;
    private String title;
    private String details;
    /**
     * A photo reference kept as a string, possibly null; no loading happens here.
     */
    private String photo;
    /**
     * Int kept as given with no range check.
     */
    private int sourcetype;
    private int active;
    private int deleted;
    /**
     * Timestamps are strings; getCreated_at returns the text as set, unformatted.
     */
    private String created_at;
    private String updated_at;
    private String deleted_at;
    private boolean checked;
    /**
     * myMessage and sent change only through their setters.
     */
    private boolean myMessage;
    private boolean sent;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setParent(int parent) {
        this.parent = parent;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setAdmin_id(int admin_id) {
        this.admin_id = admin_id;
    }

    public int getParkingspot_id() {
        return parkingspot_id;
    }

    public void setParkingspot_id(int parkingspot_id) {
        this.parkingspot_id = parkingspot_id;
    }

    public int getVehicle_id() {
        return vehicle_id;
    }

    public void setVehicle_id(int vehicle_id) {
        this.vehicle_id = vehicle_id;
    }

    public void setDriver_id(int driver_id) {
        this.driver_id = driver_id;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public void setBooking_id(int booking_id) {
        this.booking_id = booking_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setSourcetype(int sourcetype) {
        this.sourcetype = sourcetype;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public String getCreated_at() {
        return created_at;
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

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Returns the flag set by setMyMessage, false by default.
     */
    public boolean isMyMessage() {
        return myMessage;
    }

    public void setMyMessage(boolean myMessage) {
        this.myMessage = myMessage;
    }

    /**
     * Returns the flag set by setSent, false by default.
     */
    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }
}
