/*
 * Posts a fixed form map to the user addnewstuff endpoint and reports to addStuffSearchListener
 * whether the server accepted it. parseData queues a Volley StringRequest. A reply is parsed by
 * ProcessJSON on the thread pool, which opens the database, saves any "users" object through
 * ProcessData, and closes it again. Network failures and server or parse failures both report
 * false to the listener and show a toast, but with different texts.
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
import com.dradetro.partner.listener.AddStuffSearchListener;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddStuffSearch {

    private Context context;

    private ProcessData myPD;
    private MyDatabaseManager myDB;

    /**
     * The caller assigns this before parseData. When it is null, results are only visible as
     * failure toasts.
     */
    public AddStuffSearchListener addStuffSearchListener;

    /**
     * Holds the last "error" code from a reply, or AppGlobal.JSON_PARSE_ERROR when the reply could
     * not be parsed. It is written from the background task.
     */
    private int error;

    private String URL, TAG = "AddStuffSearch";
    /**
     * Holds the server's errorMsg, or the server_error string after a parse failure. onPostExecute
     * passes it to the listener and the toast.
     */
    private String errorMsg;

    private HashMap<String, String> params;

    /**
     * Params and URL are fixed here, so every parseData call posts the same form to the same
     * endpoint.
     */
    public AddStuffSearch(Context context, HashMap<String, String> params) {
        this.context = context;
        this.params = params;
        this.URL = "https://backend.example/api/v1/user/addnewstuff";

        this.myDB = MyDatabaseManager.getInstance(context);
        this.myPD = ProcessData.getInstance(context);
    }

    public void parseData() {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showLog(TAG + " : " + response);

                // Parsing is handed to the thread pool because it includes database writes through
                // ProcessData.
                new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                if (addStuffSearchListener != null) {
                    addStuffSearchListener.SearchSuccess(false, errorMsg);
                }
                // The listener gets errorMsg, but this toast always shows the internet_error
                // string.
                Toast.makeText(context, context.getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }

        };

        // Uses a 30 000 ms timeout and one retry. With multiplier 1.0, Volley doubles the timeout,
        // so the retry waits 60 000 ms.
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

            // Opened before any ProcessData write and closed in finally, so every path through the
            // try releases it.
            myDB.open();

            boolean isSuccess = false;

            try {
                JSONObject jObj = new JSONObject(responseString);
                error = jObj.getInt("error");

                // Only code 0 is success. Any other code takes the server's errorMsg, and
                // getString throws into the catch if that field is absent.
                if (error == 0) {
                    JSONObject jData = jObj.getJSONObject("data");

                    // A missing "users" key still yields success, with nothing stored. A
                    // non-object value throws and is reported as a server error.
                    if (jData.has("users") && jData.getJSONObject("users") != null) {
                        JSONObject jusers = jData.getJSONObject("users");

                        myPD.processDataObject("users", jusers);
                    }

                    isSuccess = true;
                } else {
                    errorMsg = jObj.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);
                // Marks the failure as a parse failure rather than a server-reported code.
                error = AppGlobal.JSON_PARSE_ERROR;
            } finally {
                myDB.close();
            }

            return isSuccess;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (addStuffSearchListener != null) {
                    addStuffSearchListener.SearchSuccess(true, errorMsg);
                }
            } else {
                if (addStuffSearchListener != null) {
                    addStuffSearchListener.SearchSuccess(false, errorMsg);
                }
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }

        }


    }

    private void showLog(String text) {
    }
}
