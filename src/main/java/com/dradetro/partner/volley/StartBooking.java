/*
 * Posts the caller's fields to the start-booking endpoint and reports the result through
 * StartBookingListener.StartBookingSuccess(flag, message). parseData builds the request and adds
 * it to the app's Volley queue. On an HTTP reply, ProcessJSON parses it on a pool thread and
 * passes the booking object to ProcessData with the database open. It then calls the listener on
 * the main thread, with a toast on failure. The errorMsg field links the parse to every callback.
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
import com.dradetro.partner.listener.StartBookingListener;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartBooking {
    private Context context;
    private HashMap<String, String> params;
    private String URL;
    private String TAG = "StartBooking";
    private MyDatabaseManager myDB;
    /**
     * Optional. Each callback checks it for null before use.
     */
    public StartBookingListener startBookingListener;
    private ProcessData myPD;
    private String errorMsg;

    public StartBooking(Context context, HashMap<String, String> params){
        this.context = context;
        this.params = params;
        URL = "https://backend.example/api/v1/parkingspot/spotowner/startbooking";
        myPD = ProcessData.getInstance(context);
        this.myDB = MyDatabaseManager.getInstance(context);
    }

    public void parseData(){

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showLog(TAG + " : " + response);
                        new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                if(startBookingListener != null){
                    // Network failures pass false with the errorMsg field, which stays null until
                    // a parse has set it. The toast shows Volley's message instead.
                    startBookingListener.StartBookingSuccess(false,errorMsg);
                }
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {


            @Override
            protected Map<String, String> getParams() {
                showLog(params.toString());
                return params;
            }

        };

        // Up to 30000 ms per attempt, with Volley's default retries and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        App.getInstance().addToRequestQueue(stringRequest,TAG);

    }

    @SuppressLint("StaticFieldLeak")
    private class ProcessJSON extends AsyncTask<String, String, Boolean> {


        String responseString = "";

        ProcessJSON(String str){
            this.responseString = str;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean isSuccess = false;
            // Opened first so processDataObject runs against an open database. The finally block
            // closes it on every exit of the try.
            myDB.open();

            try {
                JSONObject jsonObject = new JSONObject(responseString);
                // Zero means success. Any other value takes the else branch and reads "errorMsg".
                int error = jsonObject.getInt("error");
                if(error == 0){
                    JSONObject data = jsonObject.getJSONObject("data");
                    // There is no has() check, so a success reply without a booking object makes
                    // getJSONObject throw. Control then jumps to the catch, and the caller gets
                    // false with the server_error text.
                    if(data.getJSONObject("booking") != null) {
                        JSONObject booking = data.getJSONObject("booking");
                        myPD.processDataObject("booking",booking);
                    }

                    isSuccess = true;
                }
                else {
                    errorMsg = jsonObject.getString("errorMsg");
                    isSuccess = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // This generic resource text replaces whatever the reply contained.
                errorMsg = context.getResources().getString(R.string.server_error);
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
                if(startBookingListener != null){
                    // Success passes errorMsg as it stands, null unless an earlier failure on this
                    // instance set it.
                    startBookingListener.StartBookingSuccess(true,errorMsg);
                }
            }
            else{
                if(startBookingListener != null){
                    startBookingListener.StartBookingSuccess(false,errorMsg);
                }
                // The toast fires whether or not a listener is set.
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showLog(String msg){
    }
}
