/*
 * Fetches the stuff list and related user rows from the server and merges them into the local
 * database through one shared instance. parseData posts a request to a path ending in the given
 * tag. The reply goes to the inner ProcessJSON task, which parses it on a pool thread, writes each
 * non-empty array into its existing table through ProcessData, and saves the server time per user.
 * The public dataSendListener hears the outcome on the main thread. The is_sync_running flag is
 * set when a request is queued and cleared on network error or after processing, so a second call
 * in between is dropped.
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

public class GetStuffListSync {
    /**
     * The one shared instance, built on the first getInstance call; the Context given then is kept
     * and later contexts are ignored.
     */
    private static GetStuffListSync instance;

    private Context context;
    private String TAG, URL;
    private SharedPreferences sharedPreferences;
    private MyDatabaseManager myDB;
    private ProcessData myPD;
    /**
     * error holds the server code or a local error code from the last parse. userId is read when a
     * request starts and chooses the preference key the refresh time is stored under.
     */
    private int error,userId = 0;
    private String errorMsg;
    public DataSendListener dataSendListener;
    /**
     * True from queueing a request until its error callback or onPostExecute; while set, parseData
     * returns at once and that call gets no callback.
     */
    private Boolean is_sync_running = false;
    /**
     * Whether the last successful reply carried at least one stuff row; passed to the listener's
     * Success.
     */
    private boolean refreshed = false;
    private GetStuffListSync(Context context){
        this.context = context;
        myDB = MyDatabaseManager.getInstance(context);
        myPD = ProcessData.getInstance(context);
        sharedPreferences = context.getSharedPreferences("parking_partner",Context.MODE_PRIVATE);
    }

    public static synchronized GetStuffListSync getInstance(Context context){
        if(null == instance){
            instance = new GetStuffListSync(context);
        }
        return instance;
    }

    /**
     * TAG is appended to the base API path and also tags the request in the app queue.
     */
    public void parseData(String TAG){
        if(is_sync_running)
            return;

        // Read on each call, not at construction, so the time is stored under whoever is signed in
        // now; 0 when no id is saved.
        userId = sharedPreferences.getInt("user_id",0);
        URL = "https://app.lot-service.example/api/v1/"+TAG;
        this.TAG = TAG;
        StringRequest strReq = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showLog(TAG+" : "+response);

                // Volley delivers replies on the main thread, so parsing and database writes are
                // moved to the thread pool.
                new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                // Clearing the flag here lets the next parseData call try again after a network
                // failure.
                is_sync_running = false;
                if(dataSendListener != null)
                    dataSendListener.Failed(AppGlobal.VOLLEY_ERROR,errorMsg);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("authentication","YOUR_AUTHENTICATION_KEY");
                // Read each time Volley builds the body; an empty string is sent when no token is
                // saved.
                params.put("api_token",sharedPreferences.getString("api_token",""));
                showLog("Params:"+params.toString());
                return params;
            }
        };
        // Set before queueing so a call made before the reply arrives is dropped.
        is_sync_running = true;
        // 30 second timeout with one retry, whose timeout is widened by the default backoff
        // multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        App.getInstance().addToRequestQueue(strReq, TAG);
    }

    private class ProcessJSON extends AsyncTask<String,String,Boolean> {
        String responseString = "";
        ProcessJSON(String responseString){
            this.responseString = responseString;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean isSuccess = false;
            // Reset on each run so a reply without stuff rows reports false even after one that
            // reported true.
            refreshed = false;
            // Opened before parsing and closed in finally, so a parse error still closes the
            // database.
            myDB.open();
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                // 0 means success; any other value is kept and handed to Failed along with the
                // server's errorMsg.
                error = jsonObject.getInt("error");
                if(error == 0){

                    JSONObject data = jsonObject.getJSONObject("data");
                    // Read before any table is touched: if time is missing, getString throws,
                    // nothing is merged and the run ends as a parse error.
                    String lastRefreshedTime = jsonObject.getString("time");

                    // A JSON null here arrives as JSONObject.NULL, so getJSONArray throws and the
                    // whole reply is treated as a parse error.
                    if(data.has("stuffs") && data.get("stuffs")!=null){
                        JSONArray dataArray = data.getJSONArray("stuffs");
                        if(dataArray.length()>0) {
                            boolean isTableExists = myDB.isTableExists("stuffs");
                            // Turns true for any non-empty array, even when the stuffs table is
                            // absent and the rows are skipped.
                            refreshed = true;
                            if(isTableExists){
                                Cursor cursor = myDB.getColumnNames("stuffs");
                                ArrayList<String> columnName = null;
                                if(cursor!=null){
                                    // The table's current column names go to processDataArray; if
                                    // the cursor is null, null is passed instead.
                                    columnName = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
                                    cursor.close();
                                }
                                myPD.processDataArray("stuffs",columnName,dataArray);
                            }
                        }
                    }

                    // User rows are merged the same way but have no effect on refreshed.
                    if(data.has("users") && data.get("users")!=null){
                        JSONArray dataArray = data.getJSONArray("users");
                        if(dataArray.length()>0) {
                            boolean isTableExists = myDB.isTableExists("users");
                            if(isTableExists){
                                Cursor cursor = myDB.getColumnNames("users");
                                ArrayList<String> columnName = null;
                                if(cursor!=null){
                                    columnName = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
                                    cursor.close();
                                }
                                myPD.processDataArray("users",columnName,dataArray);
                            }
                        }
                    }

                    // org.json returns the text null for a JSON null, so that value is not stored.
                    // The key includes userId, so user 7 gives stuff_list_time_7.
                    if(lastRefreshedTime != null && !lastRefreshedTime.equals("null"))
                        sharedPreferences.edit().putString("stuff_list_time_"+userId, lastRefreshedTime).apply();

                    isSuccess = true;
                }else{
                    // If errorMsg is absent this throws and the message becomes the generic server
                    // error.
                    errorMsg = jsonObject.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);
                // Replaces any server code read before the failure, so listeners can tell a
                // malformed reply from a server error.
                error = AppGlobal.JSON_PARSE_ERROR;
            } finally {
                myDB.close();
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Runs on the main thread; on failure errorMsg is also shown in a long Toast.
            if(aBoolean){
                if(dataSendListener != null)
                    dataSendListener.Success(refreshed);
            }else{
                if(dataSendListener != null)
                    dataSendListener.Failed(error,errorMsg);
                Toast.makeText(context,errorMsg,Toast.LENGTH_LONG).show();
            }
            // Cleared only after the listener runs, so a parseData call made from inside the
            // callback is still skipped.
            is_sync_running = false;
        }
    }

    private void showLog(String msg){
    }
}
