/*
 * Carries one weekday entry: an id and a label that can be read back, a sort value held as text
 * with a setter only, and a checked flag.
 */
package com.dradetro.partner.object;

public class WeekDaysObject {

    private int id;
    private String label;
    private String sort;
    private boolean checked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
