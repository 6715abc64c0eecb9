// Stand-in for the app's backend API: an in-memory HTTP server answering the paths the app's volley classes post to.
package partnerapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static partnerapi.Store.live;
import static partnerapi.Store.out;
import static partnerapi.Store.outAll;
import static partnerapi.Store.set;

/**
 * Serves {@code http://127.0.0.1:PORT/api/v1/<path>} (form POST, reply envelope
 * {@code {"error":0,"data":{...}}} or {@code {"error":code,"errorMsg":"..."}}, always HTTP 200) and
 * stored images under {@code /userImage/}, {@code /vehicleImage/}, {@code /parkingspotImage/} and
 * {@code /complainImage/}. Everything lives in memory. The caller is named by {@code api_token}.
 * Rows made by other actors (drivers, bookings, admin replies, spot approval) come from the public
 * methods below, which tests call.
 */
public final class ApiServer {

    /** A refused request: answered as {"error":code,"errorMsg":message}. */
    static final class Fail extends Exception {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    interface Handler {
        JSONObject handle(Map<String, String> p) throws Exception;
    }

    private static final int REFUSED = 111, SESSION = 2;
    private static final String[] IMAGE_FOLDERS = {"userImage", "vehicleImage", "parkingspotImage", "complainImage"};

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store db = new Store();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<String, Integer> resetTokens = new HashMap<>();
    private final Map<Integer, String> devices = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<JSONObject> outbox = new ArrayList<>();
    private final List<String> requestLog = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int imageSeq;

    private ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("refdata.json")) {
            if (in == null)
                throw new IllegalStateException("partnerapi/refdata.json is not on the class path");
            db.load(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IllegalStateException("bad refdata.json", e);
        }
        registerRoutes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free one. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** {@code http://127.0.0.1:PORT/api/v1/}, the value for the {@code partner.api} property. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api/v1/";
    }

    /** {@code http://127.0.0.1:PORT/}; images are at {@code <this>userImage/<name>} and so on. */
    public String imageBaseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in at " + s.baseUrl());
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ transport

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/v1/")) {
                String name = path.substring("/api/v1/".length()).replaceAll("/+$", "");
                Map<String, String> p = form(ex);
                JSONObject reply;
                synchronized (this) {
                    requestLog.add(name);
                    Handler h = routes.get(name);
                    try {
                        if (h == null) {
                            System.err.println("API stand-in: unknown endpoint " + name);
                            throw new Fail(REFUSED, "unknown endpoint " + name);
                        }
                        reply = h.handle(p);
                    } catch (Fail f) {
                        reply = fail(f.code, f.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        reply = fail(REFUSED, "Server error: " + e);
                    }
                }
                send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                serveImage(ex, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    /** Form body (and query string) as a map; keys like {@code photos[0]} come decoded. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        try (InputStream in = ex.getRequestBody()) {
            parse(new String(readAll(in), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[65536];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    private static void parse(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private void serveImage(HttpExchange ex, String path) throws IOException {
        String[] seg = path.replaceAll("^/+", "").split("/");
        String folder = seg[0].replace("ThumbImage", "Image"), name = seg[seg.length - 1];
        byte[] img;
        synchronized (this) {
            img = seg.length >= 2 ? images.get(folder + "/" + name) : null;
        }
        if (img == null) {
            send(ex, 404, "text/plain", ("no image " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean png = img.length > 3 && (img[0] & 0xff) == 0x89 && img[1] == 'P';
        send(ex, 200, png ? "image/png" : "image/jpeg", img);
    }

    // ------------------------------------------------------------------ reply helpers

    static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject ok(Object data) {
        return obj("error", 0, "data", data);
    }

    /** The four list syncs need a top-level {@code time} beside {@code data}. */
    static JSONObject okTimed(JSONObject data) {
        return obj("error", 0, "time", Store.now(), "data", data);
    }

    static JSONObject fail(int code, String msg) {
        return obj("error", code, "errorMsg", msg);
    }

    private static String req(Map<String, String> p, String k) throws Fail {
        String v = p.get(k);
        if (v == null || v.trim().isEmpty()) throw new Fail(REFUSED, k + " is required");
        return v.trim();
    }

    private static String opt(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v.trim();
    }

    private static int num(Map<String, String> p, String k) throws Fail {
        String v = req(p, k);
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Fail(REFUSED, k + " must be a number");
        }
    }

    /** Missing, blank or negative ids (the app sends -1 for "none") become 0. */
    private static int optId(Map<String, String> p, String k) throws Fail {
        return opt(p, k).isEmpty() ? 0 : Math.max(0, num(p, k));
    }

    private static int id(JSONObject row) {
        return row.optInt("id");
    }

    private String newToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** "HH:mm" or "HH:mm:ss" (24 h) to "HH:mm:ss". */
    static String time(String raw, String field) throws Fail {
        Matcher m = Pattern.compile("^(\\d{1,2}):(\\d{2})(?::(\\d{2}))?$").matcher(raw == null ? "" : raw.trim());
        if (!m.matches() || Integer.parseInt(m.group(1)) > 23 || Integer.parseInt(m.group(2)) > 59)
            throw new Fail(REFUSED, field + " must be a 24-hour time HH:mm");
        return String.format("%02d:%s:%s", Integer.parseInt(m.group(1)), m.group(2), m.group(3) == null ? "00" : m.group(3));
    }

    /** day_of_week as posted ("1,3" or "[1, 3]") to JSON-array text "[1,3]"; ids 0 (Sunday) to 6. */
    static String days(String raw) throws Fail {
        String s = raw == null ? "" : raw.trim();
        if (s.startsWith("[") && s.endsWith("]")) s = s.substring(1, s.length() - 1);
        TreeSet<Integer> set = new TreeSet<>();
        for (String part : s.split(",")) {
            String t = part.trim().replace("\"", "");
            if (t.isEmpty()) continue;
            try {
                int d = Integer.parseInt(t);
                if (d < 0 || d > 6) throw new NumberFormatException();
                set.add(d);
            } catch (NumberFormatException e) {
                throw new Fail(REFUSED, "day_of_week holds an unknown day: " + t);
            }
        }
        return new JSONArray(set).toString();
    }

    private static byte[] decodeImage(String b64) throws Fail {
        String s = b64.trim();
        if (s.startsWith("data:") && s.contains(",")) s = s.substring(s.indexOf(',') + 1);
        try {
            byte[] b = Base64.getMimeDecoder().decode(s);
            if (b.length == 0) throw new IllegalArgumentException();
            return b;
        } catch (IllegalArgumentException e) {
            throw new Fail(REFUSED, "The photo is not valid Base64");
        }
    }

    /** Keeps the bytes under folder/name and returns the file name stored in a photo column. */
    private String storeImage(String folder, String prefix, byte[] bytes) {
        boolean png = bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P';
        String name = prefix + (++imageSeq) + "_" + newToken().substring(0, 8) + (png ? ".png" : ".jpg");
        images.put(folder + "/" + name, bytes);
        return name;
    }

    // ------------------------------------------------------------------ rows out

    private static JSONObject userOut(JSONObject u, boolean self) {
        JSONObject o = out("users", u);
        if (!self) o.remove("api_token");
        return o;
    }

    private JSONArray usersOut(Set<Integer> ids) {
        JSONArray a = new JSONArray();
        for (JSONObject u : db.where("users", r -> ids.contains(id(r)))) a.put(userOut(u, false));
        return a;
    }

    /** A spot with all its medias (deleted ones too) as the last key, the only nested value. */
    private JSONObject spotOut(JSONObject s) throws JSONException {
        JSONObject o = out("parkingspots", s);
        o.put("medias", outAll("medias", db.where("medias", m -> m.optInt("parkingspot_id") == id(s))));
        return o;
    }

    private JSONArray spotsOut(List<JSONObject> spots) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject s : spots) a.put(spotOut(s));
        return a;
    }

