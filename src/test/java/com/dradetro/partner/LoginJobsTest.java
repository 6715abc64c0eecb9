/*
 * Drives the sign-in and account screens, starting from StartActivity and working against the test
 * server. Each test builds an activity, types into fields, clicks views, and follows the intent
 * the app starts to open the next screen. The helpers chain these steps: click runs the main
 * looper after the click, next waits for and takes the next started intent, open builds the target
 * activity from it, and smsCode pulls the code out of the SMS the server was asked to send.
 * Results are checked in the shared preferences that hold the session, in server rows and the
 * server's request log, and in field errors or dialogs on screen.
 */
package com.dradetro.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Sign-in and account jobs, from StartActivity against the API stand-in. */
public class LoginJobsTest extends ServerTest {

    /**
     * The phone the existing account is registered with; tests that need a fresh account use other
     * numbers so lookups by phone stay apart.
     */
    private static final String PHONE = "01811000001";

    /** An installed app is signed; StartActivity reads the signature (generateHashKey). */
    @Before
    public void signPackage() {
        // Runs before each test, so every StartActivity built later finds a signature on the
        // installed package.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("0102")};
    }

    // ------------------------------------------------------------------ job 1: log in

    @Test
    public void loginWithPhoneAndPasswordStoresSessionAndGoesOn() {
        // addUser returns the new id, which the checks below compare with the stored token and
        // user id.
        int id = server.addUser("Karim Ali", PHONE, "karim@mail.test", "secret1");
        // A push token stored before login; the test later waits for the server to record it as
        // this user's device token.
        prefs.edit().putString("token", "push-1").apply();
        LoginActivity login = open(next(click(start(), R.id.tv_login)), LoginActivity.class);

        logIn(login, PHONE, "secret1");
        // A successful login moves on to ChooseUserTypeActivity.
        assertEquals(ChooseUserTypeActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals(server.apiToken(id), prefs.getString("api_token", null));
        assertEquals(id, prefs.getInt("user_id", -1));
        assertEquals(PHONE, prefs.getString("phone", null));
        assertEquals("normal", prefs.getString("login_type", null));
        // The device token reaches the server after the login itself, so it is polled for rather
        // than checked at once.
        waitFor(() -> "push-1".equals(server.deviceToken(id)));
    }

    @Test
    public void expiredSessionLandsOnLoginWhichRefusesEmptyAndWrongInput() {
        server.addUser("Karim Ali", PHONE, "", "secret1");
        // The server never issued this token. The staff picker built next calls the API with it
        // and is sent to login.
        prefs.edit().putString("api_token", "expired").putInt("user_id", 1).putString("phone", PHONE).apply();
        Activity staff = Robolectric.buildActivity(StuffListForSelectionActivity.class).setup().get();
        Intent toLogin = next(staff);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        LoginActivity login = open(toLogin, LoginActivity.class);

        // With both fields empty, each field gets its own error text.
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.enter_phone_number), error(login, R.id.et_phone));
        assertEquals(login.getString(R.string.enter_login_password), error(login, R.id.et_password));

