/*
 * Sends a parking-spot delete request as a form POST through the app's Volley queue, then parses
 * the JSON reply on a background thread and reports the outcome to an optional listener on the
 * main thread. Set dataSendListenerWith2Method, then call parseData; the Volley success callback
 * starts ProcessJSON, whose doInBackground fills the shared error and errorMsg fields and whose
 * onPostExecute reads them. A network failure skips parsing and goes straight to Failed with
 * AppGlobal.VOLLEY_ERROR plus a toast. Each request carries the caller's params plus an
 * authentication key and the stored api_token.
 */
package com.dradetro.partner.volley;

import android.content.Context;
import android.content.SharedPreferences;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteSpot {

    /**
     * Optional callback; every call site checks it for null, so leaving it unset only silences
     * notifications while the toasts still appear.
     */
    public DataSendListenerWith2Method dataSendListenerWith2Method;
    private String TAG = "DeleteSpot";

    private Context context;
    private String URL;
    private HashMap<String, String> params;
    private MyDatabaseManager myDB;
    private ProcessData myPD;
    private SharedPreferences sharedPreferences;
    /**
     * Written by doInBackground and read in onPostExecute; AsyncTask runs those two in order, so
     * the main thread sees the values set in the background.
     */
    private int error;
    private String errorMsg;

    public DeleteSpot(Context context, HashMap<String, String> params) {
        this.context = context;
        this.params = params;
        this.URL = "https://api.service.example/api/v1/parkingspot/spotowner/delete";
        myDB = MyDatabaseManager.getInstance(context);
        myPD = ProcessData.getInstance(context);
        // Private preferences file; getParams reads the api_token from it each time the request
        // body is built, not once here.
        sharedPreferences = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
    }


    public void parseData() {


        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showLog(TAG + " : " + response);
                        // Volley delivers responses on the main thread, so parsing and database
                        // work are handed to the shared AsyncTask thread pool.
                        new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                // Volley calls this on the main thread for timeouts and HTTP errors; no parsing
                // has run for this request, so errorMsg still holds only what an earlier reply on
                // this instance left, null otherwise.
                if (dataSendListenerWith2Method != null)
                    dataSendListenerWith2Method.Failed(AppGlobal.VOLLEY_ERROR, errorMsg);
                Toast.makeText(context, context.getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // These puts write into the caller's own map, so the caller sees both keys
                // afterwards; put overwrites, so building the body again does not duplicate them.
                // A missing stored token is sent as an empty string.
                params.put("authentication", "YOUR_AUTHENTICATION_KEY");
                params.put("api_token", sharedPreferences.getString("api_token", ""));
                showLog(params.toString());
                return params;
            }

        };
        // Adding request to request queue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy above gives a 30000 ms first timeout and one retry; with the default
        // backoff multiplier of 1 the retry waits 30000 + 30000 = 60000 ms before the error
        // listener runs.
        App.getInstance().addToRequestQueue(stringRequest, TAG);
    }

    private class ProcessJSON extends AsyncTask<String, String, Boolean> {
        String responseString = "";

        ProcessJSON(String data) {
            this.responseString = data;
        }

        @Override
        protected Boolean doInBackground(String... param) {
            // Opened before parsing and closed in finally, so the database is closed again whether
            // the delete succeeds, the server reports an error, or a JSONException is thrown.
            myDB.open();
            boolean isSuccess = false;
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                // A missing or non-integer error field throws, and the catch turns it into
                // JSON_PARSE_ERROR with the server_error text.
                error = jsonObj.getInt("error");
                if (error == 0) {
                    JSONObject dataObj = jsonObj.getJSONObject("data");
                    // parkingspots is optional: without it the delete still counts as a success,
                    // but a parkingspots value that is not a JSON object throws and turns the
                    // reply into a parse failure.
                    if (dataObj.has("parkingspots") && dataObj.getJSONObject("parkingspots") != null) {
                        JSONObject parkingSpot = dataObj.getJSONObject("parkingspots");
                        myPD.processDataObject("parkingspots", parkingSpot);
                    }
                    isSuccess = true;
                } else {
                    // A missing errorMsg throws into the catch, so on every failure path errorMsg
                    // ends up non-null before onPostExecute.
                    errorMsg = jsonObj.getString("errorMsg");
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
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // Runs on the main thread, which lets the listener and the toast touch the UI;
            // doInBackground always returns a non-null Boolean, so unboxing here cannot fail.
            if (success) {
                if (dataSendListenerWith2Method != null)
                    dataSendListenerWith2Method.Success();
            } else {
                if (dataSendListenerWith2Method != null)
                    dataSendListenerWith2Method.Failed(error, errorMsg);
                Toast.makeText(context, "" + errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }


    private void showLog(String message) {
    }

}
