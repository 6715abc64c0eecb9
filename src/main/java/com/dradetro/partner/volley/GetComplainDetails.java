/*
 * Fetches complaint details and stores the returned complains array in the local complains table.
 * Each caller creates its own instance with a ready-made parameter map, so there is no busy flag
 * and overlapping requests are not blocked. parseData posts the map as the form body; the inner
 * ProcessJSON task parses the response on a pool thread and then reports through
 * complainDetailsSyncListener on the main thread with a success flag and errorMsg.
 */
package com.dradetro.partner.volley;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dradetro.partner.App;
import com.dradetro.partner.R;
import com.dradetro.partner.listener.ComplainDetailsSyncListener;
import com.dradetro.partner.object.ParkingSpotsObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetComplainDetails {
    private Context context;
    /**
     * Used as the request tag passed to App when the request is queued.
     */
    private String TAG = "GetSpotDetails";
    private String URL;
    private ProcessData myPD;
    private MyDatabaseManager myDB;

    /**
     * Sent as the POST body exactly as the caller built it; nothing is added here, so any
     * authentication values must already be in it.
     */
    private HashMap<String, String> params;
    private int error;
    private String errorMsg;
    private ArrayList<ParkingSpotsObject> parkingSpotsObjectsArrayList = new ArrayList<ParkingSpotsObject>();

    /**
     * Optional; both outcomes go through its single method, with the boolean telling success from
     * failure.
     */
    public ComplainDetailsSyncListener complainDetailsSyncListener;

    public GetComplainDetails(Context context, HashMap<String, String> params) {
        this.context = context;
        this.params = params;
        URL = "https://backend.example/api/v1/complain/details";
        myDB = MyDatabaseManager.getInstance(this.context);
        myPD = ProcessData.getInstance(this.context);
    }

    /**
     * Can be called more than once on the same instance; each call sends a new request, and the
     * requests share the error and errorMsg fields.
     */
    public void parseData() {
        StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showLog(TAG + " : " + response);
                new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showLog("Error: " + volleyError.getMessage());
                if (complainDetailsSyncListener != null) {
                    // Reports failure with errorMsg as last set on this instance, which is null if
                    // no earlier parse has failed.
                    complainDetailsSyncListener.ComplainDetailsSyncSuccess(false, errorMsg);
                }
                Toast.makeText(context, context.getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                // Volley calls this when building the body, so changes the caller makes to the map
                // before the request is sent are included.
                return params;
            }

        };
        // 30000 ms timeout, one retry, multiplier 1, so the retry waits 60000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1));
        App.getInstance().addToRequestQueue(request, TAG);
    }

    // Logging is disabled.
    private void showLog(String log) {
    }

    private class ProcessJSON extends AsyncTask<String, String, Boolean> {
        String responseString = "";

        ProcessJSON(String response) {
            responseString = response;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Opened before parsing and closed in finally on every path.
            myDB.open();
            boolean is_success = false;
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                error = jsonObj.getInt("error");
                if (error == 0) {
                    JSONObject data = jsonObj.getJSONObject("data");
                    // The array is written only when it has rows and the complains table exists;
                    // an empty array or a missing table still counts as success.
                    if (data.has("complains") && data.get("complains") != null) {
                        JSONArray jsonArray = data.getJSONArray("complains");
                        if (jsonArray.length() > 0) {
                            boolean is_complains_table_exists = myDB.isTableExists("complains");
                            if (is_complains_table_exists) {
                                ArrayList<String> ComplainsTableColumnList = null;
                                // A null cursor leaves the column list null, and processDataArray
                                // still receives it.
                                Cursor cursor = myDB.getColumnNames("complains");
                                if (cursor != null) {
                                    String[] colnames = cursor.getColumnNames();
                                    ComplainsTableColumnList = new ArrayList<>(Arrays.asList(colnames));
                                    cursor.close();
                                }
                                myPD.processDataArray("complains", ComplainsTableColumnList, jsonArray);
                            }
                        }
                    }
                    // Unlike the list syncs, no time stamp is read or stored here.
                    is_success = true;
                } else {
                    errorMsg = jsonObj.getString("errorMsg");
                }
            } catch (final JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);
                // Parse failures override the server's code and message with JSON_PARSE_ERROR and
                // a generic text.
                error = AppGlobal.JSON_PARSE_ERROR;
            } finally {
                myDB.close();
            }

            return is_success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (complainDetailsSyncListener != null) {
                    // This run sets errorMsg only on failure, so on a fresh instance it is still
                    // null here.
                    complainDetailsSyncListener.ComplainDetailsSyncSuccess(true, errorMsg);
                }
            } else {
                if (complainDetailsSyncListener != null) {
                    complainDetailsSyncListener.ComplainDetailsSyncSuccess(false, errorMsg);
                }
                // Shown only for failures that reached parsing; network errors get their own
                // internet-error Toast in the error listener.
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
