/*
 * Keeps a local SQLite copy of parking-spot, booking, user, vehicle and complaint records plus
 * lookup lists, and turns query rows into the app's object types. A single instance comes from
 * getInstance, and callers must call open before any read or write and pair each open with close.
 * Every query goes through the shared sqLiteDatabase handle that open sets, and a counter keeps
 * that handle alive until the last close. Writes arrive through insertData (update, else insert)
 * and deleteData (delete by a comma-separated id list). Each reader builds a SELECT, copies every
 * cursor row into a new object, and returns a list, a single object or null, a label or "", or a
 * number; SQL errors are logged or printed rather than thrown.
 */
package com.dradetro.partner.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dradetro.partner.object.AreaObject;
import com.dradetro.partner.object.BookingObject;
import com.dradetro.partner.object.ComplainObject;
import com.dradetro.partner.object.DistrictsObject;
import com.dradetro.partner.object.MediasObject;
import com.dradetro.partner.object.MyVehicleListObject;
import com.dradetro.partner.object.ParkingSpotsObject;
import com.dradetro.partner.object.RegionsObject;
import com.dradetro.partner.object.SlotsObject;
import com.dradetro.partner.object.SpotRatesObject;
import com.dradetro.partner.object.UserTypeObject;
import com.dradetro.partner.object.UsersObject;
import com.dradetro.partner.object.WeekDaysObject;

import java.util.ArrayList;

public class MyDatabaseManager {

    /**
     * File name passed to SQLiteOpenHelper. Changing it makes the helper open a different file,
     * which starts with an empty schema instead of keeping the existing rows.
     */
    private final String DatabaseName = "ParkingPartner.sqlite";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. A higher value runs
     * onUpgrade, which drops and recreates every table, so all local rows are lost and must be
     * loaded again. A value lower than the stored one reaches SQLiteOpenHelper's default
     * onDowngrade, which throws.
     */
    private final int DatabaseVersion = 16;

    /**
     * Each table has a name constant, used by queries and by the DROP list in onUpgrade, and a
     * CREATE statement, run by onCreate. A new table needs all three places updated. Columns
     * listed without a type get no type affinity, so SQLite keeps each value in whatever type
     * ContentValues supplied.
     */
    final String VehiclebrandsTable = "vehiclebrands";
    final String CreateVehiclebrandsTable = "CREATE TABLE if not exists vehiclebrands (id INTEGER PRIMARY KEY, name, active INTEGER, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME);";

    final String VehiclemodelsTable = "vehiclemodels";
    final String CreateVehiclemodelsTable = "CREATE TABLE if not exists vehiclemodels (id INTEGER PRIMARY KEY, name, vehiclebrand_id INTEGER, active INTEGER, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME);";

    final String DistrictsTable = "districts";
    final String CreateDistrictsTable = "CREATE TABLE if not exists districts (id INTEGER PRIMARY KEY, name, active INTEGER, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME);";

    final String RegionsTable = "regions";
    final String CreateRegionsTable = "CREATE TABLE if not exists regions (id INTEGER PRIMARY KEY, name, latitude, longitude, district_id INTEGER, active INTEGER, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME);";

    final String AreasTable = "areas";
    final String CreateAreasTable = "CREATE TABLE if not exists areas (id INTEGER PRIMARY KEY, name, latitude, longitude, region_id INTEGER, active INTEGER, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME);";

    final String VehicleTypesTable = "vehicletypes";
    final String CreateVehicleTypesTable = "CREATE TABLE if not exists vehicletypes (id INTEGER PRIMARY KEY, type, desc,active INTEGER, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME);";

    final String UserTypesTable = "usertypes";
    final String CreateUserTypesTable = "CREATE TABLE if not exists usertypes (id INTEGER PRIMARY KEY, type, active INTEGER, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME);";

    final String SpotratesTable = "spotrates";
    final String CreateSpotratesTable = "CREATE TABLE if not exists spotrates (id INTEGER PRIMARY KEY, rate, active INTEGER, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME);";

    final String BookingStatusTable = "booking_status";
    final String CreateBookingStatusTable = "CREATE TABLE if not exists booking_status (id INTEGER PRIMARY KEY, name, active INTEGER, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME);";

    final String WeekDaysTable = "weekdays";
    /**
     * The weekdays table has no active or deleted columns, so getAllWeekDays returns every row
     * with no filter.
     */
    final String CreateWeekDaysTable = "CREATE TABLE if not exists weekdays (id INTEGER PRIMARY KEY, label, sort);";

    final String SlotsTable = "slots";
    final String CreateSlotsTable = "CREATE TABLE if not exists slots (id INTEGER PRIMARY KEY, name, active INTEGER, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME);";

    final String UsersTable = "users";
    final String CreateUsersTable = "CREATE TABLE if not exists users (id INTEGER PRIMARY KEY, name, email,phone, fbid, nid, parent, photo, notification_id INTEGER, drivinglicence, active INTEGER, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME, api_token, referredby_id INTEGER, booking_for_referrer, current_due, available_point, referral_code);";

    final String VehiclesTable = "vehicles";
    final String CreateVehiclesTable = "CREATE TABLE if not exists vehicles (id INTEGER PRIMARY KEY, user_id INTEGER, vehiclebrand_id INTEGER, vehiclemodel_id INTEGER, vehiclemodel_string, color, vehicletype_id INTEGER, reg_no, photo, status,active INTEGER, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME);";

    final String ParkingspotsTable = "parkingspots";
    final String CreateParkingspotsTable = "CREATE TABLE if not exists parkingspots (id INTEGER PRIMARY KEY, name, user_id INTEGER, district_id INTEGER, area_id INTEGER, region_id INTEGER, phone, post_code, address, latitude, longitude, spotrate_id INTEGER, open_at, close_at, restrictions, facilities, reward_point_added, avg_rating, active INTEGER, status, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME, schedules, day_of_week);";

    final String UserTable = "user";
    final String CreateUserTable = "CREATE TABLE if not exists user (id INTEGER PRIMARY KEY, name, email, phone, fbid, nid, parent, photo, drivinglicence, active INTEGER, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME);";

    final String StuffsTable = "stuffs";
    final String CreateStuffsTable = "CREATE TABLE if not exists stuffs (id INTEGER PRIMARY KEY, user_id INTEGER, couser_id INTEGER, usertype_id INTEGER, active INTEGER, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME);";

    final String ParkingSpotStuffTable = "parkingspot_stuff";
    /**
     * Links a parking spot to a user, with copies of name, photo and phone on the link row.
     * parkingspot_id has no declared type, unlike the other id columns.
     */
    final String CreateParkingSpotStuffTable = "CREATE TABLE if not exists parkingspot_stuff (id INTEGER PRIMARY KEY, parkingspot_id, user_id INTEGER, active INTEGER, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME,name, photo, phone);";

    final String MediasTable = "medias";
    final String CreateMediasTable = "CREATE TABLE if not exists medias (id INTEGER PRIMARY KEY, photo, parkingspot_id INTEGER, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME);";

    final String BookingTable = "booking";
    /**
     * parking_date is declared DATE, which gives it NUMERIC affinity in SQLite. Text that does not
     * parse as a number stays text, so the date filters further down compare it as text.
     */
    final String CreateBookingTable = "CREATE TABLE if not exists booking (id INTEGER PRIMARY KEY, parking_date DATE, start_at, end_at, parkingspot_id INTEGER, vehicle_id INTEGER, driver_id INTEGER, user_id INTEGER, total_slot, amount, reward_point, reward_amount, payable_amount, commision_rate, commision_amount, cancel_fee,  paid INTEGER, booking_status_id INTEGER, spot_rating, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME);";

