/*
 * Fetches booking-related records from the backend, writes each non-empty array into the local
 * SQLite table of the same name, then saves the server's time stamp for the current user.
 * parseData builds a Volley POST whose form body is read from shared preferences at send time. The
 * response string goes to the inner ProcessJSON task, which parses and stores it on a pool thread
 * and then reports to dataSendListener on the main thread. The singleton's is_sync_running flag is
 * set before the request is queued and cleared only in the error callback or after ProcessJSON
 * finishes, so a parseData call in that window returns without doing anything.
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

public class GetBookingListSync {
    /**
     * One shared instance for the whole process; it keeps the Context from the first getInstance
     * call, and later calls with a different Context get the same object back.
     */
    private static GetBookingListSync instance;
    private Context context;
    private String TAG;
    private String URL;
    private ProcessData myPD;
    private MyDatabaseManager myDB;
    private SharedPreferences sharedPreferences;

    /**
     * Busy flag: true from queuing the request until either the Volley error callback or
     * onPostExecute clears it; parseData does nothing while it is true.
     */
    private Boolean is_sync_running = false;
    /**
     * Public so callers assign it directly; every callback checks it for null, so leaving it unset
     * drops the result. As a field of the singleton, assigning it replaces whichever listener was
     * set before.
     */
    public DataSendListener dataSendListener;
    /**
     * error and errorMsg are written by ProcessJSON on the worker thread and read in
     * onPostExecute; as fields they keep their values from one sync until a later parse overwrites
     * them.
     */
    private int error;
    private String errorMsg;
    /**
     * Captured at the start of each parseData so the saved time stamp key belongs to the user
     * signed in when the request went out; 0 when no user_id is stored.
     */
    private int userId = 0;
    /**
     * Tells the listener whether the booking array had at least one row; only the booking section
     * sets it, so a response with an empty booking array but five vehicles still reports false.
     */
    private boolean refreshed = false;

    private GetBookingListSync(Context context) {
        this.context = context;
        myDB = MyDatabaseManager.getInstance(context);
        myPD = ProcessData.getInstance(context);
        sharedPreferences = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
    }

    /**
     * synchronized so two threads calling it at once cannot create two instances.
     */
    public static synchronized GetBookingListSync getInstance(Context context) {
        if (instance == null) {
            instance = new GetBookingListSync(context);
        }
        return instance;
    }

    /**
     * param is the path appended to the API base and doubles as the request tag, so the same
     * object can fetch from whichever endpoint the caller names.
     */
    public void parseData(final String param) {
        if (is_sync_running) {
            return;
        }
        // Read here, before the request is sent, rather than when the response arrives.
        userId = sharedPreferences.getInt("user_id", 0);
        URL = "https://backend.example/api/v1/" + param;
        TAG = param;
        // Volley delivers onResponse on the main thread, so the body is handed straight to
        // ProcessJSON to keep parsing and database work off it.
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
                // Clearing the flag here is what lets a later parseData run after a network
                // failure; without it every later call would return early.
                is_sync_running = false;
                if (dataSendListener != null) {
                    // Reports AppGlobal.VOLLEY_ERROR together with errorMsg as it stands, which
                    // only an earlier failed parse sets (null if none has failed yet).
                    dataSendListener.Failed(AppGlobal.VOLLEY_ERROR, errorMsg);
                }
                Toast.makeText(context, context.getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("authentication", "MP.online.app");
                params.put("api_token", sharedPreferences.getString("api_token", ""));
                showLog("Params:" + params.toString());

                return params;
            }

        };
        // Set only after the request object is built, just before queuing; the check above and
        // this line both run on the calling thread.
        is_sync_running = true;
        // 30000 ms initial timeout, one retry, backoff multiplier 1; Volley grows the timeout by
        // timeout times multiplier per retry, so the retry waits 30000 + 30000 × 1 = 60000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1));
        App.getInstance().addToRequestQueue(request, TAG);
    }

    // Logging is disabled.
    private void showLog(String log) {
    }

    /**
     * Parses one response string and writes its arrays into the database on a pool thread, then
     * reports on the main thread; one instance is created and run per response.
     */
    private class ProcessJSON extends AsyncTask<String, String, Boolean> {
        String responseString = "";

        ProcessJSON(String response) {
            responseString = response;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The database is opened before any parsing and closed in the finally block, so it is
            // closed on success, on a server error code and on a parse failure alike.
            myDB.open();
            boolean is_success = false;
            // Reset per run so a true from an earlier sync does not leak into this result.
            refreshed = false;
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                // getInt throws JSONException if "error" is missing or not a number, which lands
                // in the catch and fails the sync with JSON_PARSE_ERROR.
                error = jsonObj.getInt("error");
                if (error == 0) {
                    JSONObject data = jsonObj.getJSONObject("data");
                    if (data != null) {
                        // Read before any array is handled; if "time" is missing, getString throws
                        // before any table is written and the whole response counts as a parse
                        // failure.
                        String timeString = jsonObj.getString("time");
                        // Each section below follows the same pattern: skip when its array is
                        // empty or the local table does not exist, otherwise read the table's
                        // column names and pass them with the array to processDataArray.
                        if (data.has("booking") && data.get("booking") != null) {
                            JSONArray jsonArray = data.getJSONArray("booking");
                            if (jsonArray.length() > 0) {
                                boolean is_booking_table_exists = myDB.isTableExists("booking");
                                // Set as soon as the booking array is non-empty, even when the
                                // booking table is absent and nothing is written.
                                refreshed = true;
                                if (is_booking_table_exists) {
                                    ArrayList<String> BookingTableColumnList = null;
                                    // The column list stays null if getColumnNames returns no
                                    // cursor, and processDataArray is still called with that null
                                    // list.
                                    Cursor cursor = myDB.getColumnNames("booking");
                                    if (cursor != null) {
                                        String[] colnames = cursor.getColumnNames();
                                        BookingTableColumnList = new ArrayList<>(Arrays.asList(colnames));
                                        cursor.close();
                                    }
                                    myPD.processDataArray("booking", BookingTableColumnList, jsonArray);
                                    showLog("jsonArray: " + jsonArray);
                                }

                            }
                        }

                        if (data.has("parkingspots") && data.get("parkingspots") != null) {
                            JSONArray jsonArray = data.getJSONArray("parkingspots");
                            if (jsonArray.length() > 0) {
                                boolean is_parkingspots_table_exists = myDB.isTableExists("parkingspots");
                                if (is_parkingspots_table_exists) {
                                    ArrayList<String> ParkingSpotsTableColumnList = null;
                                    Cursor cursor = myDB.getColumnNames("parkingspots");
                                    if (cursor != null) {
                                        String[] colnames = cursor.getColumnNames();
                                        ParkingSpotsTableColumnList = new ArrayList<>(Arrays.asList(colnames));
                                        cursor.close();
                                    }
                                    myPD.processDataArray("parkingspots", ParkingSpotsTableColumnList, jsonArray);
                                    showLog("jsonArray: " + jsonArray);
                                }

                            }
                        }

                        if (data.has("vehicles") && data.get("vehicles") != null) {
                            JSONArray jsonArray = data.getJSONArray("vehicles");
                            if (jsonArray.length() > 0) {
                                boolean is_vehicles_table_exists = myDB.isTableExists("vehicles");
                                if (is_vehicles_table_exists) {
                                    ArrayList<String> VehiclesTableColumnList = null;
                                    Cursor cursor = myDB.getColumnNames("vehicles");
                                    if (cursor != null) {
                                        String[] colnames = cursor.getColumnNames();
                                        VehiclesTableColumnList = new ArrayList<>(Arrays.asList(colnames));
                                        cursor.close();
                                    }
                                    myPD.processDataArray("vehicles", VehiclesTableColumnList, jsonArray);
                                    showLog("jsonArray: " + jsonArray);
                                }

                            }
                        }

                        if (data.has("users") && data.get("users") != null) {
                            JSONArray jsonArray = data.getJSONArray("users");
                            if (jsonArray.length() > 0) {
                                boolean is_users_table_exists = myDB.isTableExists("users");
                                if (is_users_table_exists) {
                                    ArrayList<String> UsersTableColumnList = null;
                                    Cursor cursor = myDB.getColumnNames("users");
                                    if (cursor != null) {
                                        String[] colnames = cursor.getColumnNames();
                                        UsersTableColumnList = new ArrayList<>(Arrays.asList(colnames));
                                        cursor.close();
                                    }
                                    myPD.processDataArray("users", UsersTableColumnList, jsonArray);
                                    showLog("jsonArray: " + jsonArray);
                                }

                            }
                        }

                        if (data.has("user_vehicle") && data.get("user_vehicle") != null) {
                            JSONArray jsonArray = data.getJSONArray("user_vehicle");
                            if (jsonArray.length() > 0) {
                                boolean is_user_vehicle_table_exists = myDB.isTableExists("user_vehicle");
                                if (is_user_vehicle_table_exists) {
                                    ArrayList<String> UserVehicleTableColumnList = null;
                                    Cursor cursor = myDB.getColumnNames("user_vehicle");
                                    if (cursor != null) {
                                        String[] colnames = cursor.getColumnNames();
                                        UserVehicleTableColumnList = new ArrayList<>(Arrays.asList(colnames));
                                        cursor.close();
                                    }
                                    myPD.processDataArray("user_vehicle", UserVehicleTableColumnList, jsonArray);
                                    showLog("jsonArray: " + jsonArray);
                                }
                            }

                        }
                        if (data.has("parkingspot_stuff") && data.get("parkingspot_stuff") != null) {
                            JSONArray jsonArray = data.getJSONArray("parkingspot_stuff");
                            if (jsonArray.length() > 0) {
                                boolean is_parkingspot_stuff_table_exists = myDB.isTableExists("parkingspot_stuff");
                                if (is_parkingspot_stuff_table_exists) {
                                    ArrayList<String> ParkingspotStuffTableColumnList = null;
                                    Cursor cursor = myDB.getColumnNames("parkingspot_stuff");
                                    if (cursor != null) {
                                        String[] colnames = cursor.getColumnNames();
                                        ParkingspotStuffTableColumnList = new ArrayList<>(Arrays.asList(colnames));
                                        cursor.close();
                                    }
                                    myPD.processDataArray("parkingspot_stuff", ParkingspotStuffTableColumnList, jsonArray);
                                    showLog("jsonArray: " + jsonArray);
                                }
                            }

                        }

                        // A JSON null read with getString comes back as the text null, so that
                        // string counts as no time stamp; otherwise the value is saved under a
                        // per-user key, e.g. user 42 gets booking_list_time_42.
                        if (timeString != null && !timeString.equals("null")) {
                            sharedPreferences.edit().putString("booking_list_time_" + userId, timeString).apply();
                        }
                    }
                    // Success only means error was 0 and parsing finished; it does not depend on
                    // any array having rows.
                    is_success = true;
                } else {
                    // Non-zero error: the server's own message is kept for the Toast and listener,
                    // and error keeps the server's code.
                    errorMsg = jsonObj.getString("errorMsg");
                }
            } catch (final JSONException e) {
                e.printStackTrace();
                // Parse failures replace the server's code with AppGlobal.JSON_PARSE_ERROR and use
                // a generic message.
                errorMsg = context.getResources().getString(R.string.server_error);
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
            // Cleared last, after the listener has run, so a parseData call made from inside the
            // listener is ignored.
            is_sync_running = false;
        }
    }
}