    /** users (with api_token), vehicles and parkingspots of a signed-in user. */
    private JSONObject session(JSONObject u) throws JSONException {
        if (u.optString("api_token").isEmpty()) set(u, "api_token", newToken());
        int uid = id(u);
        return obj("users", userOut(u, true),
                "vehicles", outAll("vehicles", db.where("vehicles", v -> v.optInt("user_id") == uid)),
                "parkingspots", spotsOut(db.where("parkingspots", s -> s.optInt("user_id") == uid)));
    }

    // ------------------------------------------------------------------ checks

    private JSONObject me(Map<String, String> p) throws Fail {
        String tok = opt(p, "api_token");
        JSONObject u = tok.isEmpty() ? null
                : db.first("users", r -> tok.equals(r.optString("api_token")) && live(r) && r.optInt("active") == 1);
        if (u == null) throw new Fail(SESSION, "Session expired, please log in");
        return u;
    }

    private JSONObject userByPhone(String phone) {
        return phone.isEmpty() ? null : db.first("users", r -> live(r) && phone.equals(r.optString("phone")));
    }

    private JSONObject ownedSpot(JSONObject me, int spotId) throws Fail {
        JSONObject s = db.get("parkingspots", spotId);
        if (!live(s) || s.optInt("user_id") != id(me)) throw new Fail(REFUSED, "Parking spot not found");
        return s;
    }

    /** Spots the user owns, plus spots they are assigned to by a live parkingspot_stuff row. */
    private Set<Integer> servedSpots(int uid) {
        Set<Integer> ids = new TreeSet<>();
        for (JSONObject s : db.where("parkingspots", r -> r.optInt("user_id") == uid)) ids.add(id(s));
        for (JSONObject l : db.where("parkingspot_stuff", r -> live(r) && r.optInt("user_id") == uid))
            ids.add(l.optInt("parkingspot_id"));
        return ids;
    }

    private boolean isCoUser(int owner, int staff) {
        return db.first("stuffs", r -> live(r) && r.optInt("active") == 1 && r.optInt("user_id") == owner
                && r.optInt("couser_id") == staff) != null;
    }

    private JSONObject rootComplaint(JSONObject me, int cid) throws Fail {
        JSONObject c = db.get("complains", cid);
        if (c == null || c.optInt("parent") != 0 || c.optInt("user_id") != id(me))
            throw new Fail(REFUSED, "Report not found");
        return c;
    }

    // ------------------------------------------------------------------ routes

    private void route(String path, Handler h) {
        routes.put(path, h);
    }