    final String UserVehicleTable = "user_vehicle";
    final String CreateUserVehicleTable = "CREATE TABLE if not exists user_vehicle (id INTEGER PRIMARY KEY, user_id INTEGER, vehicle_id INTEGER, usertype_id INTEGER, active INTEGER, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME);";

    final String ComplainsTable = "complains";
    /**
     * In the queries below, parent = 0 marks a top-level complaint and a non-zero parent is the id
     * of the complaint a row replies to. getChatMessages relies on that link.
     */
    final String CreateComplainsTable = "CREATE TABLE if not exists complains (id INTEGER PRIMARY KEY, title, details, photo, parent INTEGER, user_id INTEGER, admin_id INTEGER, parkingspot_id INTEGER, vehicle_id INTEGER, driver_id INTEGER, booking_id INTEGER, sourcetype, active INTEGER, deleted INTEGER, created_at DATETIME, updated_at DATETIME, deleted_at DATETIME);";

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static MyDatabaseManager instance;
    private Context context;
    /**
     * Null until the first open(). Every query and write method reads it without a check, so each
     * must be called between open() and close().
     */
    private SQLiteDatabase sqLiteDatabase;
    private DatabaseHelper databasehelper;
    /**
     * Counts open() calls not yet matched by close(). The handle is fetched when the count goes
     * from 0 to 1, and the helper is closed when it drops back to 0.
     */
    private int totalConnection = 0;
    /**
     * Private preferences file "parking_partner". getChatMessages reads its "user_id" key to tell
     * the current user's messages apart.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Inner, non-static helper, so its callbacks can read the outer class's table and CREATE
     * strings. SQLiteOpenHelper calls onCreate when the file has no schema yet and onUpgrade when
     * the stored version is below DatabaseVersion. Both run lazily inside the first
     * getWritableDatabase call in open().
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The "if not exists" in each statement makes a statement a no-op when its table is
            // already present. None of the tables declare foreign keys, so the order of these
            // statements does not matter.
            db.execSQL(CreateVehiclebrandsTable);
            db.execSQL(CreateVehiclemodelsTable);
            db.execSQL(CreateDistrictsTable);
            db.execSQL(CreateAreasTable);
            db.execSQL(CreateRegionsTable);
            db.execSQL(CreateVehicleTypesTable);
            db.execSQL(CreateUserTypesTable);
            db.execSQL(CreateSpotratesTable);
            db.execSQL(CreateBookingStatusTable);
            db.execSQL(CreateWeekDaysTable);
            db.execSQL(CreateSlotsTable);
            db.execSQL(CreateUsersTable);
            db.execSQL(CreateVehiclesTable);
            db.execSQL(CreateParkingspotsTable);
            db.execSQL(CreateUserTable);
            db.execSQL(CreateParkingSpotStuffTable);
            db.execSQL(CreateMediasTable);
            db.execSQL(CreateStuffsTable);
            db.execSQL(CreateBookingTable);
            db.execSQL(CreateUserVehicleTable);
            db.execSQL(CreateComplainsTable);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // IF EXISTS keeps a DROP from failing when a table is absent, for example one that an
            // older schema never had. oldVersion and newVersion are not read, so every upgrade
            // path ends at the same empty schema.
            db.execSQL("DROP TABLE IF EXISTS " + VehiclebrandsTable);
            db.execSQL("DROP TABLE IF EXISTS " + VehiclemodelsTable);
            db.execSQL("DROP TABLE IF EXISTS " + DistrictsTable);
            db.execSQL("DROP TABLE IF EXISTS " + AreasTable);
            db.execSQL("DROP TABLE IF EXISTS " + RegionsTable);
            db.execSQL("DROP TABLE IF EXISTS " + VehicleTypesTable);
            db.execSQL("DROP TABLE IF EXISTS " + UserTypesTable);
            db.execSQL("DROP TABLE IF EXISTS " + SpotratesTable);
            db.execSQL("DROP TABLE IF EXISTS " + BookingStatusTable);
            db.execSQL("DROP TABLE IF EXISTS " + WeekDaysTable);
            db.execSQL("DROP TABLE IF EXISTS " + SlotsTable);
            db.execSQL("DROP TABLE IF EXISTS " + UsersTable);
            db.execSQL("DROP TABLE IF EXISTS " + VehiclesTable);
            db.execSQL("DROP TABLE IF EXISTS " + ParkingspotsTable);
            db.execSQL("DROP TABLE IF EXISTS " + UserTable);
            db.execSQL("DROP TABLE IF EXISTS " + ParkingSpotStuffTable);
            db.execSQL("DROP TABLE IF EXISTS " + MediasTable);
            db.execSQL("DROP TABLE IF EXISTS " + StuffsTable);
            db.execSQL("DROP TABLE IF EXISTS " + BookingTable);
            db.execSQL("DROP TABLE IF EXISTS " + UserVehicleTable);
            db.execSQL("DROP TABLE IF EXISTS " + ComplainsTable);

            // Rebuilds the schema through onCreate, so the DROP list above and the CREATE list
            // there must name the same tables. A table missing from the DROP list would keep its
            // old columns, because its CREATE uses "if not exists".
            onCreate(db);
        }
    }

    /**
     * Only builds the helper and reads the preferences. No database file is opened or created
     * until open() is called.
     */
    private MyDatabaseManager(Context context) {
        databasehelper = new DatabaseHelper(context, DatabaseName, null, DatabaseVersion);
        this.context = context;
        sharedPreferences = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
    }

