/*
 * Posts the given parameters, plus an authentication field, to the user-existence endpoint and
 * reports a yes/no answer through phoneExistListener. The reply is parsed on a thread-pool
 * AsyncTask. Error code 1 gives false, any other integer code gives true, and an unparsable reply
 * gives false with a server-error message. The numeric code is kept in the error field but is not
 * passed to the listener.
 */
package com.dradetro.partner.volley;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dradetro.partner.App;
import com.dradetro.partner.R;
import com.dradetro.partner.listener.PhoneExistListener;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneExist {

    private ProcessData myPD;
    private MyDatabaseManager myDB;
    private String TAG = "phoneExist";
    /**
     * Optional listener; when it is null, results are dropped.
     */
    public PhoneExistListener phoneExistListener;
    private String URL;
    private Context context;
    private HashMap<String, String> params;
    /**
     * Set only when parsing fails; for a normal reply it stays null, so the listener receives null
     * with both answers.
     */
    private String errorMsg;
    /**
     * Holds the last code read from the server, or AppGlobal.JSON_PARSE_ERROR after a parse
     * failure.
     */
    private int error = 0;

    public PhoneExist(Context context, HashMap<String, String> params) {
        this.context = context;
        this.params = params;
        URL = "https://api.lotservice.example/api/v1/userexist";
        myDB = MyDatabaseManager.getInstance(context);
        myPD = ProcessData.getInstance(context);
    }

    public void parseData() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showLog(TAG + " : " + response);
                // The parse runs on the thread pool rather than on the main thread that delivered
                // the response.
                new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                // A network failure reports false, the same as error 1, so the flag alone cannot
                // tell them apart.
                if (phoneExistListener != null)
                    phoneExistListener.PhoneExist(false, errorMsg);
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                // Adds the authentication key to the caller's map; put overwrites it, so repeated
                // builds keep a single entry.
                params.put("authentication", "YOUR_API_AUTH_KEY");
                showLog("Params: " + params.toString());
                return params;
            }

        };

        // The timeout starts at 30000 ms with one retry and a backoff multiplier of 1, so the
        // retry waits up to 60000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        App.getInstance().addToRequestQueue(stringRequest, TAG);
    }

    private class ProcessJSON extends AsyncTask<String, String, Boolean> {

        String responseString = "";

        ProcessJSON(String str) {
            responseString = str;
        }

        @Override
        protected Boolean doInBackground(String... param) {

            // The database is opened before the parse, and finally closes it on every exit,
            // including a parse exception.
            myDB.open();

            JSONObject jsonObject;
            boolean jsonResult = false;


            try {
                showLog("responseString" + responseString);
                jsonObject = new JSONObject(responseString);
                error = jsonObject.getInt("error");


                // Only the value 1 yields false; for example, 0, 2 or -1 all make the listener
                // receive true.
                if (error == 1) {
                    jsonResult = false;
                } else {
                    jsonResult = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // The message comes from the app's server_error string, and the error code is
                // switched to the parse-failure constant.
                errorMsg = context.getResources().getString(R.string.server_error);
                error = AppGlobal.JSON_PARSE_ERROR;
                jsonResult = false;
            } finally {
                myDB.close();
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (phoneExistListener != null)
                    phoneExistListener.PhoneExist(true, errorMsg);
            } else {
                if (phoneExistListener != null)
                    phoneExistListener.PhoneExist(false, errorMsg);
            }
        }
    }

    /**
     * Logging hook; messages are discarded.
     *
     * @param msg Message to be logged
     */
    private void showLog(String msg) {
    }
}
