/*
 * Data holder for a district: accessors read or write one field each, with no validation.
 */
package com.dradetro.partner.object;

public class DistrictsObject {

    /**
     * Unset ints read 0.
     */
    private int id;
    private String name;
    /**
     * active and deleted are ints kept without range checks.
     */
    private int active;
    private int deleted;
    /**
     * Timestamps stay strings in whatever form they were given.
     */
    private String created_at;
    private String updated_at;
    private String deleted_at;
    /**
     * Defaults to false until setChecked is called.
     */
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

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
