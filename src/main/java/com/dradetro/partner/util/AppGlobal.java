/*
 * Application class that holds app-wide constants: the service base address, image path prefixes,
 * the preferences file name, request, menu and flag codes, prompt strings and a fixed list of time
 * slots. On start it records itself in mInstance and registers a pretty-printing Logger adapter
 * whose isLoggable always returns false, so messages sent to Logger through AppLogger are filtered
 * out by it. Values are read statically from elsewhere, for example PREFS_NAME, show_log and the
 * REQUEST_ codes by the popups.
 */
package com.dradetro.partner.util;

import android.app.Application;

import com.dradetro.partner.R;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

public class AppGlobal extends Application {
    public static final String authentication = "YOUR_AUTH_TOKEN";
    public static final int OTP_QUOTA = 10;
    public static final int OTP_DELAY = 10;
    public static final boolean isFakeOTP = false;


    public static final String BASE_URL = "https://app.service.example/api/v1/";

    /**
     * Non-final statics, so the image path prefixes can be reassigned at runtime; each full-size
     * prefix has a separate thumbnail prefix.
     */
    public static String userImagePath = "https://cdn.service.example/userImage/";
    public static String userImagePathThumb = "https://cdn.service.example/userImage/userThumbImage/";
    public static String vehicleImagePath= "https://cdn.service.example/vehicleImage/";
    public static String vehicleImagePathThumb = "https://cdn.service.example/vehicleThumbImage/";
    public static String parkingSpotImagePath = "https://cdn.service.example/parkingspotImage/";
    public static String parkingSpotImagePathThumb = "https://cdn.service.example/parkingspotImage/parkingspotThumbImage/";


    public static boolean isDebug;
    /**
     * Compile-time false, which silences TimePickerPopup.showLog.
     */
    public static final boolean show_log = false;

    /**
     * Both popups open this SharedPreferences file in private mode.
     */
    public static final String PREFS_NAME = "parking_partner";

    public static final int JSON_PARSE_ERROR = 2;
    public static final int VOLLEY_ERROR = 1;

    /**
     * TimePickerPopup passes these two codes back as the request code of onActivityResult and
     * delivers a result for no other code.
     */
    public static final int REQUEST_START_TIME = 201;
    public static final int REQUEST_END_TIME = 202;
    public static final int REQUEST_BOOKING_DETAILS = 203;
    public static final int REQUEST_REPORT_DETAILS = 204;
    public static final int REQUEST_REPORT_ADD_FROM_BOOKING_DETAILS = 205;
    public static final int REQUEST_ADD_SPOT_FOR_REPORT = 206;
    public static final int REQUEST_ADD_CAR_FOR_REPORT = 207;
    public static final int REQUEST_ADD_BOOKING_FOR_REPORT = 208;
    public static final int STUFF_LIST_FRAGMENT = 210;
    public static final int REQUEST_SET_LOCATION = 211;
    public static final int ADD_SPOT = 101;
    public static final int EDIT_SPOT = 102;
    public static final int ADD_STUFF =103;
    public static final int LIST_STUFF =104;
    public static final int REQUEST_ADD_STUFF_FOR_SPOT =105;
    public static final int REQUEST_UPLOAD_PHOTO =106;
    public static final int FLAG_START_DATE =107;
    public static final int FLAG_END_DATE =108;
    public static final int REQUEST_SPOT_ON =109;
    public static final int REQUEST_SPOT_OFF =110;
    public static final int ADD_REPORT =209;
    public static final int FLAG_LOCAL =213;
    public static final int FLAG_SERVER =212;
    public static final int SPOT_STUFF =215;
    public static final int SPOT_OWNER =214;
    public static final int NOTIFICATION_REPORT_DETAILS =216;



    public static final String PLEASE_WAIT = "Please Wait";
    public static final String SELECT_FIRST_TIME_FIRST = "Please Select Start Time First";



    /**
     * JSON array text of 32 "HHmm" slots, 0800 through 2330 (16 hours x 2), on the same 30-minute
     * step as the time picker.
     */
    public static final String TIME_SLOT = "[\n" +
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
            "            ]";



    /**
     * MENU_ values 201–207 are the same numbers as REQUEST_START_TIME through
     * REQUEST_ADD_CAR_FOR_REPORT, so a code alone does not show which group it belongs to.
     */
    public static final int MENU_SPOT_LIST = 201;
    public static final int MENU_STUFF_LIST = 202;
    public static final int MENU_BOOKING_HISTORY = 203;
    public static final int MENU_BOOKING_LIST = 204;
    public static final int MENU_REPORT_LIST = 205;
    public static final int MENU_LOGOUT = 206;
    public static final int MENU_EDIT = 207;




    /**
     * Set in onCreate, so it stays null until the application object has been created.
     */
    private static AppGlobal mInstance;
    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Each entry shows the thread, three stack frames after skipping one, and is tagged with
        // the app_name string.
        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(true)
                .methodCount(3)
                .methodOffset(1)
                .tag(getString(R.string.app_name))
                .build();
        // Logging is switched off for all priorities and tags
        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy){
            // The adapter is registered with Logger, yet since this filter accepts no priority or
            // tag, nothing reaches logcat through it.
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });

    }

}
