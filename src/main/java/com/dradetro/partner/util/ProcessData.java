/*
 * Writes JSON from the server into local database tables, one row per JSON object, choosing the
 * table by the key under which the object or array sits. Some entry points store an object as a
 * row of a named table. Others walk a root object or array and hand each nested value to the table
 * named by its key. processDataObject and processDataArray call each other recursively, so a
 * parent row is inserted before its children are followed. Every call, nested ones too, opens the
 * shared MyDatabaseManager at its start and closes it in finally.
 */
package com.dradetro.partner.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessData {

    private Context context;
    private MyDatabaseManager myDB;
    /**
     * Single shared instance, built lazily by getInstance; it holds the application context rather
     * than the caller's context.
     */
    private static ProcessData instance = null;

    /**
     * Creates the instance on the first call only; later calls ignore their context argument and
     * return the same object.
     */
    public static ProcessData getInstance(Context context) {
        if (instance == null) {
            instance = new ProcessData(context.getApplicationContext());
        }
        return instance;
    }

    private ProcessData(Context c) {
        myDB = MyDatabaseManager.getInstance(c);
        this.context = c;
    }

    /**
     * Works like processDataObject(String, JSONObject), except that a nested object or array whose
     * key equals skipString is not followed as a child table. Instead it is stored as its JSON
     * text in this row. For example, with skipString "day_of_week" a value [1,3] is put as the
     * string "[1,3]". Unlike scalar keys, that value is put without checking that the table has
     * such a column.
     */
    public void processDataObjectWithJsonString(String tableName, JSONObject obj, String skipString) {
        // can also skip nested JSONObject
        try {
            myDB.open();
            // When the table does not exist, nothing is written and no nested value is followed.
            if (myDB.isTableExists(tableName)) {
                // The cursor is read only for its column names, which become the list of keys
                // allowed into the row; it is closed right after.
                Cursor c = myDB.getColumnNames(tableName);
                List<String> columnNames = null;
                if (c != null) {
                    columnNames = new ArrayList<>(Arrays.asList(c.getColumnNames()));
                    c.close();
                }
                ContentValues values = new ContentValues();
                List<String> nestedTableNames = new ArrayList<>();
                // Keys are visited in the order obj.keys() yields them. The loop splits them into
                // scalar values for this row and nested keys to follow after the insert.
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (obj.get(key) instanceof JSONObject || obj.get(key) instanceof JSONArray) {
                        if (key.equals(skipString))
                            values.put(key, obj.get(key).toString());
                        else {
                            if (obj.get(key) instanceof JSONObject) {
                                showLog(" Nested JSONObject Table: " + key);
                            } else if (obj.get(key) instanceof JSONArray) {
                                showLog(" Nested JSONArray Table: " + key);
                            }
                            // Each nested key is followed after the row is inserted.
                            nestedTableNames.add(key);
                        }
                    } else {
                        // Numbers and booleans are stored as their string form, and JSON null as
                        // NULL. Keys without a matching column are dropped, and every key is
                        // dropped when no cursor came back.
                        String value = obj.isNull(key) ? null : obj.getString(key);
                        if (columnNames != null && columnNames.contains(key))
                            values.put(key, value);
                    }
                }
                // A row carrying an id goes through the four-argument insertData with the id
                // column and its value; a row without one uses the plain insert. Example:
                // {"id":5,"name":"A","tags":[...]} with columns id and name gives values {id:"5",
                // name:"A"}, inserted with id "5", and only then is tags followed.
                if (values.containsKey("id"))
                    myDB.insertData(values, tableName, "id", values.getAsString("id"));
                else
                    myDB.insertData(values, tableName);
                // Children are handled only after the parent row is inserted, and an empty key is
                // never followed.
                for (String nestedTableName : nestedTableNames) {
                    if (nestedTableName.length() > 0 && obj.get(nestedTableName) instanceof JSONObject) {
                        // this is nested json object, pass it to method processDataObject
                        JSONObject nested = obj.getJSONObject(nestedTableName);
                        // The child's own table existence is checked inside processDataObject, not
                        // here.
                        processDataObject(nestedTableName, nested);
                    } else if (nestedTableName.length() > 0 && obj.get(nestedTableName) instanceof JSONArray) {
                        // this is nested json array, pass it to method {@link processDataArray}
                        JSONArray nestedArray = obj.getJSONArray(nestedTableName);
                        // An empty array is skipped. A non-empty array is stored only when a table
                        // of that name exists, and its columns are looked up here and passed down.
                        if (nestedArray.length() > 0) {
                            //check table exist, only then process data
                            if (myDB.isTableExists(nestedTableName)) {
                                columnNames = null;
                                c = myDB.getColumnNames(nestedTableName);
                                if (c != null) {
                                    columnNames = new ArrayList<>(Arrays.asList(c.getColumnNames()));
                                    c.close();
                                }
                                processDataArray(nestedTableName, columnNames, nestedArray);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException from get, getString or getJSONObject stops the rest of this object;
            // rows inserted before it are not removed by this code.
            e.printStackTrace();
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            // Runs on success and failure alike, so the open at the start of this call is always
            // paired with this close.
            myDB.close();
        }
    }

    /**
     * Stores obj as one row of tableName, then follows each nested object or array. Every nested
     * value is treated as a child table.
     */
    public void processDataObject(String tableName, JSONObject obj) {
        try {
            myDB.open();
            if (myDB.isTableExists(tableName)) {
                Cursor c = myDB.getColumnNames(tableName);
                List<String> columnNames = null;
                if (c != null) {
                    columnNames = new ArrayList<>(Arrays.asList(c.getColumnNames()));
                    c.close();
                }
                ContentValues values = new ContentValues();
                List<String> nestedTableNames = new ArrayList<>();
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // No key is exempt here: every nested object or array is queued as a child
                    // table.
                    if (obj.get(key) instanceof JSONObject || obj.get(key) instanceof JSONArray) {
                        if (obj.get(key) instanceof JSONObject) {
                            showLog(" Nested JSONObject Table: " + key);
                        } else if (obj.get(key) instanceof JSONArray) {
                            showLog(" Nested JSONArray Table: " + key);
                        }
                        nestedTableNames.add(key);
                    } else {
                        String value = obj.isNull(key) ? null : obj.getString(key);
                        // With a null column list, values stays empty, and insertData is still
                        // called below with no columns set.
                        if (columnNames != null && columnNames.contains(key))
                            values.put(key, value);
                    }
                }
                if (values.containsKey("id"))
                    myDB.insertData(values, tableName, "id", values.getAsString("id"));
                else
                    myDB.insertData(values, tableName);
                // Nested keys are followed in the order they were met, each child being written
                // before the next sibling.
                for (String nestedTableName : nestedTableNames) {
                    if (nestedTableName.length() > 0 && obj.get(nestedTableName) instanceof JSONObject) {
                        // this is nested json object, pass it to method processDataObject
                        JSONObject nested = obj.getJSONObject(nestedTableName);
                        // Recursion depth follows the nesting depth of the JSON.
                        processDataObject(nestedTableName, nested);
                    } else if (nestedTableName.length() > 0 && obj.get(nestedTableName) instanceof JSONArray) {
                        // this is nested json array, pass it to method {@link processDataArray}
                        JSONArray nestedArray = obj.getJSONArray(nestedTableName);
                        if (nestedArray.length() > 0) {
                            //check table exist, only then process data
                            if (myDB.isTableExists(nestedTableName)) {
                                columnNames = null;
                                c = myDB.getColumnNames(nestedTableName);
                                if (c != null) {
                                    columnNames = new ArrayList<>(Arrays.asList(c.getColumnNames()));
                                    c.close();
                                }
                                processDataArray(nestedTableName, columnNames, nestedArray);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Unlike processDataArray(String, List, JSONArray), a failure here also shows a toast.
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            myDB.close();
        }
    }

    /**
     * Writes each element as a row of tableName, keeping only keys listed in columns. Each
     * element's nested values are followed before the next element is handled.
     */
    public void processDataArray(String tableName, List<String> columns, JSONArray array) {
        try {
            myDB.open();
            // Each element must be a JSONObject; otherwise getJSONObject throws, and the catch
            // ends the loop, leaving the later elements unprocessed.
            for (int i = 0; i < array.length(); i++) {
                ContentValues values = new ContentValues();
                JSONObject obj = array.getJSONObject(i);
                Iterator<String> keys = obj.keys();
                List<String> nestedTableNames = new ArrayList<>();

                while (keys.hasNext()) {
                    String key = keys.next();
                    if (obj.get(key) instanceof JSONObject || obj.get(key) instanceof JSONArray) {
                        if (obj.get(key) instanceof JSONObject) {
                            showLog(" Nested JSONObject Table: " + key);
                        } else if (obj.get(key) instanceof JSONArray) {
                            showLog(" Nested JSONArray Table: " + key);
                        }
                        nestedTableNames.add(key);
                    } else {
                        String value = obj.isNull(key) ? null : obj.getString(key);
                        // columns comes from the caller, so the table's columns are looked up once
                        // per array rather than once per element.
                        if (columns != null && columns.contains(key))
                            values.put(key, value);
                    }
                }
                // Example: the array [{"id":1},{"id":2}] gives two insertData calls, with ids "1"
                // and "2".
                if (values.containsKey("id"))
                    myDB.insertData(values, tableName, "id", values.getAsString("id"));
                else
                    myDB.insertData(values, tableName);

                for (String nestedTableName : nestedTableNames) {
                    if (nestedTableName.length() > 0 && obj.get(nestedTableName) instanceof JSONObject) {
                        // this is nested json object, pass it to method processDataObject
                        JSONObject nested = obj.getJSONObject(nestedTableName);
                        processDataObject(nestedTableName, nested);
                    } else if (nestedTableName.length() > 0 && obj.get(nestedTableName) instanceof JSONArray) {
                        // this is nested json array, pass it to method {@link processDataArray}
                        JSONArray nestedArray = obj.getJSONArray(nestedTableName);
                        if (nestedArray.length() > 0) {
                            //check table exist, only then process data
                            if (myDB.isTableExists(nestedTableName)) {
                                // A separate cols list keeps the caller's columns unchanged for
                                // the remaining elements of this array.
                                List<String> cols = null;
                                Cursor c = myDB.getColumnNames(nestedTableName);
                                if (c != null) {
                                    cols = new ArrayList<>(Arrays.asList(c.getColumnNames()));
                                    c.close();
                                }
                                processDataArray(nestedTableName, cols, nestedArray);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Only printed; this overload shows no toast.
            e.printStackTrace();
        } finally {
            myDB.close();
        }
    }

    /*
     * Sends every nested array and nested object of the JSONObject
     * to the table of the same name.
     * */
    public void processDataObject(JSONObject obj) {
        try {
            myDB.open();
            Iterator<String> keys = obj.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                // Scalar keys of the root object are ignored, and no row is written for the root
                // itself.
                if (obj.get(key) instanceof JSONArray) {
                    // this is nested json array, pass it to method {@link processDataArray}
                    showLog("Nested Array: " + key);
                    JSONArray nestedArray = obj.getJSONArray(key);
                    if (nestedArray.length() > 0) {
                        //check table exist, only then process data
                        if (myDB.isTableExists(key)) {
                            List<String> cols = null;
                            Cursor c = myDB.getColumnNames(key);
                            if (c != null) {
                                cols = new ArrayList<>(Arrays.asList(c.getColumnNames()));
                                c.close();
                            }
                            processDataArray(key, cols, nestedArray);
                        }
                    }
                } else if (obj.get(key) instanceof JSONObject) {
                    showLog("Nested Object: " + key);
                    // The child call checks its own table existence and opens and closes the
                    // database itself.
                    processDataObject(key, obj.getJSONObject(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            myDB.close();
        }
    }

    /**
     * For each element of a root array, sends every nested array and object to the table of the
     * same name; the elements' scalar values are not stored. Example: [{"spots":[{...}],"n":3}]
     * fills table spots and ignores n.
     */
    public void processDataArray(JSONArray array) {
        try {
            myDB.open();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Iterator<String> keys = obj.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    if (obj.get(key) instanceof JSONArray) {
                        // this is nested json array, pass it to method {@link processDataArray}
                        showLog("Nested Array: " + key);
                        JSONArray nestedArray = obj.getJSONArray(key);
                        if (nestedArray.length() > 0) {
                            //check table exist, only then process data
                            if (myDB.isTableExists(key)) {
                                List<String> cols = null;
                                Cursor c = myDB.getColumnNames(key);
                                if (c != null) {
                                    cols = new ArrayList<>(Arrays.asList(c.getColumnNames()));
                                    c.close();
                                }
                                processDataArray(key, cols, nestedArray);
                            }
                        }
                    } else if (obj.get(key) instanceof JSONObject) {
                        showLog("Nested Object: " + key);
                        processDataObject(key, obj.getJSONObject(key));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            myDB.close();
        }
    }

    /**
     * Logs at error level, and only while AppGlobal.isDebug is set.
     */
    private void showLog(String msg) {
        if (AppGlobal.isDebug)
            Log.e("ProcessData", msg);
    }
}
