/*
 * Drives the owner's spot screens end to end under Robolectric against the server that ServerTest
 * provides: the add and edit form, the map picker, the details screen, the spot list in
 * MainActivity and the staff chooser. Tests either fill the form through its views or create a
 * spot with a direct API post in addSpot. They then open screens the way the app does, taking each
 * started intent and building the next activity from it. Results are checked both on screen and in
 * the server's rows and request log. Private form state is read by reflection through field, and
 * picked photos are real JPEGs from jpeg, so decoding and Base64 encoding run for real.
 */
package com.dradetro.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dradetro.partner.object.MediasObject;
import com.dradetro.partner.object.ParkingSpotsObject;
import com.dradetro.partner.popup.UploadPhotoPopup;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.volley.CommonSync;
import com.dradetro.partner.volley.GetSpotListSync;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/** Spot jobs: add, map point, details, edit, delete, staff on a spot, and the photo slots of the form. */
public class SpotJobsTest extends ServerTest {
    /**
     * Counts the photos picked in this test. Each pick passes the next count to jpeg, so
     * consecutive picks produce different bytes and pickPhoto can see the slot's value change.
     */
    private int picks;

    @Test
    public void addSpotWithPhotosShowsInSpotList() throws Exception {
        signIn("Rahim Uddin", "01711000001", 214);
        AddEditSpotActivity form = addForm();
        fillForm(form, "Rahim Parking");
        pickPhoto(form, 0, true);
        pickPhoto(form, 1, false);
        pickPhoto(form, 2, false);
        assertEquals(3, queued(form, "ImageFinalList"));
        // Removing slot 2 takes its upload out of the queue. The second pick for slot 1 replaces
        // that slot's entry instead of adding one, so the count goes 3, 2, 2, and the server ends
        // with two live media rows.
        removePhoto(form, 2);
        pickPhoto(form, 1, false);
        assertEquals(2, queued(form, "ImageFinalList"));
        shadowOf(form).clickMenuItem(R.id.action_save);
        // Server rows are read only once the form is finishing, so this test depends on the form
        // finishing only after its save request has been answered.
        waitFor(form::isFinishing);

        JSONObject spot = server.rows("parkingspots").get(0);
        assertEquals("Rahim Parking", spot.optString("name"));
        // The week-day rows were tapped as 3 then 1, yet the stored value is expected as the JSON
        // array [1,3] in ascending order. The area chosen as Road 27 is expected to be stored as
        // id 3. open_at is compared by prefix only, so anything after 09:30 is accepted.
        assertEquals("[1,3]", spot.optString("day_of_week"));
        assertEquals(3, spot.optInt("area_id"));
        assertTrue(spot.optString("open_at").startsWith("09:30"));
        assertEquals(2, liveMedias(spot.optInt("id")).size());

        // After the save, the form starts MainActivity with menuItem 201, the same value spotList
        // and detailsController use to open the spot list.
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(201, next.getIntExtra("menuItem", 0));
        RecyclerView list = spotList(next);
        assertEquals(1, rows(list).size());
        assertEquals("House 5, Road 27", cell(row(list, 0), R.id.tv_address));
    }

    @Test
    public void emptyNameAndNoDistrictAreRefused() {
        signIn("Rahim Uddin", "01711000001", 214);
        AddEditSpotActivity form = addForm();
        // Nothing is filled in, so one save must show both the name field error and the district
        // toast, and no add request may reach the server.
        shadowOf(form).clickMenuItem(R.id.action_save);
        // Runs pending main-thread work so that a toast posted from the save is recorded before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(form.getString(R.string.enter_name), String.valueOf(((EditText) form.findViewById(R.id.etName)).getError()));
        assertTrue(ShadowToast.showedToast(form.getString(R.string.select_district)));
        assertTrue(server.requestLog().stream().noneMatch(p -> p.contains("spotowner/add")));
    }

