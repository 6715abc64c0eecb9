/*
 * Drives the partner app's booking and staff screens end to end under Robolectric against the test
 * server from ServerTest, checking both what the screens show and the rows the server stores. Each
 * test starts from ownerWithSpot, which sets token and spot; book and finished create and end
 * bookings on the server, and openBooking walks from the drawer to BookingDetailsActivity. Most
 * steps wait with waitFor for the app's asynchronous answers before asserting, and status numbers
 * are read back from the server's booking rows.
 */
package com.dradetro.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dradetro.partner.fragment.ReportListFragment;
import com.dradetro.partner.fragment.SpotBookingListFragment;
import com.dradetro.partner.object.ParkingSpotsObject;
import com.dradetro.partner.volley.GetBookingListSync;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** Bookings (details, start, cancel, complete, history, PDF) and adding staff, run from MainActivity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookingJobsTest extends ServerTest {
    /**
     * Formatted once, when the class loads, in yyyy-MM-dd form; bookings dated today fall inside
     * the history screen's default range, while 2030 dates stay in the future and 2020 dates lie
     * before it.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    private String token;
    private int spot;

    /**
     * Runs before every test: signs in an owner, keeps his API token for direct posts, then adds
     * one spot and approves it so it can be booked.
     */
    @Before
    public void ownerWithSpot() {
        token = server.apiToken(signIn("Rahim Uddin", "01711000001", 214));
        spot = addSpot(token, "House 5, Road 27");
        server.approveSpot(spot);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void addStaffByPhoneThenHeShowsInStaffList() {
        // Selim is the user with phone 01711000011; the search first uses 01799999999, which
        // matches nobody.
        int selim = server.addUser("Selim Reza", "01711000011", "", null);
        MainActivity main = openHome();
        drawerItem(main, R.id.nav_stuff_list);
        Intent intent = menuAdd(main);
        assertEquals(103, intent.getIntExtra("flag", -1));
        // Robolectric does not launch the started intent, so the test builds AddStuffActivity from
        // it by hand.
        AddStuffActivity add = Robolectric.buildActivity(AddStuffActivity.class, intent).setup().get();

        type(add, R.id.et_phone, "01799999999");
        add.findViewById(R.id.iv_search).performClick();
        // The search shows a progress dialog first; once the latest alert is something else, the
        // answer has arrived and that alert carries the message.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("No user found with this phone number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.GONE, add.findViewById(R.id.layout_parent_info).getVisibility());

        type(add, R.id.et_phone, "01711000011");
        add.findViewById(R.id.iv_search).performClick();
        waitFor(() -> add.findViewById(R.id.layout_parent_info).getVisibility() == View.VISIBLE);
        assertEquals("Selim Reza", text(add.findViewById(R.id.tv_user_name)));
        // A later search that finds nobody no longer offers the earlier user.
        type(add, R.id.et_phone, "01799999999");
        add.findViewById(R.id.iv_search).performClick();
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(View.GONE, add.findViewById(R.id.layout_parent_button).getVisibility());
        type(add, R.id.et_phone, "01711000011");
        add.findViewById(R.id.iv_search).performClick();
        waitFor(() -> add.findViewById(R.id.layout_parent_button).getVisibility() == View.VISIBLE);
        // Submitting ends the activity once the server stores the staff row, which must link Selim
        // as couser_id and not be marked deleted.
        add.findViewById(R.id.button_submit).performClick();
        waitFor(add::isFinishing);
        assertTrue(server.rows("stuffs").stream().anyMatch(r -> r.optInt("couser_id") == selim && r.optInt("deleted") == 0));

        // Pausing and resuming the home activity makes the staff list load again, now with one
        // row.
        home.pause().resume();
        waitFor(() -> rows(main).size() == 1);
        assertEquals("Selim Reza", cell(rows(main).get(0), R.id.tv_title));
    }

    @Test
    public void startAnOpenBookingMakesItProgress() {
        // A 2030 date keeps the booking Open; its 10:00 start is shown as 10:00 AM.
        int booking = book("2030-01-05", "100");
        MainActivity main = openHome();
        BookingDetailsActivity details = openBooking(main, "Open");
        assertEquals(View.VISIBLE, details.findViewById(R.id.button_start).getVisibility());
        assertEquals("Start", text(details.findViewById(R.id.button_start)));
        assertEquals(View.VISIBLE, details.findViewById(R.id.button_cancel).getVisibility());
        assertEquals("10:00 AM", text(details.findViewById(R.id.tv_start_time)));
        assertEquals("Reg No: DHA-11-2233", text(details.findViewById(R.id.tv_vehicle_reg_no)));

        // Start finishes the details screen with a toast, the server row moves to status 2, and
        // after reloading the current list shows the booking as Progress.
        details.findViewById(R.id.button_start).performClick();
        waitFor(details::isFinishing);
        assertEquals("Booking Start Successful!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.row("booking", booking).optInt("booking_status_id"));
        home.pause().resume();
        waitFor(() -> rows(main).size() == 1 && "Progress".equals(cell(rows(main).get(0), R.id.tv_status)));
    }

    @Test
    public void cancelAnOpenBookingAfterConfirmingRemovesIt() {
        int booking = book("2030-01-05", "100");
        MainActivity main = openHome();
        BookingDetailsActivity details = openBooking(main, "Open");
        // Cancel first asks for confirmation; only its positive button sends the cancel, after
        // which the row has status 6 and the current list is empty.
        details.findViewById(R.id.button_cancel).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Different", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(details::isFinishing);
        assertEquals("Booking Cancel Successful!", ShadowToast.getTextOfLatestToast());
        assertEquals(6, server.row("booking", booking).optInt("booking_status_id"));
        home.pause().resume();
        waitFor(() -> rows(main).isEmpty());
    }

    @Test
    public void completeABookingInProgressMovesItToHistory() throws Exception {
        // Booked for today and started by a direct post, so the details screen shows Complete on
        // the start button and hides Cancel; completing sets status 3 and moves the booking into
        // history.
        int booking = book(TODAY, "100");
        post("parkingspot/spotowner/startbooking", "api_token", token, "id", "" + booking);
        MainActivity main = openHome();
        BookingDetailsActivity details = openBooking(main, "Progress");
        assertEquals("Complete", text(details.findViewById(R.id.button_start)));
        assertEquals(View.GONE, details.findViewById(R.id.button_cancel).getVisibility());
        details.findViewById(R.id.button_start).performClick();
        waitFor(details::isFinishing);
        assertEquals("Booking Completed!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, server.row("booking", booking).optInt("booking_status_id"));

        home.pause().resume();
        drawerItem(main, R.id.nav_booking_history);
        waitFor(() -> rows(main).size() == 1);
        assertEquals("100 BDT", cell(rows(main).get(0), R.id.tv_amount));
        assertEquals("Spot # " + spot, cell(rows(main).get(0), R.id.tv_parking_no));
    }

    @Test
    public void vehiclePhotoOpensFullScreenAndSpotIdOpensTheSpot() {
        int driver = server.addUser("Driver Dulal", "01811000001", "", null);
        byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);
        // The vehicle is stored with image bytes, so the details screen has a photo for its
        // vehicle image view.
        int vehicle = server.addVehicle(driver, "DHA-11-2233", 1, 1, 1, "White", png);
        server.addBooking(spot, driver, vehicle, "2030-01-05", "10:00", "12:00", 1, "100");
        MainActivity main = openHome();
        BookingDetailsActivity details = openBooking(main, "Open");

        // Tapping the vehicle image shows a dialog; findImage passes over the close icon, whose
        // content description is set, and returns the photo view.
        details.findViewById(R.id.civ_vehicle_image).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        View content = popup.getWindow().getDecorView();
        ImageView photo = findImage(content);
        // Picasso hands the decoded photo on after a short batching delay on its own thread.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return photo.getDrawable() instanceof BitmapDrawable;
        });
        assertEquals(1, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        // MATCH_PARENT on both window sides is what the test takes as a full-screen popup.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getWindow().getAttributes().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getWindow().getAttributes().height);

        // Tapping the spot id starts SpotDetailsActivity, with the booked spot passed as a
        // serializable ParkingSpotsObject under ParkingSpotObject.
        details.findViewById(R.id.tv_spot_id).performClick();
        Intent spotIntent = shadowOf(details).getNextStartedActivity();
        assertEquals(SpotDetailsActivity.class.getName(), spotIntent.getComponent().getClassName());
        assertEquals(spot, ((ParkingSpotsObject) spotIntent.getSerializableExtra("ParkingSpotObject")).getId());
    }

    @Test
    public void historyListsFinishedBookingsBetweenPickedDatesWithTotal() throws Exception {
        // Five bookings: today's 100 completed and 50 cancelled by the owner, 2020-03-10's 70
        // completed, 2020-03-11's 30 cancelled by the driver, and today's 500 left open, which
        // neither range lists.
        finished(book(TODAY, "100"), "completebooking");
        finished(book(TODAY, "50"), "cancelbooking");
        int old = book("2020-03-10", "70");
        finished(old, "completebooking");
        server.driverCancelsBooking(book("2020-03-11", "30"));
        book(TODAY, "500");
        MainActivity main = openHome();
        drawerItem(main, R.id.nav_booking_history);
        // Default range: the first of this month to today.
        waitFor(() -> rows(main).size() == 2);
        // The default range keeps today's two finished bookings, and the total adds both,
        // cancelled or completed: 100 + 50 = 150.0.
        assertEquals("150.0 BDT", text(main.findViewById(R.id.tv_total)));

        // DatePickerDialog months are zero-based, so 2 is March; the range 1 to 31 March 2020
        // shows as 01-03-2020 and, after Filter, holds the two 2020 bookings, the earlier first,
        // totalling 70 + 30 = 100.0.
        pickDate(main, R.id.layout_start_date, 2020, 2, 1);
        pickDate(main, R.id.layout_end_date, 2020, 2, 31);
        assertEquals("01-03-2020", text(main.findViewById(R.id.tv_start_date)));
        main.findViewById(R.id.btnFilter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows(main).size());
        assertEquals("10-03-2020", cell(rows(main).get(0), R.id.tv_date));
        assertEquals("100.0 BDT", text(main.findViewById(R.id.tv_total)));
    }

    @Test
    public void historyLeftBeforeItsSyncAnswersIsNotCalledBack() throws Exception {
        MainActivity main = openHome();
        // is_sync_running is private, so reflection reads it on the singleton; waiting until it is
        // false lets the sync started by opening home finish before the token is changed.
        Field running = GetBookingListSync.class.getDeclaredField("is_sync_running");
        running.setAccessible(true);
        GetBookingListSync sync = GetBookingListSync.getInstance(context);
        waitFor(() -> { try { return !(Boolean) running.get(sync); } catch (IllegalAccessException e) { throw new AssertionError(e); } });
        // The session ends on the server; the history's sync is refused after the user has moved on.
        prefs.edit().putString("api_token", "ended").apply();
        // executePendingTransactions commits each fragment switch at once, so the report list
        // replaces the history before its sync answers.
        main.findViewById(R.id.nav_booking_history).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.nav_report_list).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // After the refused sync ends, the report list must still be the current fragment, so the
        // answer did not act on the history that was left.
        waitFor(() -> { try { return !(Boolean) running.get(sync); } catch (IllegalAccessException e) { throw new AssertionError(e); } });
        assertTrue(frag(main) instanceof ReportListFragment);
    }

    @Test
    public void downloadWritesHistoryPdfAndOffersToShareIt() throws Exception {
        finished(book(TODAY, "100"), "completebooking");
        finished(book(TODAY, "50"), "cancelbooking");
        MainActivity main = openHome();
        drawerItem(main, R.id.nav_booking_history);
        waitFor(() -> rows(main).size() == 2);

        main.findViewById(R.id.btn_download).performClick();
        // Download starts a chooser wrapping ACTION_SEND, whose stream is a content URI from the
        // app's provider authority with a read grant, so the receiving app can open the file.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.dradetro.partner.provider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The PDF is written as BookingHistory.pdf in the app's external PDF folder, the same file
        // the shared URI's path ends with.
        File pdf = new File(main.getExternalFilesDir("PDF"), "BookingHistory.pdf");
        assertTrue(uri.getPath().endsWith("/PDF/BookingHistory.pdf"));
        PdfReader reader = new PdfReader(pdf.getPath());
        // Header, column titles, two rows and the total, each drawn (holding dark pixels).
        int drawn = 0;
        // Each page is scanned through its XObject resources; getStreamBytes gives the decoded
        // stream, and an image counts once if any byte, read unsigned by masking with 0xff, is
        // below 0x60. Non-image XObjects are not counted even when dark.
        for (int p = 1; p <= reader.getNumberOfPages(); p++) {
            PdfDictionary xobjects = reader.getPageN(p).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
            for (PdfName name : xobjects.getKeys()) {
                PRStream image = (PRStream) PdfReader.getPdfObject(xobjects.get(name));
                byte[] pixels = PdfReader.getStreamBytes(image);
                boolean dark = false;
                for (byte b : pixels) dark |= (b & 0xff) < 0x60;
                if (PdfName.IMAGE.equals(image.get(PdfName.SUBTYPE)) && dark) drawn++;
            }
        }
        assertEquals(5, drawn);
    }

    @Test
    public void startingABookingNoLongerOpenIsRefused() {
        int booking = book("2030-01-05", "100");
        MainActivity main = openHome();
        BookingDetailsActivity details = openBooking(main, "Open");
        // The driver cancels after the details screen opened, so the screen still offers Start;
        // the server refuses with a toast, the screen stays open and the row keeps status 7.
        server.driverCancelsBooking(booking);
        details.findViewById(R.id.button_start).performClick();
        waitFor(() -> "Booking is not open".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(details.isFinishing());
        assertEquals(7, server.row("booking", booking).optInt("booking_status_id"));
    }

    @Test
    public void bookingListSyncWithNoBookingsReportsNoRefresh() {
        book("2030-01-05", "100");
        GetBookingListSync sync = GetBookingListSync.getInstance(context);
        // refreshedByTwoSyncs hands in a listener; the lambda installs it and runs parseData on
        // the booking list path, and the first sync is expected to report a refresh and the second
        // none.
        assertEquals(Arrays.asList(true, false), refreshedByTwoSyncs(l -> {
            sync.dataSendListener = l;
            sync.parseData("parkingspot/spotowner/bookinglist");
        }));
    }

    // ------------------------------------------------------------------ helpers

    private int book(String date, String amount) {
        // Every booking uses the same driver, phone, registration DHA-11-2233 and 10:00 to 12:00
        // slot, differing only in date and amount; returns the booking's id.
        return server.driverBooksSpot(spot, "Driver Dulal", "01811000001", "DHA-11-2233", date, "10:00", "12:00", amount);
    }

    /** The owner ends a booking from elsewhere (another device); complete starts it first. */
    private void finished(int booking, String how) throws Exception {
        // Complete is posted only after a start and goes to parkingspot/completebooking, while any
        // other how goes under parkingspot/spotowner, e.g. cancelbooking becomes
        // parkingspot/spotowner/cancelbooking; an error field other than 0 fails the test.
        if (how.equals("completebooking")) post("parkingspot/spotowner/startbooking", "api_token", token, "id", "" + booking);
        String path = how.equals("completebooking") ? "parkingspot/completebooking" : "parkingspot/spotowner/" + how;
        assertEquals(0, post(path, "api_token", token, "id", "" + booking).getInt("error"));
    }

    /** Current bookings from the drawer, then a tap on the one row. */
    private BookingDetailsActivity openBooking(MainActivity main, String status) {
        // Waits for exactly one row, checks it sits in SpotBookingListFragment with the given
        // status, taps it and builds the details activity from the intent the tap started.
        drawerItem(main, R.id.nav_booking_list);
        waitFor(() -> rows(main).size() == 1);
        assertTrue(frag(main) instanceof SpotBookingListFragment);
        assertEquals(status, cell(rows(main).get(0), R.id.tv_status));
        View row = rows(main).get(0);
        tap(list(main), row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BookingDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BookingDetailsActivity.class, intent).setup().get();
    }

    /**
     * month is zero-based, as DatePickerDialog takes it; the positive button delivers the date to
     * the screen's listener, and idling the main looper runs what that listener posted.
     */
    private static void pickDate(MainActivity main, int field, int year, int month, int day) {
        main.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first ImageView without a content description, or null;
     * views with a description, such as a close icon, are passed over.
     */
    private static ImageView findImage(View v) {
        if (v instanceof ImageView && ((ImageView) v).getContentDescription() == null) return (ImageView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView found = findImage(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
