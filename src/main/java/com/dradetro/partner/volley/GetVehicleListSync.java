/*
 * Fetches vehicle, user and user-vehicle rows from the server and merges them into the local
 * database through one shared instance. parseData posts a request to a path ending in the given
 * tag. The inner ProcessJSON task parses the reply on a pool thread and passes each non-empty
 * array whose table exists to ProcessData. Success or failure reaches the public dataSendListener
 * on the main thread. The is_sync_running flag is set when a request is queued and cleared after
 * the error callback or after processing, so a call made while a request is pending does nothing.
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

public class GetVehicleListSync {
    /**
     * The one shared instance; the Context from the first getInstance call is kept for its
     * lifetime.
     */
    private static GetVehicleListSync instance;

    private Context context;
    private String TAG, URL;
    private SharedPreferences sharedPreferences;
    private MyDatabaseManager myDB;
    private ProcessData myPD;
    /**
     * error holds the server code or a local parse error code for the listener; userId keeps its
     * initial 0 here.
     */
    private int error,userId = 0;
    private String errorMsg;
    /**
     * Reused across requests: getParams rewrites the same two keys each time, so the map holds
     * only those entries.
     */
    private HashMap<String, String> params = new HashMap<>();
    public DataSendListener dataSendListener;
    /**
     * True from queueing a request until its error callback or onPostExecute; while set, parseData
     * returns at once with no callback.
     */
    private Boolean is_sync_running = false;
    /**
     * Not reset per run, and every successful parse sets it to true before returning, so Success
     * always receives true.
     */
    private boolean refreshed = false;

    private GetVehicleListSync(Context context){
        this.context = context;
        myDB = MyDatabaseManager.getInstance(context);
        myPD = ProcessData.getInstance(context);
        sharedPreferences = context.getSharedPreferences("parking_partner",Context.MODE_PRIVATE);
    }

    public static synchronized GetVehicleListSync getInstance(Context context){
        if(null == instance){
            instance = new GetVehicleListSync(context);
        }
        return instance;
    }

    /**
     * TAG names both the API path suffix and the queue tag. Unlike the stuff sync, no user id is
     * read and no refresh time is saved.
     */
    public void parseData(String TAG){
        if(is_sync_running)
            return;

        URL = "https://app.lot-service.example/api/v1/"+TAG;
        this.TAG = TAG;

        StringRequest strReq = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showLog(TAG+" : "+response);

                // Replies arrive on the main thread; parsing and database writes are moved to the
                // thread pool.
                new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                // Clearing the flag here lets a later call retry after a network failure.
                is_sync_running = false;
                if(dataSendListener != null)
                    dataSendListener.Failed(AppGlobal.VOLLEY_ERROR,errorMsg);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                params.put("authentication","YOUR_AUTHENTICATION_KEY");
                // The token is read when the body is built; an empty string is sent if none is
                // saved.
                params.put("api_token",sharedPreferences.getString("api_token",""));
                showLog("Params:"+params.toString());
                return params;
            }
        };

        // Set before queueing so a second call made before the reply arrives is dropped.
        is_sync_running = true;
        // 30 second timeout with one retry, the retry's timeout widened by the default backoff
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
            // Opened before parsing and closed in finally, so a JSON error still closes the
            // database.
            myDB.open();
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                // 0 means success; any other code is kept for Failed along with the server's
                // errorMsg.
                error = jsonObject.getInt("error");
                if(error == 0){
                    JSONObject data = jsonObject.getJSONObject("data");

                    // A JSON null becomes JSONObject.NULL, which getJSONArray rejects, so the
                    // whole reply fails as a parse error.
                    if(data.has("vehicles") && data.get("vehicles")!=null){
                        JSONArray dataArray = data.getJSONArray("vehicles");
                        if(dataArray.length()>0) {
                            boolean isTableExists = myDB.isTableExists("vehicles");
                            // Set for any non-empty array even when the vehicles table is absent
                            // and the rows are skipped.
                            refreshed = true;
                            if(isTableExists){
                                Cursor cursor = myDB.getColumnNames("vehicles");
                                ArrayList<String> columnName = null;
                                if(cursor!=null){
                                    // Current column names of the table go to processDataArray; a
                                    // null cursor passes null instead.
                                    columnName = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
                                    cursor.close();
                                }
                                myPD.processDataArray("vehicles",columnName,dataArray);
                            }
                        }
                    }

                    // Users and then user_vehicle rows are merged the same way, each only into a
                    // table that already exists.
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

                    // If an earlier array fails to parse, the exception skips this block, so the
                    // earlier tables may already hold new rows when Failed is reported.
                    if(data.has("user_vehicle") && data.get("user_vehicle")!=null){
                        JSONArray dataArray = data.getJSONArray("user_vehicle");
                        if(dataArray.length()>0) {
                            boolean isTableExists = myDB.isTableExists("user_vehicle");
                            if(isTableExists){
                                Cursor cursor = myDB.getColumnNames("user_vehicle");
                                ArrayList<String> columnName = null;
                                if(cursor!=null){
                                    columnName = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
                                    cursor.close();
                                }
                                myPD.processDataArray("user_vehicle",columnName,dataArray);
                            }
                        }
                    }

                    isSuccess = true;
                    refreshed = true;
                }else{
                    // If errorMsg is absent this throws and the generic server error text is used
                    // instead.
                    errorMsg = jsonObject.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);
                // Replaces any server code read before the failure, marking the result as a
                // malformed reply.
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
            // Cleared after the listener runs, so a parseData call from inside the callback is
            // skipped.
            is_sync_running = false;
        }
    }

    private void showLog(String msg){
    }
}
