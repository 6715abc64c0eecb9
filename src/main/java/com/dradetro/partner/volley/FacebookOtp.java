/*
 * Asks the server to send an OTP by posting the caller's params through the app's Volley queue,
 * then parses the reply on the AsyncTask thread pool and tells an optional OtpSendListener the
 * outcome on the main thread. A reply with error 0 calls OtpSuccess with no arguments; any other
 * reply or a JSON failure calls OtpFailed with the code and message stored in the shared error and
 * errorMsg fields. Only a network failure shows a toast; server-reported failures are left to the
 * listener.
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

public class FacebookOtp {

    private String TAG = "FacebookSendOtp";
    private Context context;
    private String URL;
    private HashMap<String, String> params;
    private MyDatabaseManager myDB;
    private ProcessData myPD;
    private String errorMsg;
    /**
     * Starts at 0 and after a reply holds the server's code or AppGlobal.JSON_PARSE_ERROR.
     */
    private int error = 0;
    public OtpSendListener otpSendListener;

    public FacebookOtp(Context context, HashMap<String, String> params) {
        this.context = context;
        this.params = params;
        this.URL = "https://api.service.example/api/v1/sendOTP";
        myDB = MyDatabaseManager.getInstance(context);
        myPD = ProcessData.getInstance(context);
    }


    public void parseData() {


        StringRequest strReq = new StringRequest(Request.Method.POST, URL,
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
                // Network failures use AppGlobal.VOLLEY_ERROR as the code; errorMsg is whatever an
                // earlier reply left, null if none.
                if (otpSendListener != null)
                    otpSendListener.OtpFailed(AppGlobal.VOLLEY_ERROR, errorMsg);
                Toast.makeText(context, context.getString(R.string.internet_error), Toast.LENGTH_LONG).show();

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // The map goes out exactly as the caller built it.
                showLog("Params: " + params.toString());
                return params;
            }

        };
        // One retry on a 30000 ms timeout; with the default multiplier of 1 the second attempt
        // waits 60000 ms.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        App.getInstance().addToRequestQueue(strReq, TAG);
    }

    private class ProcessJSON extends AsyncTask<String, String, Boolean> {
        String responseString = "";

        ProcessJSON(String data) {
            this.responseString = data;
        }

        @Override
        protected Boolean doInBackground(String... param) {
            myDB.open();
            boolean isSuccess = false;
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                // Read before branching so OtpFailed receives the server's own nonzero code.
                error = jsonObj.getInt("error");
                if (error == 0) {
                    // On success the data field is read as a string into errorMsg, which
                    // OtpSuccess does not receive; a missing data field throws and turns an error
                    // 0 reply into a parse failure.
                    errorMsg = jsonObj.getString("data");
                    isSuccess = true;
                } else {
                    // If errorMsg is missing, getString throws and the catch substitutes
                    // server_error.
                    errorMsg = jsonObj.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);
                error = AppGlobal.JSON_PARSE_ERROR;
            } finally {
                // The finally block closes the database on every path through the parse.
                myDB.close();
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                if (otpSendListener != null)
                    otpSendListener.OtpSuccess();
            } else {
                // No toast on this path, so any message to the user is up to the listener.
                if (otpSendListener != null)
                    otpSendListener.OtpFailed(error, errorMsg);
            }
        }
    }


    private void showLog(String message) {
    }

}
