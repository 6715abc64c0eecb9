package com.dradetro.partner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.dradetro.partner.listener.SignUpListener;
import com.dradetro.partner.logger.Log;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.volley.CommonSync;
import com.dradetro.partner.volley.LoginSocial;
import com.dradetro.partner.volley.RegisterUserDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;

public class StartActivity extends AppCompatActivity implements SignUpListener {


    private String TAG = "StartActivity";
    public static Activity activity;
    private TextView tvRegister, tvLogin;
    private LoginButton loginButton;
    private CallbackManager callbackManager;
    private ImageView ivFbLogin;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private MyDatabaseManager myDB;
    private ProgressDialog progressDialog;
    HashMap<String, String> login_info;

    private final int REQUEST_CODE_ASK_PERMISSIONS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_start);

        sharedPreferences = getSharedPreferences("parking_partner", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        myDB = MyDatabaseManager.getInstance(getApplicationContext());

        tvRegister = findViewById(R.id.tv_register);
        tvLogin = findViewById(R.id.tv_login);
        ivFbLogin = findViewById(R.id.iv_fb_login);
        loginButton = findViewById(R.id.login_button);
        progressDialog = new ProgressDialog(StartActivity.this);

        loginButton.setVisibility(View.GONE);


        determineScreenSize();
        determineDensity();
        generateHashKey();

        try {
            CommonSync.getInstance(this).parseData();
        } catch (Exception e) {
            e.printStackTrace();
        }

       try {
            copyAppDb();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (sharedPreferences.contains("api_token")) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        // The custom image triggers the hidden Facebook login button
        ivFbLogin.setOnClickListener(v -> {
            loginButton.performClick();
            loginButton.setVisibility(View.GONE);
        });
        loginButton.setReadPermissions("email", "public_profile");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GetFacebookInfo();


            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {

            }
        });

        tvLogin.setOnClickListener(v -> {

            startActivity(new Intent(this, LoginActivity.class));

        });

        tvRegister.setOnClickListener(v -> {

            startActivity(new Intent(this, SignUpActivity.class));

        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    String fbName = "", fbFirstName = "", fbLastName = "", fbEmail = "", fbID = "";

    public void GetFacebookInfo() {
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), AccessToken.getCurrentAccessToken().getUserId(), new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                showLog("Facebook Info " + graphResponse.getJSONObject().toString());
                try {
                    String id = graphResponse.getJSONObject().getString("id");
                    if (id != null) {

                        fbID = id;
                        if (graphResponse.getJSONObject().has("name")) {
                            fbName = graphResponse.getJSONObject().getString("name");
                        }
                        if (graphResponse.getJSONObject().has("first_name")) {
                            fbFirstName = graphResponse.getJSONObject().getString("first_name");
                        }
                        if (graphResponse.getJSONObject().has("last_name")) {
                            fbLastName = graphResponse.getJSONObject().getString("last_name");
                        }
                        if (graphResponse.getJSONObject().has("email")) {
                            fbEmail = graphResponse.getJSONObject().getString("email");
                        }

                        editor.putString("fbId", id);
                        editor.putString("fbName", fbName);
                        editor.putString("fbFirstName", fbFirstName);
                        editor.putString("fbLastName", fbLastName);
                        editor.putString("fbEmail", fbEmail);
                        editor.apply();

                        showLog("fbLogin " + id);
                        showLog("fbLogin " + fbName);
                        showLog("fbLogin " + fbFirstName);
                        showLog("fbLogin " + fbLastName);
                        showLog("fbLogin " + fbEmail);

                        login_info = new HashMap<>();
                        login_info.put("fbid", id);
                        if (null != progressDialog && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        LoginSocial loginSocial = new LoginSocial(getApplicationContext(), login_info);
                        loginSocial.signUpListener = StartActivity.this;
                        loginSocial.parseData();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,first_name,last_name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }


    public void copyAppDb() throws IOException {
        showLog("copyAppDb");
        if (AppGlobal.isDebug) {
            showLog("copyAppDb");
            File sd = Environment.getExternalStorageDirectory();

            File data = getDatabasePath("ParkingPartner.sqlite");
            if (sd.canWrite()) {

                final String backupDBPath = "ParkingPartner.sqlite";

                File currentDB = new File(sd, backupDBPath);

                if (data.exists()) {
                    FileChannel src = new FileInputStream(data).getChannel();
                    FileChannel dst = new FileOutputStream(currentDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }

            }
        }
    }


    @Override
    public void SignUpCheck(boolean check,String message, boolean isPhoneExists) {
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (check) {
            RegisterUserDevice registerUserDevice = new RegisterUserDevice(getApplicationContext());
            registerUserDevice.parseData();

            Intent intent = new Intent(StartActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            if (isPhoneExists==false) {
                buildAlertInvalid(message);
                return;
            }
        }
    }

    @Override
    public void SignUpWithoutPhone(boolean check, String message) {
        if (check) {
            Intent intent = new Intent(this, FacebookPhoneActivity.class);
            intent.putExtra("fbID", fbID);
            intent.putExtra("fbName", fbName);
            intent.putExtra("fbFirstName", fbFirstName);
            intent.putExtra("fbLastName", fbLastName);
            intent.putExtra("fbEmail", fbEmail);
            startActivity(intent);


        } else {

            buildAlertInvalid(message);
            return;

        }
    }

    private void buildAlertInvalid(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
        builder.setTitle("Alert!!");
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    //Generate hashKey
    public void generateHashKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.dradetro.partner",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
                showLog("KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    public void determineDensity() {
        int density = getResources().getDisplayMetrics().densityDpi;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                showLog("LDPI");
                break;
            case DisplayMetrics.DENSITY_TV:
                showLog("DENSITY_TV");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                showLog("HDPI");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                showLog("MDPI");
                break;
            case DisplayMetrics.DENSITY_260:
                showLog("DENSITY_260");
                break;
            case DisplayMetrics.DENSITY_280:
                showLog("DENSITY_280");
                break;
            case DisplayMetrics.DENSITY_300:
                showLog("DENSITY_300");
                break;
            case DisplayMetrics.DENSITY_340:
                showLog("DENSITY_340");
                break;
            case DisplayMetrics.DENSITY_400:
                showLog("DENSITY_400");
                break;
            case DisplayMetrics.DENSITY_420:
                showLog("DENSITY_420");
                break;
            case DisplayMetrics.DENSITY_560:
                showLog("DENSITY_560");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                showLog("XHDPI");
                break;
            case DisplayMetrics.DENSITY_360:
                showLog("DENSITY_360");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                showLog("XXHDPI");
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                showLog("XXXHDPI");
                break;

            default:
                showLog("DENSITY UNKNOWN!");
        }
    }


    public void determineScreenSize() {
        int screenLayout = getResources().getConfiguration().screenLayout;
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                showLog("Small screen");
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                showLog("Large screen");
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                showLog("Normal screen");
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                showLog("XLarge screen");
                break;
            default:
                showLog("Screen size is neither large, normal or small");

        }
    }

    private void showLog(String message) {

    }

}