    private void registerRoutes() {
        route("commonSync", p -> {
            JSONObject d = new JSONObject();
            for (String t : new String[]{"vehiclebrands", "vehiclemodels", "districts", "areas", "regions"})
                d.put(t, outAll(t, db.all(t)));
            d.put("discountoffers", new JSONArray());
            d.put("spotfares", new JSONArray());
            for (String t : new String[]{"vehicletypes", "usertypes", "spotrates", "booking_status", "weekdays", "slots"})
                d.put(t, outAll(t, db.all(t)));
            return ok(d);
        });

        // ---- accounts
        route("signup", p -> {
            String phone = req(p, "phone"), password = req(p, "password"), email = opt(p, "email");
            if (userByPhone(phone) != null) throw new Fail(REFUSED, "This phone number is already registered");
            if (!email.isEmpty() && db.first("users", r -> live(r) && email.equalsIgnoreCase(r.optString("email"))) != null)
                throw new Fail(REFUSED, "This email is already registered");
            if (password.length() < 6) throw new Fail(REFUSED, "The password must have at least 6 characters");
            byte[] photo = opt(p, "photo").isEmpty() ? null : decodeImage(p.get("photo"));
            JSONObject u = newUser(opt(p, "name"), email, phone, "", photo);
            passwords.put(id(u), password);
            String ref = opt(p, "referral_code");
            JSONObject referrer = ref.isEmpty() ? null : db.first("users", r -> ref.equals(r.optString("referral_code")));
            if (referrer != null) set(u, "referredby_id", id(referrer));
            return ok(session(u));
        });

        route("login", p -> {
            String who = opt(p, "phone").isEmpty() ? opt(p, "email") : opt(p, "phone");
            String password = p.getOrDefault("password", "");
            JSONObject u = who.isEmpty() ? null : db.first("users", r -> live(r)
                    && (who.equals(r.optString("phone")) || who.equalsIgnoreCase(r.optString("email"))));
            if (u == null || !password.equals(passwords.get(id(u))))
                throw new Fail(REFUSED, "Invalid phone or password");
            if (u.optInt("active") != 1) throw new Fail(REFUSED, "This account is inactive");
            return ok(session(u));
        });

        route("fblogin", p -> {
            String fbid = opt(p, "fbid"), phone = opt(p, "phone");
            JSONObject byFb = fbid.isEmpty() ? null : db.first("users", r -> live(r) && fbid.equals(r.optString("fbid")));
            if (phone.isEmpty()) {
                if (byFb == null || byFb.optString("phone").isEmpty())
                    throw new Fail(SESSION, "This account needs a phone number");
                return ok(session(byFb));
            }
            if (fbid.isEmpty()) throw new Fail(REFUSED, "fbid is required");
            byte[] photo = opt(p, "photo").isEmpty() ? null : decodeImage(p.get("photo"));
            JSONObject byPhone = userByPhone(phone), u;
            if (byPhone != null) {
                if (byFb != null && byFb != byPhone)
                    throw new Fail(REFUSED, "This Facebook account is linked to another phone number");
                u = byPhone;
                set(u, "fbid", fbid);
                if (u.optString("name").isEmpty()) set(u, "name", opt(p, "name"));
                if (u.optString("email").isEmpty()) set(u, "email", opt(p, "email"));
                if (u.optString("photo").isEmpty() && photo != null) set(u, "photo", storeImage("userImage", "u", photo));
            } else if (byFb != null) {
                if (!byFb.optString("phone").isEmpty())
                    throw new Fail(REFUSED, "This Facebook account is linked to another phone number");
                u = byFb;
                set(u, "phone", phone);
            } else {
                u = newUser(opt(p, "name"), opt(p, "email"), phone, fbid, photo);
            }
            if (u.optInt("active") != 1) throw new Fail(REFUSED, "This account is inactive");
            return ok(session(u));
        });

        route("userexist", p -> {
            if (userByPhone(opt(p, "phone")) == null) return fail(1, "No account with this phone number");
            return ok(new JSONObject());
        });

        route("sendSms", p -> {
            sms(req(p, "phone"), req(p, "text"));
            return ok("SMS sent");
        });

        route("sendOTP", p -> {
            String text = opt(p, "text");
            if (text.isEmpty()) text = "Your One-Time Password is: " + (1000 + random.nextInt(9000));
            sms(req(p, "phone"), text);
            return ok("OTP sent");
        });

        route("password/forgot", p -> {
            String who = opt(p, "phone").isEmpty() ? opt(p, "email") : opt(p, "phone");
            if (who.isEmpty()) throw new Fail(REFUSED, "phone is required");
            JSONObject u = db.first("users", r -> live(r)
                    && (who.equals(r.optString("phone")) || who.equalsIgnoreCase(r.optString("email"))));
            if (u == null) throw new Fail(REFUSED, "No account found");
            resetTokens.values().removeIf(v -> v == id(u));
            String token;
            do token = String.valueOf(100000 + random.nextInt(900000)); while (resetTokens.containsKey(token));
            resetTokens.put(token, id(u));
            sms(u.optString("phone"), "Your password reset code is: " + token);
            return ok(obj("token", token));
        });

        route("password/reset", p -> {
            String token = req(p, "token");
            String password = p.containsKey("password") ? req(p, "password")
                    : p.containsKey("newPassword") ? req(p, "newPassword") : req(p, "new_password");
            Integer uid = resetTokens.get(token);
            JSONObject u = uid == null ? null : db.get("users", uid);
            if (!live(u) || (!opt(p, "phone").isEmpty() && !opt(p, "phone").equals(u.optString("phone"))))
                throw new Fail(REFUSED, "Invalid or expired reset token");
            if (p.containsKey("password_confirmation") && !password.equals(opt(p, "password_confirmation")))
                throw new Fail(REFUSED, "The passwords do not match");
            if (password.length() < 6) throw new Fail(REFUSED, "The password must have at least 6 characters");
            passwords.put(uid, password);
            resetTokens.remove(token);
            set(u, "updated_at", Store.now());
            return ok(new JSONObject());
        });

        route("user/changePassword", p -> {
            JSONObject me = me(p);
            String old = p.getOrDefault("oldPassword", ""), neu = req(p, "newPassword");
            String stored = passwords.get(id(me));
            // A user who signed in only through Facebook has no password yet: the first one is set here.
            if (stored != null && !stored.equals(old)) throw new Fail(REFUSED, "Old password is incorrect");
            if (neu.length() < 6) throw new Fail(REFUSED, "The password must have at least 6 characters");
            passwords.put(id(me), neu);
            set(me, "updated_at", Store.now());
            return ok(obj("users", userOut(me, true)));
        });

        route("user/userupdate", p -> {
            JSONObject me = me(p);
            if (p.containsKey("phone")) {
                String phone = req(p, "phone");
                JSONObject other = userByPhone(phone);
                if (other != null && other != me) throw new Fail(REFUSED, "This phone number is already registered");
            }
            byte[] photo = opt(p, "photo").isEmpty() ? null : decodeImage(p.get("photo"));
            for (String k : new String[]{"name", "email", "phone", "nid", "drivinglicence"})
                if (p.containsKey(k)) set(me, k, opt(p, k));
            if (photo != null) set(me, "photo", storeImage("userImage", "u", photo));
            return ok(obj("users", userOut(me, true)));
        });

        route("spotowner/registerdevice", p -> {
            JSONObject me = me(p);
            devices.put(id(me), req(p, "token"));
            return ok(new JSONObject());
        });

        route("spotowner/deregisterdevice", p -> {
            int user = id(me(p));
            if (!opt(p, "token").equals(devices.get(user))) throw new Fail(REFUSED, "This device is not registered");
            devices.remove(user);
            return ok(new JSONObject());
        });

        // ---- parking spots
        route("parkingspot/spotowner/add", p -> saveSpot(p, true));
        route("parkingspot/spotowner/edit", p -> saveSpot(p, false));

        route("parkingspot/spotowner/delete", p -> {
            JSONObject s = ownedSpot(me(p), num(p, "id"));
            Store.softDelete(s);
            return ok(obj("parkingspots", spotOut(s)));
        });

        route("parkingspot/spotowner/details", p -> ok(obj("parkingspots", spotOut(ownedSpot(me(p), num(p, "id"))))));

        route("parkingspot/spotowner/spotOnOff", p -> {
            JSONObject s = ownedSpot(me(p), num(p, "id"));
            set(s, "active", s.optInt("active") == 1 ? 0 : 1);
            return ok(obj("parkingspots", spotOut(s)));
        });

        route("parkingspot/spotlist", p -> {
            int uid = id(me(p));
            return ok(obj("parkingspots", spotsOut(db.where("parkingspots", s -> s.optInt("user_id") == uid))));
        });

        // GetSpotListSync builds its URL from the caller's address; this is the address served for it.
        route("parkingspot/spotowner/spotlist", p -> {
            int uid = id(me(p));
            String since = opt(p, "time");
            List<JSONObject> spots = db.where("parkingspots", s -> s.optInt("user_id") == uid
                    && (since.isEmpty() || s.optString("updated_at").compareTo(since) >= 0
                    || db.first("medias", m -> m.optInt("parkingspot_id") == id(s)
                    && m.optString("updated_at").compareTo(since) >= 0) != null));
            return okTimed(obj("parkingspots", spotsOut(spots)));
        });

        // GetVehicleListSync builds its URL from the caller's tag; this is the tag served for it.
        route("vehicle/list", p -> {
            int uid = id(me(p));
            List<JSONObject> links = db.where("user_vehicle", r -> r.optInt("user_id") == uid);
            Set<Integer> vids = new HashSet<>();
            for (JSONObject l : links) vids.add(l.optInt("vehicle_id"));
            List<JSONObject> vehicles = db.where("vehicles", v -> v.optInt("user_id") == uid || vids.contains(id(v)));
            Set<Integer> owners = new HashSet<>();
            for (JSONObject v : vehicles) owners.add(v.optInt("user_id"));
            owners.remove(uid);
            return okTimed(obj("vehicles", outAll("vehicles", vehicles), "users", usersOut(owners),
                    "user_vehicle", outAll("user_vehicle", links)));
        });

        // ---- staff of an owner ("stuffs") and of a spot ("parkingspot_stuff")
        route("user/addnewstuff", p -> {
            JSONObject me = me(p);
            JSONObject u = userByPhone(req(p, "phone"));
            if (u == null) throw new Fail(REFUSED, "No user found with this phone number");
            if (u == me) throw new Fail(REFUSED, "You cannot add yourself as staff");
            if (isCoUser(id(me), id(u))) throw new Fail(REFUSED, "This user is already in your staff list");
            return ok(obj("users", userOut(u, false)));
        });

        route("user/addstuff", p -> {
            JSONObject me = me(p);
            int staff = num(p, "couser_id");
            if (!live(db.get("users", staff))) throw new Fail(REFUSED, "No such user");
            if (staff == id(me)) throw new Fail(REFUSED, "You cannot add yourself as staff");
            if (isCoUser(id(me), staff)) throw new Fail(REFUSED, "This user is already in your staff list");
            JSONObject row = db.insert("stuffs", obj("user_id", id(me), "couser_id", staff, "usertype_id", 215));
            return ok(obj("cousers", out("stuffs", row)));
        });

        route("user/deletestuff", p -> {
            JSONObject me = me(p);
            JSONObject row = db.get("stuffs", num(p, "id"));
            if (!live(row) || row.optInt("user_id") != id(me)) throw new Fail(REFUSED, "Staff member not found");
            Store.softDelete(row);
            Set<Integer> mine = new HashSet<>();
            for (JSONObject s : db.where("parkingspots", r -> r.optInt("user_id") == id(me))) mine.add(id(s));
            for (JSONObject l : db.where("parkingspot_stuff", r -> live(r) && r.optInt("user_id") == row.optInt("couser_id")
                    && mine.contains(r.optInt("parkingspot_id")))) Store.softDelete(l);
            return ok(obj("parkingspot_user", out("stuffs", row)));
        });

        route("user/stufflist", p -> {
            int uid = id(me(p));
            List<JSONObject> rows = db.where("stuffs", r -> r.optInt("user_id") == uid);
            Set<Integer> ids = new HashSet<>();
            for (JSONObject r : rows) ids.add(r.optInt("couser_id"));
            return okTimed(obj("stuffs", outAll("stuffs", rows), "users", usersOut(ids)));
        });

        route("parkingspot/spotowner/stufflist", p -> {
            JSONObject spot = ownedSpot(me(p), num(p, "parkingspot_id"));
            List<JSONObject> links = db.where("parkingspot_stuff", l -> l.optInt("parkingspot_id") == id(spot));
            Set<Integer> ids = new HashSet<>();
            JSONArray linksOut = new JSONArray();
            for (JSONObject l : links) {
                ids.add(l.optInt("user_id"));
                JSONObject o = out("parkingspot_stuff", l), u = db.get("users", l.optInt("user_id"));
                if (u != null) for (String k : new String[]{"name", "photo", "phone"}) o.put(k, u.optString(k));
                linksOut.put(o);
            }
            return ok(obj("parkingspot_stuff", linksOut, "users", usersOut(ids),
                    "parkingspots", new JSONArray().put(spotOut(spot))));
        });

        route("parkingspot/spotowner/addstuff", p -> {
            JSONObject me = me(p);
            JSONObject spot = ownedSpot(me, num(p, "parkingspot_id"));
            int staff = num(p, "user_id");
            JSONObject u = db.get("users", staff);
            if (!live(u) || !isCoUser(id(me), staff)) throw new Fail(REFUSED, "This user is not in your staff list");
            if (db.first("parkingspot_stuff", l -> live(l) && l.optInt("parkingspot_id") == id(spot)
                    && l.optInt("user_id") == staff) != null)
                throw new Fail(REFUSED, "This staff member is already assigned to this spot");
            JSONObject row = db.insert("parkingspot_stuff", obj("parkingspot_id", id(spot), "user_id", staff,
                    "name", u.optString("name"), "photo", u.optString("photo"), "phone", u.optString("phone")));
            return ok(obj("parkingspot_user", out("parkingspot_stuff", row)));
        });

        route("parkingspot/spotowner/deletestuff", p -> {
            JSONObject me = me(p);
            JSONObject row = db.get("parkingspot_stuff", num(p, "id"));
            JSONObject spot = row == null ? null : db.get("parkingspots", row.optInt("parkingspot_id"));
            if (!live(row) || spot == null || spot.optInt("user_id") != id(me))
                throw new Fail(REFUSED, "Staff assignment not found");
            Store.softDelete(row);
            return ok(obj("parkingspot_user", out("parkingspot_stuff", row)));
        });

        // ---- bookings
        route("parkingspot/spotowner/bookinglist", p -> {
            int uid = id(me(p));
            Set<Integer> spots = servedSpots(uid);
            List<JSONObject> bookings = db.where("booking", b -> spots.contains(b.optInt("parkingspot_id")));
            Set<Integer> vids = new HashSet<>(), uids = new HashSet<>();
            for (JSONObject b : bookings) {
                vids.add(b.optInt("vehicle_id"));
                uids.add(b.optInt("driver_id"));
                uids.add(b.optInt("user_id"));
            }
            Set<Integer> owned = new HashSet<>();
            for (JSONObject s : db.where("parkingspots", r -> r.optInt("user_id") == uid)) owned.add(id(s));
            return okTimed(obj(
                    "booking", outAll("booking", bookings),
                    "parkingspots", spotsOut(db.where("parkingspots", s -> spots.contains(id(s)))),
                    "vehicles", outAll("vehicles", db.where("vehicles", v -> vids.contains(id(v)))),
                    "users", usersOut(uids),
                    "user_vehicle", outAll("user_vehicle", db.where("user_vehicle", l -> vids.contains(l.optInt("vehicle_id")))),
                    "parkingspot_stuff", outAll("parkingspot_stuff", db.where("parkingspot_stuff",
                            l -> l.optInt("user_id") == uid || owned.contains(l.optInt("parkingspot_id"))))));
        });

        route("parkingspot/spotowner/startbooking", p -> moveBooking(p, 1, 2, "Booking is not open"));
        route("parkingspot/spotowner/cancelbooking", p -> moveBooking(p, 1, 6, "Only an open booking can be cancelled"));
        route("parkingspot/completebooking", p -> moveBooking(p, 2, 3, "Booking is not in progress"));

        // ---- complaints ("reports")
        route("complain/lists", p -> {
            int uid = id(me(p));
            int type = opt(p, "sourcetype").isEmpty() ? 2 : num(p, "sourcetype");
            Set<Integer> roots = new HashSet<>();
            for (JSONObject c : db.where("complains", c -> c.optInt("user_id") == uid && c.optInt("parent") == 0
                    && c.optInt("sourcetype") == type)) roots.add(id(c));
            return okTimed(obj("complains", outAll("complains", db.where("complains",
                    c -> roots.contains(id(c)) || roots.contains(c.optInt("parent"))))));
        });

        route("complain/details", p -> {
            JSONObject root = rootComplaint(me(p), num(p, "id"));
            return ok(obj("complains", outAll("complains", db.where("complains",
                    c -> c == root || c.optInt("parent") == id(root)))));
        });

        route("complain/addthread", p -> {
            JSONObject me = me(p);
            JSONObject root = rootComplaint(me, num(p, "parent"));
            if (!live(root)) throw new Fail(REFUSED, "Report not found");
            String details = p.getOrDefault("details", "");
            if (details.trim().isEmpty()) throw new Fail(REFUSED, "The message is empty");
            JSONObject row = db.insert("complains", obj("details", details, "parent", id(root), "user_id", id(me),
                    "sourcetype", root.optInt("sourcetype")));
            set(root, "updated_at", Store.now());
            return ok(obj("complains", out("complains", row)));
        });

        route("complain/add", p -> {
            JSONObject me = me(p);
            String title = opt(p, "title"), details = p.getOrDefault("details", "");
            if (title.isEmpty() && details.trim().isEmpty()) throw new Fail(REFUSED, "title or details is required");
            int bookingId = optId(p, "booking_id"), spotId = optId(p, "parkingspot_id");
            int vehicleId = optId(p, "vehicle_id"), driverId = optId(p, "driver_id");
            if (bookingId > 0) {
                JSONObject b = db.get("booking", bookingId);
                if (!live(b) || !servedSpots(id(me)).contains(b.optInt("parkingspot_id")))
                    throw new Fail(REFUSED, "Booking not found");
                if (db.first("complains", c -> live(c) && c.optInt("parent") == 0 && c.optInt("user_id") == id(me)
                        && c.optInt("booking_id") == bookingId) != null)
                    throw new Fail(REFUSED, "This booking is already reported");
                if (spotId == 0) spotId = b.optInt("parkingspot_id");
                if (vehicleId == 0) vehicleId = b.optInt("vehicle_id");
                if (driverId == 0) driverId = b.optInt("driver_id");
            }
            byte[] photo = opt(p, "photo").isEmpty() ? null : decodeImage(p.get("photo"));
            JSONObject row = db.insert("complains", obj("title", title, "details", details, "parent", 0,
                    "user_id", id(me), "parkingspot_id", spotId, "vehicle_id", vehicleId, "driver_id", driverId,
                    "booking_id", bookingId, "sourcetype", opt(p, "sourcetype").isEmpty() ? 2 : num(p, "sourcetype"),
                    "photo", photo == null ? "" : storeImage("complainImage", "c", photo)));
            return ok(obj("complains", out("complains", row)));
        });
    }

