/*
 * Collects the phone number a user gives after signing in with Facebook and passes it to
 * FacebookPhoneOTPActivity, along with the Facebook profile values this screen received as intent
 * extras. The Next button checks the terms checkbox before it calls attemptSendOtp. The keyboard's
 * done action calls attemptSendOtp directly. attemptSendOtp checks the number and shows a hint for
 * three seconds when the check fails; otherwise it starts the OTP screen. The toolbar's Up button
 * revokes the app's Facebook permissions, logs out of Facebook and goes back.
 */
package com.dradetro.partner;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;

public class FacebookPhoneActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;
    private Button btnNext;
    private NestedScrollView scrollView;
    private EditText etPhoneNumber;
    private String mPhone = "";
    private LinearLayout layoutHint;
    private TextView tvHint;
    /**
     * These are filled from the launching intent in onCreate and read again in attemptSendOtp.
     * getStringExtra returns null for an absent key, so these can be null and are forwarded as
     * null.
     */
    String fbName = "", fbFirstName = "", fbLastName = "", fbEmail = "",fbID="";
    /**
     * This value is forwarded unchanged under the "otp" key.
     */
    private String valueOtp = "0000";

    private CheckBox cbTerms;

    private TextView tv_terms_service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_phone);

        fbID= getIntent().getStringExtra("fbID");
        fbName = getIntent().getStringExtra("fbName");
        fbFirstName = getIntent().getStringExtra("fbFirstName");
        fbLastName = getIntent().getStringExtra("fbLastName");
        fbEmail = getIntent().getStringExtra("fbEmail");
        showLog("PhoneActivity:" + fbName + ", " + fbFirstName + ", " + fbLastName + ", " + fbEmail);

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
        scrollView = findViewById(R.id.scrolling_form);
        etPhoneNumber = findViewById(R.id.et_phone);
        tvHint = findViewById(R.id.tv_hint);
        layoutHint = findViewById(R.id.hint);

        cbTerms=findViewById(R.id.cb_terms);
        tv_terms_service=findViewById(R.id.tv_terms_service);
        // The checkbox starts checked, so Next goes ahead unless the user unchecks it.
        cbTerms.setChecked(true);


        // Four hundred milliseconds after the finger lifts, this scrolls the form to the bottom of
        // its first child. Returning false leaves the event unconsumed, so the EditText still
        // takes focus and places the cursor.
        etPhoneNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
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

        // IME_NULL arrives for an Enter key press, so both Done and Enter submit. This path calls
        // attemptSendOtp without checking the terms checkbox.
        etPhoneNumber.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                attemptSendOtp();
                return true;
            }
            return false;
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // When the terms are unchecked, the user only sees a dismissible dialog and stays
                // on this screen.
                if(!cbTerms.isChecked())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FacebookPhoneActivity.this);
                    builder.setMessage(getResources().getString(R.string.check_terms)).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                attemptSendOtp();
            }
        });

        // Opening the terms screen does not change the checkbox state.
        tv_terms_service.setOnClickListener(view -> {

            Intent intent=new Intent(FacebookPhoneActivity.this,TermsConditionActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Checks run in order and stop at the first failure. An empty field shows enter_phone_number.
     * A field that is not exactly 11 characters shows enter_valid_phone_no; for example,
     * "0123456789" has 10 characters and fails. Only the length is tested, so any 11 characters
     * pass, including spaces or letters.
     */
    void attemptSendOtp() {
        mPhone = etPhoneNumber.getText().toString();
        boolean cancel = false;
        if (mPhone == null || mPhone.length() == 0) {
            cancel = true;
            layoutHint.setVisibility(View.VISIBLE);
            tvHint.setText(getResources().getString(R.string.enter_phone_number));
            // Hides the hint after three seconds. Every failed attempt queues its own hide, so an
            // older hide can clear a newer hint early.
            layoutHint.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutHint.setVisibility(View.INVISIBLE);
                }
            }, 3000);
        }
        // The !cancel guard keeps the length message from replacing the empty-field message.
        if (!cancel && mPhone.length() != 11) {
            cancel = true;
            layoutHint.setVisibility(View.VISIBLE);
            tvHint.setText(getResources().getString(R.string.enter_valid_phone_no));
            layoutHint.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutHint.setVisibility(View.INVISIBLE);
                }
            }, 3000);
        }


        // On failure, any progress dialog that is showing is dismissed. On success, the OTP screen
        // opens on top and this activity is not finished.
        if (cancel) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else {
            Intent phoneIntent = new Intent(this, FacebookPhoneOTPActivity.class);
            // The profile values are read again from the launching intent, so the forwarded values
            // always match what this screen was started with.
            fbID= getIntent().getStringExtra("fbID");
            fbName = getIntent().getStringExtra("fbName");
            fbFirstName = getIntent().getStringExtra("fbFirstName");
            fbLastName = getIntent().getStringExtra("fbLastName");
            fbEmail = getIntent().getStringExtra("fbEmail");
            Bundle bundle = new Bundle();
            bundle.putString("phone", mPhone);
            bundle.putString("fbID", fbID);
            bundle.putString("fbName", fbName);
            bundle.putString("fbFirstName", fbFirstName);
            bundle.putString("fbLastName", fbLastName);
            bundle.putString("fbEmail", fbEmail);
            bundle.putString("otp", valueOtp + "");
            phoneIntent.putExtras(bundle);
            startActivity(phoneIntent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps a dialog from staying attached while the activity is not in the
        // foreground.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated. Returning true still lets the options menu be displayed, though it
        // has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // The revoke request runs asynchronously, so onBackPressed runs right away without waiting
        // for the Facebook logout.
        disconnectFromFacebook();
        onBackPressed();
        return true;
    }

    /**
     * Shows a cancelable framework dialog titled "Alert!!" with the given message; its OK button
     * cancels the dialog.
     */
    private void buildAlertInvalid(String msg) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Alert!!");
        builder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * With no current token, nothing is sent. Otherwise a DELETE to /me/permissions/ revokes the
     * app's granted permissions. The callback logs out whether or not the response reports an
     * error.
     */
    public void disconnectFromFacebook() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return; // already logged out
        }
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest
                .Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                LoginManager.getInstance().logOut();

            }
        }).executeAsync();
    }


    private void showLog(String data) {
    }

}
