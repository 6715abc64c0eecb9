package com.dradetro.partner;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.dradetro.partner.util.AppGlobal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The application: owns the one Volley queue and the date/time text helpers.
 * When the system property "partner.api" is set (for example http://127.0.0.1:PORT/api/v1/),
 * every request's ".../api/v1/" prefix, and the image folders, are pointed at it.
 */
public class App extends AppGlobal {
    private static App mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        String api = System.getProperty("partner.api");
        if (api != null) {
            String root = api.replace("api/v1/", "");
            userImagePath = root + "userImage/";
            vehicleImagePath = root + "vehicleImage/";
            parkingSpotImagePath = root + "parkingspotImage/";
        }
    }

    public static synchronized App getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            final String api = System.getProperty("partner.api");
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    int at = originalUrl.indexOf("/api/v1/");
                    return api == null || at < 0 ? originalUrl : api + originalUrl.substring(at + "/api/v1/".length());
                }
            }));
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    public static String convertIn12From24Format(String time) throws ParseException {
        String pattern = time.length() > 5 ? "HH:mm:ss" : "HH:mm";
        return new SimpleDateFormat("hh:mm a", Locale.US).format(new SimpleDateFormat(pattern, Locale.US).parse(time));
    }

    public static String parseDateToddMMyyyy(String date) throws ParseException {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
    }
}
