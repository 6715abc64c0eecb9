/*
 * Serializable data holder for one parking spot, so it can travel in an Intent or Bundle extra.
 * Each accessor reads or writes a single field with no checks, so every value is stored exactly as
 * given.
 */
package com.dradetro.partner.object;

import java.io.Serializable;

/**
 * With no serialVersionUID declared, Java derives one from the class shape, so adding, removing or
 * retyping a field makes bytes written under an older shape fail to deserialize.
 */
public class ParkingSpotsObject implements Serializable {

    /**
     * Every field is an int, String, boolean or double, all serializable, so default serialization
     * covers the whole object.
     */
    private int id;
    private String name;
    /**
     * The owner, district, area and region references are plain ints, 0 when never set.
     */
    private int user_id;
    private int district_id;
    private int area_id;
    private int region_id;
    /**
     * Phone and post code are text; nothing normalizes them.
     */
    private String phone;
    private String post_code;
    private String address;
    /**
     * Coordinates are strings; any numeric use needs parsing by the caller.
     */
    private String latitude;
    private String longitude;
    private int spotrate_id;
    /**
     * Opening and closing times are strings with no format checked here.
     */
    private String open_at;
    private String close_at;
    /**
     * active is an int and status a separate string; nothing here keeps the two in step.
     */
    private int active;
    private int deleted;
    private String status;
    private String created_at;
    private String updated_at;
    private String deleted_at;
    /**
     * schedules, day_of_week, restrictions and facilities are single strings; any list structure
     * inside them is up to the code that writes and reads them.
     */
    private String schedules;
    private String day_of_week;
    private String restrictions;
    private String facilities;
    private boolean checked;
    /**
     * A double set by setDistance; it starts at 0.0.
     */
    private double distance;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getDistrict_id() {
        return district_id;
    }

    public void setDistrict_id(int district_id) {
        this.district_id = district_id;
    }

    public int getArea_id() {
        return area_id;
    }

    public void setArea_id(int area_id) {
        this.area_id = area_id;
    }

    public int getRegion_id() {
        return region_id;
    }

    public void setRegion_id(int region_id) {
        this.region_id = region_id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPost_code() {
        return post_code;
    }

    public void setPost_code(String post_code) {
        this.post_code = post_code;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setSpotrate_id(int spotrate_id) {
        this.spotrate_id = spotrate_id;
    }

    public String getOpen_at() {
        return open_at;
    }

    public void setOpen_at(String open_at) {
        this.open_at = open_at;
    }

    public String getClose_at() {
        return close_at;
    }

    public void setClose_at(String close_at) {
        this.close_at = close_at;
    }

    /**
     * Returns the raw int active value.
     */
    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public void setSchedules(String schedules) {
        this.schedules = schedules;
    }

    public String getDay_of_week() {
        return day_of_week;
    }

    public void setDay_of_week(String day_of_week) {
        this.day_of_week = day_of_week;
    }

    public String getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(String restrictions) {
        this.restrictions = restrictions;
    }

    public String getFacilities() {
        return facilities;
    }

    public void setFacilities(String facilities) {
        this.facilities = facilities;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
