/*
 * Sends the login form to the server and stores the returned user, vehicles and parking spots in
 * the local database. A new instance is made per login with the caller's parameter map. parseData
 * queues a POST request, and the reply is parsed on a pool thread by the inner ProcessJSON task.
 * The outcome goes to the public loginListener as a success flag plus errorMsg.
 */
package com.dradetro.partner.volley;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dradetro.partner.App;
import com.dradetro.partner.R;
import com.dradetro.partner.listener.LoginListener;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login {
    private String URL,errorMsg;
    private Context context;
    /**
     * Supplied by the caller and sent as the request body. getParams adds the authentication entry
     * to this same map, so the caller's map gains it too.
     */
    private HashMap<String,String> params;
    /**
     * Receives LoginSuccess for both outcomes; calls are skipped while it is null.
     */
    public LoginListener loginListener;
    private MyDatabaseManager myDB;
    private ProcessData myPD;
    private String TAG = "Login";

    /**
     * There is no running flag, so each parseData call on any instance queues its own request.
     */
    public Login(Context context, HashMap<String, String> params) {
        this.context = context;
        this.params = params;
        this.URL = "https://app.lot-service.example/api/v1/login";
        this.myPD = ProcessData.getInstance(context);
        this.myDB = MyDatabaseManager.getInstance(context);
    }

    public void parseData(){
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
                // Any network failure is reported as an unsuccessful login.
                if(loginListener!=null)
                    loginListener.LoginSuccess(false, errorMsg);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Runs when Volley builds the body, after the caller has filled the map.
                params.put("authentication","YOUR_AUTHENTICATION_KEY");
                showLog(params.toString());
                return params;
            }
        };

        // 30 second timeout with one retry, widened by the default backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        App.getInstance().addToRequestQueue(strReq, TAG);
    }

    /**
     * Silences the lint warning about the inner task keeping the outer Login and its Context alive
     * while it runs.
     */
    @SuppressLint("StaticFieldLeak")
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
                // Kept local and not passed on, so a server error and a parse error both reach the
                // listener as LoginSuccess(false, ...).
                int error = jsonObject.getInt("error");
                if(error == 0){
                    JSONObject data = jsonObject.getJSONObject("data");
                    // users is one object, not an array, and is saved with processDataObject; a
                    // value that is not an object throws and fails the login.
                    if(data.has("users") &&data.getJSONObject("users")!=null){
                        JSONObject user = data.getJSONObject("users");
                        myPD.processDataObject("users",user);
                    }

                    // Vehicle rows are merged only when the array is non-empty and the table
                    // exists; a JSON null fails the whole reply.
                    if(data.has("vehicles") && data.get("vehicles")!=null){
                        JSONArray dataArray = data.getJSONArray("vehicles");
                        if(dataArray.length()>0) {
                            boolean isTableExists = myDB.isTableExists("vehicles");
                            if(isTableExists){
                                // The table's column names go to processDataArray; a null cursor
                                // passes null.
                                Cursor cursor = myDB.getColumnNames("vehicles");
                                ArrayList<String> columnName = null;
                                if(cursor!=null){
                                    columnName = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
                                    cursor.close();
                                }
                                myPD.processDataArray("vehicles",columnName,dataArray);
                            }
                        }
                    }

                    // Parking spots follow the same rule. A parse failure here comes after the
                    // user and vehicle rows are already written.
                    if(data.has("parkingspots") && data.get("parkingspots")!=null){
                        JSONArray dataArray = data.getJSONArray("parkingspots");
                        if(dataArray.length()>0) {
                            boolean isTableExists = myDB.isTableExists("parkingspots");
                            if(isTableExists){
                                Cursor cursor = myDB.getColumnNames("parkingspots");
                                ArrayList<String> columnName = null;
                                if(cursor!=null){
                                    columnName = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
                                    cursor.close();
                                }
                                myPD.processDataArray("parkingspots",columnName,dataArray);
                            }
                        }
                    }

                    isSuccess = true;
                }else{
                    // If errorMsg is missing this throws and the generic server error text
                    // replaces it.
                    errorMsg = jsonObject.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);
            } finally {
                myDB.close();
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Runs on the main thread. On success errorMsg is passed as it stands, and no Toast is
            // shown in either case.
            if(aBoolean){
                if(loginListener!=null)
                    loginListener.LoginSuccess(true,errorMsg);
            }else{
                if(loginListener != null)
                    loginListener.LoginSuccess(false, errorMsg);
            }
        }
    }

    private void showLog(String msg){
    }
}
