/*
 * Posts the caller's parameters to the server and writes up to three arrays from the reply
 * (parkingspot_stuff, users and parkingspots) into local tables of the same names. ProcessJSON
 * parses on a pooled thread. For each array that is present, non-empty and has a matching table,
 * it reads that table's column names and hands them with the rows to ProcessData, always in that
 * fixed order. The outcome reaches dataSendListenerWith2Method on the main thread as Success() or
 * Failed(code, message), with a toast on failure.
 */
package com.dradetro.partner.volley;

import android.content.Context;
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
import com.dradetro.partner.listener.DataSendListenerWith2Method;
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

public class GetStuffListForSpot {
    private String TAG = GetStuffListForSpot.class.getSimpleName();
    private Context context;
    private HashMap<String, String> params;
    private String URL;
    private MyDatabaseManager myDB;
    private ProcessData myPD;
    private String errorMsg;
    private int error;

    /**
     * Success takes no arguments, so callers learn nothing about which tables were written; Failed
     * receives AppGlobal.VOLLEY_ERROR, the server's error code, or the parse-error code.
     */
    public DataSendListenerWith2Method dataSendListenerWith2Method;

    public GetStuffListForSpot(Context c, HashMap<String, String> p) {
        context = c;
        params = p;
        URL = "https://backend.example/api/v1/parkingspot/spotowner/stufflist";
        myDB = MyDatabaseManager.getInstance(c);
        myPD = ProcessData.getInstance(c);
    }

    public void parseData() {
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
                if(dataSendListenerWith2Method!= null ){
                    // Network failures report AppGlobal.VOLLEY_ERROR and also show the
                    // internet-error toast below.
                    dataSendListenerWith2Method.Failed(AppGlobal.VOLLEY_ERROR , errorMsg);
                }
                Toast.makeText(context, context.getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }

        };
        // 30000 ms for the first attempt; Volley's default single retry with multiplier 1 then
        // allows 60000 ms.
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
            // The database stays open across all three table writes and is closed in finally,
            // whatever the outcome.
            myDB.open();
            boolean isSuccess = false;
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                error = jsonObject.getInt("error");
                if (error == 0) {
                    JSONObject dataObject = jsonObject.getJSONObject("data");

                    // Each block is independent: a missing key or an empty array skips only that
                    // table. A non-array value throws and abandons the blocks after it, and rows
                    // already passed to ProcessData are not undone here.
                    if (dataObject.has("parkingspot_stuff") && dataObject.get("parkingspot_stuff") != null) {
                        JSONArray parkingspotStuff = dataObject.getJSONArray("parkingspot_stuff");
                        if (parkingspotStuff.length() > 0) {
                            ArrayList<String> parkingspotStuffColumnList = null;
                            // When the table is missing locally, its rows are skipped without an
                            // error.
                            if(myDB.isTableExists("parkingspot_stuff")) {

                                // Column names come from the local schema at sync time; the cursor
                                // is closed as soon as they are read, and a null cursor leaves the
                                // list null.
                                Cursor c = myDB.getColumnNames("parkingspot_stuff");
                                if (c != null) {
                                    parkingspotStuffColumnList = new ArrayList<>(Arrays.asList(c.getColumnNames()));
                                    c.close();
                                }
                                myPD.processDataArray("parkingspot_stuff", parkingspotStuffColumnList, parkingspotStuff);
                            }
                        }
                    }
                    // Same steps for users, run after parkingspot_stuff on the same open database.
                    if (dataObject.has("users") && dataObject.get("users") != null) {
                        JSONArray users = dataObject.getJSONArray("users");
                        if (users.length() > 0) {
                            ArrayList<String> usersColumnList = null;
                            if(myDB.isTableExists("users")) {

                                Cursor c = myDB.getColumnNames("users");
                                if (c != null) {
                                    usersColumnList = new ArrayList<>(Arrays.asList(c.getColumnNames()));
                                    c.close();
                                }
                                myPD.processDataArray("users", usersColumnList, users);
                            }
                        }
                    }
                    // parkingspots is handled last, so a parse error here comes after the two
                    // earlier arrays were already handed to ProcessData, yet the whole call still
                    // reports failure.
                    if (dataObject.has("parkingspots") && dataObject.get("parkingspots") != null) {
                        JSONArray parkingSpots = dataObject.getJSONArray("parkingspots");
                        if (parkingSpots.length() > 0) {
                            ArrayList<String> parkingSpotsColumnList = null;
                            if(myDB.isTableExists("parkingspots")) {

                                Cursor c = myDB.getColumnNames("parkingspots");
                                if (c != null) {
                                    parkingSpotsColumnList = new ArrayList<>(Arrays.asList(c.getColumnNames()));
                                    c.close();
                                }
                                myPD.processDataArray("parkingspots", parkingSpotsColumnList, parkingSpots);
                            }
                        }
                    }

                    // Reached only if all three blocks finished; a reply with none of the three
                    // keys also succeeds.
                    isSuccess = true;
                } else {
                    // A missing "errorMsg" makes getString throw, so the catch replaces the
                    // server's code with the parse-error code.
                    errorMsg = jsonObject.getString("errorMsg");
                    isSuccess = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);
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

                if (dataSendListenerWith2Method != null) {
                    dataSendListenerWith2Method.Success();
                }
            } else {
                if (dataSendListenerWith2Method != null) {
                    // error holds the server's non-zero code or, after a JSONException,
                    // AppGlobal.JSON_PARSE_ERROR.
                    dataSendListenerWith2Method.Failed(error,
                            errorMsg);
                }
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
