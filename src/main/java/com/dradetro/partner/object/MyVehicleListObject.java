/*
 * Data holder for one vehicle entry; each accessor reads or writes a single field with no checks.
 */
package com.dradetro.partner.object;

public class MyVehicleListObject {

    private int id;
    /**
     * The owner, type, brand and model references are plain ints, 0 when never set.
     */
    private int user_id;
    private int vehicletype_id;
    private int vehiclebrand_id;
    private int vehiclemodel_id;
    /**
     * The registration text is kept as given; no format or case is enforced.
     */
    private String reg_no;
    /**
     * Photo reference stored as a string, possibly null.
     */
    private String photo;
    /**
     * active and deleted are ints with no range check.
     */
    private int active;
    private int deleted;
    /**
     * Timestamps remain strings.
     */
    private String created_at;
    private String updated_at;
    private String deleted_at;
    /**
     * Starts false; only setChecked changes it.
     */
    private boolean checked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setVehicletype_id(int vehicletype_id) {
        this.vehicletype_id = vehicletype_id;
    }

    public int getVehiclebrand_id() {
        return vehiclebrand_id;
    }

    public void setVehiclebrand_id(int vehiclebrand_id) {
        this.vehiclebrand_id = vehiclebrand_id;
    }

    public int getVehiclemodel_id() {
        return vehiclemodel_id;
    }

    public void setVehiclemodel_id(int vehiclemodel_id) {
        this.vehiclemodel_id = vehiclemodel_id;
    }

    /**
     * Returns reg_no unchanged, null when never set.
     */
    public String getReg_no() {
        return reg_no;
    }

    public void setReg_no(String reg_no) {
        this.reg_no = reg_no;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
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

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
