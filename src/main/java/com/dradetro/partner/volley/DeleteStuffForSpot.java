/*
 * Posts the caller's params to the spot-owner delete-stuff endpoint through the app's Volley queue
 * and reports through DataSendListenerWithErrorMsg.Success, whose first argument is the outcome
 * flag for both success and failure. The Volley success callback launches ProcessJSON on the
 * AsyncTask thread pool; doInBackground parses the reply with the database open and passes any
 * parkingspot_user object to ProcessData, then onPostExecute on the main thread reads the shared
 * error and errorMsg fields. Network errors report false directly and show the internet_error
 * toast.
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
import com.dradetro.partner.listener.DataSendListenerWithErrorMsg;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteStuffForSpot {

    /**
     * Optional; every use is guarded by a null check, so an unset listener only loses the
     * callback.
     */
    public DataSendListenerWithErrorMsg dataSendListenerWithErrorMsg;
    private String TAG = "DeleteStuffForSpot";

    private Context context;
    private String URL;
    private HashMap<String, String> params;
    private MyDatabaseManager myDB;
    private ProcessData myPD;
    private int error;
    private String errorMsg;

    public DeleteStuffForSpot(Context context, HashMap<String, String> params) {
        this.context = context;
        this.params = params;
        this.URL = "https://api.service.example/api/v1/parkingspot/spotowner/deletestuff";
        myDB = MyDatabaseManager.getInstance(context);
        myPD = ProcessData.getInstance(context);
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
                // Despite its name, Success is also the failure channel: false here marks a
                // network error, and errorMsg carries only text left by an earlier reply, null
                // otherwise.
                if (dataSendListenerWithErrorMsg != null)
                    dataSendListenerWithErrorMsg.Success(false, errorMsg);
                Toast.makeText(context, context.getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // The map is sent as given; no authentication or token keys are added for this
                // endpoint.
                return params;
            }

        };
        // Adding request to request queue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // With the 30000 ms timeout, one retry and default multiplier 1 set above, a silent server
        // is given 30000 ms and then 60000 ms before the error callback.
        App.getInstance().addToRequestQueue(stringRequest, TAG);
    }

    private class ProcessJSON extends AsyncTask<String, String, Boolean> {
        String responseString = "";

        ProcessJSON(String data) {
            this.responseString = data;
        }

        @Override
        protected Boolean doInBackground(String... param) {
            // The database stays open only for this parse; the finally block closes it on success,
            // server error or JSON failure alike.
            myDB.open();
            boolean isSuccess = false;
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                // The code is stored before branching, so a nonzero server value or
                // JSON_PARSE_ERROR from the catch survives into onPostExecute.
                error = jsonObj.getInt("error");
                if (error == 0) {
                    JSONObject dataObj = jsonObj.getJSONObject("data");
                    // Absent parkingspot_user still counts as success; a non-object value there
                    // throws and ends as a parse failure.
                    if (dataObj.has("parkingspot_user") && dataObj.getJSONObject("parkingspot_user") != null) {
                        JSONObject spotUser = dataObj.getJSONObject("parkingspot_user");
                        myPD.processDataObject("parkingspot_user", spotUser);
                    }
                    isSuccess = true;
                } else {
                    // A reply with a nonzero error but no errorMsg throws, so the catch supplies
                    // server_error instead.
                    errorMsg = jsonObj.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);
                error = AppGlobal.JSON_PARSE_ERROR;
            } finally {
                myDB.close();
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                if (dataSendListenerWithErrorMsg != null)
                    dataSendListenerWithErrorMsg.Success(true, errorMsg);
            } else {
                if (dataSendListenerWithErrorMsg != null)
                    dataSendListenerWithErrorMsg.Success(false, errorMsg);
                // Reached only after doInBackground has set errorMsg on every failure path, so the
                // toast has text.
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }


    private void showLog(String message) {
    }

}
