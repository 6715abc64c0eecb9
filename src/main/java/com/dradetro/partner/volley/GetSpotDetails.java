/*
 * Fetches one spot owner's parking-spot details with a POST request through the app's Volley queue
 * and stores the reply in the local database. parseData builds and queues the request. On a
 * network error, the listener gets false and an internet-error toast is shown. A received body
 * goes to ProcessJSON, which parses it off the main thread and passes the parkingspots object to
 * ProcessData while the database is open. It then reports the outcome to spotDetailsSyncListener
 * from onPostExecute.
 */
package com.dradetro.partner.volley;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dradetro.partner.App;
import com.dradetro.partner.R;
import com.dradetro.partner.listener.SpotDetailsSyncListener;
import com.dradetro.partner.object.ParkingSpotsObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSpotDetails {
    private String TAG = GetSpotDetails.class.getSimpleName();
    private Context context;
    private HashMap<String, String> params;
    private String URL;
    private MyDatabaseManager myDB;
    private ProcessData myPD;
    private String errorMsg;
    private int error;
    private ArrayList<ParkingSpotsObject> parkingSpotsObjectsArrayList = new ArrayList<ParkingSpotsObject>();

    /**
     * Set this before calling parseData; it is read only when a callback fires, and if it is still
     * null, a success goes unreported and a failure shows only a toast.
     */
    public SpotDetailsSyncListener spotDetailsSyncListener;

    /**
     * Keeps the caller's map as the POST form fields and gets the shared database and ProcessData
     * helpers for the given Context.
     */
    public GetSpotDetails(Context c, HashMap<String, String> p) {
        context = c;
        params = p;
        URL = "https://backend.example/api/v1/parkingspot/spotowner/details";
        myDB = MyDatabaseManager.getInstance(c);
        myPD = ProcessData.getInstance(c);
    }

    public void parseData() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showLog(TAG + " : " + response);
                // Uses the shared thread pool rather than the default serial AsyncTask executor,
                // so parsing is not queued behind other tasks in the app.
                new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                if(spotDetailsSyncListener!= null ){
                    spotDetailsSyncListener.SpotDetailsSyncSuccess(false , errorMsg);
                }
                Toast.makeText(context, context.getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Returns the constructor's map itself, so its entries become the form-encoded
                // request body.
                return params;
            }

        };
        // The first attempt times out after 30000 ms; with Volley's default of one retry and a
        // backoff multiplier of 1, the retry waits 30000 + 30000 × 1 = 60000 ms before the error
        // listener fires.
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
            // The database is opened before parsing and closed in finally, so it is released
            // whether parsing succeeds, the server reports an error, or a JSONException is thrown.
            myDB.open();
            boolean isSuccess = false;
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                // getInt throws if "error" is missing or not numeric, which lands in the catch as
                // a parse failure; only 0 counts as success.
                error = jsonObject.getInt("error");
                if (error == 0) {
                    JSONObject dataObject = jsonObject.getJSONObject("data");

                    // getJSONObject throws when "parkingspots" holds an array, a string or JSON
                    // null, so such replies end in the server-error message; a missing key just
                    // skips storage and still succeeds.
                    if (dataObject.has("parkingspots") && dataObject.getJSONObject("parkingspots") != null) {
                        JSONObject parkingSpots = dataObject.getJSONObject("parkingspots");
                         myPD.processDataObjectWithJsonString("parkingspots", parkingSpots, "day_of_week");

                    }

                    isSuccess = true;
                } else {
                    // If the server omits "errorMsg" here, getString throws, and the catch
                    // replaces the message and sets error to the parse-error code.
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
            // onPostExecute runs on the main thread, so the toast below can be shown directly.
            if (result) {

                if (spotDetailsSyncListener != null) {
                    spotDetailsSyncListener.SpotDetailsSyncSuccess(true , errorMsg);
                }
            } else {
                if (spotDetailsSyncListener != null) {
                    spotDetailsSyncListener.SpotDetailsSyncSuccess(false , errorMsg);
                }
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
