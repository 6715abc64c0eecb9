package com.dradetro.partner.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.dradetro.partner.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The constructor takes an Activity and builds its own AlertDialog. show() displays that dialog
 * directly, with no fragment transaction.
 */
@SuppressLint("ValidFragment")
public class TimeDialog extends DialogFragment implements View.OnClickListener {

    // Log Cat tag
    private final String TAG = this.getClass().getSimpleName();
    /**
     * With 30 the minute picker has 60/30 = 2 positions, showing 00 and 30.
     */
    private static final int TIME_PICKER_INTERVAL = 30;

    // Activity
    private Activity mActivity;

    // Time dialog Listener
    private TimeDialogListener dListener;

    // Time picker
    private TimePicker timePicker;

    // Define a Dialog object
    private Dialog mDateDialog;

    /**
     * Constructor
     */
    public TimeDialog(Activity activity) {

        // Set the activity of the dialog
        mActivity = activity;

        // Instantiates the time picker of the dialog
        final LayoutInflater inflater = mActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.time_dialog, null, false);
        timePicker = view.findViewById(R.id.timePicker);

        // Get the buttons
        Button validateButton = view
                .findViewById(R.id.validate_btn);
        Button cancelButton = view.findViewById(R.id.cancel_btn);

        // Set the listeners
        validateButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Shows a 12-hour clock, but getCurrentHour still returns 0 to 23.
        timePicker.setIs24HourView(false);

        // Create the calendar instance
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Get the time
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMin = calendar.get(Calendar.MINUTE);

        // Must run before setCurrentMinute below, because afterwards the minute picker takes
        // indexes 0 to 1 instead of minutes.
        setTimePickerInterval(timePicker);

        // Round to the next 30 rounded minutes
        if (currentMin % TIME_PICKER_INTERVAL != 0) {
            // Rounds up to the next half hour: 10 gives 30, and 45 gives 60, which wraps to 0 and
            // moves to the next hour.
            int minuteFloor = currentMin + TIME_PICKER_INTERVAL - (currentMin % TIME_PICKER_INTERVAL);
            currentMin = minuteFloor + (currentMin == minuteFloor + 1 ? TIME_PICKER_INTERVAL : 0);
            if (currentMin >= 60) {
                currentMin = currentMin % 60;
                // Update the hour; past 23 it wraps to midnight
                currentHour = (currentHour + 1) % 24;
            }

            // Runs only when the minute is off a half-hour mark. At :00 or :30 the picker keeps
            // its initial values.
            timePicker.setCurrentHour(currentHour);
            // Converts minutes to a picker index: 30 gives 1 and 0 gives 0.
            timePicker.setCurrentMinute(currentMin / TIME_PICKER_INTERVAL);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                mActivity);
        builder.setView(view);

        // Create the dialog
        mDateDialog = builder.create();

    } // constructor


    /**
     * Sets the time PickerDialog listener
     *
     * @param tdl : the listener
     */
    public void setTimeDialogListener(TimeDialogListener tdl) {
        this.dListener = tdl;
    } // setTimeDialogListener


    /**
     * Shows the dialog
     */
    public void show() {
        mDateDialog.show();
    } // show


    /**
     * Sets the step displayed between minutes in a TimePicker
     *
     * @param timePicker : the TimePicker to modify
     */
    private void setTimePickerInterval(TimePicker timePicker) {
        try {
            // Finds the platform's internal minute NumberPicker by its system id. If the lookup or
            // setup fails, the exception is logged and the picker keeps its full minute range.
            NumberPicker minutePicker = timePicker.findViewById(
                    Resources.getSystem().getIdentifier("minute", "id", "android"));
            minutePicker.setMinValue(0);
            // The range is narrowed before the labels are set, because the labels array ("00",
            // "30") must match max - min + 1 = 2.
            minutePicker.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
            List<String> displayedValues = new ArrayList<>();
            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                displayedValues.add(String.format("%02d", i));
            }
            minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
    } // setTimePickerInterval


    /**
     *处理按钮点击响应
     */
    @Override
    public void onClick(View v) {

        // Switch on the button id
        switch (v.getId()) {

            case R.id.cancel_btn: // Cancel button
                // Close the dialog
                mDateDialog.cancel();
                break;

            case R.id.validate_btn: // Validate button

                // Get the time
                String hour = String.format("%02d", timePicker.getCurrentHour());
                // Converts the picker index back to minutes: 1 * 30 = 30.
                String min = String.format("%02d", timePicker.getCurrentMinute() * TIME_PICKER_INTERVAL);


                // time_text takes the 24-hour hour and the minute, e.g. "14" and "30".
                String date = String.format(mActivity.getString(R.string.time_text), hour, min);
                if (dListener != null) {
                    // Send the time to the listener
                    dListener.OnTimeValidate(date);
                }

                // Close the dialog
                mDateDialog.cancel();
                break;

            default:
                break;

        } // switch

    } // onClick

    /**************************************************************************
     * The interface the time dialog listener must implement
     */
    public interface TimeDialogListener {

        /**
         * @param date : time chosen
         */
        public abstract void OnTimeValidate(String date);

    } // TimeDialogListener

} // TimeDialog Class Ends
