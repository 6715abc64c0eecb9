/*
 * Drives the signed-in home screen, MainActivity, against the test server. Every test stores a
 * session with signIn, most seed server rows, and then each opens home and checks which fragment
 * is current and what its list rows show. User type 214 lands on DashboardFragment and reaches the
 * list screens from the drawer. Type 215 lands on SpotBookingListFragment with the first and third
 * drawer sections hidden. After UI actions such as the toggle or delete, server rows are checked
 * as well, and the two private helpers at the end simulate a swipe and a pull-to-refresh.
 */
package com.dradetro.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dradetro.partner.fragment.DashboardFragment;
import com.dradetro.partner.fragment.ReportListFragment;
import com.dradetro.partner.fragment.SpotBookingHistoryFragment;
import com.dradetro.partner.fragment.SpotBookingListFragment;
import com.dradetro.partner.fragment.SpotListFragment;
import com.dradetro.partner.fragment.StuffListFragment;
import com.dradetro.partner.object.ParkingSpotsObject;
import com.dradetro.partner.util.MyDatabaseManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/** Home (MainActivity) and its four screens, opened from StartActivity with a stored session. */
public class HomeJobsTest extends ServerTest {

    // ------------------------------------------------------------------ jobs

    @Test
    public void startWithStoredSessionSyncsAndOpensHome() throws Exception {
        // signIn returns the new user's id, which this test does not need. Type 214 is the role
        // whose home is the dashboard.
        signIn("Rahim Uddin", "01711000001", 214);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitForCommonSync();
        MyDatabaseManager db = MyDatabaseManager.getInstance(context);
        db.open();
        assertEquals(2, db.getAllDistricts().size());
        db.close();
        // With a stored session, StartActivity finishes itself. The intent it started is then
        // replayed to build home.
        assertTrue(start.isFinishing());
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // waitFor polls because the first fragment may not be attached yet when setup returns.
        waitFor(() -> frag(main) instanceof DashboardFragment);
        assertEquals("Rahim Uddin", text(main, R.id.nav_user_name));
    }

    @Test
    public void homeShowsUserAndDrawerOpensEachScreen() {
        signIn("Rahim Uddin", "01711000001", 214);
        MainActivity main = openHome();
        waitFor(() -> frag(main) instanceof DashboardFragment);
        assertEquals("Rahim Uddin", text(main, R.id.nav_user_name));
        assertEquals("rahim.uddin@mail.test", text(main, R.id.nav_user_email));
        assertEquals(main.getString(R.string.title_dashboard), title(main));

        // The three arrays are parallel: index i pairs a drawer item with the toolbar title and
        // fragment class it must produce. For example, i = 2 pairs the booking list item with its
        // title and SpotBookingListFragment.
        int[] items = {R.id.nav_spot_list, R.id.nav_stuff_list, R.id.nav_booking_list, R.id.nav_booking_history, R.id.nav_report_list};
        int[] titles = {R.string.title_spot_list, R.string.title_stuff_list, R.string.title_spot_booking_list,
                R.string.title_spot_booking_history, R.string.title_report_list};
        Class<?>[] screens = {SpotListFragment.class, StuffListFragment.class, SpotBookingListFragment.class,
                SpotBookingHistoryFragment.class, ReportListFragment.class};
        for (int i = 0; i < items.length; i++) {
            // The class is copied to a local so the lambda captures an effectively final value; i
            // itself changes and cannot be captured.
            Class<?> screen = screens[i];
            drawerItem(main, items[i]);
            waitFor(() -> screen.isInstance(frag(main)));
            assertEquals(main.getString(titles[i]), title(main));
        }
        // FAQ and About are activities, not fragments, so they are checked through the next
        // started intent instead of the current fragment.
        drawerItem(main, R.id.tvFaq);
        assertEquals(FaqActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        drawerItem(main, R.id.tvAbout);
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
        // AboutUsActivity only has to set up from that intent without throwing; nothing on it is
        // asserted.
        Robolectric.buildActivity(AboutUsActivity.class, about).setup();

        // Staff: the booking list is home, and the owner-only drawer sections are hidden.
        signIn("Karim Mia", "01711000002", 215);
        // Signing in again as type 215 replaces the stored session, and a new MainActivity is
        // built so the new role is read when it starts.
        MainActivity staff = openHome();
        waitFor(() -> frag(staff) instanceof SpotBookingListFragment);
        assertEquals(staff.getString(R.string.title_spot_booking_list), title(staff));
        // For type 215, only section 2 of the drawer stays visible.
        assertEquals(View.GONE, staff.findViewById(R.id.layout_nav_section_1).getVisibility());
        assertEquals(View.VISIBLE, staff.findViewById(R.id.layout_nav_section_2).getVisibility());
        assertEquals(View.GONE, staff.findViewById(R.id.layout_nav_section_3).getVisibility());
    }

    @Test
    public void dashboardOffersAddingTheFirstSpot() {
        signIn("Rahim Uddin", "01711000001", 214);
        MainActivity main = openHome();
        waitFor(() -> frag(main) instanceof DashboardFragment);
        View screen = frag(main).getView();
        // No spot exists for this owner yet, so the dashboard shows its empty-state text and the
        // add button.
        assertEquals(main.getString(R.string.dashboard_no_spot), ((TextView) screen.findViewById(R.id.tv_no_spot)).getText().toString());
        screen.findViewById(R.id.btn_add_spot).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddEditSpotActivity.class.getName(), add.getComponent().getClassName());
        // Flag 101 goes with the Add Spot title asserted below, and the spot list's menu add is
        // expected to send the same flag.
        assertEquals(101, add.getIntExtra("flag", -1));
        AddEditSpotActivity form = Robolectric.buildActivity(AddEditSpotActivity.class, add).setup().get();
        assertEquals("Add Spot", form.getSupportActionBar().getTitle());
    }

