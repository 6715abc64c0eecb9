/*
 * Lets a signed-in user change their password: a form collects the old password, a new one and its
 * confirmation, checks them locally, then sends them through UpdatePassword together with the
 * stored api_token. The screen registers itself as that request's SignUpListener, so the result
 * comes back through SignUpCheck. SignUpCheck dismisses the progress dialog shown at submission
 * and then either leaves the screen or shows the server's message. A submission can start from the
 * button or from the keyboard's done action on the confirmation field.
 */
package com.dradetro.partner;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dradetro.partner.listener.SignUpListener;
import com.dradetro.partner.volley.UpdatePassword;

import java.util.HashMap;

public class UpdatePasswordActivity extends AppCompatActivity implements SignUpListener {

    private EditText etPasswordOld, mPasswordView, mPasswordConfirmView;
    private Button btnPasswordChange;
    private ProgressDialog progressDialog;

    private Toolbar toolbar;
    /**
     * These start empty and are overwritten with trimmed input on every attempt, so leading or
     * trailing spaces never reach the request.
     */
    private String passwordOld = "", password = "", passwordConfirm = "";
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_password_reset);

        // Application toolbar code
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressDialog = new ProgressDialog(this);
        // The same "parking_partner" preferences are read again at submission to fetch the
        // api_token.
        sharedPreferences = getSharedPreferences("parking_partner", MODE_PRIVATE);

        etPasswordOld = findViewById(R.id.et_password_old);
        mPasswordView = findViewById(R.id.et_password);
        mPasswordConfirmView = findViewById(R.id.et_password_confirm);
        btnPasswordChange = findViewById(R.id.btn_password_change);

        mPasswordConfirmView.setOnEditorActionListener((textView, id, keyEvent) -> {

            // IME_NULL is the id the listener receives for an Enter key, so a hardware keyboard
            // can also submit the form.
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                attemptUpdatePassword();
                return true;
            }
            return false;
        });

        btnPasswordChange.setOnClickListener(view -> attemptUpdatePassword());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Every check runs even after one fails, so all empty or mismatched fields show their errors
     * at once.
     */
    private void attemptUpdatePassword() {
        boolean cancel = false;

        //Progress dialog
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(true);
        // The dialog is shown before validation, so the cancel branch below must dismiss it or it
        // would stay on screen.
        progressDialog.show();

        mPasswordView.setError(null);

        passwordOld = etPasswordOld.getText().toString().trim();
        password = mPasswordView.getText().toString().trim();
        passwordConfirm = mPasswordConfirmView.getText().toString().trim();

        if (passwordOld.length() == 0) {
            etPasswordOld.setError(getResources().getString(R.string.enter_password_old));
            cancel = true;
        }

        if (password.length() == 0) {
            mPasswordView.setError(getResources().getString(R.string.enter_password));
            cancel = true;
        }
        // The length check only runs when both password fields were filled in
        if (!cancel && password.length() < 6) {
            mPasswordView.setError(getResources().getString(R.string.enter_valid_password));
            cancel = true;

        }
        // For example, "abc123" against "abc124" fails here even though the length check passed.
        if (!passwordConfirm.equals(password)) {
            mPasswordConfirmView.setError(getResources().getString(R.string.password_mismatch));
            cancel = true;
        }

        if (cancel) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

        } else {
            // getString returns null when no token was ever stored, and that null is put into the
            // map unchanged.
            String api_token = sharedPreferences.getString("api_token", null);
            HashMap<String, String> hashMapValue = new HashMap<>();
            hashMapValue.put("authentication", "MP.online.app");
            hashMapValue.put("api_token", api_token);
            hashMapValue.put("oldPassword", passwordOld);
            // Reaching this branch requires passwordConfirm to equal password, so the confirmation
            // value is the new password.
            hashMapValue.put("newPassword", passwordConfirm);


            UpdatePassword updatePassword = new UpdatePassword(UpdatePasswordActivity.this, hashMapValue);
            // The listener is attached before parseData so the response can reach SignUpCheck on
            // this activity.
            updatePassword.signUpListener = this;
            updatePassword.parseData();
        }
    }

    @Override
    public void SignUpWithoutPhone(boolean status, String message) {
    }

    @Override
    public void SignUpCheck(boolean status, String message, boolean isPhoneExists) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // On failure the form stays open with its input, so the user can retry after reading the
        // server message.
        if (status) {
            Toast.makeText(this, "Password Updated!", Toast.LENGTH_SHORT).show();
            onBackPressed();
            this.finish();
        } else
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
