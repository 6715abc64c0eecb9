/*
 * Day entry with an id, a title and a checked flag; title and isChecked are public, so their
 * accessors and direct access share one value.
 */
package com.dradetro.partner.object;

public class DaysObject {

    private int id;
    public String title;
    public boolean isChecked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean getChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