    @Test
    public void spotListSyncsRefreshesSwitchesAndOpens() throws Exception {
        // The id from signIn is turned into the API token used for server-side calls, so the spots
        // added with it belong to this owner.
        String token = server.apiToken(signIn("Rahim Uddin", "01711000001", 214));
        int first = addSpot(token, "House 5, Road 27");
        MainActivity main = openHome();
        drawerItem(main, R.id.nav_spot_list);
        waitFor(() -> rows(main).size() == 1);
        assertEquals("House 5, Road 27", cell(rows(main).get(0), R.id.tv_address));
        // A new spot is unapproved, so tv_rent shows the status Pending; after approval the same
        // cell reads Approved.
        assertEquals("Pending", cell(rows(main).get(0), R.id.tv_rent));

        // Pull-to-refresh brings the approval and a spot added elsewhere (newest first).
        server.approveSpot(first);
        addSpot(token, "Plot 9, Gulshan 2");
        pullToRefresh(main);
        waitFor(() -> rows(main).size() == 2);
        // The later spot is at index 0 and the first one at index 1, so the toggle and row taps
        // below all act on the approved spot.
        assertEquals("Plot 9, Gulshan 2", cell(rows(main).get(0), R.id.tv_address));
        assertEquals("Approved", cell(rows(main).get(1), R.id.tv_rent));

        // The switch turns the spot off, then on again.
        ToggleButton toggle = rows(main).get(1).findViewById(R.id.toggleButton1);
        // Each click is checked on both sides: the server row's active flag, and the toggle found
        // again in the redrawn list rather than the stale toggle reference.
        toggle.performClick();
        waitFor(() -> server.row("parkingspots", first).optInt("active") == 0
                && !((ToggleButton) rows(main).get(1).findViewById(R.id.toggleButton1)).isChecked());
        rows(main).get(1).findViewById(R.id.toggleButton1).performClick();
        waitFor(() -> server.row("parkingspots", first).optInt("active") == 1
                && ((ToggleButton) rows(main).get(1).findViewById(R.id.toggleButton1)).isChecked());

        // Tapping the row body, not the toggle, opens details with the whole ParkingSpotsObject
        // serialized under ParkingSpotObject.
        rows(main).get(1).findViewById(R.id.ll_main_row).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(SpotDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(first, ((ParkingSpotsObject) details.getSerializableExtra("ParkingSpotObject")).getId());

        // From the spot list, menuAdd leads to the same add form and flag as the dashboard button.
        Intent add = menuAdd(main);
        assertEquals(AddEditSpotActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(101, add.getIntExtra("flag", -1));
    }

    @Test
    public void staffListSyncsAddsAndDeletes() throws Exception {
        String token = server.apiToken(signIn("Rahim Uddin", "01711000001", 214));
        // addUser with an empty email and a null password makes an account, which user/addstuff
        // then links to this owner as staff.
        int selim = server.addUser("Selim Reza", "01711000011", "", null);
        post("user/addstuff", "api_token", token, "couser_id", "" + selim);
        MainActivity main = openHome();
        drawerItem(main, R.id.nav_stuff_list);
        waitFor(() -> rows(main).size() == 1);
        assertEquals("Selim Reza", cell(rows(main).get(0), R.id.tv_title));

        Intent add = menuAdd(main);
        assertEquals(AddStuffActivity.class.getName(), add.getComponent().getClassName());
        // Flag 103 marks the staff add form, as opposed to the spot form's 101.
        assertEquals(103, add.getIntExtra("flag", -1));

        // The second staff member is linked on the server only, so only the refresh below can
        // bring the list to two rows.
        int jamal = server.addUser("Jamal Hossain", "01711000012", "", null);
        post("user/addstuff", "api_token", token, "couser_id", "" + jamal);
        pullToRefresh(main);
        waitFor(() -> rows(main).size() == 2);

        // Rows are not assumed to be in any order; the one to delete is found by its name.
        View row = rows(main).stream().filter(r -> cell(r, R.id.tv_title).equals("Selim Reza")).findFirst().get();
        swipeLeft(row);
        // isShown confirms that the swipe revealed the delete control before it is clicked.
        assertTrue(row.findViewById(R.id.delete).isShown());
        // Delete asks for confirmation, and the positive button of the latest dialog confirms it.
        row.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(main).size() == 1);
        assertEquals("Jamal Hossain", cell(rows(main).get(0), R.id.tv_title));
        // The server keeps the staff row and marks it deleted = 1, so exactly one such row must
        // exist for the removed member.
        assertEquals(1, server.rows("stuffs").stream().filter(r -> r.optInt("couser_id") == selim && r.optInt("deleted") == 1).count());
    }

    @Test
    public void currentBookingsListOpenOnesAndOpenDetails() {
        String token = server.apiToken(signIn("Rahim Uddin", "01711000001", 214));
        // The spot is approved before bookings are made.
        int spot = addSpot(token, "House 5, Road 27");
        server.approveSpot(spot);
        // The two bookings share driver, vehicle, times and price and differ only by date. After
        // the second is cancelled, the list must show just the first.
        int open = server.driverBooksSpot(spot, "Driver Dulal", "01811000001", "DHA-11-2233", "2030-01-05", "10:00", "12:00", "100");
        int gone = server.driverBooksSpot(spot, "Driver Dulal", "01811000001", "DHA-11-2233", "2030-01-06", "10:00", "12:00", "100");
        server.driverCancelsBooking(gone);
        MainActivity main = openHome();
        drawerItem(main, R.id.nav_booking_list);
        waitFor(() -> rows(main).size() == 1);
        assertEquals("Open", cell(rows(main).get(0), R.id.tv_status));
        // The registration cell puts a Reg No: prefix before the number.
        assertEquals("Reg No: DHA-11-2233", cell(rows(main).get(0), R.id.tv_vehicle_reg_no));

        tap(list(main), rows(main).get(0));
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(BookingDetailsActivity.class.getName(), details.getComponent().getClassName());
        JSONObject b = server.row("booking", open);
        // Request code 203 is checked together with the booking, spot, vehicle and driver ids,
        // each compared with the server's booking row.
        assertEquals(203, details.getIntExtra("requestCode", -1));
        assertEquals(open, details.getIntExtra("bookingId", -1));
        assertEquals(spot, details.getIntExtra("parkingSpotId", -1));
        assertEquals(b.optInt("vehicle_id"), details.getIntExtra("vehicleId", -1));
        assertEquals(b.optInt("driver_id"), details.getIntExtra("driverId", -1));
        assertEquals("Open", details.getStringExtra("status"));
        BookingDetailsActivity screen = Robolectric.buildActivity(BookingDetailsActivity.class, details).setup().get();
        assertEquals("Driver Dulal", text(screen.findViewById(R.id.tvDriverName)));
        // For an Open booking, the details screen shows the start button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_start).getVisibility());

        // A booking with no vehicle, shown in the row the cancelled one used, shows no registration.
        server.addBooking(spot, server.userId("01811000001"), 0, "2030-01-07", "10:00", "12:00", 1, "100");
        // Cancelling the earlier open booking leaves the newly added one as the only entry to
        // list.
        server.driverCancelsBooking(open);
        // Pausing and resuming home is what triggers the list to load again here.
        home.pause().resume();
        // Waiting on the date as well, shown day-first so 2030-01-07 reads 07-01-2030, makes sure
        // the row has been rebound to the new booking.
        waitFor(() -> rows(main).size() == 1 && cell(rows(main).get(0), R.id.tv_date).equals("07-01-2030"));
        assertEquals("", cell(rows(main).get(0), R.id.tv_vehicle_reg_no));
    }

    // ------------------------------------------------------------------ helpers

    private static String title(MainActivity m) {
        // String.valueOf turns a null title into the text null instead of throwing, so a missing
        // title fails the assert.
        return String.valueOf(((Toolbar) m.findViewById(R.id.toolbar)).getTitle());
    }

    private static void swipeLeft(View row) {
        // The touch starts 20 px in from the right edge at mid-height, leaving room for the drag
        // to travel left.
        float x = row.getWidth() - 20, y = row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, each 60 px further left, give a 600 px drag over 100 ms. The UP
        // at 120 ms ends at that same x - 600.
        for (int i = 1; i <= 10; i++)
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - 60 * i, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 600, y, 0));
        // Running the main looper for 500 ms lets the row settle so the revealed delete control is
        // on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The pull-to-refresh gesture hands over to the layout's refresh listener. */
    private static void pullToRefresh(MainActivity m) throws Exception {
        // The layout keeps its refresh listener in the private field mListener, so reflection is
        // used to reach it and call it directly.
        SwipeRefreshLayout swipe = frag(m).getView().findViewById(R.id.swipe_refresh);
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        // Setting the refreshing state first mimics the gesture, so the wait below can tell when
        // the listener's work has cleared it.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
    }
}
