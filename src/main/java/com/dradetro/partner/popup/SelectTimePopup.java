/*
 * Lists time slots from the "timeList" argument as radio buttons and reports the tapped one, as
 * "HH:MM" text, to the listener set with setTime, then closes after 200 ms. Slots are compared as
 * HHMM integers and kept only when later than the "time" argument. For an end-time request each
 * slot is moved to the end of its 30-minute period and the list stops at the first gap, so only a
 * run that follows on from the start is offered. The "checkedTime" argument pre-checks the
 * matching slot, and the request code picks the title.
 */
package com.dradetro.partner.popup;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dradetro.partner.R;
import com.dradetro.partner.listener.SelectTimeListener;
import com.dradetro.partner.listener.TimeUpdateListener;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;

import java.util.ArrayList;

import org.json.JSONArray;

public class SelectTimePopup extends DialogFragment implements TimeUpdateListener {
    private static final String TAG = "SelectTimePopup";

    private TextView dialogTitle;
    private ProgressDialog progressDialog;
    private Context context;
    public TimeUpdateListener timeUpdateListener;
    private JSONArray timeArray;
    private SelectTimeListener selectTimeListener;
    private Button btnCancel;

    private ArrayList<String> timeItems = new ArrayList<>();

    RadioGroup radioGroup;
    String selectedTime;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private MyDatabaseManager myDB;
    /**
     * Defaults when no arguments arrive: -1 matches neither request code, and "-10:00" parses to
     * -1000, which no slot equals, so nothing is pre-checked.
     */
    int requestCode = -1;
    String passedTime = "00:00";
    private String checkedTime = "-10:00";

    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Sizes the dialog to 10/13 of the screen width and 4/6 of its height with integer
        // division, e.g. 1080×1920 gives 830×1280 pixels.
        getDialog().getWindow().setLayout(10 * screenWidth / 13, 4 * screenHeight / 6);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_select_time, container, false);

        timeUpdateListener = this;
        sharedPreferences = getActivity().getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        myDB = MyDatabaseManager.getInstance(getActivity());
        progressDialog = new ProgressDialog(getContext());
        btnCancel = view.findViewById(R.id.btn_cancel);
        dialogTitle = view.findViewById(R.id.dialog_title);
        btnCancel.setOnClickListener(v -> dismiss());

        Bundle bundle = getArguments();
        if (bundle != null) {
            requestCode = bundle.getInt("requestCode", -1);
            // This is null when the key is absent; generateTimeSlot then shows no slots.
            timeItems = bundle.getStringArrayList("timeList");
            passedTime = bundle.getString("time", "00:00");

            checkedTime = bundle.getString("checkedTime", "-10:00");
        }

        if (requestCode != -1) {
            if (requestCode == AppGlobal.REQUEST_START_TIME) {
                dialogTitle.setText("Select Start Time");
            } else if (requestCode == AppGlobal.REQUEST_END_TIME) {
                dialogTitle.setText("Select End Time");
            }
        }

        radioGroup = view.findViewById(R.id.radiogroup);

        // Built before the change listener is attached, so a button pre-checked from checkedTime
        // is not reported as a pick that dismisses the dialog.
        generateTimeSlot();


        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                int selectedId = radioGroup.getCheckedRadioButtonId();

                showLog("STP selectedId " + selectedId);

                // find the radiobutton by returned id
                RadioButton radioButton = group.findViewById(selectedId);

                // The button's label is already in "HH:MM" form, and that label is what the
                // listener receives.
                selectedTime = radioButton.getText().toString();
                showLog("selectedTime " + selectedTime);
                if (selectTimeListener != null) {
                    selectTimeListener.selectTime(selectedTime);
                }
                // The short delay lets the new check mark show before the dialog closes.
                group.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 200);
            }
        });


        getDialog();

        return view;
    }

    private void generateTimeSlot() {
        // Cleared first so that a repeated call does not add duplicate buttons.
        radioGroup.removeAllViews();
        if (timeItems == null || timeItems.isEmpty()) return;

        // Colons are stripped so times compare as HHMM integers, e.g. "08:30" → 830. These strings
        // must be numeric once the colon is gone, or parseInt throws.
        int passedHhmm = Integer.parseInt(passedTime.replaceAll(":", ""));
        int checkedHhmm = Integer.parseInt(checkedTime.replaceAll(":", ""));

        // For end times, previousItem holds the last slot accepted, starting at the start time,
        // and is used to check that the next slot follows without a gap.
        int previousItem = passedHhmm;
        int currentTime = 0;
        for (int i = 0; i < timeItems.size(); i++) {

            try {
                currentTime = Integer.parseInt(timeItems.get(i));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // end times are shifted 30 minutes past the start slot (HHMM arithmetic)
            if (requestCode == AppGlobal.REQUEST_END_TIME) {
                // A slot on the hour gains 30 (0800 → 0830). A slot on the half hour gains 70 to
                // roll into the next hour (0830 → 0900, 2330 → 2400).
                if (currentTime % 100 == 0) {
                    currentTime += 30;
                } else {
                    currentTime += 70;
                }
            }

            // Slots at or before the passed time are skipped and leave previousItem unchanged.
            if (passedHhmm < currentTime) {

                if (requestCode == AppGlobal.REQUEST_END_TIME) {
                    int durationGap = currentTime - previousItem;
                    // A gap of 30 or 70 means the next half hour, and anything else ends the list.
                    // Example: start 0800 with slots 0800, 0830, 0930 gives 0830 and 0900, then
                    // 1000 has a gap of 100 and stops.
                    if (durationGap == 30 || durationGap == 70) {
                        previousItem = currentTime;
                    } else {
                        showLog("NA:" + timeItems.get(i));
                        break;
                    }
                }

                RadioButton rb = new RadioButton(context);

                // The comparison uses the value after any end-time shift, so for end times
                // checkedTime must name the shifted value.
                if (checkedHhmm == currentTime) {
                    rb.setChecked(true);
                }

                // Pads to four digits, then the regex puts a colon after each pair of characters
                // not at the end: 930 → "0930" → "09:30", 30 → "0030" → "00:30", 0 → "0000" →
                // "00:00".
                if (currentTime >= 1000) {
                    rb.setText((currentTime + "").replaceAll("..(?!$)", "$0:"));
                } else if (currentTime >= 100) {
                    rb.setText(("0" + currentTime).replaceAll("..(?!$)", "$0:"));
                } else if (currentTime == 0) {
                    rb.setText(("000" + currentTime).replaceAll("..(?!$)", "$0:"));
                } else {
                    rb.setText(("00" + currentTime).replaceAll("..(?!$)", "$0:"));
                }

                // setButtonTintList exists only from API 21; older devices keep the default tint.
                if (Build.VERSION.SDK_INT >= 21)
                    rb.setButtonTintList(context.getResources().getColorStateList(R.color.colorBtnGreen));
                radioGroup.addView(rb);

                previousItem = currentTime;
            }
        }
    }

    public void show(FragmentManager fragmentManager, String select_time_popup) {
    }

    public void show(View.OnClickListener onCommonListener, int requestCode) {
    }

    @Override
    public void UpdateSuccess(boolean success, ArrayList<String> timeSlotList) {

    }

    /**
     * Registers the callback that receives the picked "HH:MM" label; without it, a pick only
     * dismisses the dialog.
     */
    public void setTime(SelectTimeListener listener) {
        selectTimeListener = listener;
    }

    private void showLog(String message) {
    }

}
