/*
 * Posts the caller's parameters, plus an authentication field, to the SMS-sending endpoint and
 * reports the outcome through otpSendListener. The reply is parsed on a thread-pool AsyncTask.
 * Error 0 calls OtpSuccess, and any other code calls OtpFailed with that code and the server's
 * errorMsg. A parse failure calls OtpFailed with AppGlobal.JSON_PARSE_ERROR and the server_error
 * string. A network failure calls OtpFailed with AppGlobal.VOLLEY_ERROR and shows the
 * internet_error Toast.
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
import com.dradetro.partner.listener.OtpSendListener;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendOtp {

    private ProcessData myPD;
    private MyDatabaseManager myDB;
    private String TAG = "sendOtp";
    /**
     * Optional listener; every callback path checks it for null first.
     */
    public OtpSendListener otpSendListener;
    private String URL;
    private Context context;
    private HashMap<String, String> params;
    private String errorMsg;
    /**
     * Written in doInBackground and read in onPostExecute, where it becomes the code passed to
     * OtpFailed.
     */
    private int error = 0;

    public SendOtp(Context context, HashMap<String, String> params) {
        this.context = context;
        this.params = params;
        URL = "https://api.lotservice.example/api/v1/sendSms";
        myDB = MyDatabaseManager.getInstance(context);
        myPD = ProcessData.getInstance(context);
    }

    public void parseData() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showLog(TAG + " : " + response);
                new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                // errorMsg here is null unless an earlier reply on this instance set it.
                if (otpSendListener != null) otpSendListener.OtpFailed(AppGlobal.VOLLEY_ERROR, errorMsg);

                Toast.makeText(context, context.getString(R.string.internet_error),
                        Toast.LENGTH_LONG).show();
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                // Adds the authentication key to the caller's map; put replaces it, so repeated
                // builds keep one entry.
                params.put("authentication", "YOUR_API_AUTH_KEY");
                showLog("Params: " + params.toString());
                return params;
            }

        };

        // The timeout starts at 30000 ms with one retry and a multiplier of 1, so the retry's
        // timeout becomes 60000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        App.getInstance().addToRequestQueue(stringRequest, TAG);
    }

    private class ProcessJSON extends AsyncTask<String, String, Boolean> {

        String responseString = "";

        ProcessJSON(String str) {
            responseString = str;
        }

        @Override
        protected Boolean doInBackground(String... param) {

            myDB.open();

            JSONObject jsonObject;
            boolean jsonResult = false;


            try {

                jsonObject = new JSONObject(responseString);

                error = jsonObject.getInt("error");

                if (error == 0) {

                    // On success the "data" string is stored in errorMsg, but OtpSuccess takes no
                    // arguments, so it goes no further.
                    errorMsg = jsonObject.getString("data");
                    jsonResult = true;
                } else {
                    // For a non-zero code, the server's message and that same code are what
                    // OtpFailed receives.
                    errorMsg = jsonObject.getString("errorMsg");
                    jsonResult = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);
                // Overwrites any code already read. For example, a reply of {"error":0} without
                // "data" throws at getString and ends as OtpFailed(JSON_PARSE_ERROR, server_error)
                // rather than success.
                error = AppGlobal.JSON_PARSE_ERROR;
                jsonResult = false;
            } finally {
                myDB.close();
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The result is true only when code 0 was read and "data" was present.
            if (result) {
                if (otpSendListener != null)
                    otpSendListener.OtpSuccess();
            } else {
                if (otpSendListener != null)
                    otpSendListener.OtpFailed(error, errorMsg);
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
