/*
 * Posts the caller's sign-up fields to the sign-up endpoint through the app's shared Volley queue
 * and reports the result to a SignUpListener. parseData only builds and enqueues the request. A
 * successful HTTP reply goes to the inner ProcessJSON task, which parses it on a pool thread and
 * hands any user object to ProcessData with the database open. Then, on the main thread, it calls
 * the listener and, on failure, shows a toast. The errorMsg field is shared by the task and the
 * Volley error callback.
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
import com.dradetro.partner.listener.SignUpListener;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp {
    private Context context;
    private String URL;
    private HashMap<String, String> params;
    private String TAG = "signup";
    private MyDatabaseManager myDB;
    /**
     * Optional and public. Every callback null-checks it, so a caller assigns it before parseData
     * to receive results. Every SignUpCheck call here passes false as the third argument.
     */
    public SignUpListener signUpListener;
    private ProcessData myPD;
    private String errorMsg;

    public SignUp(Context context, HashMap<String, String> params){
        this.context = context;
        this.params = params;
        URL = "https://backend.example/api/v1/signup";
        myPD = ProcessData.getInstance(context);
        this.myDB = MyDatabaseManager.getInstance(context);
    }

    public void parseData(){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showLog(TAG + " : " + response);
                        // Parsing and the database work move off the main thread, where Volley
                        // delivers responses, onto AsyncTask's shared pool.
                        new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                if(signUpListener != null){
                    // Passes the errorMsg field as it stands, and only a parse ever sets it. On an
                    // instance that has not parsed a reply it is null, while the toast shows
                    // Volley's own message.
                    signUpListener.SignUpCheck(false,errorMsg,false);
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

        // Each attempt waits up to 30000 ms, with Volley's default retry count and backoff
        // multiplier.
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
            // Opened before parsing so processDataObject runs with the database open. The finally
            // block closes it on both the normal and the JSONException path.
            myDB.open();

            try {
                JSONObject jsonObject = new JSONObject(responseString);
                // An error of 0 means success with a "data" object. Any other value means
                // "errorMsg" holds the reason, and a missing key throws into the catch.
                int error = jsonObject.getInt("error");
                if(error == 0){
                    JSONObject data = jsonObject.getJSONObject("data");
                    // The has() check lets a success reply without a users object still succeed
                    // rather than throw.
                    if(data.has("users") && data.getJSONObject("users") != null) {
                        JSONObject user = data.getJSONObject("users");
                        myPD.processDataObject("users",user);
                    }

                    isSuccess = true;
                }
                else {
                    errorMsg = jsonObject.getString("errorMsg");
                    isSuccess = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON or a missing required key reports the generic server_error
                // resource string.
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
                if(signUpListener != null){
                    // On success errorMsg goes through unchanged. It is null unless an earlier
                    // failure on this instance set it.
                    signUpListener.SignUpCheck(true,errorMsg,false);
                }
            }
            else{
                if(signUpListener != null){
                    signUpListener.SignUpCheck(false,errorMsg,false);
                }
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showLog(String msg){
    }
}
