package com.dradetro.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dradetro.partner.listener.DataSendListener;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;
import com.dradetro.partner.volley.CommonSync;
import com.dradetro.partner.volley.GetBookingListSync;
import com.dradetro.partner.volley.GetComplainListSync;
import com.dradetro.partner.volley.GetSpotListSync;
import com.dradetro.partner.volley.GetStuffListSync;
import com.dradetro.partner.volley.GetVehicleListSync;
import com.dradetro.partner.volley.Login;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import partnerapi.ApiServer;

/** Base of the job tests: a fresh API stand-in per test, the app pointed at it, fresh app singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected ApiServer server;
    protected Context context;
    protected SharedPreferences prefs;
    /** The MainActivity openHome opened. */
    protected ActivityController<MainActivity> home;

    @Before
    public void startServer() throws Exception {
        for (Class<?> c : new Class<?>[]{MyDatabaseManager.class, ProcessData.class, CommonSync.class, GetBookingListSync.class,
                GetSpotListSync.class, GetVehicleListSync.class, GetStuffListSync.class, GetComplainListSync.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        server = ApiServer.start(0);
        System.setProperty("partner.api", server.baseUrl());
        context = RuntimeEnvironment.getApplication();
        // Robolectric created the application before this ran: start it again with the setting in place.
        ((App) context).onCreate();
        // An installed app is signed; Robolectric's package has no signature of its own.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        prefs = context.getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds (Volley answers and AsyncTask results post to it). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until StartActivity's CommonSync request has been answered and its rows stored. */
    protected void waitForCommonSync() throws Exception {
        Field running = CommonSync.class.getDeclaredField("is_sync_running");
        running.setAccessible(true);
        waitFor(() -> {
            try {
                return server.requestLog().contains("commonSync") && !(Boolean) running.get(CommonSync.getInstance(context));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * A signed-in session: the user is registered on the stand-in (password "secret1"), signed in
     * through the app's own Login request, and the session stored as the log-in screens store it.
     * Returns the user id.
     */
    protected int signIn(String name, String phone, int userType) {
        if (server.userId(phone) < 0)
            server.addUser(name, phone, name.toLowerCase().replace(' ', '.') + "@mail.test", "secret1");
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", "secret1");
        boolean[] done = new boolean[1];
        Login login = new Login(context, params);
        login.loginListener = (ok, msg) -> done[0] = true;
        login.parseData();
        waitFor(() -> done[0]);
        int id = server.userId(phone);
        prefs.edit().putString("api_token", server.apiToken(id)).putInt("user_id", id).putString("phone", phone)
                .putString("login_type", "normal").putInt("user_type", userType)
                .putString("token", "push-" + phone).apply();
        return id;
    }

    /**
     * The refreshed flags a sync reports when it runs for the signed-in user, then again on the same
     * singleton after Karim Mia (no spots, bookings or reports of his own) has signed in.
     */
    protected List<Boolean> refreshedByTwoSyncs(Consumer<DataSendListener> sync) {
        List<Boolean> refreshed = new ArrayList<>();
        DataSendListener listener = new DataSendListener() {
            public void Success(boolean r) { refreshed.add(r); }
            public void Failed(int code, String message) { fail(message); }
        };
        sync.accept(listener);
        waitFor(() -> refreshed.size() == 1);
        signIn("Karim Mia", "01711000002", 215);
        sync.accept(listener);
        waitFor(() -> refreshed.size() == 2);
        return refreshed;
    }

    /** A request from another client of the stand-in (rows the screen under test does not make). */
    protected JSONObject post(String path, String... kv) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        StringBuilder body = new StringBuilder("authentication=test");
        for (int i = 0; i < kv.length; i += 2)
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** The owner adds a spot from elsewhere (another device); returns its id. */
    protected int addSpot(String token, String address) {
        try {
            JSONObject r = post("parkingspot/spotowner/add", "api_token", token, "name", address, "phone", "01711000001",
                    "address", address, "latitude", "23.75", "longitude", "90.37", "open_at", "08:00", "close_at", "22:00",
                    "day_of_week", "0,1,2", "district_id", "1", "region_id", "2", "area_id", "3");
            assertEquals(r.toString(), 0, r.getInt("error"));
            return r.getJSONObject("data").getJSONObject("parkingspots").getInt("id");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** StartActivity with the stored session, then the MainActivity it starts. */
    protected MainActivity openHome() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        home = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return home.get();
    }

    protected static Fragment frag(MainActivity m) {
        return m.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The user opens the drawer and taps an item. */
    protected static void drawerItem(MainActivity m, int id) {
        ((DrawerLayout) m.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        m.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the screen's add action in the toolbar; returns the started intent. */
    protected static Intent menuAdd(MainActivity m) {
        Toolbar toolbar = m.findViewById(R.id.toolbar);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return toolbar.getMenu().findItem(R.id.action_add) != null;
        });
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_add, 0));
        Intent i = shadowOf(m).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    protected static RecyclerView list(MainActivity m) {
        return frag(m).getView().findViewById(R.id.recycle_view);
    }

    /** The rows the home screen's list shows, after a layout pass. */
    protected static List<View> rows(MainActivity m) {
        if (frag(m) == null || frag(m).getView() == null) return new ArrayList<>();
        return rows(list(m));
    }

    /** The rows the list shows, after a layout pass. */
    protected static List<View> rows(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1800);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(rv.getChildAt(i));
        return rows;
    }

    /** A tap (down, up) in the middle of the row. */
    protected static void tap(RecyclerView rv, View row) {
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    protected static String cell(View row, int id) {
        return text(row.findViewById(id));
    }

    protected static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }
}
