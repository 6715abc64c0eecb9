package com.dradetro.partner.util;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * The time picker for a spot's opening and closing times. Every minute can be picked, so the
 * listener gets the hour and minute exactly as shown.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

    public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
    }
}
