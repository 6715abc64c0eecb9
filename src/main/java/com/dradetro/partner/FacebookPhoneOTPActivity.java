/*
 * Checks a phone number by texting it a four-digit code through SendOtp. It then registers the
 * user with LoginSocial, using the Facebook profile values, the phone number and, when available,
 * a base64 profile photo. onCreate reads the extras and starts a background download of the
 * Facebook picture, then sends the first code at once. SharedPreferences hold a per-phone, per-day
 * send counter that limits sends. OtpSuccess records the time of the send. The Next button accepts
 * the code only if it matches the latest one and was sent no more than ten whole minutes ago. Then
 * attemptLogin runs and SignUpCheck either opens ChooseUserTypeActivity in a fresh task or shows
 * an alert.
 */
package com.dradetro.partner;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.dradetro.partner.listener.OtpSendListener;
import com.dradetro.partner.listener.SignUpListener;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.volley.LoginSocial;
import com.dradetro.partner.volley.SendOtp;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class FacebookPhoneOTPActivity extends AppCompatActivity implements SignUpListener, OtpSendListener {

    private Button btnNext,btnResend;
    private String mPhone = "";
    private EditText etOtp;
    private Bundle receivedBundle;
    private NestedScrollView scrollView;
    private String mToken;
    HashMap<String, String> login_info;
    private ProgressDialog progressDialog;
    private String fbID="";
    private String fbName = "";
    private String fbFirstName = "";
    private String fbLastName = "";
    private String fbEmail = "";
    /**
     * Holds the code from the latest send. Each resend replaces it, so earlier codes stop
     * matching.
     */
    private String otp;
    Bitmap fbImage;
    /**
     * The background picture task fills this in. It stays empty until the task finishes or if the
     * task fails, and then attemptLogin leaves out the photo.
     */
    private String userPhotoImageString = "";
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;
    /**
     * Set only in OtpSuccess; it stays null until a send is confirmed.
     */
    private Date optSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_phone_otp);

        sharedPreferences = getSharedPreferences("parking_partner", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorTxtGreen));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        progressDialog = new ProgressDialog(this);

        btnNext = findViewById(R.id.btn_next);
        btnResend = findViewById(R.id.btn_resend);
        scrollView = findViewById(R.id.scrolling_form);
        etOtp = findViewById(R.id.et_otp);
        receivedBundle = getIntent().getExtras();
        if (receivedBundle!=null){
            mPhone = receivedBundle.getString("phone","");
            mToken = receivedBundle.getString("token","");
            fbID= receivedBundle.getString("fbID","");
            fbName = receivedBundle.getString("fbName","");
            fbFirstName = receivedBundle.getString("fbFirstName","");
            fbLastName = receivedBundle.getString("fbLastName","");
            fbEmail = receivedBundle.getString("fbEmail","");
            showLog("FacebookPhoneOTPActivity:" + fbName + ", " + fbFirstName + ", " + fbLastName + ", " + fbEmail);
            // getString with a default returns "" instead of null, so the picture download starts
            // whenever a bundle arrived.
            if(fbID!=null)
                new FacebookPhoneOTPActivity.ImageParsingFromFacebook().execute();
        }

        etOtp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ( MotionEvent.ACTION_UP == event.getAction() ) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            scrollView.smoothScrollTo(0, scrollView.getChildAt(0).getBottom());
                        }
                    }, 400);
                }
                return false;
            }
        });

        etOtp.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                // performClick sends the keyboard action through the same checks as the Next
                // button.
                btnNext.performClick();
                return true;
            }
            return false;
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While optSent is null, the subtraction throws and diffMinutes stays 0; the null
                // check below still rejects the code. Integer division truncates, so a code sent
                // 10 minutes 59 seconds ago gives 10 and is accepted, while one sent 11 minutes
                // ago gives 11 and is rejected.
                long diffMinutes = 0;

                try {
                    diffMinutes = (new Date().getTime() - optSent.getTime())/ (60 * 1000);
                    showLog("diffMinutes:"+diffMinutes);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The checks run in order: empty, then wrong code, then expired. A wrong or
                // expired entry clears the field.
                if (etOtp.getText().length()==0){
                    etOtp.setError(getResources().getString(R.string.enter_otp));
                }else if(!etOtp.getText().toString().equals(otp)){
                    etOtp.setError(getResources().getString(R.string.wrong_otp));
                    etOtp.setText("");
                }else if(optSent == null || diffMinutes>10){
                    etOtp.setError(getResources().getString(R.string.otp_expired));
                    etOtp.setText("");
                }

                else {
                    attemptLogin();
                }
            }
        });
        btnResend.setOnClickListener(view -> {
            sendOtp();

        });
        // Runs on every creation of the activity, including recreation after a configuration
        // change, and each run uses up one send from the daily quota.
        sendOtp();
    }

    void sendOtp(){

        // The counter is stored under "otp_used" plus the phone number. The date of the last send
        // is stored under "otp_number" plus the phone number.
        int otpCount = sharedPreferences.getInt("otp_used"+mPhone,0);
        String otp_time = sharedPreferences.getString("otp_number"+mPhone,"");

        Calendar cal= Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // The English-locale yyyy-MM-dd string is compared as text with the stored date. A
        // different day resets the counter to zero.
        String currentDate=sdf.format(cal.getTime());

        // the counter only applies to the day it was last stored for
        if (!currentDate.equals(otp_time))
            otpCount = 0;

        // Sends are allowed while the stored count is below OTP_QUOTA. If the quota were 3, sends
        // with counts 0, 1 and 2 would go through and the fourth would show otp_limit_cross.
        if (otpCount<AppGlobal.OTP_QUOTA){


            // This replaces the dialog created in onCreate. It cannot be cancelled, so it stays up
            // until OtpSuccess, OtpFailed or onPause dismisses it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();

        // nextInt(9000) returns 0 to 8999, and adding 1000 gives 1000 to 9999, so the code always
        // has four digits.
        otp = String.valueOf(new SecureRandom().nextInt(9000)+1000);
        HashMap otp_param = new HashMap<>();
        otp_param.put("phone", mPhone);
        otp_param.put("text", "Your One-Time Password from My Parking is:"+otp);

        // The count and date are saved before the request goes out, so a failed send still counts
        // toward the quota.
        otpCount++;

        sharedPreferences.edit().putString("otp_number"+mPhone,currentDate).apply();
        sharedPreferences.edit().putInt("otp_used"+mPhone,otpCount).apply();

        SendOtp sendOtp = new SendOtp(this,otp_param);
        sendOtp.otpSendListener = this;
        sendOtp.parseData();

        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.otp_limit_cross)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Builds the sign-up parameters. "nonsocialphone" is always "1", and "photo" is added only
     * when the picture download has produced a string.
     */
    void attemptLogin(){
        login_info = new HashMap<>();
        login_info.put("fbid", fbID);
        login_info.put("name", fbName);
        login_info.put("email", fbEmail);
        login_info.put("nonsocialphone", "1");
        login_info.put("phone", mPhone);
        if (userPhotoImageString != null && !userPhotoImageString.equals("")) {
            login_info.put("photo", userPhotoImageString);
        }
        showLog("User info login: " + login_info.get("fbid"));
        showLog("User info login: " + login_info.get("name"));

        // Shows the most recently created progress dialog. SignUpCheck dismisses it when the
        // response arrives.
        if (progressDialog != null) progressDialog.show();

        LoginSocial loginSocial = new LoginSocial(getApplicationContext(), login_info);
        loginSocial.signUpListener= this;
        loginSocial.parseData();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    @Override
    public void SignUpCheck(boolean isSuccess, String msg, boolean isPhoneExists) {

        if (progressDialog.isShowing())
            progressDialog.dismiss();

        if (isSuccess) {
            Intent homeintent = new Intent(FacebookPhoneOTPActivity.this, ChooseUserTypeActivity.class);
            // Clearing the task means Back from the next screen does not return to the phone or
            // OTP screens.
            homeintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeintent);
            finish();
        }
        else {
            // On failure, the server message is shown and the user stays here to try again.
            buildAlertInvalid(msg);
        }
    }

    @Override
    public void SignUpWithoutPhone(boolean isSuccess, String msg) {
        // This callback only dismisses the progress dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    private void buildAlertInvalid(String msg) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Alert!!");
        builder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void OtpSuccess() {
        if (progressDialog.isShowing())
        progressDialog.dismiss();
        // The ten-minute expiry is measured from this confirmation time, not from when the code
        // was generated.
        optSent = new Date();
    }

    @Override
    public void OtpFailed(int code, String msg) {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        // Only codes 111 and 1 show the server message. Any other failure code just closes the
        // progress dialog.
        if (code==111 || code == 1) {
            buildAlertInvalid(msg);
        }
    }

    /**
     * Compresses the bitmap into memory at the given format and quality. NO_WRAP returns the
     * base64 as one line with no newlines.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.NO_WRAP);
    }

    private void showLog(String data) {
    }

    /**
     * Downloads the user's large Facebook profile picture on a background thread and stores it in
     * the outer fields that attemptLogin later reads on the main thread.
     */
    private class ImageParsingFromFacebook extends AsyncTask<String, String, String> {
        ImageParsingFromFacebook() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... args) {
            try {
                URL img_url = new URL("https://graph.facebook.com/" + fbID + "/picture?type=large");
                showLog("image_url:" + img_url);
                // decodeStream returns null when the bytes are not a decodable image, and the
                // photo string then stays empty.
                fbImage = BitmapFactory.decodeStream(img_url.openConnection().getInputStream());
                if (fbImage != null) {
                    userPhotoImageString = FacebookPhoneOTPActivity.encodeToBase64(fbImage, Bitmap.CompressFormat.JPEG, 100);
                } else {
                    showLog("bitmap null");
                }
            } catch (Exception e) {
                // Any failure in the download or decoding is printed and otherwise ignored, so
                // sign-up goes ahead without a photo.
                try {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            return null;
        }

        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
        }
    }
}
