package com.dradetro.partner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradetro.partner.listener.ForgotPasswordListener;
import com.dradetro.partner.listener.LoginListener;
import com.dradetro.partner.listener.ResetPasswordListener;
import com.dradetro.partner.object.UsersObject;
import com.dradetro.partner.popup.PasswordResetPopup;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.volley.ForgotPassword;
import com.dradetro.partner.volley.Login;
import com.dradetro.partner.volley.RegisterUserDevice;
import com.dradetro.partner.volley.ResetPassword;

import java.util.HashMap;

/**
 * Logs in with phone and password, and holds the forgot-password steps: the code sent by SMS and
 * a new password. It is often the task's root (after logout or an expired session), so it starts
 * the next screen itself.
 */
public class LoginActivity extends AppCompatActivity implements LoginListener, ForgotPasswordListener, ResetPasswordListener {

    private EditText etPhone, etPassword, etResetCode, etNewPassword;
    private Button btnLogin, btnReset;
    private TextView tvForgotPassword;
    private LinearLayout layoutLogin, layoutReset;
    private ProgressDialog progressDialog;
    private String mPhone = "";
    private String mToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorTxtGreen));
        setSupportActionBar(toolbar);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        layoutLogin = findViewById(R.id.layout_login);
        layoutReset = findViewById(R.id.layout_reset);
        etPhone = findViewById(R.id.et_phone);
        etPassword = findViewById(R.id.et_password);
        btnLogin = findViewById(R.id.btn_login);
        tvForgotPassword = findViewById(R.id.tv_forgot_password);
        etResetCode = findViewById(R.id.et_reset_code);
        etNewPassword = findViewById(R.id.et_new_password);
        btnReset = findViewById(R.id.btn_reset);

        etPassword.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                attemptLogin();
                return true;
            }
            return false;
        });
        btnLogin.setOnClickListener(v -> attemptLogin());
        tvForgotPassword.setOnClickListener(v -> attemptForgotPassword());
        btnReset.setOnClickListener(v -> attemptResetPassword());
    }

    void attemptLogin() {
        etPhone.setError(null);
        etPassword.setError(null);
        mPhone = etPhone.getText().toString().trim();
        String password = etPassword.getText().toString();

        boolean cancel = false;
        if (mPhone.length() == 0) {
            etPhone.setError(getResources().getString(R.string.enter_phone_number));
            cancel = true;
        }
        if (password.length() == 0) {
            etPassword.setError(getResources().getString(R.string.enter_login_password));
            cancel = true;
        }
        if (cancel) {
            return;
        }

        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", mPhone);
        params.put("password", password);
        Login login = new Login(getApplicationContext(), params);
        login.loginListener = this;
        login.parseData();
    }

    @Override
    public void LoginSuccess(boolean status, String message) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (!status) {
            buildAlertInvalid(message != null ? message : getResources().getString(R.string.internet_error));
        } else if (!startSession(this, mPhone, "normal")) {
            buildAlertInvalid(getResources().getString(R.string.server_error));
        }
    }

    /**
     * Stores the session of the user that Login or SignUp has just written to the users table,
     * registers the device and opens the home screen, or the role choice when no role is stored.
     * Returns false when no user with this phone is stored.
     */
    static boolean startSession(Activity activity, String phone, String loginType) {
        MyDatabaseManager myDB = MyDatabaseManager.getInstance(activity.getApplicationContext());
        myDB.open();
        UsersObject user = myDB.getUsersInfo(phone);
        myDB.close();
        if (user == null) {
            return false;
        }
        SharedPreferences sharedPreferences = activity.getSharedPreferences("parking_partner", MODE_PRIVATE);
        sharedPreferences.edit()
                .putString("api_token", user.getApi_token())
                .putInt("user_id", user.getId())
                .putString("phone", user.getPhone())
                .putString("login_type", loginType)
                .apply();

        new RegisterUserDevice(activity.getApplicationContext()).parseData();

        Intent intent = new Intent(activity, sharedPreferences.contains("user_type") ? MainActivity.class : ChooseUserTypeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
        return true;
    }

    void attemptForgotPassword() {
        etPhone.setError(null);
        mPhone = etPhone.getText().toString().trim();
        if (mPhone.length() == 0) {
            etPhone.setError(getResources().getString(R.string.enter_phone_number));
            return;
        }
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", mPhone);
        ForgotPassword forgotPassword = new ForgotPassword(this, params);
        forgotPassword.forgotPasswordListener = this;
        forgotPassword.parseData();
    }

    /**
     * ForgotPassword shows its own alert on failure.
     */
    @Override
    public void Success(boolean status, String token) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (status) {
            mToken = token;
            etResetCode.setText("");
            etNewPassword.setText("");
            layoutLogin.setVisibility(View.GONE);
            layoutReset.setVisibility(View.VISIBLE);
        }
    }

    void attemptResetPassword() {
        etResetCode.setError(null);
        etNewPassword.setError(null);
        String code = etResetCode.getText().toString().trim();
        String password = etNewPassword.getText().toString().trim();

        if (code.length() == 0) {
            etResetCode.setError(getResources().getString(R.string.enter_otp));
            return;
        }
        if (!code.equals(mToken)) {
            etResetCode.setError(getResources().getString(R.string.wrong_otp));
            return;
        }
        if (password.length() == 0) {
            etNewPassword.setError(getResources().getString(R.string.enter_password));
            return;
        }
        if (password.length() < 6) {
            etNewPassword.setError(getResources().getString(R.string.enter_valid_password));
            return;
        }

        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", mPhone);
        params.put("token", mToken);
        params.put("password", password);
        ResetPassword resetPassword = new ResetPassword(this, params);
        resetPassword.resetPasswordListener = this;
        resetPassword.parseData();
    }

    @Override
    public void ResetPasswordSuccess(boolean status, String message) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (status) {
            new PasswordResetPopup().show(getFragmentManager(), "reset_password_popup");
        } else {
            buildAlertInvalid(message != null ? message : getResources().getString(R.string.internet_error));
        }
    }

    @Override
    public void onBackPressed() {
        if (layoutReset.getVisibility() == View.VISIBLE) {
            layoutReset.setVisibility(View.GONE);
            layoutLogin.setVisibility(View.VISIBLE);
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
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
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
