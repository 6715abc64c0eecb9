/*
 * Tests the report flows: the drawer's report list syncing reports filed elsewhere, filing a
 * report from the list (where a booking is picked) or from a booking's details, refusing empty
 * input, and the message thread with replies, sends and refreshes. Each test first sets up server
 * data, by a direct post or the server's helper methods. It then drives the screens and checks
 * both what they show and the complains rows the server holds. shown flattens the text of visible
 * TextViews after forcing a layout pass, so a RecyclerView has bound rows to read. Activities are
 * built by hand from the intents captured with getNextStartedActivity, and asynchronous results
 * are awaited with waitFor.
 */
package com.dradetro.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dradetro.partner.fragment.ReportListFragment;
import com.dradetro.partner.volley.GetComplainListSync;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Reports: the list, filing a report from the list and from a booking, and the message thread. */
public class ReportJobsTest extends ServerTest {

    @Test
    public void reportListSyncsTheUsersReportsAndOpensOne() throws Exception {
        String token = server.apiToken(signIn("Rahim Uddin", "01711000001", 214));
        // Filed by a direct post, so the list can show it only if its sync fetches from the
        // server.
        JSONObject r = post("complain/add", "api_token", token, "title", "Gate broken", "details", "The gate does not open", "sourcetype", "2");
        int id = r.getJSONObject("data").getJSONObject("complains").getInt("id");
        MainActivity main = openHome();
        drawerItem(main, R.id.nav_report_list);
        RecyclerView list = reportList(main);
        waitFor(() -> shown(list).contains("Gate broken"));
        assertTrue(shown(list).contains("The gate does not open"));

        // tap lays the list out before touching the child at index 0.
        tap(list, 0);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details intent carries the report's server id under "complainId".
        assertEquals(id, details.getIntExtra("complainId", -1));
        ReportDetailsActivity screen = Robolectric.buildActivity(ReportDetailsActivity.class, details).setup().get();
        assertEquals("Gate broken", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void fileReportFromListPicksBooking() {
        // bookingOnOwnSpot leaves the owner signed in and returns the booking id.
        int booking = bookingOnOwnSpot();
        JSONObject b = server.row("booking", booking);
        MainActivity main = openHome();
        drawerItem(main, R.id.nav_report_list);
        RecyclerView list = reportList(main);
        Intent add = menuAdd(main);
        // Pausing and stopping home as the form covers it means restarting it later runs its
        // resume path, and the final wait relies on that path to show the new report.
        home.pause().stop(); // the form covers the list
        assertEquals(AddReportActivity.class.getName(), add.getComponent().getClassName());
        // Opened from the list, the form gets request code 209 as an extra. The booking picker
        // below uses 208, both as the request code and as an extra.
        assertEquals(209, add.getIntExtra("requestCode", -1));
        AddReportActivity form = Robolectric.buildActivity(AddReportActivity.class, add).setup().get();

        form.findViewById(R.id.tv_booking).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(208, pick.requestCode);
        assertEquals(208, pick.intent.getIntExtra("requestCode", -1));
        SpotBookingListForSelectionActivity picker = Robolectric.buildActivity(SpotBookingListForSelectionActivity.class, pick.intent).setup().get();
        RecyclerView bookings = picker.findViewById(R.id.recycle_view);
        waitFor(() -> shown(bookings).contains("DHA-11-2233"));
        tap(bookings, 0);
        assertTrue(picker.isFinishing());
        // Results are not passed on between hand-built activities, so the picker's result code and
        // intent are handed to the form explicitly.
        shadowOf(form).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The chosen booking shows as its date followed by its time range.
        assertTrue(shown(form.findViewById(R.id.tv_booking)).contains("05-01-2030, 10:00 AM - 12:00 PM"));

        send(form, "Wrong car parked", "A different car used the slot");
        waitFor(form::isFinishing);
        // The report just filed is the only complains row, so get(0) is that report.
        JSONObject c = server.rows("complains").get(0);
        assertEquals(booking, c.optInt("booking_id"));
        // The spot, vehicle and driver of the report must match the chosen booking's row on the
        // server.
        assertEquals(b.optInt("parkingspot_id"), c.optInt("parkingspot_id"));
        assertEquals(b.optInt("vehicle_id"), c.optInt("vehicle_id"));
        assertEquals(b.optInt("driver_id"), c.optInt("driver_id"));
        assertEquals(2, c.optInt("sourcetype"));

        home.restart().start().resume(); // back from the form
        waitFor(() -> shown(list).contains("Wrong car parked"));
    }

    @Test
    public void reportWithoutTitleOrDetailsIsRefused() {
        signIn("Rahim Uddin", "01711000001", 214);
        Intent add = new Intent(context, AddReportActivity.class).putExtra("requestCode", 209);
        AddReportActivity form = Robolectric.buildActivity(AddReportActivity.class, add).setup().get();
        // An empty title comes first, then details of a single space; each must set the error on
        // its own field.
        send(form, "", "Something happened");
        assertEquals(form.getString(R.string.enter_report_title), ((EditText) form.findViewById(R.id.et_title)).getError().toString());
        send(form, "Gate broken", " ");
        assertEquals(form.getString(R.string.enter_report_details), ((EditText) form.findViewById(R.id.et_details)).getError().toString());
        // Idling 500 ms lets any queued request reach the server before the log is checked for
        // "complain/add".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(!form.isFinishing() && !server.requestLog().contains("complain/add"));
    }

    @Test
    public void fileReportFromBookingDetails() throws Exception {
        int booking = bookingOnOwnSpot();
        // Starts the booking on the server as the owner before the app loads its booking list.
        post("parkingspot/spotowner/startbooking", "api_token", prefs.getString("api_token", ""), "id", "" + booking);
        JSONObject b = server.row("booking", booking);
        MainActivity main = openHome();
        drawerItem(main, R.id.nav_booking_list);
        RecyclerView bookings = list(main);
        waitFor(() -> shown(bookings).contains("DHA-11-2233"));
        tap(bookings, 0);
        BookingDetailsActivity details = Robolectric.buildActivity(BookingDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        details.findViewById(R.id.button_report).performClick();
        Intent add = shadowOf(details).getNextStartedActivity();
        assertEquals(AddReportActivity.class.getName(), add.getComponent().getClassName());
        AddReportActivity form = Robolectric.buildActivity(AddReportActivity.class, add).setup().get();
        // Opened from a booking, the form already shows that booking's date.
        assertTrue(shown(form.findViewById(R.id.tv_booking)).contains("05-01-2030"));
        form.findViewById(R.id.tv_booking).performClick();
        // Tapping the booking field here opens no picker, so the booking stays fixed.
        assertEquals(null, shadowOf(form).getNextStartedActivity());

        send(form, "Driver left early", "No payment at the gate");
        waitFor(form::isFinishing);
        JSONObject c = server.rows("complains").get(0);
        assertEquals(booking, c.optInt("booking_id"));
        assertEquals(b.optInt("vehicle_id"), c.optInt("vehicle_id"));
        assertEquals(b.optInt("driver_id"), c.optInt("driver_id"));
    }

    @Test
    public void threadShowsRepliesSendsMessagesAndRefreshes() throws Exception {
        String token = server.apiToken(signIn("Rahim Uddin", "01711000001", 214));
        JSONObject r = post("complain/add", "api_token", token, "title", "Gate broken", "details", "The gate does not open", "sourcetype", "2");
        int id = r.getJSONObject("data").getJSONObject("complains").getInt("id");
        // The admin reply exists before the thread is opened, so the first load must already show
        // it.
        server.adminReply(id, "We will send someone");
        MainActivity main = openHome();
        drawerItem(main, R.id.nav_report_list);
        waitFor(() -> shown(reportList(main)).contains("Gate broken"));
        tap(reportList(main), 0);
        ReportDetailsActivity screen = Robolectric.buildActivity(ReportDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView thread = screen.findViewById(R.id.recycler_view_message);
        waitFor(() -> shown(thread).contains("We will send someone"));
        assertTrue(shown(thread).contains("The gate does not open"));

        ((EditText) screen.findViewById(R.id.et_message)).setText("Thanks, waiting");
        screen.findViewById(R.id.button_send_message).performClick();
        // A sent message is stored on the server as a complains row with the text in "details".
        // The wait polls for that row before checking that the thread shows the message.
        waitFor(() -> server.rows("complains").stream().anyMatch(c -> c.optString("details").equals("Thanks, waiting")));
        waitFor(() -> shown(thread).contains("Thanks, waiting"));

        server.adminReply(id, "Fixed now");
        // Advancing the main looper clock 10 s runs any delayed refresh the screen has scheduled,
        // which must fetch the new reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> shown(thread).contains("Fixed now"));

        // A send that fails after a refresh has reloaded the thread takes no stored message away.
        server.stop();
        ((EditText) screen.findViewById(R.id.et_message)).setText("Is it open now?");
        screen.findViewById(R.id.button_send_message).performClick();
        // With the server stopped, calling ComplainDetailsSyncSuccess(true, null) directly acts as
        // a refresh that reloads the thread while the send is failing.
        screen.ComplainDetailsSyncSuccess(true, null);
        waitFor(() -> screen.getString(R.string.internet_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(thread).contains("Fixed now"));
    }

    @Test
    public void reportListSyncWithNoReportsReportsNoRefresh() throws Exception {
        String token = server.apiToken(signIn("Rahim Uddin", "01711000001", 214));
        post("complain/add", "api_token", token, "title", "Gate broken", "details", "The gate does not open", "sourcetype", "2");
        GetComplainListSync sync = GetComplainListSync.getInstance(context);
        // The first sync, for Rahim, finds his report and must report true. The second runs on the
        // same singleton after Karim Mia, who has no reports, signs in, and must report false.
        assertEquals(Arrays.asList(true, false), refreshedByTwoSyncs(l -> {
            sync.dataSendListener = l;
            sync.parseData("complain/lists");
        }));
    }

    // ------------------------------------------------------------------ helpers

    /** An owner's approved spot with one open driver booking (05-01-2030 10:00-12:00); the owner is signed in. */
    private int bookingOnOwnSpot() {
        // The owner is registered here with "secret1", so the signIn below finds the phone already
        // known and adds no second user.
        int owner = server.addUser("Rahim Uddin", "01711000001", "rahim.uddin@mail.test", "secret1");
        int spot = addSpot(server.apiToken(owner), "House 5, Road 27");
        server.approveSpot(spot);
        int booking = server.driverBooksSpot(spot, "Driver Dulal", "01811000001", "DHA-11-2233", "2030-01-05", "10:00", "12:00", "100");
        // Signing in last puts the owner's session in prefs, which openHome's StartActivity needs.
        signIn("Rahim Uddin", "01711000001", 214);
        return booking;
    }

    /**
     * Typing alone triggers no validation; the title and details are checked only when submit is
     * clicked.
     */
    private static void send(AddReportActivity form, String title, String details) {
        ((EditText) form.findViewById(R.id.et_title)).setText(title);
        ((EditText) form.findViewById(R.id.et_details)).setText(details);
        form.findViewById(R.id.btn_submit).performClick();
    }

    /** The report list's RecyclerView (the report list is the screen shown). */
    private static RecyclerView reportList(MainActivity m) {
        // Fails at once if a different fragment fills the frame container, rather than reading
        // some other list.
        assertTrue(frag(m) instanceof ReportListFragment);
        return list(m);
    }

    /** The text of every visible TextView in the view, after a layout pass. */
    private static String shown(View v) {
        if (v instanceof RecyclerView) {
            // A RecyclerView is laid out 1080×5000, taller than the 1800 used by rows, so long
            // lists and threads get more rows bound.
            v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 1080, 5000);
        }
        // A view that is not VISIBLE contributes nothing, and neither do its children.
        if (v.getVisibility() != View.VISIBLE) return "";
        // EditText extends TextView, so typed text is included too. Each text ends with a newline
        // to keep neighbouring texts apart.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(shown(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /**
     * shown is called only for its layout pass. position indexes the laid-out child views, not
     * adapter positions.
     */
    private static void tap(RecyclerView rv, int position) {
        shown(rv);
        tap(rv, rv.getChildAt(position));
    }
}