    @Test
    public void mapTapSetsTheSpotPoint() {
        signIn("Rahim Uddin", "01711000001", 214);
        AddEditSpotActivity form = addForm();
        // The location link starts ParkingMapActivity for a result. The intent is kept so the
        // result can later be delivered back to the form against it.
        form.findViewById(R.id.tvSetParkingLocation).performClick();
        IntentForResult open = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(ParkingMapActivity.class.getName(), open.intent.getComponent().getClassName());
        ParkingMapActivity map = Robolectric.buildActivity(ParkingMapActivity.class, open.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Saving before any tap must only show the tap hint and leave the map open.
        shadowOf(map).clickMenuItem(R.id.action_save);
        assertTrue(ShadowToast.showedToast(map.getString(R.string.tap_map_to_set_location)));
        View mapView = map.findViewById(R.id.mapView);
        // The map view must have been laid out with a real size; otherwise the centre coordinates
        // below would be 0,0.
        assertTrue(mapView.getWidth() > 0 && mapView.getHeight() > 0);
        long t = SystemClock.uptimeMillis();
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        // A down and an up 40 ms apart at the view's centre form one tap. Running 600 ms of
        // main-looper time afterwards lets any delayed handling of that tap run before the save.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        shadowOf(map).clickMenuItem(R.id.action_save);
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        Intent result = shadowOf(map).getResultIntent();
        // The centre tap is expected to land within 0.01 degrees of this point on both axes; the
        // values travel back as strings.
        assertEquals(23.8103, Double.parseDouble(result.getStringExtra("lat")), 0.01);
        assertEquals(90.4125, Double.parseDouble(result.getStringExtra("lng")), 0.01);

        // Delivering the map's result to the form must copy both strings unchanged into the
        // latitude and longitude fields.
        shadowOf(form).receiveResult(open.intent, Activity.RESULT_OK, result);
        assertEquals(result.getStringExtra("lat"), text(form, R.id.etLatitude));
        assertEquals(result.getStringExtra("lng"), text(form, R.id.etLongitude));
    }

    @Test
    public void spotDetailsShowSpotPhotosAndStaff() throws Exception {
        // The spot is created by a direct API post with two photos. A second user is made staff of
        // the owner and then linked to the spot before the details screen opens.
        String token = server.apiToken(signIn("Rahim Uddin", "01711000001", 214));
        int spot = addSpot(token, 2);
        int selim = server.addUser("Selim Reza", "01711000011", "", null);
        post("user/addstuff", "api_token", token, "couser_id", "" + selim);
        post("parkingspot/spotowner/addstuff", "api_token", token, "user_id", "" + selim, "parkingspot_id", "" + spot);
        SpotDetailsActivity details = openDetails();
        RecyclerView staff = details.findViewById(R.id.recycle_view_stuff);
        // The staff list holds one row per assigned member plus the row with layout_add (see the
        // staff test), so one assigned member gives two rows.
        waitFor(() -> !text(details, R.id.tv_day_schedule).isEmpty() && rows(staff).size() == 2);

        assertEquals(String.valueOf(spot), text(details, R.id.tv_parking_no));
        assertEquals("House 5, Road 27", text(details, R.id.tv_address));
        // Stored times 09:30 and 18:00 are shown in twelve-hour form, and stored days 1,3 as
        // Monday, Wednesday; a freshly added spot shows as pending.
        assertEquals("09:30 AM to 06:00 PM", text(details, R.id.tv_time_schedule));
        assertEquals("Monday, Wednesday", text(details, R.id.tv_day_schedule));
        assertEquals("(Pending)", text(details, R.id.tv_status).trim());
        // The slider is expected to be visible for this spot, which was added with two photos.
        assertEquals(View.VISIBLE, details.findViewById(R.id.slider).getVisibility());
        assertEquals("Selim Reza", cell(row(staff, 0), R.id.tv_name));
    }

    @Test
    public void editSpotChangesFieldsAndPhotos() throws Exception {
        String token = server.apiToken(signIn("Rahim Uddin", "01711000001", 214));
        int spot = addSpot(token, 2);
        List<Integer> before = liveMedias(spot);
        SpotDetailsActivity details = openDetails();
        AddEditSpotActivity form = editForm(details);
        // Each stored photo's slot holds the bitmap of its own photo.
        List<MediasObject> slots = (List<MediasObject>) field(form, AddEditSpotActivity.class, "uploadPhotoArrayList");
        assertTrue(slots.get(0).getBitmapPhoto() != null && slots.get(1).getBitmapPhoto() != null);
        // Reference inequality: the two slots must not share one Bitmap object.
        assertTrue(slots.get(0).getBitmapPhoto() != slots.get(1).getBitmapPhoto());
        assertEquals("House 5, Road 27", text(form, R.id.etAddress));
        // The region shown is the name for the region id 2 sent by addSpot, looked up in the
        // reference lists that commonSync loaded.
        assertEquals("Dhanmondi", text(form, R.id.tvSelectedRegion));

        ((EditText) form.findViewById(R.id.etAddress)).setText("House 7, Road 27");
        // In edit mode, removing a stored photo and picking a new one each queue one change, so
        // two entries are pending.
        removePhoto(form, 0);
        pickPhoto(form, 2, false);
        assertEquals(2, queued(form, "photoValueArrayList"));
        shadowOf(form).clickMenuItem(R.id.action_save);
        waitFor(form::isFinishing);

        assertEquals("House 7, Road 27", server.row("parkingspots", spot).optString("address"));
        List<Integer> after = liveMedias(spot);
        assertEquals(2, after.size());
        // The removed stored photo must be gone from the live rows and the untouched one kept,
        // while the new pick brings the count back to two.
        assertTrue(!after.contains(before.get(0)) && after.contains(before.get(1)));

        // A freshly opened details screen must load the edited address from the server.
        SpotDetailsActivity again = openDetails();
        waitFor(() -> text(again, R.id.tv_address).equals("House 7, Road 27"));
    }

    @Test
    public void editModePhotoSlotsKeepServerPhotosAndDropNewOnes() throws Exception {
        String token = server.apiToken(signIn("Rahim Uddin", "01711000001", 214));
        int spot = addSpot(token, 1);
        List<Integer> before = liveMedias(spot);
        AddEditSpotActivity form = editForm(openDetails());

        pickPhoto(form, 1, false);
        assertEquals(1, queued(form, "photoValueArrayList"));
        // Removing a photo that was picked but never saved takes its change out of the queue (1 to
        // 0) rather than adding a delete for it.
        removePhoto(form, 1);
        assertEquals(0, queued(form, "photoValueArrayList"));
        // The grid is drawn again after the removal: the server photo still shows in its slot.
        View server0 = slot(form, 0);
        assertEquals(View.GONE, server0.findViewById(R.id.tvUploadPhoto).getVisibility());
        assertEquals(View.VISIBLE, server0.findViewById(R.id.iv_remove).getVisibility());
        shadowOf(form).clickMenuItem(R.id.action_save);
        waitFor(form::isFinishing);
        // With nothing queued, the save must leave the spot's live media ids exactly as they were,
        // in the same order.
        assertEquals(before, liveMedias(spot));
    }

    @Test
    public void editFormOpensWhenStoredDaysAreNotAJsonArray() throws Exception {
        String token = server.apiToken(signIn("Rahim Uddin", "01711000001", 214));
        addSpot(token, 0);
        Intent edit = editIntent(openDetails());
        ParkingSpotsObject stored = (ParkingSpotsObject) edit.getSerializableExtra("ParkingSportObject");
        // The serialized spot in the edit intent is given days as plain 1,3 instead of a JSON
        // array such as [1,3]. The form must still open with its other fields filled and leave the
        // availability text empty.
        stored.setDay_of_week("1,3");
        AddEditSpotActivity form = Robolectric.buildActivity(AddEditSpotActivity.class, edit.putExtra("ParkingSportObject", stored)).setup().get();
        assertEquals("House 5, Road 27", text(form, R.id.etAddress));
        assertEquals("", text(form, R.id.tvAvailability));
    }

    @Test
    public void deleteSpotLeavesTheList() throws Exception {
        String token = server.apiToken(signIn("Rahim Uddin", "01711000001", 214));
        int spot = addSpot(token, 0);
        AddEditSpotActivity form = editForm(openDetails());
        assertEquals(View.VISIBLE, form.findViewById(R.id.button_delete).getVisibility());
        form.findViewById(R.id.button_delete).performClick();
        waitFor(form::isFinishing);
        // Deletion keeps the server row and sets deleted to 1, and the reopened spot list must
        // then show no rows.
        assertEquals(1, server.row("parkingspots", spot).optInt("deleted"));
        RecyclerView list = spotList(shadowOf(form).getNextStartedActivity());
        assertEquals(0, rows(list).size());
    }

    @Test
    public void staffAssignedToAndRemovedFromSpot() throws Exception {
        String token = server.apiToken(signIn("Rahim Uddin", "01711000001", 214));
        int spot = addSpot(token, 0);
        int selim = server.addUser("Selim Reza", "01711000011", "", null);
        post("user/addstuff", "api_token", token, "couser_id", "" + selim);
        // The controller is kept so the details screen can be paused while the chooser is in front
        // and resumed afterwards, as happens when one activity covers another.
        ActivityController<SpotDetailsActivity> ctl = detailsController();
        SpotDetailsActivity details = ctl.get();
        RecyclerView staff = details.findViewById(R.id.recycle_view_stuff);
        waitFor(() -> rows(staff).size() == 1);

        // With no staff assigned, the only row is the add row; tapping it must start the chooser
        // with flag 105.
        row(staff, 0).findViewById(R.id.layout_add).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Intent pick = shadowOf(details).getNextStartedActivity();
        assertEquals(StuffListForSelectionActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(105, pick.getIntExtra("flag", -1));
        ctl.pause();
        StuffListForSelectionActivity chooser = Robolectric.buildActivity(StuffListForSelectionActivity.class, pick).setup().get();
        RecyclerView choices = chooser.findViewById(R.id.recycle_view);
        waitFor(() -> rows(choices).size() == 1);
        tap(choices, row(choices, 0));
        waitFor(chooser::isFinishing);

        // Resuming the details screen is expected to reload its staff, giving the new member plus
        // the add row, and exactly one live link row on the server.
        ctl.resume();
        waitFor(() -> rows(staff).size() == 2);
        assertEquals("Selim Reza", cell(row(staff, 0), R.id.tv_name));
        assertEquals(1, links(spot, 0));

        row(staff, 0).findViewById(R.id.iv_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal is confirmed in the dialog. The server keeps the link row and marks it
        // deleted, so the test waits for one deleted link.
        waitFor(() -> links(spot, 1) == 1);
        // Another pause and resume makes the screen reload. The local database must then hold no
        // staff for the spot, and only the add row stays in the list.
        ctl.pause().resume();
        MyDatabaseManager db = MyDatabaseManager.getInstance(context);
        // The database is opened and closed around each poll, so no connection stays open between
        // checks.
        waitFor(() -> { db.open(); boolean none = db.getAllStuffListForSpot(spot).isEmpty(); db.close(); return none; });
        assertEquals(1, rows(staff).size());
    }

    // ------------------------------------------------------------------ helpers

    /** The reference lists (districts, regions, areas, week days) as the app's start stores them. */
    private void commonSync() {
        MyDatabaseManager db = MyDatabaseManager.getInstance(context);
        // parseData fills the local reference tables that the form and details screens read. A
        // week-day label is then polled until it is non-empty, as the sign that the tables are
        // stored.
        CommonSync.getInstance(context).parseData();
        waitFor(() -> { db.open(); String day = db.getDaysLabel(6); db.close(); return !day.isEmpty(); });
    }

    /** The add form as the dashboard and the spot list start it. */
    private AddEditSpotActivity addForm() {
        commonSync();
        // The add form is started with flag 101; the edit form comes with 102, as editIntent
        // checks.
        Intent add = new Intent(context, AddEditSpotActivity.class).putExtra("flag", 101);
        return Robolectric.buildActivity(AddEditSpotActivity.class, add).setup().get();
    }

    /**
     * Fills every field the save needs: the name, the three places chosen from their searchable
     * lists, phone, post code, address, coordinates, hours 09:30 to 18:00, two week days and the
     * two free-text fields.
     */
    private void fillForm(AddEditSpotActivity f, String name) {
        type(f, R.id.etName, name);
        choose(f, R.id.layoutDistrict, R.id.etSearchDistrict, "Dhaka", R.id.recyclerViewDistrict);
        choose(f, R.id.layoutRegion, R.id.etSearchRegion, "Dhanmondi", R.id.recyclerViewRegion);
        choose(f, R.id.layoutArea, R.id.etSearchArea, "Road 27", R.id.recyclerViewArea);
        type(f, R.id.etPhone, "01711000001");
        type(f, R.id.etPostCode, "1209");
        type(f, R.id.etAddress, "House 5, Road 27");
        type(f, R.id.etLatitude, "23.7520");
        type(f, R.id.etLongitude, "90.3750");
        pickTime(f, R.id.layout_start_time, 9, 30);
        pickTime(f, R.id.layout_end_time, 18, 0);
        // The availability list opens from its header, and its rows are tapped by position, the
        // fourth and then the second.
        f.findViewById(R.id.layoutAvailability).performClick();
        RecyclerView days = f.findViewById(R.id.recyclerViewAvailability);
        tap(days, row(days, 3));
        tap(days, row(days, 1));
        type(f, R.id.etRestrictions, "No trucks");
        type(f, R.id.etFacilities, "CCTV");
    }

    /** Opens a searchable list, types a name into its search and taps the one row left. */
    private static void choose(Activity a, int header, int search, String name, int listId) {
        a.findViewById(header).performClick();
        type(a, search, name);
        RecyclerView list = a.findViewById(listId);
        // The search must narrow the list to exactly one row, so the tapped row is the named one.
        assertEquals(1, rows(list).size());
        tap(list, row(list, 0));
        // The chosen name must appear in the selected-text view that belongs to the same list:
        // district, region, or else area.
        assertEquals(name, text(a, listId == R.id.recyclerViewDistrict ? R.id.tvSelectedDistrict
                : listId == R.id.recyclerViewRegion ? R.id.tvSelectedRegion : R.id.tvSelectedArea));
    }

    private static void pickTime(Activity a, int id, int hour, int minute) {
        a.findViewById(id).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker, and the positive button passes that hour and minute to the
        // dialog's listener, so 18, 0 gives the 18:00 close time.
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Taps a photo slot, picks the camera or the gallery, answers with a small JPEG and waits until
     * the form has encoded it for the upload.
     */
    private void pickPhoto(AddEditSpotActivity f, int slot, boolean camera) throws Exception {
        // The slot's value before the pick, so the wait at the end can tell when the new photo has
        // been encoded.
        Object before = slotPhoto(f, slot);
        // Both permissions are granted before the tap, so any check the form makes on them passes
        // and the tap leads to the source popup.
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        slot(f, slot).findViewById(R.id.ivUploadPhoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The source choice is shown as a fragment tagged UploadPhotoPopup; idling the main looper
        // first lets the fragment transaction complete so the lookup finds it.
        UploadPhotoPopup popup = (UploadPhotoPopup) f.getSupportFragmentManager().findFragmentByTag("UploadPhotoPopup");
        popup.getView().findViewById(camera ? R.id.layout_camera : R.id.layout_gallery).performClick();
        IntentForResult started = shadowOf(f).getNextStartedActivityForResult();
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
            Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The camera writes to the Uri given in EXTRA_OUTPUT. A FileProvider is registered for
            // that authority so the content resolver can open an output stream on it, and the JPEG
            // is written there.
            ProviderInfo info = new ProviderInfo();
            info.authority = out.getAuthority();
            info.grantUriPermissions = true;
            Robolectric.buildContentProvider(FileProvider.class).create(info);
            try (OutputStream o = context.getContentResolver().openOutputStream(out)) {
                o.write(jpeg(++picks));
            }
            // The camera result carries no data intent, so the form must read the photo from the
            // output Uri it supplied.
            shadowOf(f).receiveResult(started.intent, Activity.RESULT_OK, null);
        } else {
            // Each pick gets a unique cache file name from the slot and nanoTime, and the result
            // hands the form that file's Uri as its data.
            File file = new File(context.getCacheDir(), "pick" + slot + System.nanoTime() + ".jpg");
            try (OutputStream o = new FileOutputStream(file)) {
                o.write(jpeg(++picks));
            }
            shadowOf(f).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        // The new value must be non-null and differ from the earlier one. Because picks gives each
        // JPEG different bytes, even replacing a slot's earlier pick changes the Base64 string.
        waitFor(() -> slotPhoto(f, slot) != null && !slotPhoto(f, slot).equals(before));
    }

    private static void removePhoto(AddEditSpotActivity f, int slot) {
        slot(f, slot).findViewById(R.id.iv_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal is confirmed through the dialog's positive button, and pending main-thread
        // work is then run so the photo grid is redrawn before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View slot(AddEditSpotActivity f, int i) {
        // Slot i is the i-th row of the photo grid and must be laid out for row to return it.
        return row(f.findViewById(R.id.recyclerViewUploadPhoto), i);
    }

    /** How many photo uploads (or edit-mode photo changes) the form holds ready to send. */
    private static int queued(AddEditSpotActivity f, String list) {
        // The list names are private fields of the form: ImageFinalList is read in add mode and
        // photoValueArrayList in edit mode.
        return ((List<?>) field(f, AddEditSpotActivity.class, list)).size();
    }

    /** The slot's photo: a server file name, or the Base64 of a picked photo once it is encoded. */
    private static String slotPhoto(AddEditSpotActivity f, int slot) {
        return ((List<MediasObject>) field(f, AddEditSpotActivity.class, "uploadPhotoArrayList")).get(slot).getPhoto();
    }

    private static Object field(Object o, Class<?> c, String name) {
        try {
            Field field = c.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(o);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, such as a renamed field, becomes an AssertionError so the
            // test fails without a checked exception.
            throw new AssertionError(e);
        }
    }

    /** The spot list as MainActivity opens it after a save (menuItem 201), once its sync has been shown. */
    private RecyclerView spotList(Intent main) {
        // The request count is taken before MainActivity is built. The wait therefore passes only
        // after a spot-list request made after this point, and only once the sync object reports
        // no sync running, so the list is read after that sync has finished.
        long syncs = syncs("spotowner/spotlist");
        MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        GetSpotListSync sync = GetSpotListSync.getInstance(context);
        waitFor(() -> syncs("spotowner/spotlist") > syncs && !(Boolean) field(sync, GetSpotListSync.class, "is_sync_running"));
        RecyclerView list = m.findViewById(R.id.recycle_view);
        assertNotNull(list);
        return list;
    }

    private long syncs(String path) {
        // Counts logged requests whose path ends with the given path, over the whole log so far.
        return server.requestLog().stream().filter(p -> p.endsWith(path)).count();
    }

    private ActivityController<SpotDetailsActivity> detailsController() {
        commonSync();
        RecyclerView list = spotList(new Intent(context, MainActivity.class).putExtra("menuItem", 201));
        // Exactly one spot is expected in the list. Tapping its main row starts
        // SpotDetailsActivity, and that intent is built into the returned controller.
        assertEquals(1, rows(list).size());
        row(list, 0).findViewById(R.id.ll_main_row).performClick();
        // The list's context is MainActivity, whose shadow recorded the details start.
        Intent open = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(SpotDetailsActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(SpotDetailsActivity.class, open).setup();
    }

    private SpotDetailsActivity openDetails() {
        SpotDetailsActivity d = detailsController().get();
        // Waits until the day schedule text is filled, which these tests take as the sign that the
        // spot's details have loaded.
        waitFor(() -> !text(d, R.id.tv_day_schedule).isEmpty());
        return d;
    }

    private static AddEditSpotActivity editForm(SpotDetailsActivity details) {
        return Robolectric.buildActivity(AddEditSpotActivity.class, editIntent(details)).setup().get();
    }

    private static Intent editIntent(SpotDetailsActivity details) {
        shadowOf(details).clickMenuItem(R.id.action_edit);
        // Running 150 ms of main-looper time lets delayed main-thread work, including any posted
        // activity start, run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Intent edit = shadowOf(details).getNextStartedActivity();
        // Edit mode is started with flag 102, where the add form uses 101.
        assertEquals(102, edit.getIntExtra("flag", -1));
        return edit;
    }

    private static View row(RecyclerView rv, int i) {
        // findViewByPosition returns null for a position that is not laid out, so rows(rv) is
        // called first and its result is dropped.
        rows(rv);
        return rv.getLayoutManager().findViewByPosition(i);
    }

    private List<Integer> liveMedias(int spot) {
        // Ids of the spot's media rows that have deleted 0, in the server's row order; tests
        // compare these lists before and after an edit.
        return server.rows("medias").stream().filter(m -> m.optInt("parkingspot_id") == spot && m.optInt("deleted") == 0)
                .map(m -> m.optInt("id")).collect(Collectors.toList());
    }

    private long links(int spot, int deleted) {
        // Counts link rows between the spot and its staff with the given deleted flag: 0 for live
        // links, 1 for removed ones.
        return server.rows("parkingspot_stuff").stream()
                .filter(l -> l.optInt("parkingspot_id") == spot && l.optInt("deleted") == deleted).count();
    }

    /** A small real JPEG of one colour. */
    private static byte[] jpeg(int shade) throws Exception {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        // Every pixel gets 0x203040 times (shade + 1). For example, shade 0 gives 0x203040 and
        // shade 1 gives 0x406080, so each shade yields a different image and different JPEG bytes.
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, 0x203040 * (shade + 1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The encoded bytes are what both the gallery file and the camera Uri receive in
        // pickPhoto.
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The owner's spot as another device adds it (Mon and Wed, 09:30 to 18:00) with some photos. */
    private int addSpot(String token, int photos) throws Exception {
        // Days are sent here as plain 1,3, whereas a save from the form stores [1,3]. Place ids 1,
        // 2 and 3 are the district, region and area that the details and edit checks expect.
        String[] kv = {"api_token", token, "name", "Rahim Parking", "phone", "01711000001", "address", "House 5, Road 27",
                "latitude", "23.752", "longitude", "90.375", "open_at", "09:30", "close_at", "18:00", "day_of_week", "1,3",
                "district_id", "1", "region_id", "2", "area_id", "3", "restrictions", "No trucks", "facilities", "CCTV"};
        List<String> all = new java.util.ArrayList<>(java.util.Arrays.asList(kv));
        for (int i = 0; i < photos; i++) {
            // Each photo is sent as a photos[i] field holding the Base64 of jpeg(i), so each photo
            // differs from the others.
            all.add("photos[" + i + "]");
            all.add(Base64.getEncoder().encodeToString(jpeg(i)));
        }
        JSONObject r = post("parkingspot/spotowner/add", all.toArray(new String[0]));
        // A non-zero error fails with the whole response as the message; the new spot's id is read
        // from data.parkingspots.id.
        assertEquals(r.toString(), 0, r.getInt("error"));
        return r.getJSONObject("data").getJSONObject("parkingspots").getInt("id");
    }
}
