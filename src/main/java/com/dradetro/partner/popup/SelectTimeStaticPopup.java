/*
 * Offers time slots as radio buttons and reports the tapped one, as "HH:MM" text, to the listener
 * set with setTime, then closes after 200 ms. The list is any "timeList" argument followed by a
 * fixed set of 32 half-hour slots from 08:00 to 23:30. Nothing is filtered by the passed or
 * checked time, and nothing is pre-checked. The request code picks the title.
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
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectTimeStaticPopup extends DialogFragment {
    private static final String TAG = "SelectTimeStaticPopup";

    private TextView dialogTitle;
    private Bundle bundle;
    private ProgressDialog progressDialog;
    private SelectTimeListener selectTimeListener;
    private Button btnCancel;

    private ArrayList<String> timeItems = new ArrayList<>();
    private JSONArray timeArray;

    RadioButton[] radioButtons;
    RadioGroup radioGroup;
    String selectedTime;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private MyDatabaseManager myDB;
    int requestCode = -1;
    int parkingSpotId = -1;
    private String passedTime = "00:00";
    private String checkedTime = "00:00";


    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Same sizing as the other select-time popup: 10/13 of the screen width by 4/6 of its
        // height, with integer division.
        getDialog().getWindow().setLayout(10 * screenWidth / 13, 4 * screenHeight / 6);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_select_time, container, false);
        getDialog().setTitle("SelectTimePopup");

        sharedPreferences = getActivity().getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        myDB = MyDatabaseManager.getInstance(getActivity());
        progressDialog = new ProgressDialog(getContext());
        btnCancel = view.findViewById(R.id.btn_cancel);
        dialogTitle = view.findViewById(R.id.dialog_title);
        btnCancel.setOnClickListener(v -> getDialog().dismiss());

        Bundle bundle = getArguments();
        if (bundle != null) {
            requestCode = bundle.getInt("requestCode", -1);
            parkingSpotId = bundle.getInt("parkingSpotId", -1);
            // When arguments exist they must carry "timeList", since the fixed slots below are
            // appended to this list. With no arguments the initial empty list is used, and only
            // the fixed slots show.
            timeItems = bundle.getStringArrayList("timeList");
            passedTime = bundle.getString("time", "00:00");

            checkedTime = bundle.getString("checkedTime", "00:00");

        }

        if (requestCode != -1) {
            if (requestCode == AppGlobal.REQUEST_START_TIME) {
                dialogTitle.setText("Select Start Time");
            } else if (requestCode == AppGlobal.REQUEST_END_TIME) {
                dialogTitle.setText("Select End Time");
            }
        }

        try {
            // The fixed slots, as a JSON array of four-digit HHMM strings from 0800 through 2330
            // every 30 minutes, 32 entries in all.
            timeArray = new JSONArray(
                    "[\n" +
                            "                    \"0800\",\n" +
                            "                    \"0830\",\n" +
                            "                    \"0900\",\n" +
                            "                    \"0930\",\n" +
                            "                    \"1000\",\n" +
                            "                    \"1030\",\n" +
                            "                    \"1100\",\n" +
                            "                    \"1130\",\n" +
                            "                    \"1200\",\n" +
                            "                    \"1230\",\n" +
                            "                    \"1300\",\n" +
                            "                    \"1330\",\n" +
                            "                    \"1400\",\n" +
                            "                    \"1430\",\n" +
                            "                    \"1500\",\n" +
                            "                    \"1530\",\n" +
                            "                    \"1600\",\n" +
                            "                    \"1630\",\n" +
                            "                    \"1700\",\n" +
                            "                    \"1730\",\n" +
                            "                    \"1800\",\n" +
                            "                    \"1830\",\n" +
                            "                    \"1900\",\n" +
                            "                    \"1930\",\n" +
                            "                    \"2000\",\n" +
                            "                    \"2030\",\n" +
                            "                    \"2100\",\n" +
                            "                    \"2130\",\n" +
                            "                    \"2200\",\n" +
                            "                    \"2230\",\n" +
                            "                    \"2300\",\n" +
                            "                    \"2330\"\n" +
                            "            ]"
            );
            showLog("time " + timeArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each fixed entry is appended after any passed-in items, so those come first in the list,
        // and duplicates are kept.
        for (int i = 0; i < timeArray.length(); i++) {
            String time = null;
            try {
                // getString returns each element as text; if it throws, null is appended in its
                // place.
                time = timeArray.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.timeItems.add(time);
            showLog("timeItems " + timeItems);
        }

        radioGroup = view.findViewById(R.id.radiogroup);
        // Sized once the list is complete, giving one button per entry of timeItems at the same
        // index.
        radioButtons = new RadioButton[timeItems.size()];

        for (int i = 0; i < timeItems.size(); i++) {
            // dynamically create radio buttons and add
            // them to the radio group.
            radioButtons[i] = new RadioButton(getContext());
            // RadioGroup gives a generated view id to an added button that has none; the change
            // listener later receives that id.
            radioGroup.addView(radioButtons[i]);
            // Entries must be four-digit HHMM strings: the regex puts a colon after each pair not
            // at the end, so "0830" → "08:30", but "830" would become "83:0".
            radioButtons[i].setText(timeItems.get(i).replaceAll("..(?!$)", "$0:"));
            // setButtonTintList exists only from API 21; older devices keep the default tint.
            if (Build.VERSION.SDK_INT >= 21)
                radioButtons[i].setButtonTintList(getContext().getResources().getColorStateList(R.color.colorBtnGreen));
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                int selectedId = radioGroup.getCheckedRadioButtonId();

                showLog("STP selectedId " + selectedId);

                // find the radiobutton by returned id
                RadioButton radioButton = view.findViewById(selectedId);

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

    public void show(FragmentManager fragmentManager, String select_time_popup) {
    }

    public void show(View.OnClickListener onCommonListener, int requestCode) {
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
