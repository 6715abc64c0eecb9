/*
 * Holds a public title; checked has no setter, so it reads false.
 */
package com.dradetro.partner.object;

public class MonthObject {

    public String title;
    private boolean checked;

    public boolean getChecked() {
        return checked;
    }
}
