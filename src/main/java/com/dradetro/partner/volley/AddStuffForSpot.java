/*
 * Sends a form map, fixed at construction, to the spot-owner addstuff endpoint and reports the
 * result to completeListener. A reply is parsed by ProcessJSON on the thread pool, which opens the
 * database, saves any "parkingspot_user" object through ProcessData, and closes the database in a
 * finally block. Because params and URL never change after construction, calling parseData again
 * resends the same form. Network, server and parse failures each show a toast.
 */
package com.dradetro.partner.volley;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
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

public class AddStuffForSpot {

    private Context context;

    private ProcessData myPD;
    private MyDatabaseManager myDB;

    /**
     * The caller sets this before parseData. When it is null, callbacks are skipped but toasts
     * still show.
     */
    public CompleteListener completeListener;
    private String URL, TAG = "AddStuffForSpot";
    private String errorMsg;
    private HashMap<String, String> params;

    public AddStuffForSpot(Context context, HashMap<String, String> params) {
        this.context = context;
        this.params = params;

        this.URL = "https://backend.example/api/v1/parkingspot/spotowner/addstuff";

        this.myPD = ProcessData.getInstance(context);
        this.myDB = MyDatabaseManager.getInstance(context);
    }

    public void parseData() {
        // The success lambda only hands the body to ProcessJSON, so parsing and database writes
        // run on the thread pool.
        StringRequest strReq = new StringRequest(Request.Method.POST, URL, response -> {

            showLog(TAG + " : " + response);

            new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }, error -> {
            showLog("Error: " + error.getMessage());
            if (completeListener != null) {
                completeListener.CompleteSuccess(false, errorMsg);
            }
            // This toast shows Volley's own error text. The listener receives errorMsg as it
            // stands when the error arrives.
            Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the body, so the map is read at send time,
                // not at construction.
                showLog(params.toString());
                return params;
            }

        };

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

            // The database is opened before processDataObject can write. The finally below closes
            // it whether parsing succeeds or throws.
            myDB.open();

            boolean isSuccess = false;

            try {
                JSONObject jObj = new JSONObject(responseString);
                int error = jObj.getInt("error");

                if (error == 0) {
                    JSONObject jData = jObj.getJSONObject("data");

                    // Without a "parkingspot_user" key the reply still counts as success, and
                    // nothing is stored.
                    if (jData.has("parkingspot_user") && jData.getJSONObject("parkingspot_user") != null) {
                        JSONObject jstuffs = jData.getJSONObject("parkingspot_user");

                        myPD.processDataObject("parkingspot_user", jstuffs);
                    }

                    isSuccess = true;
                } else {
                    errorMsg = jObj.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON, a missing "error" or "data" field, or a non-object
                // "parkingspot_user" all end here with the generic server_error text.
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
                if (completeListener != null) {
                    completeListener.CompleteSuccess(true, errorMsg);
                }
            } else {
                if (completeListener != null) {
                    completeListener.CompleteSuccess(false, errorMsg);
                }
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }

        }


    }

    private void showLog(String text) {
    }

}
