package com.dradetro.partner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dradetro.partner.adapter.SignUpAdapter;
import com.dradetro.partner.listener.OtpSendListener;
import com.dradetro.partner.listener.PhoneExistListener;
import com.dradetro.partner.listener.SignUpListener;
import com.dradetro.partner.object.RegisterTypeObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.RecyclerTouchListener;
import com.dradetro.partner.volley.FacebookOtp;
import com.dradetro.partner.volley.PhoneExist;
import com.dradetro.partner.volley.SignUp;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Registers with name, email, phone, password and a role: the phone must be new, is confirmed by
 * an SMS code made on the device (as on the Facebook phone screens), then the account is created
 * and the user logged in.
 */
public class SignUpActivity extends AppCompatActivity implements PhoneExistListener, OtpSendListener, SignUpListener {

    /** The user_type values stored for the register types, in list order. */
    private static final int[] USER_TYPES = {AppGlobal.SPOT_OWNER, AppGlobal.SPOT_STUFF};

    private EditText etName, etEmail, etPhone, etPassword, etOtp;
    private Button btnRegister, btnVerify, btnResend;
    private LinearLayout layoutForm, layoutOtp;
    private RecyclerView recyclerView;
    private SignUpAdapter adapter;
    private ArrayList<RegisterTypeObject> arrayList = new ArrayList<>();
    private ProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;
    private String mName = "", mEmail = "", mPhone = "", mPassword = "";
    private int userType = -1;
    private String otp = "";
    private Date optSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorTxtGreen));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        sharedPreferences = getSharedPreferences("parking_partner", MODE_PRIVATE);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        layoutForm = findViewById(R.id.layout_form);
        layoutOtp = findViewById(R.id.layout_otp);
        etName = findViewById(R.id.et_name);
        etEmail = findViewById(R.id.et_email);
        etPhone = findViewById(R.id.et_phone);
        etPassword = findViewById(R.id.et_password);
        recyclerView = findViewById(R.id.recycle_view);
        btnRegister = findViewById(R.id.btn_register);
        etOtp = findViewById(R.id.et_otp);
        btnVerify = findViewById(R.id.btn_verify);
        btnResend = findViewById(R.id.btn_resend);

        for (String type : getResources().getStringArray(R.array.register_types)) {
            RegisterTypeObject registerTypeObject = new RegisterTypeObject();
            registerTypeObject.setRegister_type(type);
            arrayList.add(registerTypeObject);
        }
        adapter = new SignUpAdapter(this, arrayList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                for (int i = 0; i < arrayList.size(); i++) {
                    arrayList.get(i).setChecked(i == position);
                }
                adapter.notifyDataSetChanged();
                userType = USER_TYPES[position];
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        btnRegister.setOnClickListener(v -> attemptRegister());
        btnVerify.setOnClickListener(v -> attemptVerify());
        btnResend.setOnClickListener(v -> sendOtp());
    }

    void attemptRegister() {
        etName.setError(null);
        etPhone.setError(null);
        etPassword.setError(null);
        mName = etName.getText().toString().trim();
        mEmail = etEmail.getText().toString().trim();
        mPhone = etPhone.getText().toString().trim();
        mPassword = etPassword.getText().toString().trim();

        boolean cancel = false;
        if (mName.length() == 0) {
            etName.setError(getResources().getString(R.string.error_field_required));
            cancel = true;
        }
        if (mPhone.length() == 0) {
            etPhone.setError(getResources().getString(R.string.enter_phone_number));
            cancel = true;
        } else if (mPhone.length() != 11) {
            etPhone.setError(getResources().getString(R.string.enter_valid_phone_no));
            cancel = true;
        }
        if (mPassword.length() < 6) {
            etPassword.setError(getResources().getString(R.string.enter_valid_password));
            cancel = true;
        }
        if (cancel) {
            return;
        }
        if (userType == -1) {
            buildAlertInvalid(getResources().getString(R.string.select_register_type));
            return;
        }

        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", mPhone);
        PhoneExist phoneExist = new PhoneExist(this, params);
        phoneExist.phoneExistListener = this;
        phoneExist.parseData();
    }

    /**
     * True when the phone is already registered (the server answers anything but 1). A parse
     * failure comes as false with the server_error message.
     */
    @Override
    public void PhoneExist(boolean status, String message) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (status) {
            etPhone.setError(getResources().getString(R.string.phone_already_registered));
            buildAlertInvalid(getResources().getString(R.string.phone_already_registered));
        } else if (message != null) {
            buildAlertInvalid(message);
        } else {
            sendOtp();
        }
    }

    void sendOtp() {
        int otpCount = sharedPreferences.getInt("otp_used" + mPhone, 0);
        String otp_time = sharedPreferences.getString("otp_number" + mPhone, "");
        String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Calendar.getInstance().getTime());

        // the counter only applies to the day it was last stored for
        if (!currentDate.equals(otp_time))
            otpCount = 0;

        if (otpCount >= AppGlobal.OTP_QUOTA) {
            buildAlertInvalid(getResources().getString(R.string.otp_limit_cross));
            return;
        }

        progressDialog.show();
        otp = String.valueOf(new SecureRandom().nextInt(9000) + 1000);
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", mPhone);
        params.put("text", "Your One-Time Password from My Parking is:" + otp);

        sharedPreferences.edit()
                .putString("otp_number" + mPhone, currentDate)
                .putInt("otp_used" + mPhone, otpCount + 1)
                .apply();

        FacebookOtp facebookOtp = new FacebookOtp(this, params);
        facebookOtp.otpSendListener = this;
        facebookOtp.parseData();
    }

    @Override
    public void OtpSuccess() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        optSent = new Date();
        etOtp.setText("");
        layoutForm.setVisibility(View.GONE);
        layoutOtp.setVisibility(View.VISIBLE);
    }

    @Override
    public void OtpFailed(int code, String message) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        buildAlertInvalid(message != null ? message : getResources().getString(R.string.internet_error));
    }

    void attemptVerify() {
        long diffMinutes = optSent == null ? 0 : (new Date().getTime() - optSent.getTime()) / (60 * 1000);

        if (etOtp.getText().length() == 0) {
            etOtp.setError(getResources().getString(R.string.enter_otp));
        } else if (!etOtp.getText().toString().equals(otp)) {
            etOtp.setError(getResources().getString(R.string.wrong_otp));
            etOtp.setText("");
        } else if (diffMinutes > AppGlobal.OTP_DELAY) {
            etOtp.setError(getResources().getString(R.string.otp_expired));
            etOtp.setText("");
        } else {
            progressDialog.show();
            HashMap<String, String> params = new HashMap<>();
            params.put("name", mName);
            params.put("email", mEmail);
            params.put("phone", mPhone);
            params.put("password", mPassword);
            SignUp signUp = new SignUp(this, params);
            signUp.signUpListener = this;
            signUp.parseData();
        }
    }

    @Override
    public void SignUpCheck(boolean status, String message, boolean isPhoneExists) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (status) {
            sharedPreferences.edit().putInt("user_type", userType).apply();
            if (!LoginActivity.startSession(this, mPhone, "normal")) {
                buildAlertInvalid(getResources().getString(R.string.server_error));
            }
        } else {
            layoutOtp.setVisibility(View.GONE);
            layoutForm.setVisibility(View.VISIBLE);
            buildAlertInvalid(message != null ? message : getResources().getString(R.string.internet_error));
        }
    }

    @Override
    public void SignUpWithoutPhone(boolean status, String message) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (layoutOtp.getVisibility() == View.VISIBLE) {
            layoutOtp.setVisibility(View.GONE);
            layoutForm.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void buildAlertInvalid(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this);
        builder.setTitle("Alert!!");
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
