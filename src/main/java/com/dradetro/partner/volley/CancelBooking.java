/*
 * Cancels a booking by posting the caller's form map to the spot-owner cancelbooking endpoint and
 * relaying the outcome to cancelBookingListener. parseData queues a Volley StringRequest. A reply
 * is parsed by ProcessJSON on the thread pool with the database open, and the returned "booking"
 * object is handed to ProcessData. onPostExecute then reports the result. Transport failures and
 * server or parse failures go through the same listener method with false, each followed by a
 * toast.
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
import com.dradetro.partner.listener.CancelBookingListener;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelBooking {

    private Context context;

    private ProcessData myPD;
    private MyDatabaseManager myDB;

    /**
     * The caller sets this before parseData. When it is null, only the toasts report failures.
     */
    public CancelBookingListener cancelBookingListener;
    private String URL, TAG = "CancelBooking";
    /**
     * Set from the reply's errorMsg or the server_error string, and read by onPostExecute after
     * the background work ends.
     */
    private String errorMsg;
    private HashMap<String, String> params;

    /**
     * The map is kept by reference, so entries changed before parseData sends are included in the
     * POST body.
     */
    public CancelBooking(Context context, HashMap<String, String> params) {
        this.context = context;
        this.params = params;
        this.URL = "https://backend.example/api/v1/parkingspot/spotowner/cancelbooking";

        this.myPD = ProcessData.getInstance(context);
        this.myDB = MyDatabaseManager.getInstance(context);
    }

    public void parseData() {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showLog(TAG + " : " + response);

                // Parsing and the booking write move off this callback onto the thread pool.
                new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                if (cancelBookingListener != null) {
                    cancelBookingListener.CancelBookingSuccess(false, error.getMessage());
                }
                // The listener and the toast get Volley's message for the failure.
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                showLog(params.toString());
                // StringRequest form-encodes this map as the POST body when the request is sent.
                return params;
            }

        };

        // Uses a 30 000 ms timeout and one retry. With multiplier 1.0, Volley doubles the timeout,
        // so the retry waits 60 000 ms.
        strReq.setRetryPolicy(new DefaultRetryPolicy(1000 * 30, 1, 1.0f));

        // Adding request to request queue
        App.getInstance().addToRequestQueue(strReq, TAG);
    }

    @SuppressLint("StaticFieldLeak")
    private class ProcessJSON extends AsyncTask<String, String, Boolean> {
        String responseString = "";

        ProcessJSON(String responseString) {
            this.responseString = responseString;
        }

        protected Boolean doInBackground(String... args) {

            // The database stays open for processDataObject and is closed in finally on every path
            // through the try.
            myDB.open();

            boolean isSuccess = false;

            try {
                JSONObject jObj = new JSONObject(responseString);
                int error = jObj.getInt("error");

                // Error code 0 means the cancellation succeeded. Any other code takes the server's
                // errorMsg as the failure text.
                if (error == 0) {
                    JSONObject jData = jObj.getJSONObject("data");

                    // There is no has() check here. When error is 0, "data" must hold a "booking"
                    // object, otherwise getJSONObject throws and the reply is reported as a server
                    // error.
                    if (jData.getJSONObject("booking") != null) {
                        JSONObject bJson = jData.getJSONObject("booking");
                        myPD.processDataObject("booking", bJson);
                    }

                    isSuccess = true;
                } else {
                    errorMsg = jObj.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed body or missing field ends here, and the listener and toast get the
                // generic server_error text.
                errorMsg = context.getResources().getString(R.string.server_error);
            } finally {
                myDB.close();
            }

            return isSuccess;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (cancelBookingListener != null) {
                    cancelBookingListener.CancelBookingSuccess(true, errorMsg);
                }
            } else {
                if (cancelBookingListener != null) {
                    cancelBookingListener.CancelBookingSuccess(false, errorMsg);
                }
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }

        }


    }

    private void showLog(String text) {
    }
}
