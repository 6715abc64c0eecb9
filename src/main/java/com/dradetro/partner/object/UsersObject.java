/*
 * Carries one user's values, filled through setters; getters exist only for id, name, phone,
 * photo, api_token, the two staff ids and checked, so the remaining fields can be set but not read
 * through this class.
 */
package com.dradetro.partner.object;

public class UsersObject {

    private int id;
    /**
     * name, email and photo are public, so callers can bypass the accessors; email has a setter
     * but no getter, which leaves the field itself as the only way to read it.
     */
    public String name;
    public String email;
    private String phone;
    /**
     * fbid and nid are ints, so an unset value reads as 0, the same as a stored 0.
     */
    private int fbid;
    private int nid;
    private String parent;
    public String photo;
    private String drivinglicence;
    /**
     * active and deleted are int flags, and the three timestamps are strings taken as given,
     * without parsing.
     */
    private int active;
    private int deleted;
    private String created_at;
    private String updated_at;
    private String deleted_at;
    /**
     * api_token is a plain string with a getter and a setter; nothing here checks its value.
     */
    private String api_token;
    private int parkingspot_stuff_id;
    private int stuff_id;
    private boolean checked;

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

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setFbid(int fbid) {
        this.fbid = fbid;
    }

    public void setNid(int nid) {
        this.nid = nid;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setDrivinglicence(String drivinglicence) {
        this.drivinglicence = drivinglicence;
    }

    public void setActive(int active) {
        this.active = active;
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

    public String getApi_token() {
        return api_token;
    }

    public void setApi_token(String api_token) {
        this.api_token = api_token;
    }

    public int getParkingspot_stuff_id() {
        return parkingspot_stuff_id;
    }

    public void setParkingspot_stuff_id(int parkingspot_stuff_id) {
        this.parkingspot_stuff_id = parkingspot_stuff_id;
    }

    public int getStuff_id() {
        return stuff_id;
    }

    public void setStuff_id(int stuff_id) {
        this.stuff_id = stuff_id;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
