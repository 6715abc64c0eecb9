/*
 * Downloads shared reference tables from the server and copies each into the local database. One
 * shared instance sends a single POST. The response is parsed off the main thread by ProcessJSON,
 * which, for each of thirteen known keys, reads that local table's column names and passes them
 * with the rows to ProcessData. The is_sync_running flag is set when the request is queued and
 * cleared either by the network error handler or after parsing finishes. Any parseData call in
 * between is ignored.
 */
package com.dradetro.partner.volley;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dradetro.partner.App;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonSync {
    /**
     * Created by the first getInstance call and kept from then on, together with the context
     * passed to that first call.
     */
    private static CommonSync instance = null;
    private Context context;
    private String TAG = "common_sync", URL;
    private ProcessData myPD;
    private MyDatabaseManager myDB;
    /**
     * True from the moment a request is queued until syncDone runs; parseData returns early while
     * it holds.
     */
    private Boolean is_sync_running = false;

    private CommonSync(Context context) {
        this.context = context;
        this.URL = "https://app.partnerhub.example/api/v1/commonSync";
        // Both helpers come from their own getInstance calls, so this class shares them with any
        // other code that uses those instances.
        myDB = MyDatabaseManager.getInstance(context);
        myPD = ProcessData.getInstance(context);
    }

    // static method to create instance of Singleton class
    public static CommonSync getInstance(Context context) {
        // The first call creates the instance. Every later call returns that same object, whatever
        // context it passes.
        if (instance == null)
            instance = new CommonSync(context);
        return instance;
    }

    public void parseData() {
        // A call made while a sync is in flight is dropped rather than queued, so at most one
        // request and one parse run at a time.
        if (is_sync_running)
            return;

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showLog(TAG + " : " + response);
                        // Parsing and database writes run on the thread pool so this callback
                        // returns at once. The flag is cleared later, in
                        // ProcessJSON.onPostExecute, not here.
                        new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                // Clearing the flag on failure lets a later parseData call try again; without it
                // every later call would return early.
                syncDone();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // A new map is built on each call and holds only the authentication key.
                Map<String, String> params = new HashMap<>();
                params.put("authentication", "YOUR_AUTHENTICATION_KEY");
                showLog("params:" + params.toString());
                return params;
            }
        };
        // Set before the request is queued, so a repeat call from the same thread returns early
        // even before any response arrives.
        is_sync_running = true;
        // Initial timeout 30000 ms, one retry, multiplier 1. The retry's timeout grows by 30000 ×
        // 1 to 60000 ms, so a request can wait about 90 seconds in all before the error listener
        // runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        // Add the request to the RequestQueue.
        App.getInstance().addToRequestQueue(stringRequest, TAG);
    }

    /**
     * The body is empty, so the strings passed in by callers are built and then discarded.
     */
    private void showLog(String message) {

    }

    /**
     * An inner class, so it uses the outer instance's myDB, myPD and syncDone. It is created with
     * the raw response body and ignores the execute arguments.
     */
    private class ProcessJSON extends AsyncTask<String, String, Boolean> {
        String responseString = "";

        ProcessJSON(String response) {
            responseString = response;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Opened before the try and closed in finally, so the database is closed even when
            // parsing throws.
            myDB.open();
            try {
                JSONObject obj = new JSONObject(responseString);
                // getInt throws JSONException when "error" is missing or not numeric, and the
                // catch then skips every table. Only the value 0 leads to any writes.
                int error = obj.getInt("error");
                if (error == 0) {
                    JSONObject dataObj = obj.getJSONObject("data");

                    // Each block below repeats this pattern for one table. A value that is not an
                    // array makes getJSONArray throw. Because the single catch wraps all blocks,
                    // that table and every later one are skipped, while tables handled earlier
                    // stay written. The block order therefore decides what survives a malformed
                    // key.
                    if (dataObj.has("vehiclebrands") && dataObj.get("vehiclebrands") != null) {
                        JSONArray dataArr = dataObj.getJSONArray("vehiclebrands");
                        // An empty array, or a table missing from the local database, leaves that
                        // table untouched.
                        if (dataArr.length() > 0 && myDB.isTableExists("vehiclebrands")) {
                            ArrayList<String> columnNames = null;
                            // The cursor is used only for its column names. If it is null,
                            // columnNames stays null and is passed on as null.
                            Cursor c = myDB.getColumnNames("vehiclebrands");
                            if (c != null) {
                                String[] names = c.getColumnNames();
                                columnNames = new ArrayList<>(Arrays.asList(names));
                                // Closed before processDataArray runs, so the cursor is not held
                                // during the writes.
                                c.close();
                            }
                            // ProcessData receives the table name, the local column list and the
                            // server rows, and does the actual writing.
                            myPD.processDataArray("vehiclebrands", columnNames, dataArr);
                        }
                    }

                    if (dataObj.has("vehiclemodels") && dataObj.get("vehiclemodels") != null) {
                        JSONArray dataArr = dataObj.getJSONArray("vehiclemodels");
                        if (dataArr.length() > 0 && myDB.isTableExists("vehiclemodels")) {
                            ArrayList<String> columnNames = null;
                            Cursor c = myDB.getColumnNames("vehiclemodels");
                            if (c != null) {
                                String[] names = c.getColumnNames();
                                columnNames = new ArrayList<>(Arrays.asList(names));
                                c.close();
                            }
                            myPD.processDataArray("vehiclemodels", columnNames, dataArr);
                        }
                    }

                    if (dataObj.has("districts") && dataObj.get("districts") != null) {
                        JSONArray dataArr = dataObj.getJSONArray("districts");
                        if (dataArr.length() > 0 && myDB.isTableExists("districts")) {
                            ArrayList<String> columnNames = null;
                            Cursor c = myDB.getColumnNames("districts");
                            if (c != null) {
                                String[] names = c.getColumnNames();
                                columnNames = new ArrayList<>(Arrays.asList(names));
                                c.close();
                            }
                            myPD.processDataArray("districts", columnNames, dataArr);
                        }
                    }

                    if (dataObj.has("areas") && dataObj.get("areas") != null) {
                        JSONArray dataArr = dataObj.getJSONArray("areas");
                        if (dataArr.length() > 0 && myDB.isTableExists("areas")) {
                            ArrayList<String> columnNames = null;
                            Cursor c = myDB.getColumnNames("areas");
                            if (c != null) {
                                String[] names = c.getColumnNames();
                                columnNames = new ArrayList<>(Arrays.asList(names));
                                c.close();
                            }
                            myPD.processDataArray("areas", columnNames, dataArr);
                        }
                    }

                    if (dataObj.has("regions") && dataObj.get("regions") != null) {
                        JSONArray dataArr = dataObj.getJSONArray("regions");
                        if (dataArr.length() > 0 && myDB.isTableExists("regions")) {
                            ArrayList<String> columnNames = null;
                            Cursor c = myDB.getColumnNames("regions");
                            if (c != null) {
                                String[] names = c.getColumnNames();
                                columnNames = new ArrayList<>(Arrays.asList(names));
                                c.close();
                            }
                            myPD.processDataArray("regions", columnNames, dataArr);
                        }
                    }

                    if (dataObj.has("discountoffers") && dataObj.get("discountoffers") != null) {
                        JSONArray dataArr = dataObj.getJSONArray("discountoffers");
                        if (dataArr.length() > 0 && myDB.isTableExists("discountoffers")) {
                            ArrayList<String> columnNames = null;
                            Cursor c = myDB.getColumnNames("discountoffers");
                            if (c != null) {
                                String[] names = c.getColumnNames();
                                columnNames = new ArrayList<>(Arrays.asList(names));
                                c.close();
                            }
                            myPD.processDataArray("discountoffers", columnNames, dataArr);
                        }
                    }

                    if (dataObj.has("spotfares") && dataObj.get("spotfares") != null) {
                        JSONArray dataArr = dataObj.getJSONArray("spotfares");
                        if (dataArr.length() > 0 && myDB.isTableExists("spotfares")) {
                            ArrayList<String> columnNames = null;
                            Cursor c = myDB.getColumnNames("spotfares");
                            if (c != null) {
                                String[] names = c.getColumnNames();
                                columnNames = new ArrayList<>(Arrays.asList(names));
                                c.close();
                            }
                            myPD.processDataArray("spotfares", columnNames, dataArr);
                        }
                    }

                    if (dataObj.has("vehicletypes") && dataObj.get("vehicletypes") != null) {
                        JSONArray dataArr = dataObj.getJSONArray("vehicletypes");
                        if (dataArr.length() > 0 && myDB.isTableExists("vehicletypes")) {
                            ArrayList<String> columnNames = null;
                            Cursor c = myDB.getColumnNames("vehicletypes");
                            if (c != null) {
                                String[] names = c.getColumnNames();
                                columnNames = new ArrayList<>(Arrays.asList(names));
                                c.close();
                            }
                            myPD.processDataArray("vehicletypes", columnNames, dataArr);
                        }
                    }

                    if (dataObj.has("usertypes") && dataObj.get("usertypes") != null) {
                        JSONArray dataArr = dataObj.getJSONArray("usertypes");
                        if (dataArr.length() > 0 && myDB.isTableExists("usertypes")) {
                            ArrayList<String> columnNames = null;
                            Cursor c = myDB.getColumnNames("usertypes");
                            if (c != null) {
                                String[] names = c.getColumnNames();
                                columnNames = new ArrayList<>(Arrays.asList(names));
                                c.close();
                            }
                            myPD.processDataArray("usertypes", columnNames, dataArr);
                        }
                    }

                    if (dataObj.has("spotrates") && dataObj.get("spotrates") != null) {
                        JSONArray dataArr = dataObj.getJSONArray("spotrates");
                        if (dataArr.length() > 0 && myDB.isTableExists("spotrates")) {
                            ArrayList<String> columnNames = null;
                            Cursor c = myDB.getColumnNames("spotrates");
                            if (c != null) {
                                String[] names = c.getColumnNames();
                                columnNames = new ArrayList<>(Arrays.asList(names));
                                c.close();
                            }
                            myPD.processDataArray("spotrates", columnNames, dataArr);
                        }
                    }

                    if (dataObj.has("booking_status") && dataObj.get("booking_status") != null) {
                        JSONArray dataArr = dataObj.getJSONArray("booking_status");
                        if (dataArr.length() > 0 && myDB.isTableExists("booking_status")) {
                            ArrayList<String> columnNames = null;
                            Cursor c = myDB.getColumnNames("booking_status");
                            if (c != null) {
                                String[] names = c.getColumnNames();
                                columnNames = new ArrayList<>(Arrays.asList(names));
                                c.close();
                            }
                            myPD.processDataArray("booking_status", columnNames, dataArr);
                        }
                    }


                    if (dataObj.has("weekdays") && dataObj.get("weekdays") != null) {
                        JSONArray dataArr = dataObj.getJSONArray("weekdays");
                        if (dataArr.length() > 0 && myDB.isTableExists("weekdays")) {
                            ArrayList<String> columnNames = null;
                            Cursor c = myDB.getColumnNames("weekdays");
                            if (c != null) {
                                String[] names = c.getColumnNames();
                                columnNames = new ArrayList<>(Arrays.asList(names));
                                c.close();
                            }
                            myPD.processDataArray("weekdays", columnNames, dataArr);
                        }
                    }


                    // The last table handled. After it, control goes straight to finally.
                    if (dataObj.has("slots") && dataObj.get("slots") != null) {
                        JSONArray dataArr = dataObj.getJSONArray("slots");
                        if (dataArr.length() > 0 && myDB.isTableExists("slots")) {
                            ArrayList<String> columnNames = null;
                            Cursor c = myDB.getColumnNames("slots");
                            if (c != null) {
                                String[] names = c.getColumnNames();
                                columnNames = new ArrayList<>(Arrays.asList(names));
                                c.close();
                            }
                            myPD.processDataArray("slots", columnNames, dataArr);
                        }
                    }


                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                myDB.close();
            }

            // Always null. onPostExecute ignores the value and only clears the flag.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the main thread after the writes and the close in finally, so a new sync
            // cannot start while the previous one is still writing.
            syncDone();

        }
    }

    /**
     * Called only from the network error listener and from onPostExecute, the two points where a
     * sync ends.
     */
    private void syncDone() {
        is_sync_running = false;
    }
}