    private JSONObject newUser(String name, String email, String phone, String fbid, byte[] photo) {
        JSONObject u = db.insert("users", obj("name", name, "email", email, "phone", phone, "fbid", fbid,
                "api_token", newToken()));
        set(u, "referral_code", "PP" + (1000 + id(u)));
        if (photo != null) set(u, "photo", storeImage("userImage", "u", photo));
        return u;
    }

    /**
     * In this stub no SMS is sent: the phone number and text are only added to the in-memory
     * outbox, where tests read them back through outbox() and lastSms(). The sendSms, sendOTP and
     * password/forgot endpoints still reply as if a message had gone to that phone.
     */
    private void sms(String phone, String text) {
        outbox.add(obj("phone", phone, "text", text, "created_at", Store.now()));
    }

    private JSONObject moveBooking(Map<String, String> p, int from, int to, String refusal) throws Exception {
        JSONObject me = me(p);
        JSONObject b = db.get("booking", num(p, "id"));
        if (!live(b) || !servedSpots(id(me)).contains(b.optInt("parkingspot_id")))
            throw new Fail(REFUSED, "Booking not found");
        if (b.optInt("booking_status_id") != from) throw new Fail(REFUSED, refusal);
        set(b, "booking_status_id", to);
        return ok(obj("booking", out("booking", b)));
    }

