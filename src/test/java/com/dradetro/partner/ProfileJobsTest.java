/*
 * Drives the profile, password, log-out and About screens reached from the main screen's drawer
 * with Robolectric, against the per-test API server that ServerTest starts. Each test checks what
 * the screens show and the rows the server stores. Every test first calls signIn, which registers
 * the user with password "secret1" and writes the session to prefs, then reaches MainActivity
 * through openHome. Screens are chained by hand: the intent a screen started is read with
 * getNextStartedActivity and the next activity is built from it. Server answers post to the main
 * looper, so results are awaited with waitFor rather than asserted right after a click.
 */
package com.dradetro.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.EditText;

import com.dradetro.partner.volley.Login;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Profile, password, log-out and About, from the drawer of the main screen. */
public class ProfileJobsTest extends ServerTest {

    @Test
    public void editProfileChangesStoredUserAndDrawer() {
        // signIn returns the server's user id, which is used below to read that user's row after
        // the update.
        int id = signIn("Rahim Uddin", "01711000001", 214);
        UpdateProfileActivity form = openProfile();
        assertEquals("Rahim Uddin", text(form, R.id.et_name));
        type(form, R.id.et_name, "Rahim Khan");
        type(form, R.id.et_email, "rahim.khan@mail.test");
        form.findViewById(R.id.btn_update).performClick();
        // The update request answers asynchronously, and the form finishing is the sign that the
        // answer arrived.
        waitFor(form::isFinishing);
        assertEquals("Rahim Khan", server.row("users", id).optString("name"));
        assertEquals("rahim.khan@mail.test", server.row("users", id).optString("email"));

        // After saving, the form starts MainActivity. Building a new MainActivity from that intent
        // shows whether the drawer header reads the stored name and email.
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Rahim Khan", text(main, R.id.nav_user_name));
        assertEquals("rahim.khan@mail.test", text(main, R.id.nav_user_email));
    }

    @Test
    public void emptyNameIsRefused() {
        signIn("Rahim Uddin", "01711000001", 214);
        UpdateProfileActivity form = openProfile();
        // Two spaces rather than an empty string, so a name made only of blanks must also be
        // refused.
        type(form, R.id.et_name, "  ");
        form.findViewById(R.id.btn_update).performClick();
        assertEquals(form.getString(R.string.enter_profile_name), String.valueOf(((EditText) form.findViewById(R.id.et_name)).getError()));
        // Idling 500 ms gives any request the click might have queued time to reach the server.
        // Without it, the request-log check could pass only because nothing had run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(form.isFinishing() || server.requestLog().contains("user/userupdate"));
    }

    @Test
    public void changePasswordThenLogInWithIt() {
        signIn("Rahim Uddin", "01711000001", 214);
        UpdateProfileActivity profile = openProfile();
        profile.findViewById(R.id.tv_change_password).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(UpdatePasswordActivity.class.getName(), next.getComponent().getClassName());
        UpdatePasswordActivity form = Robolectric.buildActivity(UpdatePasswordActivity.class, next).setup().get();

        // The wrong old password comes first. The form must stay open after the error toast, so
        // the second attempt runs on the same form.
        changePassword(form, "wrong-one", "newpass1");
        waitFor(() -> "Old password is incorrect".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());

        // "secret1" is the password signIn registered.
        changePassword(form, "secret1", "newpass1");
        waitFor(form::isFinishing);
        assertEquals("Password Updated!", ShadowToast.getTextOfLatestToast());
        // Both checks go through the app's own Login request: after the change, the server must
        // accept only the new password.
        assertTrue(logIn("01711000001", "newpass1"));
        assertFalse(logIn("01711000001", "secret1"));
    }

    @Test
    public void logOutDeregistersWithTheUsersTokenAndOpensLogin() {
        int id = signIn("Rahim Uddin", "01711000001", 214);
        // The token is read now because log-out removes api_token from prefs.
        String token = prefs.getString("api_token", null);
        MainActivity main = openHome();
        // signIn stores "push-" + phone as the push token, and opening home sends it to the
        // server. Waiting for it here means the later null can only come from deregistration.
        waitFor(() -> "push-01711000001".equals(server.deviceToken(id)));
        List<String> sent = new ArrayList<>();
        // Records the body of each finished deregister request so the api_token it carried can be
        // checked. An exception becomes an AssertionError so it fails the test.
        App.getInstance().getRequestQueue().addRequestFinishedListener(r -> {
            try {
                if (r.getUrl().endsWith("spotowner/deregisterdevice")) sent.add(new String(r.getBody(), "UTF-8"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        drawerItem(main, R.id.nav_logout);
        DialogFragment popup = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("LogoutPopup");
        popup.getView().findViewById(R.id.iv_accept).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(prefs.contains("api_token") || prefs.contains("user_id") || prefs.contains("phone"));
        // Exactly one deregister request is expected, and the server's token for the user must be
        // cleared.
        waitFor(() -> server.deviceToken(id) == null && sent.size() == 1);
        assertTrue(sent.get(0), sent.get(0).contains("api_token=" + token));
    }

    @Test
    public void aboutShowsItsText() {
        signIn("Rahim Uddin", "01711000001", 214);
        MainActivity main = openHome();
        drawerItem(main, R.id.tvAbout);
        Intent next = shadowOf(main).getNextStartedActivity();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, next).setup().get();
        // The About screen fills its WebView with loadDataWithBaseURL, and the shadow keeps the
        // data of the last such call.
        ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) about.findViewById(R.id.wv_about_us)).getLastLoadDataWithBaseURL();
        assertTrue(load.data.contains("This app is for people who own parking spots"));
    }

    // ------------------------------------------------------------------ helpers

    /** The drawer's edit icon opens the profile screen. */
    private UpdateProfileActivity openProfile() {
        MainActivity main = openHome();
        main.findViewById(R.id.nav_edit).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateProfileActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(UpdateProfileActivity.class, next).setup().get();
    }

    /**
     * Puts the same new value in the new and confirm fields, so only the old-password check can
     * make the change fail.
     */
    private static void changePassword(UpdatePasswordActivity form, String old, String neu) {
        type(form, R.id.et_password_old, old);
        type(form, R.id.et_password, neu);
        type(form, R.id.et_password_confirm, neu);
        form.findViewById(R.id.btn_password_change).performClick();
    }

    /** The app's own log-in request with these credentials; true when the stand-in accepts them. */
    private boolean logIn(String phone, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        // A Boolean holder rather than a boolean: null means no answer yet, which waitFor polls
        // for. The array also gives the lambda an effectively final slot to write to.
        Boolean[] ok = new Boolean[1];
        Login login = new Login(context, params);
        login.loginListener = (success, msg) -> ok[0] = success;
        login.parseData();
        waitFor(() -> ok[0] != null);
        return ok[0];
    }
}
