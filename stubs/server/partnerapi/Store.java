// Stand-in for the app's backend API: the in-memory tables (JSON rows with auto ids) behind ApiServer.
package partnerapi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One map of rows per table. Each table has the column list of the app's local table of the same
 * name (MyDatabaseManager), so every row the server sends has every column, never JSON null.
 * Server-only fields stay outside the rows (see ApiServer).
 */
final class Store {

    /** Column lists in the order of the app's CREATE TABLE statements. */
    static final Map<String, String[]> COLS = new LinkedHashMap<>();

    private static void def(String table, String cols) {
        COLS.put(table, cols.split(" "));
    }

    static {
        String meta = " active deleted created_at updated_at deleted_at";
        def("vehiclebrands", "id name" + meta);
        def("vehiclemodels", "id name vehiclebrand_id" + meta);
        def("districts", "id name" + meta);
        def("regions", "id name latitude longitude district_id" + meta);
        def("areas", "id name latitude longitude region_id" + meta);
        def("vehicletypes", "id type desc" + meta);
        def("usertypes", "id type" + meta);
        def("spotrates", "id rate" + meta);
        def("booking_status", "id name" + meta);
        def("weekdays", "id label sort");
        def("slots", "id name" + meta);
        def("users", "id name email phone fbid nid parent photo notification_id drivinglicence active deleted"
                + " created_at updated_at deleted_at api_token referredby_id booking_for_referrer current_due"
                + " available_point referral_code");
        def("vehicles", "id user_id vehiclebrand_id vehiclemodel_id vehiclemodel_string color vehicletype_id"
                + " reg_no photo status" + meta);
        def("parkingspots", "id name user_id district_id area_id region_id phone post_code address latitude"
                + " longitude spotrate_id open_at close_at restrictions facilities reward_point_added avg_rating"
                + " active status deleted created_at updated_at deleted_at schedules day_of_week");
        def("stuffs", "id user_id couser_id usertype_id" + meta);
        def("parkingspot_stuff", "id parkingspot_id user_id" + meta + " name photo phone");
        def("medias", "id photo parkingspot_id deleted created_at updated_at deleted_at");
        def("booking", "id parking_date start_at end_at parkingspot_id vehicle_id driver_id user_id total_slot"
                + " amount reward_point reward_amount payable_amount commision_rate commision_amount cancel_fee"
                + " paid booking_status_id spot_rating deleted created_at updated_at deleted_at");
        def("user_vehicle", "id user_id vehicle_id usertype_id" + meta);
        def("complains", "id title details photo parent user_id admin_id parkingspot_id vehicle_id driver_id"
                + " booking_id sourcetype" + meta);
    }

    private static final java.util.Set<String> NUMERIC = new java.util.HashSet<>(java.util.Arrays.asList(
            "id", "parent", "notification_id", "active", "deleted", "booking_for_referrer", "current_due",
            "available_point", "reward_point_added", "avg_rating", "total_slot", "reward_point", "reward_amount",
            "cancel_fee", "paid", "spot_rating", "sort", "sourcetype"));

    /** Number columns default to 0, text columns to "" (status columns are text, as the app compares "0"). */
    static boolean numeric(String col) {
        return NUMERIC.contains(col) || col.endsWith("_id");
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private final Map<String, TreeMap<Integer, JSONObject>> tables = new HashMap<>();
    private final Map<String, Integer> lastId = new HashMap<>();

    private TreeMap<Integer, JSONObject> t(String table) {
        if (!COLS.containsKey(table)) throw new IllegalArgumentException("no table " + table);
        return tables.computeIfAbsent(table, k -> new TreeMap<>());
    }

    /**
     * Inserts a row: takes the given id or the next free one, fills every missing column with its
     * default (active 1, deleted 0, timestamps now) and returns the stored row.
     */
    JSONObject insert(String table, JSONObject values) {
        try {
            // A given id is kept (reference rows, weekday 0 = Sunday); otherwise the next free one.
            int id = values.has("id") ? values.getInt("id") : lastId.getOrDefault(table, 0) + 1;
            lastId.put(table, Math.max(id, lastId.getOrDefault(table, 0)));
            JSONObject row = new JSONObject();
            String ts = now();
            for (String c : COLS.get(table)) {
                Object v = values.has(c) && !values.isNull(c) ? values.get(c) : null;
                if (v == null) {
                    if (c.equals("active")) v = 1;
                    else if (c.equals("created_at") || c.equals("updated_at")) v = ts;
                    else v = numeric(c) ? (Object) 0 : "";
                }
                row.put(c, v);
            }
            row.put("id", id);
            t(table).put(id, row);
            return row;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject get(String table, int id) {
        return t(table).get(id);
    }

    List<JSONObject> all(String table) {
        return new ArrayList<>(t(table).values());
    }

    List<JSONObject> where(String table, Predicate<JSONObject> p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : t(table).values()) if (p.test(r)) out.add(r);
        return out;
    }

    JSONObject first(String table, Predicate<JSONObject> p) {
        for (JSONObject r : t(table).values()) if (p.test(r)) return r;
        return null;
    }

    /** Sets a column (only columns of the table) and bumps updated_at. */
    static void set(JSONObject row, String col, Object value) {
        try {
            row.put(col, value);
            row.put("updated_at", now());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void softDelete(JSONObject row) {
        set(row, "deleted", 1);
        set(row, "deleted_at", now());
    }

    static boolean live(JSONObject row) {
        return row != null && row.optInt("deleted") == 0;
    }

    /** A copy holding exactly the table's columns, in table order. */
    static JSONObject out(String table, JSONObject row) {
        try {
            JSONObject o = new JSONObject();
            for (String c : COLS.get(table)) o.put(c, row.get(c));
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONArray outAll(String table, List<JSONObject> rows) {
        JSONArray a = new JSONArray();
        for (JSONObject r : rows) a.put(out(table, r));
        return a;
    }

    /** Loads reference rows: {"table":[{...}, ...], ...}; missing columns get defaults. */
    void load(JSONObject ref) throws JSONException {
        for (Iterator<String> it = ref.keys(); it.hasNext(); ) {
            String table = it.next();
            if (!COLS.containsKey(table)) continue;
            JSONArray rows = ref.getJSONArray(table);
            for (int i = 0; i < rows.length(); i++) insert(table, rows.getJSONObject(i));
        }
    }
}