    /** parkingspot/spotowner/add and /edit: validate everything first, then write. */
    private JSONObject saveSpot(Map<String, String> p, boolean add) throws Exception {
        JSONObject me = me(p);
        JSONObject spot = add ? null : ownedSpot(me, num(p, "id"));
        JSONObject v = new JSONObject();
        for (String k : new String[]{"name", "phone", "address", "latitude", "longitude"})
            if (add || p.containsKey(k)) v.put(k, req(p, k));
        for (String k : new String[]{"post_code", "restrictions", "facilities", "schedules"})
            if (add || p.containsKey(k)) v.put(k, p.getOrDefault(k, ""));
        for (String k : new String[]{"open_at", "close_at"})
            if (add || p.containsKey(k)) v.put(k, time(p.get(k), k));
        if (add || p.containsKey("day_of_week")) v.put("day_of_week", days(p.get("day_of_week")));
        if (p.containsKey("spotrate_id") && !opt(p, "spotrate_id").isEmpty()) {
            int rate = num(p, "spotrate_id");
            if (rate != 0 && db.get("spotrates", rate) == null) throw new Fail(REFUSED, "Unknown spot rate");
            v.put("spotrate_id", rate);
        }
        int d = add || p.containsKey("district_id") ? num(p, "district_id") : spot.optInt("district_id");
        int r = add || p.containsKey("region_id") ? num(p, "region_id") : spot.optInt("region_id");
        int a = add || p.containsKey("area_id") ? num(p, "area_id") : spot.optInt("area_id");
        JSONObject dr = db.get("districts", d), rr = db.get("regions", r), ar = db.get("areas", a);
        if (!live(dr) || !live(rr) || !live(ar) || rr.optInt("district_id") != d || ar.optInt("region_id") != r)
            throw new Fail(REFUSED, "Unknown or mismatched district, region and area");
        v.put("district_id", d).put("region_id", r).put("area_id", a);

        // Photos: add sends photos[i] = Base64; edit sends photos[i][type] = add|delete, photos[i][value].
        Pattern key = Pattern.compile("^photos\\[(\\d+)\\](?:\\[(type|value)\\])?$");
        TreeMap<Integer, String[]> ops = new TreeMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            Matcher m = key.matcher(e.getKey());
            if (!m.matches()) continue;
            String[] op = ops.computeIfAbsent(Integer.parseInt(m.group(1)), i -> new String[]{"add", null});
            if ("type".equals(m.group(2))) op[0] = e.getValue().trim();
            else op[1] = e.getValue();
        }
        List<byte[]> adds = new ArrayList<>();
        List<JSONObject> drops = new ArrayList<>();
        for (Map.Entry<Integer, String[]> e : ops.entrySet()) {
            String type = e.getValue()[0], value = e.getValue()[1];
            if (value == null || value.trim().isEmpty()) throw new Fail(REFUSED, "photos[" + e.getKey() + "] has no value");
            if (type.equals("add")) adds.add(decodeImage(value));
            else if (type.equals("delete") && !add) {
                JSONObject m;
                try {
                    m = db.get("medias", Integer.parseInt(value.trim()));
                } catch (NumberFormatException x) {
                    m = null;
                }
                if (!live(m) || m.optInt("parkingspot_id") != id(spot))
                    throw new Fail(REFUSED, "photos[" + e.getKey() + "] is not a photo of this spot");
                drops.add(m);
            } else throw new Fail(REFUSED, "photos[" + e.getKey() + "] has an unknown type " + type);
        }

