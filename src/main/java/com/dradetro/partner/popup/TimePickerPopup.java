/*
 * Shows a dialog for choosing a time of day in 30-minute steps and hands the choice back to the
 * caller. onCreateView reads the "requestCode" argument, limits the minute spinner to step indices
 * and presets the picker to the current time rounded up to the next step. onClick turns the step
 * index back into minutes, notifies an optional listener, and for the start and end request codes
 * sends an Intent with "hour" and "minute" strings to the target fragment's onActivityResult
 * before dismissing. The fragment needs an arguments bundle, and a target fragment whenever a
 * start or end code is passed.
 */
package com.dradetro.partner.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dradetro.partner.R;
import com.dradetro.partner.util.AppGlobal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static android.content.Context.MODE_PRIVATE;

public class TimePickerPopup extends DialogFragment implements View.OnClickListener {
    private static final String TAG = "TimePickerPopup";
    /**
     * Step between selectable minutes, and the factor between the minute spinner's index and real
     * minutes; it has to divide 60 for the labels built in setTimePickerInterval to line up.
     */
    private static final int TIME_PICKER_INTERVAL = 30;
    /**
     * Stays 0 when the argument is absent, and 0 means no result is sent to a target fragment.
     */
    private int requestCode = 0;

    Button cancelButton;
    Button validateButton;

    private Dialog mDateDialog;
    private Activity mActivity;

    private ProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;
    private TimePicker timePicker;
    private SharedPreferences.Editor editor;
    /**
     * Receives the time already formatted through the time_text string resource.
     */
    public interface TimeDialogListener {
        void OnTimeValidate(String time);
    }
    @Override
    public void onResume() {
        // Stretches the dialog window to full width with height fitted to content, applied before
        // super.onResume.
        ViewGroup.LayoutParams params = (getDialog().getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        super.onResume();
    }

    private TimeDialogListener dListener;

    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Window features have to be requested before the dialog's content is set, which is why
        // this runs first in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mActivity = getActivity();

        View rootView = inflater.inflate(R.layout.time_dialog, container, false);
        getDialog().setTitle(TAG);

        // Bundle.getInt returns 0 for a missing key, which onClick treats as "no request".
        requestCode = getArguments().getInt("requestCode");
        sharedPreferences= getContext().getSharedPreferences(AppGlobal.PREFS_NAME, MODE_PRIVATE);
        editor = sharedPreferences.edit();
        progressDialog = new ProgressDialog(getContext());

        timePicker = rootView.findViewById(R.id.timePicker);
        validateButton = rootView.findViewById(R.id.validate_btn);
        cancelButton = rootView.findViewById(R.id.cancel_btn);
        validateButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        timePicker.setIs24HourView(false);

        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // HOUR_OF_DAY gives 0–23 even though the picker shows a 12-hour clock.
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);

        // The spinner is restricted before the minute is set, so the value passed below is read as
        // an index.
        setTimePickerInterval(timePicker);

        // Round the current time up to the next interval step
        if (currentMinute % TIME_PICKER_INTERVAL != 0) {
            // Example: at 14:17, 17 % 30 = 17, so minute = 17 + 30 - 17 = 30, stored as index 30 /
            // 30 = 1 ("30"); at 14:45 the sum is 60.
            int minute = currentMinute + TIME_PICKER_INTERVAL - currentMinute % TIME_PICKER_INTERVAL;
            if (currentMinute == minute +1) minute += TIME_PICKER_INTERVAL;
            // Carrying into the next hour: 14:45 gives minute 0 at hour 15, and 23:45 wraps to
            // 00:00 through the % 24.
            if (minute >= 60) {
                minute = minute % 60;
                currentHour = (currentHour + 1) % 24;
            }
            timePicker.setCurrentHour(currentHour);
            // The minute picker holds the index of the interval step, not the minute value
            timePicker.setCurrentMinute(minute/TIME_PICKER_INTERVAL);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(rootView);
        mDateDialog = builder.create();
        return rootView;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
    }
    /**
     * Finds the framework's internal "minute" NumberPicker by its system resource id and turns it
     * into a two-value spinner: 60 / 30 - 1 = 1 gives indices 0..1, labelled "00" and "30" by the
     * loop.
     */
    private void setTimePickerInterval(TimePicker timePicker) {
        try {
            NumberPicker minutePicker = timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
            List<String> displayedValues = new ArrayList<>();
            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                displayedValues.add(String.format("%02d", i));
            }
            minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
    }
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.validate_btn:
                // getCurrentHour is 0–23, so hours is a 24-hour value such as "09" or "21"
                // whatever the display mode.
                String hours = String.format("%02d", timePicker.getCurrentHour());
                // Index 0 or 1 times 30 gives "00" or "30".
                String minutes = String.format("%02d", timePicker.getCurrentMinute()*TIME_PICKER_INTERVAL);
                String time = String.format(mActivity.getString(R.string.time_text), hours, minutes);
                if (dListener != null) dListener.OnTimeValidate(time);

                Intent intent = new Intent();
                intent.putExtra("hour", hours);
                intent.putExtra("minute", minutes);
                showLog("\nRequest code: "+ requestCode + "\nHour: " + hours + "\nMinute: " + minutes);
                // Only REQUEST_START_TIME and REQUEST_END_TIME deliver the Intent, always with
                // result code 1; any other nonzero code leaves the dialog open after the listener
                // call.
                if(requestCode != 0){
                    switch (requestCode){
                        case AppGlobal.REQUEST_START_TIME:

                            getTargetFragment().onActivityResult(requestCode, 1, intent);
                            getDialog().dismiss();
                            break;
                        case AppGlobal.REQUEST_END_TIME:

                            getTargetFragment().onActivityResult(requestCode, 1, intent);
                            getDialog().dismiss();
                            break;
                    }
                }
                break;

            case R.id.cancel_btn:
                getDialog().dismiss();
            default:
        }
    }

    /**
     * AppGlobal.show_log is a constant false, so nothing is ever logged here.
     */
    private void showLog(String txt){
        if(AppGlobal.show_log)
            android.util.Log.e("=== Log Message ===", TAG + " >> " + txt);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    void showToastMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
