/*
 * onCreate sets up the toolbar, opens the shared database just long enough to read the user stored
 * under the saved phone, and pre-fills the two fields. The update button runs
 * attemptUpdateProfile, which checks the name, shows a progress dialog and starts an UpdateProfile
 * request with this activity as its listener. The answer arrives on SignUpCheck, which closes that
 * dialog first. The progress dialog is the state that links starting the request to handling its
 * reply.
 */
package com.dradetro.partner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dradetro.partner.listener.SignUpListener;
import com.dradetro.partner.object.UsersObject;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.volley.UpdateProfile;

import java.util.HashMap;

/**
 * Edits the signed-in user's name and e-mail (opened from the drawer's edit icon) and leads to
 * UpdatePasswordActivity.
 */
public class UpdateProfileActivity extends AppCompatActivity implements SignUpListener {

    private EditText etName, etEmail;
    private Button btnUpdate;
    private TextView tvChangePassword;
    private ProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;
    private MyDatabaseManager myDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressDialog = new ProgressDialog(this);
        myDB = MyDatabaseManager.getInstance(getApplicationContext());
        // The same preference file the list fragments read user_id from; this screen uses only the
        // phone key.
        sharedPreferences = getSharedPreferences("parking_partner", MODE_PRIVATE);

        etName = findViewById(R.id.et_name);
        etEmail = findViewById(R.id.et_email);
        btnUpdate = findViewById(R.id.btn_update);
        tvChangePassword = findViewById(R.id.tv_change_password);

        // The stored user is found by the phone saved at log-in, as the drawer header does.
        String phone = sharedPreferences.getString("phone", null);
        // With no saved phone both fields stay empty, and the form can still be sent.
        if (phone != null) {
            // open and close bracket the single read; the result is checked for null below.
            myDB.open();
            UsersObject usersObject = myDB.getUsersInfo(phone);
            myDB.close();
            if (usersObject != null) {
                // The literal text "null" counts as a missing value, so it never appears in the
                // field.
                if (usersObject.name != null && !usersObject.name.equals("null"))
                    etName.setText(usersObject.name);
                if (usersObject.email != null && !usersObject.email.equals("null"))
                    etEmail.setText(usersObject.email);
            }
        }

        btnUpdate.setOnClickListener(v -> attemptUpdateProfile());
        // Inside the lambda, this is the activity, so it can serve as the Intent's context.
        tvChangePassword.setOnClickListener(v -> startActivity(new Intent(this, UpdatePasswordActivity.class)));
    }

    private void attemptUpdateProfile() {
        // Clears an error left by an earlier attempt before checking again.
        etName.setError(null);
        String name = etName.getText().toString().trim();
        // Only the name is required: a name of "  " trims to "" and stops here, while an empty
        // e-mail is sent as "".
        if (TextUtils.isEmpty(name)) {
            etName.setError(getString(R.string.enter_profile_name));
            etName.requestFocus();
            return;
        }

        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        // The user can dismiss the dialog with back while the request runs, which is why
        // SignUpCheck checks isShowing before dismissing.
        progressDialog.setCancelable(true);
        progressDialog.show();

        // UpdateProfile adds the authentication and the api_token itself.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("name", name);
        parameters.put("email", etEmail.getText().toString().trim());

        UpdateProfile updateProfile = new UpdateProfile(UpdateProfileActivity.this, parameters);
        // The listener is set before parseData starts the request, so the answer can reach
        // SignUpCheck.
        updateProfile.signUpListener = this;
        updateProfile.parseData();
    }

    /**
     * This screen reacts only through SignUpCheck.
     */
    @Override
    public void SignUpWithoutPhone(boolean status, String message) {
    }

    /**
     * On success the main screen is opened again, so its drawer header reads the stored user anew.
     * A failure is shown by UpdateProfile's toast and the form stays.
     */
    @Override
    public void SignUpCheck(boolean status, String message, boolean isPhoneExists) {
        // The checks cover a dialog the user already cancelled.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if (status) {
            Toast.makeText(this, R.string.profile_updated, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP brings back an existing MainActivity and closes the screens above it;
            // finish ends this one as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
