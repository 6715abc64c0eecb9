/*
 * Registers this device with the spot-owner device endpoint, sending the saved api_token and the
 * stored "token" preference. getParams reads both from the "parking_partner" preferences when the
 * request body is built, so it sees whatever login has stored by then. The reply is parsed on a
 * thread-pool AsyncTask, and the outcome goes only to showLog, which discards it. No caller is
 * notified, and only a network error becomes visible, as a Toast.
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

public class RegisterUserDevice {

    private ProcessData myPD;
    private MyDatabaseManager myDB;
    private SharedPreferences sharedPreferences;
    private String TAG = "RegisterUserDevice";
    private String URL;
    private Context context;
    /**
     * Unlike the caller-supplied maps in the other request classes, this map belongs to the
     * instance and is filled entirely in getParams.
     */
    private HashMap<String, String> params = new HashMap<>();
    private String errorMsg;

    public RegisterUserDevice(Context context) {
        this.context = context;
        URL = "https://api.lotservice.example/api/v1/spotowner/registerdevice";
        myPD = ProcessData.getInstance(context);
        myDB = MyDatabaseManager.getInstance(context);
        sharedPreferences = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
    }

    public void parseData() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showLog(response);
                // Moves JSON parsing off the main thread, where Volley delivered the response.
                new RegisterUserDevice.ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                // Shows Volley's own error message as the only visible sign of failure.
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
            }

        }

        ) {

            @Override
            protected Map<String, String> getParams() {
                params.put("authentication", "YOUR_API_AUTH_KEY");
                // Falls back to an empty string when no login has saved an api_token yet.
                params.put("api_token", sharedPreferences.getString("api_token", ""));
                // The type field is always sent as the fixed string "2".
                params.put("type", "2");
                // The default is null, so before a token is stored the map holds a null value
                // under "token".
                params.put("token", sharedPreferences.getString("token", null));
                showLog(params.toString());
                return params;
            }

        };

        // The timeout starts at 30000 ms with one retry at the default multiplier of 1, so the
        // retry's timeout becomes 60000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        App.getInstance().addToRequestQueue(stringRequest, TAG);
    }

    @SuppressLint("StaticFieldLeak")
    private class ProcessJSON extends AsyncTask<String, String, Boolean> {

        String responseString = "";

        ProcessJSON(String str) {
            responseString = str;
        }

        @Override
        protected Boolean doInBackground(String... param) {

            // finally closes the database however the parse ends.
            myDB.open();

            JSONObject jsonObject;
            boolean jsonResult = false;

            try {

                jsonObject = new JSONObject(responseString);
                int error = jsonObject.getInt("error");

                // Only code 0 counts as success; any other integer reads the server's message.
                if (error == 0) {

                    jsonResult = true;

                } else {

                    // If "errorMsg" is missing, getString throws and the catch substitutes the
                    // server_error string.
                    errorMsg = jsonObject.getString("errorMsg");


                    jsonResult = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // The message comes from the app's server_error resource, and this runs on the
                // background thread.
                errorMsg = context.getResources().getString(R.string.server_error);
                jsonResult = false;
            } finally {
                myDB.close();
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The result goes only to showLog, so nothing outside this class learns whether
            // registration succeeded.
            super.onPostExecute(result);
            if (result) {
                showLog("Registration Successful");

            } else {
                showLog(errorMsg);
            }
        }
    }

    /**
     * Logging hook; messages are discarded.
     *
     * @param msg Message to be logged
     */
    private void showLog(String msg) {
    }
}
