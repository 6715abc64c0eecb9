/*
 * Asks the server to drop this device's registration for the signed-in user. parseData copies the
 * session values into params before queueing the POST. ProcessJSON parses the reply on the thread
 * pool and treats error 0 as success. Parse results reach only showLog, whose body is empty, so
 * the user sees only a network error, which is shown as a Toast.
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
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeRegisterUserDevice {
    private Context context;
    private ProcessData myPD;
    private SharedPreferences sharedPreferences;
    private MyDatabaseManager myDB;
    private String TAG = "DeRegisterUserDevice";
    private String URL;
    /**
     * Owned by this instance. parseData fills it with the three keys.
     */
    private HashMap<String, String> params = new HashMap<>();
    private String errorMsg;

    public DeRegisterUserDevice(Context context) {
        this.context = context;
        this.URL = "https://app.partnerhub.example/api/v1/spotowner/deregisterdevice";
        myPD = ProcessData.getInstance(context);
        myDB = MyDatabaseManager.getInstance(context);
        sharedPreferences = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
    }

    public void parseData() {
        // Read here, not at send time: log-out removes the session keys right after this call. A
        // missing api_token is sent as an empty string, while a missing token puts null into the map.
        params.put("authentication", "YOUR_AUTHENTICATION_KEY");
        params.put("api_token", sharedPreferences.getString("api_token", ""));
        params.put("token", sharedPreferences.getString("token", null));

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showLog("Response: " + response);
                        // The reply is parsed off the main thread. Nothing waits for its result.
                        new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errMsg = error.getMessage();
                showLog("Error: " + errMsg);
                // The only outcome the user sees. Server-side failures inside a valid reply are
                // never shown.
                Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                showLog(params.toString());
                // Returns the same map filled in parseData. A second parseData call on this
                // instance overwrites the same three keys rather than adding new ones.
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        // Add the request to the RequestQueue.
        App.getInstance().addToRequestQueue(stringRequest, TAG);
    }

    @SuppressLint("StaticFieldLeak")
    private class ProcessJSON extends AsyncTask<String, String, Boolean> {
        String responseString = "";

        ProcessJSON(String response) {
            responseString = response;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Opened before the try and closed in finally, so the close runs even when parsing
            // throws.
            myDB.open();
            boolean passed = false;
            try {
                JSONObject obj = new JSONObject(responseString);
                int error = obj.getInt("error");

                if (error == 0) {
                    passed = true;

                } else {
                    // getString throws when "errorMsg" is missing, which sends control to the
                    // catch and replaces the message with server_error.
                    errorMsg = obj.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);
            } finally {
                myDB.close();
            }
            return passed;
        }

        @Override
        protected void onPostExecute(Boolean pass) {
            super.onPostExecute(pass);
            // Both branches end in showLog, so no caller or screen learns whether deregistration
            // succeeded.
            if (pass) {
                showLog("Deregistration Successful");
            } else {
                showLog(errorMsg);
            }
        }
    }

    /**
     * The body is empty, so calls to it have no effect.
     */
    private void showLog(String message) {
    }

}
