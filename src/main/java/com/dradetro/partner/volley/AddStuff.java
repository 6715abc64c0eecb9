/*
 * Posts a caller-supplied form map to a backend endpoint chosen on each call, then parses the JSON
 * reply in a background task and reports the outcome to addStuffListener. parseData builds and
 * queues a Volley StringRequest. Its success callback hands the raw body to ProcessJSON, which
 * stores any "cousers" object through ProcessData and succeeds only when the server's error code
 * is 0. The error and errorMsg fields are written by that task and read afterwards in
 * onPostExecute.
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
import com.dradetro.partner.listener.AddStuffListener;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.ProcessData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddStuff {

    private Context context;

    private ProcessData myPD;

    /**
     * The caller assigns this before parseData. When it is null, nothing is notified, but failure
     * toasts still appear.
     */
    public AddStuffListener addStuffListener;
    private String URL, TAG;
    private int error;
    /**
     * Holds the reply's errorMsg, or the server_error string when parsing fails. This is the text
     * given to the listener and to the failure toast.
     */
    private String errorMsg;

    public AddStuff(Context context) {
        this.context = context;
        this.myPD = ProcessData.getInstance(context);
    }

    /**
     * Each call overwrites TAG and URL. TAG is also the tag passed to addToRequestQueue, so a
     * request is tagged with its own endpoint path, e.g. tag "a/b" posts to the base URL plus
     * "a/b".
     */
    public void parseData(final HashMap<String, String> params, String tag) {
        TAG = tag;
        // The tag is also the API endpoint path
        URL = "https://backend.example/api/v1/" + tag;

        StringRequest strReq = new StringRequest(Request.Method.POST,
                URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showLog(TAG + " : " + response);

                // Only the raw body is passed on, so JSON parsing and storage run on the shared
                // thread pool rather than in this callback.
                new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                if (addStuffListener != null) {
                    addStuffListener.AddSuccess(false, errorMsg);
                }
                // On a network failure the toast shows the fixed internet_error string, not
                // Volley's message.
                Toast.makeText(context, context.getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                // StringRequest form-encodes this map as the POST body; it is the same map object
                // that was passed to parseData.
                return params;
            }

        };

        // Uses a 30 000 ms timeout and one retry. With a backoff multiplier of 1.0, Volley adds
        // the current timeout to itself, so the retry waits 60 000 ms.
        strReq.setRetryPolicy(new DefaultRetryPolicy(1000 * 30, 1, 1.0f));

        // Adding request to request queue
        App.getInstance().addToRequestQueue(strReq, TAG);
    }

    private class ProcessJSON extends AsyncTask<String, String, Boolean> {
        String responseString = "";

        ProcessJSON(String responseString) {
            this.responseString = responseString;
        }

        protected Boolean doInBackground(String... args) {

            boolean isSuccess = false;

            try {
                JSONObject jObj = new JSONObject(responseString);
                // getInt throws if "error" is missing or not numeric, which sends control to the
                // catch below.
                error = jObj.getInt("error");

                if (error == 0) {
                    JSONObject jData = jObj.getJSONObject("data");

                    // A reply with no "cousers" key still counts as success. If the key holds a
                    // non-object, getJSONObject throws and the reply is reported as a server
                    // error.
                    if (jData.has("cousers") && jData.getJSONObject("cousers") != null) {
                        JSONObject jstuffs = jData.getJSONObject("cousers");

                        myPD.processDataObject("cousers", jstuffs);
                    }

                    isSuccess = true;
                } else {
                    errorMsg = jObj.getString("errorMsg");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);
                error = AppGlobal.JSON_PARSE_ERROR;
            }

            return isSuccess;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (addStuffListener != null) {
                    addStuffListener.AddSuccess(true, errorMsg);
                }
            } else {
                if (addStuffListener != null) {
                    addStuffListener.AddSuccess(false, errorMsg);
                }
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }

        }


    }

    private void showLog(String text) {
    }
}
