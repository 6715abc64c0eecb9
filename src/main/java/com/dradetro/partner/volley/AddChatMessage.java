/*
 * Sends a chat message to the server's add-thread endpoint with Volley and stores the returned
 * record locally. parseData posts the caller's params. The response is parsed on the thread-pool
 * executor by ProcessJSON, which writes data.complains through ProcessData and keeps its id. The
 * fields error, errorMsg and messageId are written in doInBackground and read in onPostExecute.
 * onPostExecute reports to chatListener and shows a toast on failure, so chatListener must be set
 * before the response arrives for it to be notified.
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
import com.dradetro.partner.listener.ChatListener;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddChatMessage {

    private String TAG = "getMessage";
    private HashMap<String, String> params;
    private String URL;
    private Context context;
    private ProcessData myPD;
    private MyDatabaseManager myDB;
    private String errorMsg;
    private int error;
    /**
     * Id of the stored complains node; it stays 0 unless a successful response carried one.
     */
    private int messageId = 0;
    public ChatListener chatListener;

    public AddChatMessage(Context context, HashMap<String, String> params) {
        this.context = context;
        this.params = params;
        this.URL = "https://app.spotpartner.example/api/v1/complain/addthread";
        myDB = MyDatabaseManager.getInstance(context);
        myPD = ProcessData.getInstance(context);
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
                // A network failure reports AppGlobal.VOLLEY_ERROR with the errorMsg field, which
                // only ProcessJSON sets.
                if (chatListener != null)
                    chatListener.ChatSendFailed(AppGlobal.VOLLEY_ERROR, errorMsg);
                Toast.makeText(context, context.getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
            }
        }) {
            // Volley reads the form body from this override, so params is sent as it stands when
            // the request runs.
            @Override
            protected Map<String, String> getParams() {
                showLog("Params: " + params.toString());
                return params;
            }
        };
        // The timeout starts at 30000 ms, with Volley's default retry count and backoff
        // multiplier.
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
            myDB.open();
            boolean isSuccess = false;
            try {
                JSONObject obj = new JSONObject(responseString);
                // A missing or non-integer "error" key throws and takes the parse-error path; any
                // non-zero code counts as failure with the server's errorMsg.
                error = obj.getInt("error");
                if (error == 0) {
                    JSONObject data = obj.getJSONObject("data");
                    if (data.has("complains")) {
                        JSONObject node = data.getJSONObject("complains");
                        // The id is read before storing, so a complains node without an integer id
                        // throws, nothing is stored, and the send counts as failed.
                        messageId = node.getInt("id");
                        myPD.processDataObject("complains", data.getJSONObject("complains"));
                    }
                    // This also counts as success when data has no complains key; messageId then
                    // keeps its earlier value.
                    isSuccess = true;
                } else {
                    errorMsg = obj.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);
                // A parse failure is reported to the listener with AppGlobal.JSON_PARSE_ERROR and
                // the server_error text.
                error = AppGlobal.JSON_PARSE_ERROR;
            } finally {
                myDB.close();
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            if (b) {
                if (chatListener != null)
                    chatListener.ChatSendSuccess(messageId);
            } else {
                if (chatListener != null)
                    chatListener.ChatSendFailed(error, errorMsg);
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    // logging is disabled
    private void showLog(String msg) {
    }
}
