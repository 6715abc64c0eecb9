package com.dradetro.partner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;

import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.util.ProcessData;
import com.dradetro.partner.volley.CommonSync;
import com.dradetro.partner.volley.GetBookingListSync;
import com.dradetro.partner.volley.GetComplainListSync;
import com.dradetro.partner.volley.GetSpotListSync;
import com.dradetro.partner.volley.GetStuffListSync;
import com.dradetro.partner.volley.GetVehicleListSync;
import com.dradetro.partner.volley.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import partnerapi.ApiServer;

/** Base of the job tests: a fresh API stand-in per test, the app pointed at it, fresh app singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected ApiServer server;
    protected Context context;
    protected SharedPreferences prefs;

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
}
