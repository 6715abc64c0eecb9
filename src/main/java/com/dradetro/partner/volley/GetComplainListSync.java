/*
 * Fetches the complaint list for the signed-in user, writes a non-empty complains array into the
 * local complains table, and saves the server time for that user. It is a process-wide singleton
 * whose is_sync_running flag drops parseData calls while a request or its parsing is in progress.
 * The Volley POST reads its body from shared preferences at send time. An inner ProcessJSON task
 * parses the response on a pool thread and then reports to dataSendListener on the main thread.
 */
package com.dradetro.partner.volley;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.dradetro.partner.listener.DataSendListener;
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

public class GetComplainListSync {
    /**
     * Keeps the Context of the first getInstance call; later calls return the same object.
     */
    private static GetComplainListSync instance;
    private Context context;
    private String TAG;
    private String URL;
    private ProcessData myPD;
    private MyDatabaseManager myDB;
    private SharedPreferences sharedPreferences;

    /**
     * Set just before queuing; cleared by the error callback or at the end of onPostExecute.
     */
    private Boolean is_sync_running = false;
    public DataSendListener dataSendListener;
    private int error;
    private String errorMsg;
    private int userId = 0;
    /**
     * True only when the complains array had at least one row, whether or not the table exists.
     */
    private boolean refreshed = false;

    private GetComplainListSync(Context context) {
        this.context = context;
        myDB = MyDatabaseManager.getInstance(context);
        myPD = ProcessData.getInstance(context);
        sharedPreferences = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
    }

    public static synchronized GetComplainListSync getInstance(Context context) {
        if (instance == null) {
            instance = new GetComplainListSync(context);
        }
        return instance;
    }

    /**
     * param is appended to the API base and also used as the request tag.
     */
    public void parseData(final String param) {
        if (is_sync_running) {
            return;
        }
        // Captured per call so the saved time stamp belongs to the user signed in when the request
        // was sent; 0 if none is stored.
        userId = sharedPreferences.getInt("user_id", 0);
        URL = "https://backend.example/api/v1/" + param;
        TAG = param;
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
                // Clearing the flag lets later calls run after a network failure.
                is_sync_running = false;
                if (dataSendListener != null) {
                    // No Toast on network errors here; the listener gets VOLLEY_ERROR and errorMsg
                    // as last set by an earlier failed parse.
                    dataSendListener.Failed(AppGlobal.VOLLEY_ERROR, errorMsg);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Built when Volley asks for the body, so the api_token in effect at send time is
                // used, or an empty string if none is saved.
                Map<String, String> params = new HashMap<>();
                params.put("authentication", "MP.online.app");
                params.put("api_token", sharedPreferences.getString("api_token", ""));
                params.put("sourcetype", "2");
                showLog("Params:" + params.toString());

                return params;
            }

        };
        is_sync_running = true;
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
            myDB.open();
            boolean is_success = false;
            // Reset per run so an earlier true does not carry over.
            refreshed = false;
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                error = jsonObj.getInt("error");
                if (error == 0) {
                    JSONObject data = jsonObj.getJSONObject("data");
                    // Read before the array; a missing "time" throws JSONException, so nothing is
                    // written and the sync fails with JSON_PARSE_ERROR.
                    String timeString = jsonObj.getString("time");
                    if (data.has("complains") && data.get("complains") != null) {
                        JSONArray jsonArray = data.getJSONArray("complains");
                        if (jsonArray.length() > 0) {
                            boolean is_complains_table_exists = myDB.isTableExists("complains");
                            refreshed = true;
                            if (is_complains_table_exists) {
                                ArrayList<String> ComplainsTableColumnList = null;
                                // A null cursor leaves the column list null, and it is still
                                // passed on.
                                Cursor cursor = myDB.getColumnNames("complains");
                                if (cursor != null) {
                                    String[] colnames = cursor.getColumnNames();
                                    ComplainsTableColumnList = new ArrayList<>(Arrays.asList(colnames));
                                    cursor.close();
                                }
                                myPD.processDataArray("complains", ComplainsTableColumnList, jsonArray);
                                showLog("jsonArray: " + jsonArray);
                            }
                        }
                    }

                    // Skips a JSON null, which getString returns as the text null; otherwise saves
                    // under a per-user key, e.g. complain_list_time_42 for user 42.
                    if (timeString != null && !timeString.equals("null")) {
                        sharedPreferences.edit().putString("complain_list_time_" + userId, timeString).apply();
                    }
                    // Success does not depend on the array having rows or the table existing.
                    is_success = true;
                } else {
                    errorMsg = jsonObj.getString("errorMsg");
                }
            } catch (final JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);
                // Parse failures override the server's code with JSON_PARSE_ERROR and a generic
                // message.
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
                if (dataSendListener != null) {
                    dataSendListener.Success(refreshed);
                }
            } else {
                if (dataSendListener != null) {
                    dataSendListener.Failed(error, errorMsg);
                }
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
            // Cleared after the listener runs, so a parseData call made from inside the listener
            // is ignored.
            is_sync_running = false;
        }
    }
}
