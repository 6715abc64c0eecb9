/*
 * Runs an incremental spot-list sync through one shared instance. parseData posts to a path given
 * by the caller, sending the stored api_token and the last sync time saved for the current user.
 * ProcessJSON stores any returned parkingspots rows using the local table's columns and saves the
 * server's new time under a per-user key for the next request. It then tells dataSendListener
 * whether rows arrived. is_sync_running blocks overlapping calls from the moment a request is
 * queued until onPostExecute or the error listener clears it.
 */
package com.dradetro.partner.volley;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dradetro.partner.App;
import com.dradetro.partner.R;
import com.dradetro.partner.listener.DataSendListener;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSpotListSync {
    private String TAG;
    private Context context;
    private String URL;
    private String errorMsg;
    private int error;
    /**
     * True from queueing until a callback finishes; read and written only in parseData, the Volley
     * error listener and onPostExecute.
     */
    private Boolean is_sync_running = false;
    /**
     * Read at the start of each parseData, so the request's time parameter and the saved time use
     * the same key even if the stored user changes while the request is out.
     */
    private int userId = 0;
    public DataSendListener dataSendListener;
    private MyDatabaseManager myDB;
    private ProcessData myPD;
    private SharedPreferences sharedPreferences;
    /**
     * Reset at the start of every parse and passed to Success, so the caller learns whether the
     * server sent any spot rows.
     */
    private boolean refreshed = false;

    private static GetSpotListSync instance;

    private GetSpotListSync(Context c) {
        context = c;
        myDB = MyDatabaseManager.getInstance(c);
        myPD = ProcessData.getInstance(c);
        sharedPreferences = c.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads calling at once cannot create two instances; the first Context
     * is kept for the life of the process, and later Context arguments are ignored.
     */
    public static synchronized GetSpotListSync getInstance(Context c) {
        if (instance == null) {
            instance = new GetSpotListSync(c);
        }
        return instance;
    }

    public void parseData(String address) {
        // A call made while a sync is in flight returns at once with no callback; the caller
        // receives only the result of the request already running.
        if (is_sync_running) {
            return;
        }
        userId = sharedPreferences.getInt("user_id", 0);
        // address is appended to the API base path and also becomes the queue tag and log prefix
        // for this request.
        URL = "https://backend.example/api/v1/" + address;
        TAG = address;

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showLog(TAG + " : " + response);
                new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                is_sync_running = false;
                if (dataSendListener != null) {
                    // Reports AppGlobal.VOLLEY_ERROR so callers can tell a network failure from a
                    // server or parse failure; unlike the parse-failure path, no toast is shown
                    // here.
                    dataSendListener.Failed(AppGlobal.VOLLEY_ERROR, errorMsg);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("authentication", "YOUR_AUTHENTICATION_KEY");
                p.put("api_token", sharedPreferences.getString("api_token", ""));
                // The key is per user: user 42 reads "spot_list_time_42". On a first sync nothing
                // is stored, so an empty time is sent.
                p.put("time", sharedPreferences.getString("spot_list_time_" + userId, ""));
                showLog("Params:" + p.toString());
                return p;
            }
        };
        // Set after the request is built but before it is queued, so the flag is already up before
        // any callback can clear it.
        is_sync_running = true;
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        App.getInstance().addToRequestQueue(stringRequest, TAG);
    }

    private void showLog(String s) {
    }

    private class ProcessJSON extends AsyncTask<String, String, Boolean> {
        String responseString = "";

        ProcessJSON(String r) {
            responseString = r;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            myDB.open();
            boolean isSuccess = false;
            refreshed = false;
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                error = jsonObject.getInt("error");
                if (error == 0) {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    // Read before any rows are stored, so a reply without "time" throws and
                    // nothing is written; a JSON null comes back as the string "null", which the
                    // check below skips.
                    String time = jsonObject.getString("time");

                    if (dataObject.has("parkingspots") && dataObject.get("parkingspots") != null) {
                        JSONArray parkingspots = dataObject.getJSONArray("parkingspots");
                        if (parkingspots.length() > 0) {
                            ArrayList<String> parkingspotsColumnList = null;
                            // Set when any rows arrive, even if the local table is missing.
                            refreshed = true;
                            if(myDB.isTableExists("parkingspots")) {

                                Cursor c = myDB.getColumnNames("parkingspots");
                                if (c != null) {
                                    parkingspotsColumnList = new ArrayList<>(Arrays.asList(c.getColumnNames()));
                                    c.close();
                                }
                                myPD.processDataArray("parkingspots", parkingspotsColumnList, parkingspots);
                            }
                        }
                    }

                    // The time is saved only after the rows were processed and is skipped for
                    // "null", so the next request keeps sending the previous time.
                    if (time != null && !time.equals("null")) {
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so the next parseData already sees the new time.
                        sharedPreferences.edit().putString("spot_list_time_" + userId, time).apply();
                    }
                    isSuccess = true;
                } else {
                    errorMsg = jsonObject.getString("errorMsg");
                    isSuccess = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);
                // This code is passed to Failed below, letting listeners tell a parse failure from
                // a server error code.
                error = AppGlobal.JSON_PARSE_ERROR;
            } finally {
                myDB.close();
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {

                if (dataSendListener != null) {
                    dataSendListener.Success(refreshed);
                }
            } else {
                if (dataSendListener != null) {
                    dataSendListener.Failed(error, errorMsg);
                }
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
            // Cleared last, after the listener ran, so a parseData called from inside the listener
            // still returns early.
            is_sync_running = false;
        }
    }
}
