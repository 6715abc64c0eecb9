/*
 * Data holder for one booking; accessors read or write single fields with no checks. Three fields
 * are also public, so code may bypass the setters.
 */
package com.dradetro.partner.object;

public class BookingObject {

    /**
     * Unset int ids read 0.
     */
    private int id;
    /**
     * Public and also written by setParkingspot_id; a direct assignment changes the same value.
     */
    public int parkingspot_id;
    private int vehicle_id;
    private int user_id;
    private int driver_id;
    private int booking_status_id;
    /**
     * Date and times are strings; no parsing or ordering of start against end happens here.
     */
    private String parking_date;
    /**
     * start_at and end_at are public as well as behind getters and setters, so both routes see one
     * value.
     */
    public String start_at;
    public String end_at;
    private int deleted;
    private String created_at;
    private String updated_at;
    private String deleted_at;
    /**
     * An int as given; nothing here limits it to particular values.
     */
    private int paid;
    private String status_name;
    /**
     * Held as text, so any arithmetic needs the caller to parse it first.
     */
    private String amount;
    private boolean checked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getDriver_id() {
        return driver_id;
    }

    public void setDriver_id(int driver_id) {
        this.driver_id = driver_id;
    }

    public void setBooking_status_id(int booking_status_id) {
        this.booking_status_id = booking_status_id;
    }

    public String getParking_date() {
        return parking_date;
    }

    public void setParking_date(String parking_date) {
        this.parking_date = parking_date;
    }

    public String getStart_at() {
        return start_at;
    }

    public void setStart_at(String start_at) {
        this.start_at = start_at;
    }

    public String getEnd_at() {
        return end_at;
    }

    public void setEnd_at(String end_at) {
        this.end_at = end_at;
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

    public void setPaid(int paid) {
        this.paid = paid;
    }

    public String getStatus_name() {
        return status_name;
    }

    public void setStatus_name(String status_name) {
        this.status_name = status_name;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * Named getChecked, not isChecked; callers must use this name.
     */
    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
