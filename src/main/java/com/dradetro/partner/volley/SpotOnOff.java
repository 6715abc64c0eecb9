/*
 * Posts the caller's fields to the parking-spot on/off endpoint and reports the result to a
 * two-method listener: Success() or Failed(code, message). parseData enqueues the request on the
 * app's Volley queue. ProcessJSON parses the reply on a pool thread, passes any returned
 * parkingspots object to ProcessData while the database is open, and then picks the callback on
 * the main thread. The error and errorMsg fields carry the failure code and text from the parse to
 * that callback.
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
import com.dradetro.partner.listener.DataSendListenerWith2Method;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotOnOff {
    private Context context;
    private String URL;
    private HashMap<String, String> params;
    private String TAG = "SpotOnOff";
    private MyDatabaseManager myDB;
    public DataSendListenerWith2Method dataSendListenerWith2Method;
    private ProcessData myPD;
    private String errorMsg;
    /**
     * Holds the server's numeric error. A parse failure replaces it with
     * AppGlobal.JSON_PARSE_ERROR, so Failed always gets a code that says where the failure came
     * from.
     */
    private int error;

    public SpotOnOff(Context context, HashMap<String, String> params){
        this.context = context;
        this.params = params;
        URL = "https://backend.example/api/v1/parkingspot/spotowner/spotOnOff";
        this.myDB = MyDatabaseManager.getInstance(context);
        this.myPD = ProcessData.getInstance(context);
    }

    public void parseData(){
        StringRequest stringRequest = new StringRequest(Request.Method.POST,URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showLog(TAG + " : " + response);
                new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                if (dataSendListenerWith2Method != null) {
                    // Transport failures report AppGlobal.VOLLEY_ERROR with whatever errorMsg
                    // holds. No toast is shown on this path.
                    dataSendListenerWith2Method.Failed(AppGlobal.VOLLEY_ERROR, errorMsg);
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

        };
        // 30000 ms per attempt, with Volley's default retry count and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        App.getInstance().addToRequestQueue(stringRequest,TAG);
    }

    private class ProcessJSON extends AsyncTask<String, String, Boolean> {


        String responseString = "";

        ProcessJSON(String str){
            this.responseString = str;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean isSuccess = false;
            // The finally block closes the database whether parsing returns or a JSONException is
            // caught.
            myDB.open();

            try {
                JSONObject jsonObject = new JSONObject(responseString);
                // This is written to the field, not a local, so onPostExecute can pass the
                // server's code on to Failed.
                error = jsonObject.getInt("error");
                if(error == 0){
                    JSONObject data = jsonObject.getJSONObject("data");
                    // A success reply without a parkingspots object still counts as success.
                    if(data.has("parkingspots") && data.getJSONObject("parkingspots") != null) {
                        JSONObject parkingspots = data.getJSONObject("parkingspots");
                        myPD.processDataObject("parkingspots",parkingspots);
                    }

                    isSuccess = true;
                }
                else {
                    errorMsg = jsonObject.getString("errorMsg");
                    isSuccess = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.server_error);
                // This overwrites any code already read, for example when "error" parsed but
                // "errorMsg" was missing.
                error = AppGlobal.JSON_PARSE_ERROR;
                isSuccess = false;
            } finally {
                myDB.close();
            }

            return isSuccess;
        }



        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if(aBoolean){
                if(dataSendListenerWith2Method != null){
                    dataSendListenerWith2Method.Success();
                }
            }
            else{
                if (dataSendListenerWith2Method != null) {
                    // For example, a reply of {"error":3,"errorMsg":"Spot busy"} leads to
                    // Failed(3, "Spot busy") and a toast of that text.
                    dataSendListenerWith2Method.Failed(error, errorMsg);
                }
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showLog(String msg){
    }
}
