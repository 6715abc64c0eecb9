/*
 * Creates or updates a parking spot on the server through an action-specific endpoint and stores
 * the returned record locally. parseData builds the address and the request tag from the action,
 * then posts the given params with Volley. ProcessJSON parses the response on the thread-pool
 * executor and stores data.parkingspots through ProcessData. onPostExecute then tells
 * addEditSpotListener the outcome and shows a toast on failure. The fields error and errorMsg
 * carry the result from the background step to onPostExecute.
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
import com.dradetro.partner.listener.AddEditSpotListener;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.ProcessData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddOrEditSpot {

    private String TAG;
    private String URL;

    private Context context;
    private ProcessData myPD;
    private String errorMsg;
    private int error;
    public AddEditSpotListener addEditSpotListener;

    public AddOrEditSpot(Context context) {
        this.context = context;
        myPD = ProcessData.getInstance(context);
    }

    /**
     * action is appended to the fixed API base address to form URL and is also used as the request
     * tag; each call overwrites TAG and URL.
     */
    public void parseData(HashMap<String, String> params, String action) {
        this.TAG = action;
        this.URL = "https://app.spotpartner.example/api/v1/" + action;
        StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showLog(TAG + " : " + response);
                new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                if (addEditSpotListener != null)
                    addEditSpotListener.Success(false, errorMsg);
                Toast.makeText(context, context.getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Returns the params argument of this parseData call, captured by the anonymous
                // request.
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        App.getInstance().addToRequestQueue(request, TAG);
    }

    private class ProcessJSON extends AsyncTask<String, String, Boolean> {
        String responseString = "";

        ProcessJSON(String response) {
            this.responseString = response;
        }

        @Override
        protected Boolean doInBackground(String... progress) {
            boolean isSuccess = false;
            try {
                JSONObject obj = new JSONObject(responseString);
                // A missing or non-integer "error" key throws and sets JSON_PARSE_ERROR; a
                // non-zero code keeps the server's errorMsg.
                error = obj.getInt("error");
                if (error == 0) {
                    JSONObject data = obj.getJSONObject("data");
                    if (data.has("parkingspots")) {
                        if (data.getJSONObject("parkingspots") != null) {
                            JSONObject node = data.getJSONObject("parkingspots");
                            // The spot is stored with processDataObjectWithJsonString. If its
                            // day_of_week value is an object or array, it is kept as JSON text in
                            // the parkingspots row instead of being followed as a table.
                            myPD.processDataObjectWithJsonString("parkingspots", node, "day_of_week");
                        }
                    }
                    // Success is reported even when data has no parkingspots key, in which case
                    // nothing is stored.
                    isSuccess = true;
                } else {
                    errorMsg = obj.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);
                error = AppGlobal.JSON_PARSE_ERROR;
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            if (b) {
                if (addEditSpotListener != null)
                    addEditSpotListener.Success(true, errorMsg);
            } else {
                if (addEditSpotListener != null)
                    addEditSpotListener.Success(false, errorMsg);
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    // logging is disabled
    private void showLog(String msg) {
    }
}
