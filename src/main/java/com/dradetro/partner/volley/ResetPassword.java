/*
 * Posts the caller's parameters unchanged to the password-reset endpoint and reports success or
 * failure through resetPasswordListener. Unlike LoginSocial or SendOtp, it adds no authentication
 * field and does not open the local database. The JSON reply is parsed on a thread-pool AsyncTask.
 * Error 0 means success, any other code passes the server's errorMsg, and a parse failure passes
 * the server_error string.
 */
package com.dradetro.partner.volley;

import android.annotation.SuppressLint;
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
import com.dradetro.partner.listener.ResetPasswordListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword {

    private String TAG = "ResetPassword";
    /**
     * Optional listener; both the network and the parse paths check it for null before calling it.
     */
    public ResetPasswordListener resetPasswordListener;
    private String URL;
    private Context context;
    private HashMap<String, String> params;
    private String errorMsg;
    private String mToken;

    public ResetPassword(Context context, HashMap<String, String> params) {
        this.context = context;
        this.params = params;
        URL = "https://api.lotservice.example/api/v1/password/reset";
    }

    public void parseData() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showLog(TAG + " : " + response);
                // Parsing runs on the thread pool, off the main thread where Volley delivers
                // responses.
                new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                // A network failure passes Volley's own message, not errorMsg, and also shows that
                // message as a Toast.
                if (resetPasswordListener != null)
                    resetPasswordListener.ResetPasswordSuccess(false, error.getMessage());

                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
            }

        }

        ) {

            @Override
            protected Map<String, String> getParams() {

                showLog(params.toString());

                return params;
            }

        };

        // The timeout starts at 30000 ms with one retry and a backoff multiplier of 1, so the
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
            JSONObject jsonObject;
            // Starts false, so a parse failure or a non-zero code returns false without any
            // further assignment.
            boolean resetSuccess = false;

            try {

                jsonObject = new JSONObject(responseString);

                showLog(String.valueOf(jsonObject));

                int error = jsonObject.getInt("error");

                if (error == 0) {
                    resetSuccess = true;
                } else {
                    // If "errorMsg" is absent, getString throws and the catch replaces the message
                    // with server_error.
                    errorMsg = jsonObject.getString("errorMsg");
                }


            } catch (JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);

            }
            return resetSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // On success errorMsg is passed as it was left, which is null on a first call.
            if (result) {

                if (resetPasswordListener != null) {
                    showLog("mToken" + mToken);
                    resetPasswordListener.ResetPasswordSuccess(true, errorMsg);
                }
            } else {
                if (resetPasswordListener != null)
                    resetPasswordListener.ResetPasswordSuccess(false, errorMsg);
            }
        }
    }

    private void showLog(String msg) {
    }
}