        logIn(login, PHONE, "wrong-one");
        assertEquals("Invalid phone or password", alertMessage());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The failed login must leave the stored token as it was, even though that token is itself
        // invalid.
        assertEquals("expired", prefs.getString("api_token", null));
    }

    // ------------------------------------------------------------------ job 2: forgot password

    @Test
    public void forgotPasswordResetsItAndTheNewOneLogsIn() {
        server.addUser("Karim Ali", PHONE, "", "secret1");
        LoginActivity login = open(next(click(start(), R.id.tv_login)), LoginActivity.class);
        // The phone is entered before forgot-password is tapped, and the reset code is then read
        // from the SMS sent to that phone.
        type(login, R.id.et_phone, PHONE);
        click(login, R.id.tv_forgot_password);
        // The reset fields appear only after the code request returns, so their visibility is
        // polled.
        waitFor(() -> login.findViewById(R.id.layout_reset).getVisibility() == View.VISIBLE);

        type(login, R.id.et_reset_code, smsCode(PHONE));
        type(login, R.id.et_new_password, "newpass1");
        click(login, R.id.btn_reset);
        // The confirmation is a DialogFragment found by its tag. It appears after the server
        // reply, hence the wait.
        waitFor(() -> login.getFragmentManager().findFragmentByTag("reset_password_popup") != null);
        DialogFragment popup = (DialogFragment) login.getFragmentManager().findFragmentByTag("reset_password_popup");
        assertTrue(popup.getDialog().isShowing());
        // The popup's OK button leads to a fresh LoginActivity, where the new password is tried.
        popup.getView().findViewById(R.id.btn_ok).performClick();

        LoginActivity again = open(next(login), LoginActivity.class);
        logIn(again, PHONE, "newpass1");
        assertEquals(ChooseUserTypeActivity.class.getName(), next(again).getComponent().getClassName());
    }

    // ------------------------------------------------------------------ job 3: register

    @Test
    public void registerWithSmsCodeCreatesAccountAndLogsIn() {
        // fillSignUp picks the second role, spot staff, and presses Register. The OTP layout shows
        // once the code SMS has been requested.
        SignUpActivity signUp = fillSignUp("01911000002");
        waitFor(() -> signUp.findViewById(R.id.layout_otp).getVisibility() == View.VISIBLE);
        type(signUp, R.id.et_otp, smsCode("01911000002"));
        // Verifying the right code creates the account and logs in, going straight to MainActivity
        // rather than to the role choice.
        click(signUp, R.id.btn_verify);

        Intent home = next(signUp);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        int id = server.userId("01911000002");
        assertTrue(id > 0);
        assertEquals(server.apiToken(id), prefs.getString("api_token", null));
        // 215 is the user type saved for the spot-staff row chosen in the sign-up form.
        assertEquals(215, prefs.getInt("user_type", -1));
        assertEquals("Nadia Islam", server.row("users", id).optString("name"));
    }

    @Test
    public void registerWithKnownPhoneIsRefused() {
        server.addUser("Karim Ali", PHONE, "", "secret1");
        SignUpActivity signUp = fillSignUp(PHONE);
        // An existing phone is refused with an alert, and the checks below show that no code SMS
        // was sent.
        assertEquals(signUp.getString(R.string.phone_already_registered), alertMessage());
        assertNull(server.lastSms(PHONE));
        assertEquals(View.GONE, signUp.findViewById(R.id.layout_otp).getVisibility());
        // requestLog holds endpoint names, so this shows that no signup request reached the
        // server.
        assertFalse(server.requestLog().contains("signup"));
    }

    // ------------------------------------------------------------------ job 4: terms

    @Test
    public void termsLinkOnPhoneScreenShowsTerms() {
        FacebookPhoneActivity phone = facebookToPhoneScreen();
        TermsConditionActivity terms = open(next(click(phone, R.id.tv_terms_service)), TermsConditionActivity.class);
        // The WebView's last loadData call is read from its shadow, and the HTML must contain the
        // terms string resource.
        String html = shadowOf((WebView) terms.findViewById(R.id.wv_terms_condition)).getLastLoadData().data;
        assertTrue(html.contains(terms.getString(R.string.terms_condition_details)));
    }

    // ------------------------------------------------------------------ job 5: Facebook

    @Test
    public void facebookNewAccountGoesThroughPhoneAndCodeThenLogsStraightIn() {
        // Stored first so the later direct login can be checked to send this push token.
        prefs.edit().putString("token", "push-fb").apply();
        FacebookPhoneActivity phone = facebookToPhoneScreen();
        // The server does not know this social account, so it must give a phone number, which is
        // then sent a code.
        type(phone, R.id.et_phone, "01511000003");
        FacebookPhoneOTPActivity otp = open(next(click(phone, R.id.btn_next)), FacebookPhoneOTPActivity.class);
        type(otp, R.id.et_otp, smsCode("01511000003"));
        // The code counts once the screen hears that it was sent: its progress dialog then closes.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        click(otp, R.id.btn_next);
        // The new account is created and logged in with login type social, and the role choice
        // comes next.
        assertEquals(ChooseUserTypeActivity.class.getName(), next(otp).getComponent().getClassName());
        int id = server.userId("01511000003");
        assertEquals(server.apiToken(id), prefs.getString("api_token", null));
        assertEquals("social", prefs.getString("login_type", null));

        // Logged out: the same Facebook account now logs straight in.
        prefs.edit().remove("api_token").remove("user_id").remove("phone").apply();
        // Removing only the session keys keeps the push token. The account is now known, so start
        // goes straight to MainActivity with no phone screens.
        assertEquals(MainActivity.class.getName(), next(click(start(), R.id.iv_fb_login)).getComponent().getClassName());
        assertEquals(server.apiToken(id), prefs.getString("api_token", null));
        waitFor(() -> "push-fb".equals(server.deviceToken(id)));
    }

    // ------------------------------------------------------------------ job 6: role, then FAQ

    @Test
    public void firstRoleChoiceShowsFaqWhichGoesOnHome() {
        ChooseUserTypeActivity choose = Robolectric.buildActivity(ChooseUserTypeActivity.class).setup().get();
        // The spot-staff button stores user type 215 and opens the FAQ.
        FaqActivity faq = open(next(click(choose, R.id.btn_spot_stuff)), FaqActivity.class);
        assertEquals(215, prefs.getInt("user_type", -1));

        RecyclerView list = faq.findViewById(R.id.recycle_view);
        // The list has no child views until it is measured and laid out, so a layout pass is
        // forced before rows are read.
        layout(faq);
        String[] questions = faq.getResources().getStringArray(R.array.faq_questions);
        // There is one adapter item per entry of the faq_questions array.
        assertEquals(questions.length, list.getAdapter().getItemCount());
        assertEquals(questions[0], ((TextView) list.getChildAt(0).findViewById(R.id.tv_question)).getText().toString());
        // An opened answer's row, reused for another question, shows that question closed.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        row.itemView.findViewById(R.id.layout_question).performClick();
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.tv_answer).getVisibility());
        // Binding position 1 into the holder that was opened for position 0 reuses that row for
        // the second question.
        list.getAdapter().bindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.tv_answer).getVisibility());

        faq.onBackPressed();
        Intent home = next(faq);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Back from the FAQ as the task root starts home with CLEAR_TASK, so home replaces the
        // task instead of stacking on top of it.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Opened from the drawer (not the task's root) it just goes back.
        FaqActivity fromDrawer = Robolectric.buildActivity(FaqActivity.class).setup().get();
        // Marking the activity as not the task root sends back press down the other branch, which
        // only finishes.
        shadowOf(fromDrawer).setIsTaskRoot(false);
        fromDrawer.onBackPressed();
        assertTrue(fromDrawer.isFinishing());
        assertNull(shadowOf(fromDrawer).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ job 7: OTP screen checks

    @Test
    public void otpDoneActionAndOldCodeAreRefused() throws Exception {
        // Opened directly with the extras the phone screen passes: the phone plus the social id,
        // name and email.
        Intent intent = new Intent(context, FacebookPhoneOTPActivity.class).putExtra("phone", "01511000004")
                .putExtra("fbID", "100000000000001").putExtra("fbName", "Test User").putExtra("fbEmail", "t@mail.test");
        FacebookPhoneOTPActivity otp = Robolectric.buildActivity(FacebookPhoneOTPActivity.class, intent).setup().get();
        String code = smsCode("01511000004");
        EditText etOtp = otp.findViewById(R.id.et_otp);
        // optSent is a private field read by reflection. It is set, as a Date, once the screen
        // records that the code was sent.
        Field sent = FacebookPhoneOTPActivity.class.getDeclaredField("optSent");
        sent.setAccessible(true);
        // The lambda cannot throw a checked exception, so the IllegalAccessException from
        // Field.get is wrapped.
        waitFor(() -> { try { return sent.get(otp) != null; } catch (IllegalAccessException e) { throw new RuntimeException(e); } });

        // The keyboard's Done goes through the same checks as the button.
        etOtp.setText(code.equals("1234") ? "4321" : "1234");
        // The text set above always differs from the real code. Done on the keyboard is then fired
        // through the field's editor action.
        etOtp.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(otp.getString(R.string.wrong_otp), etOtp.getError().toString());

        // A code sent 65 minutes ago has expired (the clock the screen reads is the real one).
        Date then = (Date) sent.get(otp);
        // Moving the sent time back 65 minutes, say from 10:00 to 08:55, puts it past the screen's
        // limit while the code itself stays right.
        sent.set(otp, new Date(then.getTime() - 65 * 60 * 1000L));
        etOtp.setText(code);
        click(otp, R.id.btn_next);
        assertEquals(otp.getString(R.string.otp_expired), etOtp.getError().toString());

        sent.set(otp, then);
        etOtp.setText(code);
        click(otp, R.id.btn_next);
        assertEquals(ChooseUserTypeActivity.class.getName(), next(otp).getComponent().getClassName());
        // The two refused tries made no request: restoring the time lets the same code pass, with
        // exactly one fblogin request in all.
        assertEquals(1, server.requestLog().stream().filter("fblogin"::equals).count());
    }

    @Test
    public void otpScreenWithoutASentCodeRefusesEveryCode() throws Exception {
        // The day's ten codes are used up: no code is made, and no built-in one is taken.
        String phone = "01511000005";
        // Today's date in the yyyy-MM-dd form, so the stored count counts as today's.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        // Per-phone keys hold the date of the count and how many codes were used that day, here
        // 10.
        prefs.edit().putString("otp_number" + phone, today).putInt("otp_used" + phone, 10).apply();
        Intent intent = new Intent(context, FacebookPhoneOTPActivity.class).putExtra("phone", phone);
        FacebookPhoneOTPActivity limited = Robolectric.buildActivity(FacebookPhoneOTPActivity.class, intent).setup().get();
        // With no code made, any typed value is refused as wrong.
        type(limited, R.id.et_otp, "0000");
        click(limited, R.id.btn_next);
        assertEquals(limited.getString(R.string.wrong_otp), error(limited, R.id.et_otp));

        // The code was made but the SMS request failed: it never counts as sent.
        server.stop();
        // The reused intent now carries a phone with no count, so a code is made, but the stopped
        // server makes the SMS request fail.
        intent.putExtra("phone", "01511000006");
        FacebookPhoneOTPActivity unsent = Robolectric.buildActivity(FacebookPhoneOTPActivity.class, intent).setup().get();
        // The toast text is looked up through limited only because both activities share the same
        // resources.
        waitFor(() -> limited.getString(R.string.internet_error).equals(ShadowToast.getTextOfLatestToast()));
        // The code that was made is read from the private otp field. Typing it proves that even
        // the right code is refused while it counts as unsent.
        Field code = FacebookPhoneOTPActivity.class.getDeclaredField("otp");
        code.setAccessible(true);
        type(unsent, R.id.et_otp, (String) code.get(unsent));
        click(unsent, R.id.btn_next);
        assertEquals(unsent.getString(R.string.otp_expired), error(unsent, R.id.et_otp));
    }

    // ------------------------------------------------------------------ helpers

    private StartActivity start() {
        // Each call builds a new StartActivity that reads the current preferences.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** StartActivity's Facebook image with an account the server does not know, on to the phone screen. */
    private FacebookPhoneActivity facebookToPhoneScreen() {
        Intent toPhone = next(click(start(), R.id.iv_fb_login));
        assertEquals(FacebookPhoneActivity.class.getName(), toPhone.getComponent().getClassName());
        return open(toPhone, FacebookPhoneActivity.class);
    }

    /** StartActivity's register link, the form filled in, "spot staff" tapped, Register pressed. */
    private SignUpActivity fillSignUp(String phone) {
        SignUpActivity signUp = open(next(click(start(), R.id.tv_register)), SignUpActivity.class);
        type(signUp, R.id.et_name, "Nadia Islam");
        type(signUp, R.id.et_email, "nadia@mail.test");
        type(signUp, R.id.et_phone, phone);
        type(signUp, R.id.et_password, "secret2");
        // The role list has to be laid out before its rows can be tapped by position.
        RecyclerView types = signUp.findViewById(R.id.recycle_view);
        layout(signUp);
        tap(types, 1);
        assertEquals(View.VISIBLE, types.getChildAt(1).findViewById(R.id.tick_mark).getVisibility());
        click(signUp, R.id.btn_register);
        return signUp;
    }

    /**
     * click runs the main looper, so validation errors or the server reply's effects can be
     * checked right after this returns.
     */
    private static void logIn(LoginActivity login, String phone, String password) {
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
    }

    /** The 4- to 6-digit code at the end of the last SMS the stand-in was asked to send to the phone. */
    private String smsCode(String phone) {
        waitFor(() -> server.lastSms(phone) != null);
        // The regex keeps the last run of digits. For example, "Your code is 4821." yields 4821,
        // because the lazy prefix stops where only digits followed by non-digits remain.
        return server.lastSms(phone).replaceAll("^.*?(\\d+)\\D*$", "$1");
    }

    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        // setup takes the activity through create, start, post-create, resume and visible before
        // returning it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the next activity the app starts. */
    private static Intent next(Activity from) {
        // peek leaves the intent queued and get then removes it, so the next call sees only later
        // starts.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static <T extends Activity> T click(T activity, int id) {
        // performClick returns false when the view has no click listener, which fails the test
        // here.
        assertTrue(activity.findViewById(id).performClick());
        // Idling the main looper runs the work the click posted before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String error(Activity activity, int id) {
        CharSequence e = ((EditText) activity.findViewById(id)).getError();
        // A field with no error gives null, so callers can assert that no error is set.
        return e == null ? null : e.toString();
    }

    /** The message of the last alert shown (not a progress dialog). */
    private static String alertMessage() {
        // Progress dialogs are AlertDialogs too, so the wait skips them until a real alert is the
        // latest dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A tall fixed 1080 by 5000 px window lets the lists lay out many rows at once.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 5000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(RecyclerView rv, int position) {
        // After the tap, the activity is laid out again so the changed rows are measured before
        // they are checked.
        tap(rv, rv.getChildAt(position));
        layout((Activity) rv.getContext());
    }
}
