/*
 * Sends a complete-booking request built from caller-supplied parameters and reports the result
 * through completeListener. The reply is parsed on the thread pool. With error 0, the returned
 * booking object is stored through ProcessData and the listener receives true. Otherwise the
 * listener receives false with a message, and a Toast shows it.
 */
package com.dradetro.partner.volley;

import android.annotation.SuppressLint;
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
import com.dradetro.partner.listener.CompleteListener;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteBooking {

    /**
     * Assigned by the caller after construction and before the response arrives. While it is null,
     * the outcome appears only as a Toast, and only on failure.
     */
    public CompleteListener completeListener;
    private Context context;
    private ProcessData myPD;
    private MyDatabaseManager myDB;
    private String TAG = "CompleteBooking";
    private String URL;
    /**
     * The caller's map is used directly. getParams adds authentication and api_token to it, so the
     * caller's map gains those keys too.
     */
    private HashMap<String, String> params;
    /**
     * Written on the background thread and read in onPostExecute. It is set only on failure paths
     * and is never reset.
     */
    private String errorMsg;
    private SharedPreferences sharedPreferences;

    public CompleteBooking(Context context, HashMap<String, String> params) {
        this.context = context;
        this.params = params;
        this.URL = "https://app.partnerhub.example/api/v1/parkingspot/completebooking";
        myPD = ProcessData.getInstance(context);
        myDB = MyDatabaseManager.getInstance(context);
        sharedPreferences = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
    }

    public void parseData() {

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showLog(TAG + " : " + response);
                        new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                if (completeListener != null) {
                    // Network failure path: the listener receives false with Volley's message, and
                    // no parsing takes place.
                    completeListener.CompleteSuccess(false, error.getMessage());
                }
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                params.put("authentication", "YOUR_AUTHENTICATION_KEY");
                // getString returns null when no api_token is stored, so the value put here is
                // then null.
                params.put("api_token", sharedPreferences.getString("api_token", null));
                showLog(params.toString());
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        // Add the request to the RequestQueue.
        App.getInstance().addToRequestQueue(stringRequest, TAG);
    }

    private void showLog(String message) {
    }


    @SuppressLint("StaticFieldLeak")
    private class ProcessJSON extends AsyncTask<String, String, Boolean> {
        String responseString = "";

        ProcessJSON(String response) {
            responseString = response;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            myDB.open();
            boolean passed = false;
            try {
                JSONObject obj = new JSONObject(responseString);
                int error = obj.getInt("error");

                if (error == 0) {
                    JSONObject dataObj = obj.getJSONObject("data");

                    // A missing booking key skips the write but still counts as success. A booking
                    // value that is not an object throws and is reported as a server error.
                    if (dataObj.has("booking") && dataObj.getJSONObject("booking") != null) {
                        JSONObject bookingObj = dataObj.getJSONObject("booking");
                        myPD.processDataObject("booking", bookingObj);
                    }
                    passed = true;

                } else {
                    errorMsg = obj.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Any JSONException, including a missing "error" or "errorMsg" key, produces the
                // generic server_error text.
                errorMsg = context.getResources().getString(R.string.server_error);
            } finally {
                myDB.close();
            }

            return passed;
        }

        @Override
        protected void onPostExecute(Boolean pass) {
            super.onPostExecute(pass);
            if (pass) {
                if (completeListener != null) {
                    // On success the message passed on is whatever errorMsg holds. For a fresh
                    // instance that is null, because only failures assign it.
                    completeListener.CompleteSuccess(true, errorMsg);
                }
            } else {
                if (completeListener != null) {
                    completeListener.CompleteSuccess(false, errorMsg);
                }
                // The Toast appears only on failure; success is reported solely through the
                // listener.
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