        if (add) {
            v.put("user_id", id(me)).put("status", "0").put("active", 1);
            spot = db.insert("parkingspots", v);
        } else {
            for (java.util.Iterator<String> it = v.keys(); it.hasNext(); ) {
                String k = it.next();
                set(spot, k, v.get(k));
            }
            set(spot, "updated_at", Store.now());
        }
        for (JSONObject m : drops) Store.softDelete(m);
        for (byte[] img : adds)
            db.insert("medias", obj("photo", storeImage("parkingspotImage", "ps" + id(spot) + "_", img),
                    "parkingspot_id", id(spot)));
        return ok(obj("parkingspots", spotOut(spot)));
    }

    // ------------------------------------------------------------------ other actors (tests call these)

    /** A user registered elsewhere (a driver or a future staff member). Returns the user id. */
    public synchronized int addUser(String name, String phone, String email, String password) {
        if (userByPhone(phone) != null) throw new IllegalArgumentException("phone already registered: " + phone);
        JSONObject u = newUser(name, email == null ? "" : email, phone, "", null);
        if (password != null) passwords.put(id(u), password);
        return id(u);
    }

    /** A driver's vehicle; photo may be null. Returns the vehicle id. */
    public synchronized int addVehicle(int userId, String regNo, int brandId, int modelId, int typeId,
                                       String color, byte[] photo) {
        if (!live(db.get("users", userId))) throw new IllegalArgumentException("no user " + userId);
        JSONObject v = db.insert("vehicles", obj("user_id", userId, "reg_no", regNo, "vehiclebrand_id", brandId,
                "vehiclemodel_id", modelId, "vehicletype_id", typeId, "color", color == null ? "" : color,
                "status", "1", "photo", photo == null ? "" : storeImage("vehicleImage", "v", photo)));
        return id(v);
    }

    /**
     * A driver books an approved, switched-on spot: status 1 "Open". Date yyyy-MM-dd, times HH:mm;
     * vehicle 0 is none. Returns the booking id.
     */
    public synchronized int addBooking(int spotId, int driverId, int vehicleId, String parkingDate,
                                       String startAt, String endAt, int totalSlot, String amount) {
        JSONObject s = db.get("parkingspots", spotId), v = db.get("vehicles", vehicleId);
        if (!live(s)) throw new IllegalArgumentException("no spot " + spotId);
        if (s.optInt("active") != 1 || "0".equals(s.optString("status")))
            throw new IllegalStateException("spot " + spotId + " is switched off or not approved (call approveSpot)");
        if (!live(db.get("users", driverId))) throw new IllegalArgumentException("no user " + driverId);
        if (vehicleId != 0 && (!live(v) || v.optInt("user_id") != driverId))
            throw new IllegalArgumentException("vehicle " + vehicleId + " is not user " + driverId + "'s");
        if (!parkingDate.matches("\\d{4}-\\d{2}-\\d{2}")) throw new IllegalArgumentException("date must be yyyy-MM-dd");
        double amt = Double.parseDouble(amount);
        try {
            JSONObject b = db.insert("booking", obj("parking_date", parkingDate, "start_at", time(startAt, "start_at"),
                    "end_at", time(endAt, "end_at"), "parkingspot_id", spotId, "vehicle_id", vehicleId,
                    "driver_id", driverId, "user_id", driverId, "total_slot", totalSlot, "amount", amount,
                    "payable_amount", amount, "commision_rate", "10",
                    "commision_amount", String.format(java.util.Locale.US, "%.2f", amt / 10), "booking_status_id", 1));
            return id(b);
        } catch (Fail f) {
            throw new IllegalArgumentException(f.getMessage());
        }
    }

    /** Convenience: the driver (found or made by phone) with a vehicle (found or made by reg_no) books the spot. */
    public synchronized int driverBooksSpot(int spotId, String driverName, String driverPhone, String regNo,
                                            String parkingDate, String startAt, String endAt, String amount) {
        JSONObject u = userByPhone(driverPhone);
        int driver = u != null ? id(u) : addUser(driverName, driverPhone, "", null);
        JSONObject v = db.first("vehicles", r -> live(r) && r.optInt("user_id") == driver && regNo.equals(r.optString("reg_no")));
        int vehicle = v != null ? id(v) : addVehicle(driver, regNo, 1, 1, 1, "", null);
        return addBooking(spotId, driver, vehicle, parkingDate, startAt, endAt, 1, amount);
    }

    /** A driver cancels their open booking (status 7). */
    public synchronized void driverCancelsBooking(int bookingId) {
        JSONObject b = db.get("booking", bookingId);
        if (!live(b) || b.optInt("booking_status_id") != 1) throw new IllegalStateException("booking is not open");
        set(b, "booking_status_id", 7);
    }

    /** An admin answers a report; the reply has user_id 0 and admin_id 1. Returns the reply id. */
    public synchronized int adminReply(int complaintId, String details) {
        JSONObject root = db.get("complains", complaintId);
        if (root == null || root.optInt("parent") != 0) throw new IllegalArgumentException("no report " + complaintId);
        JSONObject row = db.insert("complains", obj("details", details, "parent", complaintId, "user_id", 0,
                "admin_id", 1, "sourcetype", root.optInt("sourcetype")));
        set(root, "updated_at", Store.now());
        return id(row);
    }

    /** An admin approves a spot: status "1" (the app shows Approved for anything but "0"). */
    public synchronized void approveSpot(int spotId) {
        JSONObject s = db.get("parkingspots", spotId);
        if (s == null) throw new IllegalArgumentException("no spot " + spotId);
        set(s, "status", "1");
    }

    // ------------------------------------------------------------------ reads for tests

    /** Every SMS asked for (sendSms, sendOTP, password/forgot): {phone, text, created_at}, oldest first. */
    public synchronized List<JSONObject> outbox() {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject o : outbox) copy.add(obj("phone", o.optString("phone"), "text", o.optString("text"),
                "created_at", o.optString("created_at")));
        return copy;
    }

    /** The text of the last SMS to this phone, or null. */
    public synchronized String lastSms(String phone) {
        for (int i = outbox.size() - 1; i >= 0; i--)
            if (outbox.get(i).optString("phone").equals(phone)) return outbox.get(i).optString("text");
        return null;
    }

    /** The push token registered for the user (spotowner/registerdevice), or null. */
    public synchronized String deviceToken(int userId) {
        return devices.get(userId);
    }

    /** A copy of a stored row with all its columns, or null. */
    public synchronized JSONObject row(String table, int id) {
        JSONObject r = db.get(table, id);
        return r == null ? null : out(table, r);
    }

    /** Copies of all rows of a table, by id. */
    public synchronized List<JSONObject> rows(String table) {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject r : db.all(table)) copy.add(out(table, r));
        return copy;
    }

    /** The id of the live user with this phone, or -1. */
    public synchronized int userId(String phone) {
        JSONObject u = userByPhone(phone);
        return u == null ? -1 : id(u);
    }

    public synchronized String apiToken(int userId) {
        JSONObject u = db.get("users", userId);
        return u == null ? null : u.optString("api_token");
    }

    /** Stored image bytes, e.g. image("parkingspotImage", medias.photo), or null. */
    public synchronized byte[] image(String folder, String name) {
        return images.get(folder + "/" + name);
    }

    /** Paths (after /api/v1/) of every API request received, in order. */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }
}
