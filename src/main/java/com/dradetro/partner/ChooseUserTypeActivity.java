/*
 * Lets the user choose between the spot owner and spot staff roles and saves the choice as
 * "user_type" in the "parking_partner" preferences, which BookingDetailsActivity reads. On the
 * first choice, when no "firstTimeLogIn" key exists yet, the key is saved and FaqActivity opens.
 * Later choices open MainActivity as a fresh task that replaces the back stack. Both paths finish
 * this activity.
 */
package com.dradetro.partner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;

public class ChooseUserTypeActivity extends AppCompatActivity implements View.OnClickListener {

    private View mProgressView;
    private View mLoginFormView;

    private MyDatabaseManager myDB;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private ProgressDialog progressDialog;

    private Button btn_spot_owner, btn_spot_stuff;

    @Override
    public void onClick(View v) {

        // Both buttons run the same flow and differ only in the role they store.
        if (v == btn_spot_owner) {
            sharedPreferences
                    .edit()
                    .putInt("user_type", AppGlobal.SPOT_OWNER)
                    .apply();
            // Only the key's presence is tested, not its value. Once the key is written on the
            // first choice, every later choice goes straight to MainActivity.
            if (!sharedPreferences.contains("firstTimeLogIn")) {
                editor.putBoolean("firstTimeLogIn", true).apply();

                startActivity(new Intent(this, FaqActivity.class));
                finish();
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK removes this screen and any earlier ones, so
                // pressing back in MainActivity does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        } else if (v == btn_spot_stuff) {
            sharedPreferences
                    .edit()
                    .putInt("user_type", AppGlobal.SPOT_STUFF)
                    .apply();
            if (!sharedPreferences.contains("firstTimeLogIn")) {
                editor.putBoolean("firstTimeLogIn", true).apply();

                startActivity(new Intent(this, FaqActivity.class));
                finish();
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_user_type);

        progressDialog = new ProgressDialog(this);

        sharedPreferences = getSharedPreferences("parking_partner", MODE_PRIVATE);
        // This editor, created once, is used only for the "firstTimeLogIn" flag. The role is
        // written through a separate edit() call, and both apply() calls save to the same
        // preferences file.
        editor = sharedPreferences.edit();

        myDB = MyDatabaseManager.getInstance(getApplicationContext());
        mLoginFormView = findViewById(R.id.layout_login_form);
        mProgressView = findViewById(R.id.login_progress);

        btn_spot_owner = findViewById(R.id.btn_spot_owner);
        btn_spot_stuff = findViewById(R.id.btn_spot_stuff);

        btn_spot_owner.setOnClickListener(this);
        btn_spot_stuff.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showLog(String name) {
    }

}
