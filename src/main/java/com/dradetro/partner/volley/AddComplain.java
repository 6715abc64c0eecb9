/*
 * Submits a new complaint to the server with Volley and stores the returned record locally.
 * parseData posts the caller's params with a 30000 ms initial timeout. ProcessJSON parses the
 * response on the thread-pool executor and writes data.complains as a complains row through
 * ProcessData. onPostExecute then reports the outcome to reportListener as a boolean with
 * errorMsg, and shows a toast on failure.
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
import com.dradetro.partner.listener.ReportListener;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddComplain {

    private String TAG = "AddComplain";
    private HashMap<String, String> params;
    private String URL;

    private Context context;
    private ProcessData myPD;
    private MyDatabaseManager myDB;
    private String errorMsg;

    public ReportListener reportListener;

    public AddComplain(Context context, HashMap<String, String> params) {
        this.context = context;
        this.params = params;
        this.URL = "https://app.spotpartner.example/api/v1/complain/add";
        myPD = ProcessData.getInstance(context);
        myDB = MyDatabaseManager.getInstance(context);
    }

    public void parseData() {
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
                // On a network error the listener gets false with the errorMsg field, which only
                // ProcessJSON sets, while the toast shows Volley's own message.
                if (reportListener != null)
                    reportListener.ReportSuccess(false, errorMsg);
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                showLog(params.toString());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        App.getInstance().addToRequestQueue(request, TAG);
    }

    @SuppressLint("StaticFieldLeak")
    private class ProcessJSON extends AsyncTask<String, String, Boolean> {
        String responseString = "";

        ProcessJSON(String response) {
            this.responseString = response;
        }

        @Override
        protected Boolean doInBackground(String... progress) {
            myDB.open();
            boolean isSuccess = false;
            try {
                JSONObject obj = new JSONObject(responseString);
                // Only error code 0 counts as success; otherwise the server's errorMsg is kept for
                // the listener and the toast.
                if (obj.getInt("error") == 0) {
                    JSONObject data = obj.getJSONObject("data");
                    // A JSON null complains value is skipped, yet the call still succeeds:
                    // {"error":0,"data":{"complains":null}} stores nothing and reports true. A
                    // value that is not an object makes getJSONObject throw and takes the
                    // server_error path.
                    if (data.has("complains") && !data.isNull("complains")) {
                        if (data.getJSONObject("complains") != null) {
                            JSONObject node = data.getJSONObject("complains");
                            // Stored as one complains row, with any nested objects or arrays sent
                            // to tables of their own names.
                            myPD.processDataObject("complains", node);
                        }
                    }
                    isSuccess = true;
                } else {
                    errorMsg = obj.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);
            } finally {
                // myDB is opened before the try and closed here on every outcome; ProcessData also
                // opens and closes its own manager reference inside.
                myDB.close();
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            if (b) {
                if (reportListener != null)
                    reportListener.ReportSuccess(true, errorMsg);
            } else {
                if (reportListener != null)
                    reportListener.ReportSuccess(false, errorMsg);
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    // logging is disabled
    private void showLog(String msg) {
    }
}
