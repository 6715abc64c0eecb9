/*
 * Posts the caller's params to the forgot-password endpoint and, when the reply has error 0,
 * passes the token found at data.token to ForgotPasswordListener.Success(true, token). Parsing
 * runs on the AsyncTask thread pool; mToken and errorMsg carry the result from doInBackground to
 * onPostExecute on the main thread. Every failure calls Success(false, ""); a server or parse
 * failure also opens an alert dialog showing errorMsg, while a network failure shows a toast
 * instead. No database or preferences are used.
 */
package com.dradetro.partner.volley;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dradetro.partner.App;
import com.dradetro.partner.R;
import com.dradetro.partner.listener.ForgotPasswordListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword {

    public ForgotPasswordListener forgotPasswordListener;
    private String TAG = "ForgotPassword";
    private Context context;
    private String URL;
    private HashMap<String, String> params;
    private String errorMsg;
    /**
     * Set only when the reply has error 0 and a data.token string; read in onPostExecute.
     */
    private String mToken;

    public ForgotPassword(Context context, HashMap<String, String> params) {
        this.context = context;
        this.params = params;
        this.URL = "https://api.service.example/api/v1/password/forgot";
    }


    public void parseData() {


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
                // A network failure gives the listener the same false and empty-string pair as a
                // server failure, so the callback alone cannot tell them apart; the toast shows
                // Volley's own message.
                if (forgotPasswordListener != null)
                    forgotPasswordListener.Success(false,"");
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Params are sent unchanged as the form POST body.
                showLog(params.toString());
                return params;
            }

        };
        // Adding request to request queue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The policy above allows 30000 ms, then one retry at 60000 ms with the default multiplier
        // of 1.
        App.getInstance().addToRequestQueue(stringRequest, TAG);
    }

    /**
     * The suppressed lint warning concerns this inner AsyncTask keeping a reference to the
     * enclosing ForgotPassword, and so its context, until the task completes.
     */
    @SuppressLint("StaticFieldLeak")
    private class ProcessJSON extends AsyncTask<String, String, Boolean> {
        String responseString = "";

        ProcessJSON(String data) {
            this.responseString = data;
        }

        @Override
        protected Boolean doInBackground(String... param) {
            boolean isSuccess = false;
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                showLog(String.valueOf(jsonObj));
                // The error code is not kept; any nonzero value is simply a failure carrying the
                // server's errorMsg.
                if (jsonObj.getInt("error") == 0) {
                    JSONObject dataObj = jsonObj.getJSONObject("data");
                    showLog("data " + dataObj);
                    // A data object without a token field throws, so the reply ends as a
                    // server_error failure even though error was 0.
                    mToken = dataObj.getString("token");
                    showLog("test " + mToken);
                    isSuccess = true;

                } else {
                    errorMsg = jsonObj.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Both a malformed reply and a missing errorMsg land here, giving the dialog the
                // server_error text.
                errorMsg = context.getResources().getString(R.string.server_error);
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                if (forgotPasswordListener != null){
                    //send token to activity
                    showLog("mToken"+ mToken);
                    forgotPasswordListener.Success(true, mToken);
                }
            } else {
                if (forgotPasswordListener != null)
                    forgotPasswordListener.Success(false,"");
                // The listener is notified before the dialog opens, and errorMsg is non-null here
                // because every failure path sets it.
                buildAlertInvalid(errorMsg);
            }
        }
    }

    /**
     * Shows errorMsg in a cancelable dialog with one Ok button; context must be able to host a
     * window, such as an Activity, since an application context cannot show it.
     */
    private void buildAlertInvalid(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Alert!!");
        builder.setMessage(msg).setCancelable(true).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                // Cancelling dismisses the dialog; nothing else happens on Ok.
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    private void showLog(String message) {
    }

}
