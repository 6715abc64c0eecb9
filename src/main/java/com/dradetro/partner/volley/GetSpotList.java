/*
 * Requests the list of parking spots by POST and writes the returned rows into the local
 * parkingspots table. parseData queues a Volley request whose success handler hands the body to
 * ProcessJSON. That task parses the body on a pooled thread, reads the table's current column
 * names, and passes them with the JSON array to ProcessData. It then calls spotListListener on the
 * main thread with true, or with false plus a message and a toast. A network error skips parsing
 * and reports false directly, with an internet-error toast.
 */
package com.dradetro.partner.volley;

import android.content.Context;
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
import com.dradetro.partner.listener.SpotListListener;
import com.dradetro.partner.object.ParkingSpotsObject;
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

public class GetSpotList {
    private String TAG = GetSpotList.class.getSimpleName();
    private Context context;
    private HashMap<String, String> params;
    private String URL;
    private MyDatabaseManager myDB;
    private ProcessData myPD;
    private String errorMsg;
    private int error;
    private ArrayList<ParkingSpotsObject> parkingSpotsObjectsArrayList = new ArrayList<ParkingSpotsObject>();

    /**
     * Assign this before the response arrives; both outcomes go through Success, told apart by its
     * boolean argument.
     */
    public SpotListListener spotListListener;

    public GetSpotList(Context c, HashMap<String, String> p) {
        context = c;
        params = p;
        URL = "https://backend.example/api/v1/parkingspot/spotlist";
        myDB = MyDatabaseManager.getInstance(c);
        myPD = ProcessData.getInstance(c);
    }

    public void parseData() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showLog(TAG + " : " + response);
                new ProcessJSON(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLog("Error: " + error.getMessage());
                if(spotListListener!= null ){
                    spotListListener.Success(false , errorMsg);
                }
                Toast.makeText(context, context.getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // The caller's map is returned as is and becomes the POST form body.
                return params;
            }

        };
        // Same timing as the other requests: 30000 ms for the first try, then one retry at 60000
        // ms with the default multiplier of 1.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        App.getInstance().addToRequestQueue(stringRequest, TAG);

    }

    private void showLog(String s) {
    }

    private class ProcessJSON extends AsyncTask<String, String, Boolean> {
        String responseString = "";

        ProcessJSON(String r) {
            responseString = r;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            myDB.open();
            boolean isSuccess = false;
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                error = jsonObject.getInt("error");
                if (error == 0) {
                    JSONObject dataObject = jsonObject.getJSONObject("data");

                    // get returns JSONObject.NULL rather than null for a JSON null, so that case
                    // passes this test, and getJSONArray then throws into the parse-error branch;
                    // an object instead of an array fails the same way.
                    if (dataObject.has("parkingspots") && dataObject.get("parkingspots") != null) {
                        JSONArray parkingSpots = dataObject.getJSONArray("parkingspots");
                        // An empty array writes nothing yet still counts as success.
                        if (parkingSpots.length() > 0) {
                            ArrayList<String> parkingSpotsColumnList = null;
                            // If the local table does not exist, the rows are dropped and the sync
                            // is still reported as successful.
                            if(myDB.isTableExists("parkingspots")) {

                                // Column names come from the live table schema, so ProcessData
                                // gets the current column set. The cursor is closed right after
                                // reading; if it is null, the list stays null and is passed on as
                                // is.
                                Cursor c = myDB.getColumnNames("parkingspots");
                                if (c != null) {
                                    parkingSpotsColumnList = new ArrayList<>(Arrays.asList(c.getColumnNames()));
                                    c.close();
                                }
                                myPD.processDataArray("parkingspots", parkingSpotsColumnList, parkingSpots);
                            }
                        }
                    }

                    isSuccess = true;
                } else {
                    errorMsg = jsonObject.getString("errorMsg");
                    isSuccess = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed body, a missing required key or a wrong value type all end here,
                // with a generic server-error message and the parse-error code.
                errorMsg = context.getResources().getString(R.string.server_error);
                error = AppGlobal.JSON_PARSE_ERROR;
            } finally {
                myDB.close();
            }

            // isSuccess is set true only after storage finished without a JSONException.
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {

                if (spotListListener != null) {
                    spotListListener.Success(true , errorMsg);
                }
            } else {
                if (spotListListener != null) {
                    spotListListener.Success(false , errorMsg);
                }
                // errorMsg is either the server's own message or the server_error string set in
                // the catch.
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
