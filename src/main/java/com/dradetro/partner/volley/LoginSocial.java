/*
 * Posts the caller's login parameters, plus an authentication field, to the social-login endpoint
 * through the app-wide Volley queue, then parses the JSON reply on a thread-pool AsyncTask. On
 * success the "users" object goes to ProcessData, and its token, id and phone are saved to the
 * "parking_partner" preferences. Any non-empty "vehicles" and "parkingspots" arrays are passed to
 * ProcessData with the column names of the matching local tables. Results reach the caller through
 * signUpListener, which is read only when results arrive. Error code 2 is routed to
 * SignUpWithoutPhone instead of SignUpCheck.
 */
package com.dradetro.partner.volley;

import android.annotation.SuppressLint;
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
import com.dradetro.partner.listener.SignUpListener;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginSocial {

    private ProcessData myPD;
    private MyDatabaseManager myDB;
    private SharedPreferences sharedPreferences;
    private String TAG = "login";
    /**
     * Optional callback; every notification below checks it for null, so leaving it unset drops
     * the result silently.
     */
    public SignUpListener signUpListener;
    private String URL;
    private Context context;
    /**
     * Caller-owned map that getParams mutates by adding the authentication entry, so the caller's
     * map holds that key after the request is built.
     */
    private HashMap<String, String> params;
    /**
     * Stays null unless a server reply carried an errorMsg or parsing failed, so callbacks may
     * receive null.
     */
    private String errorMsg;

    /**
     * Set in doInBackground when the server returns error 2, so that onPostExecute skips
     * SignUpCheck after SignUpWithoutPhone has already fired. Once set, it stays true for this
     * instance.
     */
    private  boolean signupWithPhone=false;

    public LoginSocial(Context context, HashMap<String, String> params) {
        this.context = context;
        this.params = params;
        URL = "https://api.lotservice.example/api/v1/fblogin";
        myDB = MyDatabaseManager.getInstance(context);
        myPD = ProcessData.getInstance(context);
        sharedPreferences = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
    }

    public void parseData() {

        // Volley delivers both listeners on the main thread, so parsing and database writes are
        // moved off it into ProcessJSON.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showLog(TAG + " : " + response);
                // executeOnExecutor with the thread pool lets this parse run alongside other
                // AsyncTasks instead of queuing behind them on the default serial executor.
                new LoginSocial.ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                // A network failure reports false with whatever errorMsg and signupWithPhone
                // currently hold, which are null and false on a first call.
                if (signUpListener != null)
                    signUpListener.SignUpCheck(false, errorMsg, signupWithPhone);

                Toast.makeText(context, "Check Internet connection", Toast.LENGTH_LONG).show();
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                // put replaces any earlier value, so building the body more than once does not
                // duplicate the key.
                params.put("authentication", "YOUR_API_AUTH_KEY");
                showLog("Params: " + params.toString());
                return params;
            }

        };

        // The timeout starts at 30000 ms with one retry and the default backoff multiplier of 1,
        // so the retry's timeout grows to 30000 + 30000 × 1 = 60000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        App.getInstance().addToRequestQueue(stringRequest, TAG);
    }

    /**
     * Inner, non-static task so it can use the outer myDB, myPD, sharedPreferences, errorMsg and
     * signupWithPhone. The lint suppression covers the implicit reference to LoginSocial that it
     * holds.
     */
    @SuppressLint("StaticFieldLeak")
    private class ProcessJSON extends AsyncTask<String, String, Boolean> {

        String responseString = "";

        ProcessJSON(String str) {
            responseString = str;
        }

        @Override
        protected Boolean doInBackground(String... param) {

            // The database stays open for the whole parse and is closed in finally, so every exit,
            // including an exception, closes it.
            myDB.open();

            JSONObject jsonObjectMain;
            JSONObject jsonObjectData;
            JSONObject jsonObjectUser;
            JSONArray jsonArrayData;
            boolean jsonResult = false;

            try {

                jsonObjectMain = new JSONObject(responseString);
                // A missing or non-numeric "error" throws JSONException, which the catch reports
                // as "JSON Error".
                int error = jsonObjectMain.getInt("error");

                if (error == 0) {

                    jsonObjectData = jsonObjectMain.getJSONObject("data");

                    if (jsonObjectData.has("users") && jsonObjectData.getJSONObject("users") != null) {
                        jsonObjectUser = jsonObjectData.getJSONObject("users");
                        myPD.processDataObject("users", jsonObjectUser);

                        // Each key is written in its own apply(). If a later field is missing, or
                        // the id is not numeric, the keys already written stay saved while the
                        // catch reports failure.
                        sharedPreferences.edit().putString("api_token", jsonObjectUser.getString("api_token")).apply();
                        // The id arrives as a string: "42" is stored as 42, while "abc" throws
                        // NumberFormatException, which is caught below.
                        sharedPreferences.edit().putInt("user_id", Integer.parseInt(jsonObjectUser.getString("id"))).apply();
                        sharedPreferences.edit().putString("phone", jsonObjectUser.getString("phone")).apply();
                        sharedPreferences.edit().putString("login_type", "social").apply();
                    }

                    /*
                     **********************************************Vehicles Data********************************************************
                     */
                    if (jsonObjectData.has("vehicles") && jsonObjectData.get("vehicles") != null) {
                        jsonArrayData = jsonObjectData.getJSONArray("vehicles");


                        // An empty array skips the table lookup, so local vehicle rows are left as
                        // they are.
                        if (jsonArrayData.length() > 0) {

                            boolean isTableExists = myDB.isTableExists("vehicles");

                            // Rows go through only when the local table exists. columnNames stays
                            // null if no cursor comes back.
                            if (isTableExists) {
                                Cursor c = myDB.getColumnNames("vehicles");
                                ArrayList<String> columnNames = null;

                                if (c != null) {
                                    String[] names = c.getColumnNames();
                                    columnNames = new ArrayList<>(Arrays.asList(names));
                                    c.close();
                                }

                                // columnNames may still be null here, and ProcessData receives it
                                // as is.
                                myPD.processDataArray("vehicles", columnNames, jsonArrayData);

                            }

                        }
                    }

                    // Follows the same path as vehicles: a non-empty array and an existing table,
                    // then column names from a cursor, then ProcessData.
                    if (jsonObjectData.has("parkingspots") && jsonObjectData.get("parkingspots") != null) {
                        jsonArrayData = jsonObjectData.getJSONArray("parkingspots");

                        if (jsonArrayData.length() > 0) {

                            boolean isTableExists = myDB.isTableExists("parkingspots");

                            if (isTableExists) {
                                Cursor c = myDB.getColumnNames("parkingspots");
                                ArrayList<String> columnNames = null;

                                if (c != null) {
                                    String[] names = c.getColumnNames();
                                    columnNames = new ArrayList<>(Arrays.asList(names));
                                    c.close();
                                }

                                myPD.processDataArray("parkingspots", columnNames, jsonArrayData);

                            }

                        }
                    }
                    // Set only after every section has finished; any exception before this point
                    // leaves the result false.
                    jsonResult = true;
                } else {
                    // error 2: the account still needs a phone number
                    if (error==2){
                        if (signUpListener!=null){
                            signupWithPhone=true;
                            // This call runs on the background thread, unlike SignUpCheck, which
                            // runs from onPostExecute on the main thread. errorMsg here is
                            // whatever an earlier reply left, possibly null.
                            signUpListener.SignUpWithoutPhone(true, errorMsg);
                        }
                    }else {
                        // For any other non-zero code the server message is read. If "errorMsg" is
                        // absent, getString throws and the catch sets "JSON Error".
                        errorMsg = jsonObjectMain.getString("errorMsg");
                    }

                    jsonResult = false;
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                errorMsg = "JSON Error";
                jsonResult = false;
            } finally {
                myDB.close();
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // With the phone flag clear, success gives SignUpCheck(true) and failure gives
            // SignUpCheck(false). With the flag set, nothing is sent here.
            if (result && !signupWithPhone) {
                if (signUpListener != null)
                    signUpListener.SignUpCheck(true, errorMsg, signupWithPhone);
            } else {
                if (!signupWithPhone){
                    if (signUpListener != null)
                        signUpListener.SignUpCheck(false, errorMsg, signupWithPhone);
                }
            }
        }
    }

    /**
     * Logging hook; messages are discarded.
     *
     * @param msg Message to be logged
     */
    private void showLog(String msg) {
    }
}
