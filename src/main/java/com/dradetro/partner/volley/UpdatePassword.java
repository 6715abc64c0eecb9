/*
 * Posts a password change to the change-password endpoint and reports the outcome through a
 * SignUpListener. Each time Volley asks for the body, getParams adds an authentication field and
 * the api_token saved in the "parking_partner" preferences to the caller's map. On an HTTP reply,
 * ProcessJSON parses on a pool thread, passes the returned users object to ProcessData while the
 * database is open, and then calls the listener on the main thread. Failures also raise a toast.
 */
package com.dradetro.partner.volley;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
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

public class UpdatePassword {
    private Context context;
    private String URL;
    private HashMap<String, String> params;
    private String TAG = "UpdatePassword";
    private MyDatabaseManager myDB;
    public SignUpListener signUpListener;
    private ProcessData myPD;
    private String errorMsg;
    /**
     * Opened in the constructor so getParams can read the stored api_token when the request is
     * sent.
     */
    private SharedPreferences sharedPreferences;

    public UpdatePassword(Context context, HashMap<String, String> params){
        this.context = context;
        this.params = params;
        URL = "https://backend.example/api/v1/user/changePassword";
        myPD = ProcessData.getInstance(context);
        this.myDB = MyDatabaseManager.getInstance(context);
        sharedPreferences = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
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
                // The listener and the toast get Volley's message for the failure.
                if(signUpListener != null){
                    signUpListener.SignUpCheck(false,error.getMessage(),false);
                }
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {


            @Override
            protected Map<String, String> getParams() {
                // Writes into the same map the constructor received, so the caller's map gains
                // both keys. Repeated calls overwrite the same two entries.
                params.put("authentication","YOUR_AUTHENTICATION_KEY");
                // If no token was ever stored, the default is null, and that null is what goes
                // into the map.
                params.put("api_token",sharedPreferences.getString("api_token",null));
                showLog(params.toString());
                return params;
            }

        };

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
            // The finally block closes the database after both normal parsing and a caught
            // JSONException.
            myDB.open();

            try {
                JSONObject jsonObject = new JSONObject(responseString);
                // Zero selects the success path. Any other value makes "errorMsg" the reported
                // reason.
                int error = jsonObject.getInt("error");
                if(error == 0){
                    JSONObject data = jsonObject.getJSONObject("data");

                    // Without a has() check, a success reply lacking users throws in
                    // getJSONObject. That lands in the catch, so the caller sees false and the
                    // server_error text.
                    if(data.getJSONObject("users") != null) {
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
                // Replaces any server text with the generic resource string.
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
                    // The message argument is errorMsg as it stands, usually null on a first
                    // success.
                    signUpListener.SignUpCheck(true,errorMsg,false);
                }
            }
            else{
                if(signUpListener != null){
                    signUpListener.SignUpCheck(false,errorMsg,false);
                }
                // For example, {"error":1,"errorMsg":"Wrong password"} produces SignUpCheck(false,
                // "Wrong password", false) and a toast of that text.
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showLog(String msg){
    }
}
