/*
 * Posts the caller's params unchanged to the user delete-stuff endpoint through the app's Volley
 * queue and reports the outcome through DeleteStuffListener.DeleteSuccess as a true or false flag
 * with a message. A reply is parsed by ProcessJSON on the AsyncTask thread pool, which opens the
 * database, passes any parkingspot_user object to ProcessData and records error and errorMsg for
 * onPostExecute on the main thread. A network failure bypasses parsing and reports false at once
 * with a toast.
 */
package com.dradetro.partner.volley;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.dradetro.partner.App;
import com.dradetro.partner.R;
import com.dradetro.partner.listener.DeleteStuffListener;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteStuff {

    /**
     * Optional; when null no callback is made, though failure toasts still show.
     */
    public DeleteStuffListener deleteStuffListener;
    private String TAG = "DeleteStuff";

    private Context context;
    private String URL;
    private HashMap<String, String> params;
    private MyDatabaseManager myDB;
    private ProcessData myPD;
    private int error;
    private String errorMsg;

    public DeleteStuff(Context context, HashMap<String, String> params) {
        this.context = context;
        this.params = params;
        this.URL = "https://api.service.example/api/v1/user/deletestuff";
        myDB = MyDatabaseManager.getInstance(context);
        myPD = ProcessData.getInstance(context);
    }


    public void parseData() {


        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    showLog(TAG + " : " + response);
                    new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }, error -> {
            // The lambda parameter error shadows the int field of the same name, so error here is
            // the VolleyError; errorMsg holds only what an earlier reply left, null otherwise.
            showLog("Error: " + error.getMessage());
            if (deleteStuffListener != null)
                deleteStuffListener.DeleteSuccess(false, errorMsg);
            Toast.makeText(context, context.getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Returned as given, so the form-encoded POST body holds exactly the caller's keys
                // and nothing is added.
                return params;
            }

        };
        // Adding request to request queue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Retry policy above: 30000 ms for the first attempt, one retry, and with the default
        // multiplier of 1 the retry gets 60000 ms.
        App.getInstance().addToRequestQueue(stringRequest, TAG);
    }

    private class ProcessJSON extends AsyncTask<String, String, Boolean> {
        String responseString = "";

        ProcessJSON(String data) {
            this.responseString = data;
        }

        @Override
        protected Boolean doInBackground(String... param) {
            // Closed in the finally block below, so every parse outcome leaves the database
            // closed.
            myDB.open();
            boolean isSuccess = false;
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                error = jsonObj.getInt("error");
                if (error == 0) {
                    JSONObject dataObj = jsonObj.getJSONObject("data");
                    // parkingspot_user is optional; if present but not a JSON object,
                    // getJSONObject throws and the reply becomes a parse failure despite error
                    // being 0.
                    if (dataObj.has("parkingspot_user") && dataObj.getJSONObject("parkingspot_user") != null) {
                        JSONObject spotUser = dataObj.getJSONObject("parkingspot_user");
                        myPD.processDataObject("parkingspot_user", spotUser);
                    }
                    // Success depends only on error being 0 and data being an object, not on
                    // parkingspot_user being present.
                    isSuccess = true;
                } else {
                    errorMsg = jsonObj.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);
                // Keeps the failure code visible in the error field, though DeleteSuccess receives
                // only the flag and message.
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
                if (deleteStuffListener != null)
                    deleteStuffListener.DeleteSuccess(true, errorMsg);
            } else {
                if (deleteStuffListener != null)
                    deleteStuffListener.DeleteSuccess(false, errorMsg);
                // Every failure path in doInBackground sets errorMsg, from the reply or from
                // server_error.
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }


    private void showLog(String message) {
    }

}