    /**
     * Wraps the context as the application context, so the long-lived singleton does not hold a
     * reference to an Activity. After the first call, the context argument is ignored and the
     * existing instance is returned.
     */
    public static MyDatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new MyDatabaseManager(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Synchronized together with close so counter changes do not interleave. Example: open, open,
     * close leaves the count at 1 and the handle open; a further close brings it to 0 and closes
     * the helper. It returns this, so a call can be chained, e.g. getInstance(ctx).open().
     */
    public synchronized MyDatabaseManager open() throws SQLException {
        if (totalConnection == 0) {
            // This call may create or upgrade the file, so the first open() can be slow. If it
            // throws, the counter below is not incremented and sqLiteDatabase keeps its previous
            // value.
            sqLiteDatabase = databasehelper.getWritableDatabase();
        }
        totalConnection++;

        return this;
    }

    /**
     * Must be called exactly once per open(). Closing the helper also closes the handle held in
     * sqLiteDatabase; that field keeps the closed handle until the next open() from zero assigns a
     * fresh one.
     */
    public synchronized void close() {
        totalConnection--;
        if (totalConnection == 0) {
            databasehelper.close();
        }
    }

    /**
     * identity is a column name spliced into the WHERE clause, while id is bound as an argument.
     * Example: data {id=5, name="North"}, table "districts", identity "id", id "5" updates row 5,
     * or inserts it when no row 5 exists. Because id is INTEGER, SQLite converts the bound text
     * "5" to 5 before comparing. Nothing is returned, so the caller cannot tell whether the row
     * was updated, inserted or neither.
     */
    public void insertData(ContentValues data, String table, String identity, String id) {
        showLog("tableName: " + table + " columnName: " + identity + " columnValue: " + id);
        try {
            // Update the matching row; insert a new one if nothing was updated
            int updateCount = sqLiteDatabase.update(table, data, identity + "=?", new String[]{id});

            // update returns 0 when no row matches, and only then is an insert tried. If data has
            // no value for the key column, the inserted row gets a new rowid instead of the given
            // id.
            if (updateCount < 1) {
                sqLiteDatabase.insert(table, null, data);
            }
        } catch (SQLiteException e) {
            // A failed update or insert is only printed. The method returns normally, and no
            // partial change is rolled back because no transaction is used.
            e.printStackTrace();
        }
    }

    /**
     * Plain insert with no update step. SQLiteDatabase.insert reports a constraint failure, such
     * as a primary key that already exists, by returning -1 rather than throwing. That return
     * value is not read here, so an existing row with the same id is left unchanged.
     */
    public void insertData(ContentValues data, String table) {
        showLog("tableName: " + table);
        try {
            sqLiteDatabase.insert(table, null, data);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * "WHERE 0" is false for every row, so the cursor has no rows but still reports the table's
     * column names through getColumnNames(). tblName is spliced into the SQL as given. The caller
     * owns the returned cursor and must close it.
     */
    public Cursor getColumnNames(String tblName) {
        return sqLiteDatabase.rawQuery("SELECT * FROM " + tblName + " WHERE 0", null);
    }

    /**
     * sqlite_master also lists indexes and triggers under the name of their table, so DISTINCT
     * collapses those entries to one row. Any count above zero means the table exists. The name is
     * bound as a parameter; a null argument becomes the text "null" through String.valueOf.
     */
    public boolean isTableExists(String tblName) {

        Cursor cursor = sqLiteDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tblName)});
        // Both branches close the cursor before returning, so no cursor is left open on either
        // result.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Deletes by id: "4, 7,9" is split and trimmed to ["4","7","9"], and the placeholders become
     * "?,?,?", giving DELETE ... WHERE id IN (?,?,?). The result is false only when SQLite throws.
     * It is true even when no row matched. A null id throws NullPointerException, which the
     * SQLiteException catch does not handle.
     */
    public boolean deleteData(String tblName, String id) {

        try {
            // String.split drops trailing empty strings, so "3,4," gives ["3","4"]. "3,,4" keeps
            // an empty middle entry, which matches no id. An empty id gives [""], so one
            // placeholder is built and nothing is deleted.
            String[] ids = id.split(",");
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < ids.length; i++) {
                ids[i] = ids[i].trim();
                // One "?" per id means each value is bound rather than spliced into the SQL.
                // SQLite's limit on bound parameters therefore caps how many ids a single call can
                // take.
                placeholders.append(i == 0 ? "?" : ",?");
            }
            // The bound texts are compared with the INTEGER id column, so numeric affinity turns
            // "12" into 12 and the match works on the numbers.
            sqLiteDatabase.delete(tblName, "id IN (" + placeholders + ")", ids);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns slots that are active and not deleted. There is no ORDER BY, so the row order is
     * whatever SQLite produces. The list is created before the query runs, so the method returns a
     * list, never null, even when the query fails.
     */
    public ArrayList<SlotsObject> getAllSlots() {
        Cursor cursor;
        ArrayList<SlotsObject> list = null;

        try {
            SlotsObject obj;

            list = new ArrayList<SlotsObject>();

            String query = "select * from " + SlotsTable + " where " + SlotsTable + ".active=1 and " + SlotsTable + ".deleted=0";

            cursor = sqLiteDatabase.rawQuery(query, null);

            // A new cursor sits before its first row, so this check lets the loop run. When there
            // are no rows, moveToNext returns false at once and an empty list is returned. Every
            // reader below uses the same pattern.
            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new SlotsObject();
                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setName(cursor.getString(cursor.getColumnIndex("name")));

                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));

                    list.add(obj);
                }
            }
            // The cursor is closed only on the normal path. Every reader below does the same.
            cursor.close();
        } catch (SQLException sqle) {
            // On an SQL error the list created above is returned, either empty or holding the rows
            // read before the failure. The readers below follow the same rule.
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * Reads the whole weekdays table. With no ORDER BY, the sort column is only copied into each
     * object and does not affect the row order.
     */
    public ArrayList<WeekDaysObject> getAllWeekDays() {
        Cursor cursor;
        ArrayList<WeekDaysObject> list = null;

        try {
            WeekDaysObject obj;

            list = new ArrayList<WeekDaysObject>();

            String query = "select * from " + WeekDaysTable;

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new WeekDaysObject();
                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setLabel(cursor.getString(cursor.getColumnIndex("label")));
                    // sort is read as a string, so any ordering done by the caller on this value
                    // is textual ("10" before "2") unless the caller converts it.
                    obj.setSort(cursor.getString(cursor.getColumnIndex("sort")));
                    // Every day starts unchecked, so a selection built from this list begins with
                    // nothing selected.
                    obj.setChecked(false);

                    list.add(obj);
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * Filters on active = 1 only, so a rate that is deleted but still marked active is included.
     * Results are in ascending id order.
     */
    public ArrayList<SpotRatesObject> getAllRates() {
        Cursor cursor;
        ArrayList<SpotRatesObject> list = null;

        try {
            SpotRatesObject obj;

            list = new ArrayList<SpotRatesObject>();

            String query = "select * from " + SpotratesTable + " where " + SpotratesTable + ".active=1 order by " + SpotratesTable + ".id";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new SpotRatesObject();
                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    // The rate is kept as the stored string with no numeric parsing, so its format
                    // is whatever the insert supplied.
                    obj.setRate(cursor.getString(cursor.getColumnIndex("rate")));

                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));

                    // Each rate starts unchecked, as in the other lookup lists.
                    obj.setChecked(false);

                    list.add(obj);
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * Same shape as getAllRates: active districts in ascending id order, with the deleted flag not
     * filtered. The district ids feed getAllRegion, because regions.district_id refers to them.
     */
    public ArrayList<DistrictsObject> getAllDistricts() {
        Cursor cursor;
        ArrayList<DistrictsObject> list = null;

        try {
            DistrictsObject obj;

            list = new ArrayList<DistrictsObject>();

            String query = "select * from " + DistrictsTable + " where " + DistrictsTable + ".active=1 order by " + DistrictsTable + ".id";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new DistrictsObject();
                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setName(cursor.getString(cursor.getColumnIndex("name")));

                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));

                    obj.setChecked(false);

                    list.add(obj);
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * region_id is spliced as a quoted literal such as '7'. Because areas.region_id is INTEGER,
     * SQLite converts '7' to 7 before comparing, so the match works. Results are sorted by name as
     * text, and only active = 1 is required.
     */
    public ArrayList<AreaObject> getAllArea(int region_id) {
        Cursor cursor;
        ArrayList<AreaObject> list = null;

        try {
            AreaObject obj;

            list = new ArrayList<AreaObject>();

            String query = "select * from " + AreasTable + " where " + AreasTable + ".active=1 and " + AreasTable + ".region_id = '" + region_id + "' order by " + AreasTable + ".name";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new AreaObject();
                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setName(cursor.getString(cursor.getColumnIndex("name")));
                    obj.setRegion_id(cursor.getInt(cursor.getColumnIndex("region_id")));

                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
                    obj.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));

                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));

                    // Each area starts unchecked for selection.
                    obj.setChecked(false);

                    list.add(obj);
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * Returns active regions of one district in ascending id order. Regions link to districts
     * through district_id and areas link to regions through region_id, so a district id from
     * getAllDistricts leads here, and each region id from this list leads to getAllArea.
     */
    public ArrayList<RegionsObject> getAllRegion(int district_id) {
        Cursor cursor;
        ArrayList<RegionsObject> list = null;

        try {
            RegionsObject obj;

            list = new ArrayList<RegionsObject>();

            String query = "select * from " + RegionsTable + " where " + RegionsTable + ".district_id = '" + district_id + "' and " + RegionsTable + ".active=1 order by " + RegionsTable + ".id";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new RegionsObject();
                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setName(cursor.getString(cursor.getColumnIndex("name")));
                    obj.setDistrict_id(cursor.getInt(cursor.getColumnIndex("district_id")));

                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
                    obj.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));

                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));

                    // Each region starts unchecked for selection.
                    obj.setChecked(false);

                    list.add(obj);
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * Active user types in id order. deleted is not filtered, matching the other lookup readers.
     */
    public ArrayList<UserTypeObject> getAllUserTypes() {
        Cursor cursor;
        ArrayList<UserTypeObject> list = null;

        try {
            UserTypeObject obj;

            list = new ArrayList<UserTypeObject>();

            String query = "select * from " + UserTypesTable + " where " + UserTypesTable + ".active=1 order by " + UserTypesTable + ".id";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new UserTypeObject();
                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setType(cursor.getString(cursor.getColumnIndex("type")));

                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));

                    obj.setChecked(false);

                    list.add(obj);
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * Returns every spot whose user_id is the given id and whose deleted flag is 0, including
     * inactive ones, newest id first. Unlike getParkingSpotsInfo, it does not fill region_id or
     * phone.
     */
    public ArrayList<ParkingSpotsObject> getAllSpotsList(int user_id) {
        Cursor cursor;
        ArrayList<ParkingSpotsObject> list = null;

        try {
            ParkingSpotsObject obj;

            list = new ArrayList<ParkingSpotsObject>();

            // "parkingspots.*" limits the columns to this one table, so the getColumnIndex lookups
            // below cannot match a column from anywhere else.
            String query = "select " + ParkingspotsTable + ".* from " + ParkingspotsTable + " where " + ParkingspotsTable + ".user_id = '" + user_id + "' and " + ParkingspotsTable + ".deleted=0 order by " + ParkingspotsTable + ".id desc";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new ParkingSpotsObject();
                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setName(cursor.getString(cursor.getColumnIndex("name")));
                    obj.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
                    obj.setDistrict_id(cursor.getInt(cursor.getColumnIndex("district_id")));
                    obj.setArea_id(cursor.getInt(cursor.getColumnIndex("area_id")));
                    obj.setPost_code(cursor.getString(cursor.getColumnIndex("post_code")));
                    obj.setAddress(cursor.getString(cursor.getColumnIndex("address")));

                    obj.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
                    obj.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));

                    obj.setSpotrate_id(cursor.getInt(cursor.getColumnIndex("spotrate_id")));
                    obj.setOpen_at(cursor.getString(cursor.getColumnIndex("open_at")));
                    obj.setClose_at(cursor.getString(cursor.getColumnIndex("close_at")));

                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setStatus(cursor.getString(cursor.getColumnIndex("status")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));
                    obj.setSchedules(cursor.getString(cursor.getColumnIndex("schedules")));
                    obj.setDay_of_week(cursor.getString(cursor.getColumnIndex("day_of_week")));
                    obj.setSpotrate_id(cursor.getInt(cursor.getColumnIndex("spotrate_id")));

                    obj.setRestrictions(cursor.getString(cursor.getColumnIndex("restrictions")));
                    obj.setFacilities(cursor.getString(cursor.getColumnIndex("facilities")));

                    // Each spot starts unchecked so a selection list begins empty.
                    obj.setChecked(false);

                    list.add(obj);
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * Looks a spot up by primary key, so at most one row matches. The loop keeps the last row it
     * reads. The result is null when the id is unknown or the query fails. Deleted and inactive
     * spots are still returned.
     */
    public ParkingSpotsObject getParkingSpotsInfo(int id) {
        Cursor cursor;
        ParkingSpotsObject temp_obj = null;

        try {
            ParkingSpotsObject obj;

            String query = "select " + ParkingspotsTable + ".* from " + ParkingspotsTable + " where " + ParkingspotsTable + ".id='" + id + "'";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new ParkingSpotsObject();
                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setName(cursor.getString(cursor.getColumnIndex("name")));
                    obj.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
                    obj.setDistrict_id(cursor.getInt(cursor.getColumnIndex("district_id")));
                    obj.setArea_id(cursor.getInt(cursor.getColumnIndex("area_id")));

                    obj.setRegion_id(cursor.getInt(cursor.getColumnIndex("region_id")));
                    obj.setPhone(cursor.getString(cursor.getColumnIndex("phone")));

                    obj.setPost_code(cursor.getString(cursor.getColumnIndex("post_code")));
                    obj.setAddress(cursor.getString(cursor.getColumnIndex("address")));

                    obj.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
                    obj.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));

                    obj.setSpotrate_id(cursor.getInt(cursor.getColumnIndex("spotrate_id")));

                    obj.setRestrictions(cursor.getString(cursor.getColumnIndex("restrictions")));
                    obj.setFacilities(cursor.getString(cursor.getColumnIndex("facilities")));

                    obj.setOpen_at(cursor.getString(cursor.getColumnIndex("open_at")));
                    obj.setClose_at(cursor.getString(cursor.getColumnIndex("close_at")));

                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setStatus(cursor.getString(cursor.getColumnIndex("status")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));
                    obj.setSchedules(cursor.getString(cursor.getColumnIndex("schedules")));
                    obj.setDay_of_week(cursor.getString(cursor.getColumnIndex("day_of_week")));
                    // Distance is fixed at 0 for every spot loaded here.
                    obj.setDistance(0);
                    temp_obj = obj;
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return temp_obj;
    }

    /**
     * Returns the users assigned to one spot through parkingspot_stuff. Only link rows that are
     * active and not deleted count; the users' own active and deleted flags are not checked.
     */
    public ArrayList<UsersObject> getAllStuffListForSpot(int id) {
        showLog("idChecking " + id);
        Cursor cursor;
        ArrayList<UsersObject> list = null;

        try {
            UsersObject obj;

            list = new ArrayList<UsersObject>();

            // Joins by listing both tables and linking them in WHERE, so a user with two live
            // links to the spot appears twice. parkingspot_stuff.id is renamed so it cannot
            // collide with users.id: the lookup of "id" below reads the user's id. Rows sort by
            // name descending (Z to A).
            String query = "select " + UsersTable + ".*, parkingspot_stuff.id as parkingspot_stuff_id from " + UsersTable + ", parkingspot_stuff where parkingspot_stuff.active=1 and parkingspot_stuff.deleted=0 and parkingspot_stuff.parkingspot_id='" + id + "' and parkingspot_stuff.user_id=users.id order by " + UsersTable + ".name desc";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new UsersObject();
                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setName(cursor.getString(cursor.getColumnIndex("name")));
                    obj.setEmail(cursor.getString(cursor.getColumnIndex("email")));

                    obj.setPhone(cursor.getString(cursor.getColumnIndex("phone")));

                    obj.setFbid(cursor.getInt(cursor.getColumnIndex("fbid")));
                    obj.setNid(cursor.getInt(cursor.getColumnIndex("nid")));

                    obj.setParent(cursor.getString(cursor.getColumnIndex("parent")));
                    obj.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                    obj.setDrivinglicence(cursor.getString(cursor.getColumnIndex("drivinglicence")));
                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));
                    obj.setApi_token(cursor.getString(cursor.getColumnIndex("api_token")));
                    // Holds the id of the link row, which differs from the user id set above. That
                    // is the value to use when addressing the assignment itself rather than the
                    // user.
                    obj.setParkingspot_stuff_id(cursor.getInt(cursor.getColumnIndex("parkingspot_stuff_id")));
                    obj.setChecked(false);

                    list.add(obj);
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * Returns the co-users attached to the given user: stuffs rows whose user_id is the given id
     * point, through couser_id, at the users rows that are returned. Only active, non-deleted
     * stuffs rows count. The result is sorted by name descending.
     */
    public ArrayList<UsersObject> getAllStuffList(int id) {
        Cursor cursor;
        ArrayList<UsersObject> list = null;

        try {
            UsersObject obj;

            list = new ArrayList<UsersObject>();

            String query = "select " + UsersTable + ".*, stuffs.id as stuff_id from " + UsersTable + ", stuffs where stuffs.active=1 and stuffs.deleted=0 and stuffs.user_id='" + id + "' and stuffs.couser_id=users.id order by " + UsersTable + ".name desc";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new UsersObject();
                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setName(cursor.getString(cursor.getColumnIndex("name")));
                    obj.setEmail(cursor.getString(cursor.getColumnIndex("email")));

                    obj.setPhone(cursor.getString(cursor.getColumnIndex("phone")));

                    obj.setFbid(cursor.getInt(cursor.getColumnIndex("fbid")));
                    obj.setNid(cursor.getInt(cursor.getColumnIndex("nid")));

                    obj.setParent(cursor.getString(cursor.getColumnIndex("parent")));
                    obj.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                    obj.setDrivinglicence(cursor.getString(cursor.getColumnIndex("drivinglicence")));
                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));

                    obj.setApi_token(cursor.getString(cursor.getColumnIndex("api_token")));
                    // stuff_id is the stuffs row's own id, renamed in the query so it does not
                    // clash with users.id.
                    obj.setStuff_id(cursor.getInt(cursor.getColumnIndex("stuff_id")));
                    obj.setChecked(false);

                    list.add(obj);
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * Returns bookings with status 1 or 2 on spots the given user either owns
     * (parkingspots.user_id) or is assigned to through a non-deleted parkingspot_stuff row. Each
     * booking is joined to booking_status to get its status name.
     */
    public ArrayList<BookingObject> getAllBookingList(int id) {
        Cursor cursor;
        ArrayList<BookingObject> list = null;

        try {
            BookingObject obj;

            list = new ArrayList<BookingObject>();

            // Example: if user 5 owns spot 10 and has a live parkingspot_stuff row for spot 12,
            // non-deleted bookings on spots 10 and 12 with status 1 or 2 are returned. The
            // assignment check uses only deleted = 0, not active. The "name" column can only come
            // from booking_status, because booking has no name column.
            String query = "select " + BookingTable + ".*, " + BookingStatusTable + ".name from " + BookingTable + ", " + BookingStatusTable + " where " + BookingTable + ".deleted=0 and (" + BookingTable + ".booking_status_id=1 or " + BookingTable + ".booking_status_id=2) and " + BookingTable + ".booking_status_id=" + BookingStatusTable + ".id and (" + BookingTable + ".parkingspot_id in (Select " + ParkingspotsTable + ".id from " + ParkingspotsTable + " where " + ParkingspotsTable + ".user_id='" + id + "') or " + BookingTable + ".parkingspot_id in (Select " + ParkingSpotStuffTable + ".parkingspot_id from " + ParkingSpotStuffTable + " where " + ParkingSpotStuffTable + ".deleted=0 and " + ParkingSpotStuffTable + ".user_id='" + id + "'))";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new BookingObject();

                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setParkingspot_id(cursor.getInt(cursor.getColumnIndex("parkingspot_id")));
                    obj.setVehicle_id(cursor.getInt(cursor.getColumnIndex("vehicle_id")));
                    obj.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));

                    obj.setDriver_id(cursor.getInt(cursor.getColumnIndex("driver_id")));
                    obj.setBooking_status_id(cursor.getInt(cursor.getColumnIndex("booking_status_id")));

                    obj.setParking_date(cursor.getString(cursor.getColumnIndex("parking_date")));
                    obj.setStart_at(cursor.getString(cursor.getColumnIndex("start_at")));
                    obj.setEnd_at(cursor.getString(cursor.getColumnIndex("end_at")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));
                    obj.setPaid(cursor.getInt(cursor.getColumnIndex("paid")));
                    // Status name taken from the joined booking_status row. A booking whose status
                    // id has no matching booking_status row is dropped by the join.
                    obj.setStatus_name(cursor.getString(cursor.getColumnIndex("name")));
                    obj.setAmount(cursor.getString(cursor.getColumnIndex("amount")));

                    obj.setChecked(false);

                    list.add(obj);
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * Fills each BookingObject the same way as getAllBookingList, but for the rows picked by the
     * query below. Status is not limited, so finished and cancelled bookings can be offered too.
     */
    public ArrayList<BookingObject> getAllBookingListForSelection(int id) {
        Cursor cursor;
        ArrayList<BookingObject> list = null;

        try {
            BookingObject obj;

            list = new ArrayList<BookingObject>();

            // Unlike getAllBookingList, this method has no status filter. It leaves out any
            // booking already referenced by a complaint from this user, so each booking can be
            // picked for a complaint once. Complaints without a booking (NULL) would make NOT IN
            // match nothing, so they are left out of the subquery. Spots the user owns and spots they are assigned to in
            // parkingspot_stuff (deleted=0) both count.
            String query = "select " + BookingTable + ".*, " + BookingStatusTable + ".name  from " + BookingTable + ", " + BookingStatusTable + " where " + BookingTable + ".deleted=0  and " + BookingTable + ".id not in (Select " + ComplainsTable + ".booking_id from " + ComplainsTable + " where " + ComplainsTable + ".user_id='" + id + "' and " + ComplainsTable + ".booking_id is not null) and " + BookingTable + ".booking_status_id=" + BookingStatusTable + ".id and (" + BookingTable + ".parkingspot_id  in (Select " + ParkingspotsTable + ".id from " + ParkingspotsTable + " where " + ParkingspotsTable + ".user_id='" + id + "') or " + BookingTable + ".parkingspot_id in (Select " + ParkingSpotStuffTable + ".parkingspot_id  from " + ParkingSpotStuffTable + " where " + ParkingSpotStuffTable + ".deleted=0 and " + ParkingSpotStuffTable + ".user_id='" + id + "'))";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new BookingObject();

                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setParkingspot_id(cursor.getInt(cursor.getColumnIndex("parkingspot_id")));
                    obj.setVehicle_id(cursor.getInt(cursor.getColumnIndex("vehicle_id")));
                    obj.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));

                    obj.setDriver_id(cursor.getInt(cursor.getColumnIndex("driver_id")));
                    obj.setBooking_status_id(cursor.getInt(cursor.getColumnIndex("booking_status_id")));

                    obj.setParking_date(cursor.getString(cursor.getColumnIndex("parking_date")));
                    obj.setStart_at(cursor.getString(cursor.getColumnIndex("start_at")));
                    obj.setEnd_at(cursor.getString(cursor.getColumnIndex("end_at")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));
                    obj.setPaid(cursor.getInt(cursor.getColumnIndex("paid")));
                    obj.setStatus_name(cursor.getString(cursor.getColumnIndex("name")));
                    obj.setAmount(cursor.getString(cursor.getColumnIndex("amount")));

                    obj.setChecked(false);

                    list.add(obj);
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * Returns bookings with status 3, 6 or 7 on spots the user owns. Unlike getAllBookingList, an
     * assignment through parkingspot_stuff does not count here, so a staff member's history shows
     * only spots they own themselves.
     */
    public ArrayList<BookingObject> getAllBookingHistory(int id) {
        Cursor cursor;
        ArrayList<BookingObject> list = null;

        try {
            BookingObject obj;

            list = new ArrayList<BookingObject>();

            // The three status ids are spliced as numbers. getAllFilteredBookingHistory and
            // getTotalBookingAmount repeat the same list, so a change here should be made in all
            // three places.
            String query = "select " + BookingTable + ".*, " + BookingStatusTable + ".name from " + BookingTable + ", " + BookingStatusTable + " where " + BookingTable + ".deleted=0 and " + BookingTable + ".booking_status_id=" + BookingStatusTable + ".id  and (" + BookingTable + ".booking_status_id=3 or " + BookingTable + ".booking_status_id=6 or " + BookingTable + ".booking_status_id=7) and " + BookingTable + ".parkingspot_id in (Select " + ParkingspotsTable + ".id from " + ParkingspotsTable + " where " + ParkingspotsTable + ".user_id='" + id + "')";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new BookingObject();

                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setParkingspot_id(cursor.getInt(cursor.getColumnIndex("parkingspot_id")));
                    obj.setVehicle_id(cursor.getInt(cursor.getColumnIndex("vehicle_id")));
                    obj.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
                    obj.setDriver_id(cursor.getInt(cursor.getColumnIndex("driver_id")));
                    obj.setBooking_status_id(cursor.getInt(cursor.getColumnIndex("booking_status_id")));
                    obj.setParking_date(cursor.getString(cursor.getColumnIndex("parking_date")));
                    obj.setStart_at(cursor.getString(cursor.getColumnIndex("start_at")));
                    obj.setEnd_at(cursor.getString(cursor.getColumnIndex("end_at")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));
                    obj.setPaid(cursor.getInt(cursor.getColumnIndex("paid")));
                    obj.setStatus_name(cursor.getString(cursor.getColumnIndex("name")));
                    obj.setAmount(cursor.getString(cursor.getColumnIndex("amount")));

                    obj.setChecked(false);

                    list.add(obj);
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * Same selection as getAllBookingHistory, narrowed to parking_date values between date_from
     * and date_to. Both bounds are inclusive and bound as parameters.
     */
    public ArrayList<BookingObject> getAllFilteredBookingHistory(int id, String date_from, String date_to) {
        Cursor cursor;
        ArrayList<BookingObject> list = null;

        try {
            BookingObject obj;

            list = new ArrayList<BookingObject>();

            String query = "select " + BookingTable + ".*, " + BookingStatusTable + ".name from " + BookingTable + ", " + BookingStatusTable + " where  " + BookingTable + ".parking_date >= ? and " + BookingTable + ".parking_date <= ? and " + BookingTable + ".deleted=0 and " + BookingTable + ".booking_status_id=" + BookingStatusTable + ".id  and (" + BookingTable + ".booking_status_id=3 or " + BookingTable + ".booking_status_id=6 or " + BookingTable + ".booking_status_id=7) and " + BookingTable + ".parkingspot_id in (Select " + ParkingspotsTable + ".id from " + ParkingspotsTable + " where " + ParkingspotsTable + ".user_id='" + id + "')";

            // The bounds are compared with parking_date as text, so the range follows date order
            // only when stored and passed dates share a zero-padded year-month-day format. A null
            // bound becomes the text "null" through String.valueOf.
            cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(date_from), String.valueOf(date_to)});

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new BookingObject();

                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setParkingspot_id(cursor.getInt(cursor.getColumnIndex("parkingspot_id")));
                    obj.setVehicle_id(cursor.getInt(cursor.getColumnIndex("vehicle_id")));
                    obj.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
                    obj.setDriver_id(cursor.getInt(cursor.getColumnIndex("driver_id")));
                    obj.setBooking_status_id(cursor.getInt(cursor.getColumnIndex("booking_status_id")));
                    obj.setParking_date(cursor.getString(cursor.getColumnIndex("parking_date")));
                    obj.setStart_at(cursor.getString(cursor.getColumnIndex("start_at")));
                    obj.setEnd_at(cursor.getString(cursor.getColumnIndex("end_at")));

                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));
                    obj.setPaid(cursor.getInt(cursor.getColumnIndex("paid")));
                    obj.setStatus_name(cursor.getString(cursor.getColumnIndex("name")));
                    obj.setAmount(cursor.getString(cursor.getColumnIndex("amount")));

                    obj.setChecked(false);

                    list.add(obj);
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * Returns the non-deleted photos of one spot with no ORDER BY. deleted = '0' and the quoted
     * spot id both compare against INTEGER columns, so SQLite turns the quoted texts into numbers
     * before matching.
     */
    public ArrayList<MediasObject> getAllMediasList(int spot_id) {
        Cursor cursor;
        ArrayList<MediasObject> list = null;

        try {
            MediasObject obj;

            list = new ArrayList<MediasObject>();

            String query = "select * from " + MediasTable + " where " + MediasTable + ".parkingspot_id='" + spot_id + "' and " + MediasTable + ".deleted = '0'";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new MediasObject();

                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setParkingspot_id(cursor.getInt(cursor.getColumnIndex("parkingspot_id")));
                    obj.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));

                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));

                    obj.setChecked(false);

                    list.add(obj);
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * Returns the given user's top-level complaints (parent = 0) with sourcetype 2 that are not
     * deleted, newest id first. Replies are excluded here and loaded by getChatMessages.
     */
    public ArrayList<ComplainObject> getAllComplainList(int id) {
        Cursor cursor;
        ArrayList<ComplainObject> list = null;

        try {
            ComplainObject obj;

            list = new ArrayList<ComplainObject>();

            String query = "select * from " + ComplainsTable + " where " + ComplainsTable + ".sourcetype = '2' and " + ComplainsTable + ".user_id='" + id + "' and " + ComplainsTable + ".parent='0' and " + ComplainsTable + ".deleted = '0' order by " + ComplainsTable + ".id desc";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new ComplainObject();

                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setParent(cursor.getInt(cursor.getColumnIndex("parent")));
                    obj.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
                    obj.setAdmin_id(cursor.getInt(cursor.getColumnIndex("admin_id")));

                    obj.setParkingspot_id(cursor.getInt(cursor.getColumnIndex("parkingspot_id")));
                    obj.setVehicle_id(cursor.getInt(cursor.getColumnIndex("vehicle_id")));
                    obj.setDriver_id(cursor.getInt(cursor.getColumnIndex("driver_id")));
                    obj.setBooking_id(cursor.getInt(cursor.getColumnIndex("booking_id")));

                    obj.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    obj.setDetails(cursor.getString(cursor.getColumnIndex("details")));
                    obj.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                    obj.setSourcetype(cursor.getInt(cursor.getColumnIndex("sourcetype")));
                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));

                    obj.setChecked(false);

                    list.add(obj);
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * AND binds tighter than OR, so the WHERE reads (sourcetype = '2' AND id = X) OR parent = X.
     * For complaint 40, row 40 is included only if its sourcetype is 2, and every row with parent
     * 40 is included whatever its sourcetype. Deleted rows are not filtered. Results come back in
     * ascending id order.
     */
    public ArrayList<ComplainObject> getChatMessages(int complain_id) {
        Cursor cursor;
        ArrayList<ComplainObject> list = null;

        try {
            ComplainObject obj;

            list = new ArrayList<ComplainObject>();

            String query = "select * from " + ComplainsTable + " where " + ComplainsTable + ".sourcetype = '2' and " + ComplainsTable + ".id='" + complain_id + "' or " + ComplainsTable + ".parent = '" + complain_id + "' order by " + ComplainsTable + ".id asc";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new ComplainObject();

                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setParent(cursor.getInt(cursor.getColumnIndex("parent")));
                    obj.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
                    obj.setAdmin_id(cursor.getInt(cursor.getColumnIndex("admin_id")));

                    obj.setParkingspot_id(cursor.getInt(cursor.getColumnIndex("parkingspot_id")));
                    obj.setVehicle_id(cursor.getInt(cursor.getColumnIndex("vehicle_id")));
                    obj.setDriver_id(cursor.getInt(cursor.getColumnIndex("driver_id")));
                    obj.setBooking_id(cursor.getInt(cursor.getColumnIndex("booking_id")));

                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    obj.setDetails(cursor.getString(cursor.getColumnIndex("details")));
                    obj.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                    obj.setSourcetype(cursor.getInt(cursor.getColumnIndex("sourcetype")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));
                    // A message is "mine" when it was written by the logged-in user
                    if (sharedPreferences.getInt("user_id", 0) == cursor.getInt(cursor.getColumnIndex("user_id"))) {
                        // getInt falls back to 0 when no "user_id" is stored, so with no stored
                        // user only rows whose user_id is 0 count as the current user's.
                        obj.setMyMessage(true);
                    } else {
                        obj.setMyMessage(false);
                    }
                    // Every row loaded here is flagged as sent.
                    obj.setSent(true);

                    list.add(obj);
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * Returns the vehicles the given user owns (vehicles.user_id) that are not deleted; the active
     * flag is not checked. The id is spliced without quotes and compared as a number.
     */
    public ArrayList<MyVehicleListObject> getAllMyVehicleList(int id) {
        Cursor cursor;
        ArrayList<MyVehicleListObject> list = null;

        try {
            MyVehicleListObject obj;

            list = new ArrayList<MyVehicleListObject>();

            String query = "select * from " + VehiclesTable + " where " + VehiclesTable + ".user_id=" + id + " and " + VehiclesTable + ".deleted=0";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new MyVehicleListObject();
                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
                    obj.setVehicletype_id(cursor.getInt(cursor.getColumnIndex("vehicletype_id")));
                    obj.setVehiclebrand_id(cursor.getInt(cursor.getColumnIndex("vehiclebrand_id")));
                    obj.setVehiclemodel_id(cursor.getInt(cursor.getColumnIndex("vehiclemodel_id")));

                    obj.setReg_no(cursor.getString(cursor.getColumnIndex("reg_no")));
                    obj.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));

                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));
                    obj.setChecked(false);

                    list.add(obj);
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * Adds vehicles linked to the user through non-deleted user_vehicle rows to the ones the user
     * owns. The OR is evaluated per vehicle row, so a vehicle that is both owned and linked still
     * appears once.
     */
    public ArrayList<MyVehicleListObject> getAllMyAssociatedVehicleList(int id) {
        Cursor cursor;
        ArrayList<MyVehicleListObject> list = null;

        try {
            MyVehicleListObject obj;

            list = new ArrayList<MyVehicleListObject>();

            String query = "select " + VehiclesTable + ".* from " + VehiclesTable + " where " + VehiclesTable + ".deleted=0 and (" + VehiclesTable + ".user_id=" + id + " or " + VehiclesTable + ".id in (Select " + UserVehicleTable + ".vehicle_id from " + UserVehicleTable + " where " + UserVehicleTable + ".user_id=" + id + " and " + UserVehicleTable + ".deleted=0))";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new MyVehicleListObject();
                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
                    obj.setVehicletype_id(cursor.getInt(cursor.getColumnIndex("vehicletype_id")));
                    obj.setVehiclebrand_id(cursor.getInt(cursor.getColumnIndex("vehiclebrand_id")));
                    obj.setVehiclemodel_id(cursor.getInt(cursor.getColumnIndex("vehiclemodel_id")));

                    obj.setReg_no(cursor.getString(cursor.getColumnIndex("reg_no")));
                    obj.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));

                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));
                    obj.setChecked(false);

                    list.add(obj);
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return list;
    }

    /**
     * Looks a user up by phone, which is bound as a parameter. If several rows share the phone,
     * the last row read wins. null is returned when there is no match, and a null number is
     * searched as the text "null".
     */
    public UsersObject getUsersInfo(String number) {
        Cursor cursor;
        UsersObject temp_obj = null;

        try {
            UsersObject obj;

            String query = "Select * from " + UsersTable + " where " + UsersTable + ".phone=?";

            cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(number)});

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new UsersObject();
                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setName(cursor.getString(cursor.getColumnIndex("name")));
                    obj.setEmail(cursor.getString(cursor.getColumnIndex("email")));

                    obj.setPhone(cursor.getString(cursor.getColumnIndex("phone")));

                    obj.setFbid(cursor.getInt(cursor.getColumnIndex("fbid")));
                    obj.setNid(cursor.getInt(cursor.getColumnIndex("nid")));

                    obj.setParent(cursor.getString(cursor.getColumnIndex("parent")));
                    obj.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                    obj.setDrivinglicence(cursor.getString(cursor.getColumnIndex("drivinglicence")));
                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));

                    obj.setApi_token(cursor.getString(cursor.getColumnIndex("api_token")));
                    temp_obj = obj;
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return temp_obj;
    }

    /**
     * Same field mapping as the phone lookup, keyed by the primary key, so at most one row
     * matches. Deleted and inactive users are still returned. The result is null when the id is
     * unknown.
     */
    public UsersObject getUsersInfo(int id) {
        Cursor cursor;
        UsersObject temp_obj = null;

        try {
            UsersObject obj;

            String query = "Select * from " + UsersTable + " where " + UsersTable + ".id='" + id + "'";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new UsersObject();
                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setName(cursor.getString(cursor.getColumnIndex("name")));
                    obj.setEmail(cursor.getString(cursor.getColumnIndex("email")));

                    obj.setPhone(cursor.getString(cursor.getColumnIndex("phone")));

                    obj.setFbid(cursor.getInt(cursor.getColumnIndex("fbid")));
                    obj.setNid(cursor.getInt(cursor.getColumnIndex("nid")));

                    obj.setParent(cursor.getString(cursor.getColumnIndex("parent")));
                    obj.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                    obj.setDrivinglicence(cursor.getString(cursor.getColumnIndex("drivinglicence")));
                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));

                    obj.setApi_token(cursor.getString(cursor.getColumnIndex("api_token")));

                    temp_obj = obj;
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return temp_obj;
    }

    /**
     * Fills only the identity, registration, photo, flags and timestamps. Type, brand and model
     * ids are left unset, unlike the list readers. Deleted vehicles are still returned.
     */
    public MyVehicleListObject getVehicleInfo(int id) {
        Cursor cursor;
        MyVehicleListObject temp_obj = null;

        try {
            MyVehicleListObject obj;

            String query = "Select * from " + VehiclesTable + " where " + VehiclesTable + ".id='" + id + "'";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new MyVehicleListObject();
                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));

                    obj.setReg_no(cursor.getString(cursor.getColumnIndex("reg_no")));
                    obj.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));

                    temp_obj = obj;
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return temp_obj;
    }

    /**
     * Inner join with booking_status, so null is returned both for an unknown booking id and for a
     * booking whose status id has no booking_status row. The status name is aliased as "name" for
     * the lookup below.
     */
    public BookingObject getBookingInfo(int id) {
        Cursor cursor;
        BookingObject temp_obj = null;

        try {
            BookingObject obj;

            String query = "Select " + BookingTable + ".*, " + BookingStatusTable + ".name as name from " + BookingTable + ", " + BookingStatusTable + " where " + BookingTable + ".booking_status_id = " + BookingStatusTable + ".id and " + BookingTable + ".id='" + id + "'";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new BookingObject();
                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));

                    obj.setParkingspot_id(cursor.getInt(cursor.getColumnIndex("parkingspot_id")));
                    obj.setVehicle_id(cursor.getInt(cursor.getColumnIndex("vehicle_id")));
                    obj.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
                    obj.setDriver_id(cursor.getInt(cursor.getColumnIndex("driver_id")));
                    obj.setBooking_status_id(cursor.getInt(cursor.getColumnIndex("booking_status_id")));
                    obj.setParking_date(cursor.getString(cursor.getColumnIndex("parking_date")));
                    obj.setStart_at(cursor.getString(cursor.getColumnIndex("start_at")));
                    obj.setEnd_at(cursor.getString(cursor.getColumnIndex("end_at")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));
                    obj.setPaid(cursor.getInt(cursor.getColumnIndex("paid")));
                    obj.setStatus_name(cursor.getString(cursor.getColumnIndex("name")));
                    obj.setAmount(cursor.getString(cursor.getColumnIndex("amount")));

                    temp_obj = obj;
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return temp_obj;
    }

    /**
     * Runs the same query as getUsersInfo(int) but fills only name, photo, flags and timestamps.
     * Email, phone, licence and token stay unset on the returned object.
     */
    public UsersObject getDriverInfo(int id) {
        Cursor cursor;
        UsersObject temp_obj = null;

        try {
            UsersObject obj;

            String query = "Select * from " + UsersTable + " where " + UsersTable + ".id='" + id + "'";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new UsersObject();

                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setName(cursor.getString(cursor.getColumnIndex("name")));
                    obj.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));
                    obj.setName(cursor.getString(cursor.getColumnIndex("name")));

                    temp_obj = obj;
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return temp_obj;
    }

    /**
     * Fetches any complaint row by id, whatever its sourcetype, parent or deleted flag. The result
     * is null when no row matches.
     */
    public ComplainObject getComplainInfo(int id) {
        Cursor cursor;
        ComplainObject temp_obj = null;

        try {
            ComplainObject obj;

            String query = "Select * from " + ComplainsTable + " where " + ComplainsTable + ".id='" + id + "'";

            cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    obj = new ComplainObject();

                    obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    obj.setParent(cursor.getInt(cursor.getColumnIndex("parent")));
                    obj.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
                    obj.setAdmin_id(cursor.getInt(cursor.getColumnIndex("admin_id")));

                    obj.setParkingspot_id(cursor.getInt(cursor.getColumnIndex("parkingspot_id")));
                    obj.setVehicle_id(cursor.getInt(cursor.getColumnIndex("vehicle_id")));
                    obj.setDriver_id(cursor.getInt(cursor.getColumnIndex("driver_id")));
                    obj.setBooking_id(cursor.getInt(cursor.getColumnIndex("booking_id")));

                    obj.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    obj.setDetails(cursor.getString(cursor.getColumnIndex("details")));
                    obj.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                    obj.setSourcetype(cursor.getInt(cursor.getColumnIndex("sourcetype")));
                    obj.setActive(cursor.getInt(cursor.getColumnIndex("active")));
                    obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));

                    obj.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
                    obj.setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
                    obj.setDeleted_at(cursor.getString(cursor.getColumnIndex("deleted_at")));
                    // The complaint starts unchecked, as in the list readers.
                    obj.setChecked(false);

                    temp_obj = obj;
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return temp_obj;
    }

    /**
     * Sums amount over the same bookings as getAllFilteredBookingHistory. Example: three matching
     * bookings with amounts 100, 250.5 and 50 give 400.5. The result stays 0 when the query fails.
     */
    public float getTotalBookingAmount(int id, String date_from, String date_to) {
        Cursor cursor;
        float total = 0;

        try {
            // SUM with no GROUP BY collapses all matching rows into one result row. The other two
            // selected columns hold values from one of those rows and are not read below.
            String query = "select " + BookingTable + ".booking_status_id, " + BookingTable + ".amount, sum(amount) as total from " + BookingTable + ", " + BookingStatusTable + " where  " + BookingTable + ".parking_date >= ? and " + BookingTable + ".parking_date <= ? and " + BookingTable + ".deleted=0 and " + BookingTable + ".booking_status_id=" + BookingStatusTable + ".id and (" + BookingTable + ".booking_status_id=3 or " + BookingTable + ".booking_status_id=6 or " + BookingTable + ".booking_status_id=7)and " + BookingTable + ".parkingspot_id in (Select " + ParkingspotsTable + ".id from " + ParkingspotsTable + " where " + ParkingspotsTable + ".user_id='" + id + "')";

            cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(date_from), String.valueOf(date_to)});

            if (!cursor.isLast()) {
                while (cursor.moveToNext()) {
                    // Only the aggregate "total" column is read, and the loop runs once for the
                    // single aggregate row.
                    total = cursor.getFloat(cursor.getColumnIndex("total"));
                }
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.e("error", "" + sqle);
        }

        return total;
    }

    /**
     * Returns the label of one weekday row, or "" when the id has no row or the query fails.
     * Unlike the list readers, this catch covers only SQLiteException.
     */
    public String getWeekDays(int id) {
        showLog("dayId" + id);
        String label = "";

        try {
            String query = "select label from " + WeekDaysTable + " where id=" + id;

            Cursor cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {

                while (cursor.moveToNext()) {
                    label = cursor.getString(cursor.getColumnIndex("label"));
                }
            }
            cursor.close();
        } catch (SQLiteException sqle) {
            Log.e("error", "" + sqle);
        }
        return label;
    }

    /**
     * Runs the same query as getWeekDays without the log call, and returns "" in the same cases.
     */
    public String getDaysLabel(int id) {
        String label = "";

        try {
            String query = "select label from " + WeekDaysTable + " where id=" + id;

            Cursor cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {

                while (cursor.moveToNext()) {
                    label = cursor.getString(cursor.getColumnIndex("label"));
                }
            }
            cursor.close();
        } catch (SQLiteException sqle) {
            Log.e("error", "" + sqle);
        }
        return label;
    }

    /**
     * Returns a brand name for any id whatever its active or deleted flags, or "" when the id is
     * unknown.
     */
    public String getVehicleBrand(int id) {
        String name = "";

        try {
            String query = "select name from " + VehiclebrandsTable + " where id=" + id;

            Cursor cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {

                while (cursor.moveToNext()) {
                    name = cursor.getString(cursor.getColumnIndex("name"));
                }
            }
            cursor.close();
        } catch (SQLiteException sqle) {
            Log.e("error", "" + sqle);
        }
        return name;
    }

    /**
     * Requires active = 1, so an inactive model yields "" just as an unknown id does, while
     * getVehicleBrand has no such filter.
     */
    public String getVehicleModel(int id) {
        String name = "";

        try {
            String query = "select name from " + VehiclemodelsTable + " where id=" + id + " and active=1";

            Cursor cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {

                while (cursor.moveToNext()) {
                    name = cursor.getString(cursor.getColumnIndex("name"));
                }
            }
            cursor.close();
        } catch (SQLiteException sqle) {
            Log.e("error", "" + sqle);
        }
        return name;
    }

    /**
     * Returns the id of an active complaint with sourcetype 2 for the booking, or -1 when there is
     * none. If several match, the id from the last row read is returned.
     */
    public int getComplainsId(int booking_id) {
        int id = -1;

        try {
            String query = "select " + ComplainsTable + ".id from " + ComplainsTable + " where " + ComplainsTable + ".sourcetype = '2' and " + ComplainsTable + ".booking_id=" + booking_id + " and " + ComplainsTable + ".active=1";

            Cursor cursor = sqLiteDatabase.rawQuery(query, null);

            if (!cursor.isLast()) {

                while (cursor.moveToNext()) {
                    id = cursor.getInt(cursor.getColumnIndex("id"));
                }
            }
            cursor.close();
        } catch (SQLiteException sqle) {
            Log.e("error", "" + sqle);
        }
        return id;
    }

    /**
     * The body is empty, so every showLog call in this class produces no output and does not
     * affect the result of its caller.
     */
    private void showLog(String logText) {
    }
}
