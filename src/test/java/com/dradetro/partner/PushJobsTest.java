/*
 * Checks the app's push handling by sending the GCM registration and receive broadcasts to the
 * app's own package and then inspecting what follows. After registration, the token must reach the
 * server and prefs. After a message, a notification must appear whose content intent opens the
 * report's thread. Reports are filed either through the app's AddComplain request, which also
 * stores them in the local database, or by a direct post to the server, so one test covers a
 * report the device never stored. Notifications are looked up by the report id.
 */
package com.dradetro.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.volley.AddComplain;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;

/** Push: the receiver registers the device's token; a report message notifies and opens the thread. */
public class PushJobsTest extends ServerTest {

    @Test
    public void registrationStoresTokenAndRegistersTheDevice() {
        int user = signIn("Karim Owner", "01710000001", 214);
        // Setting the package limits delivery to this app's receivers.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setPackage(context.getPackageName()).putExtra("registration_id", "reg-42"));
        // The receiver passes the registration id on to the server, and the wait polls the server
        // until its row holds it.
        waitFor(() -> "reg-42".equals(server.deviceToken(user)));
        assertEquals("reg-42", prefs.getString("token", null));
    }

    @Test
    public void reportMessageNotifiesAndTapOpensTheReport() {
        signIn("Karim Owner", "01710000001", 214);
        HashMap<String, String> params = new HashMap<>();
        params.put("api_token", prefs.getString("api_token", ""));
        params.put("title", "Gate blocked");
        params.put("details", "A van blocks the gate");
        params.put("sourcetype", "2");
        boolean[] sent = new boolean[1];
        AddComplain add = new AddComplain(context, params);
        add.reportListener = (ok, msg) -> sent[0] = ok;
        add.parseData();
        // sent[0] turns true only when the listener reports success. A failed request leaves it
        // false, and waitFor times out after 20 s.
        waitFor(() -> sent[0]);
        MyDatabaseManager db = MyDatabaseManager.getInstance(context).open();
        // The id is read from the local database, so the report must have been stored by
        // AddComplain. get(0) relies on it being this user's only report.
        int complainId = db.getAllComplainList(prefs.getInt("user_id", 0)).get(0).getId();
        db.close();

        // The report id travels as a string extra.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("complainId", String.valueOf(complainId)).putExtra("message", "Admin: we are on it"));
        // The condition is already true, so waitFor skips its loop but still idles the main looper
        // once, letting the receiver's posted work run.
        waitFor(() -> true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(complainId);
        assertNotNull(n);
        assertEquals("Admin: we are on it", shadowOf(n).getContentText().toString());

        // The saved intent is what the notification's PendingIntent launches when tapped.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        ReportDetailsActivity report = Robolectric.buildActivity(ReportDetailsActivity.class, open).setup().get();
        assertEquals("Gate blocked", ((TextView) report.findViewById(R.id.tv_title)).getText().toString());
        // Going back from a report opened by a notification must start MainActivity and store
        // ForwardAction "ReportList" in prefs.
        report.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ReportList", prefs.getString("ForwardAction", null));
    }

    @Test
    public void tapOnAReportNotYetOnTheDeviceOpensItsThread() throws Exception {
        String token = server.apiToken(signIn("Karim Owner", "01710000001", 214));
        // Filed from another device: this one has never stored it.
        int complainId = post("complain/add", "api_token", token, "title", "Gate blocked", "details", "A van blocks the gate",
                "sourcetype", "2").getJSONObject("data").getJSONObject("complains").getInt("id");
        // Adds a server reply, so the thread should hold two messages: the report's own details
        // and this reply.
        server.adminReply(complainId, "Admin: we are on it");
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("complainId", String.valueOf(complainId)).putExtra("message", "Admin: we are on it"));
        waitFor(() -> true);
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(complainId);

        ReportDetailsActivity report = Robolectric.buildActivity(ReportDetailsActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        RecyclerView thread = report.findViewById(R.id.recycler_view_message);
        // The device has no copy of this report, so the two items can only come from loading the
        // thread from the server.
        waitFor(() -> thread.getAdapter().getItemCount() == 2);
    }
}
