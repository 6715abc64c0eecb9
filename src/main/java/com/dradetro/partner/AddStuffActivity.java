/*
 * Lets the user look up another user by an 11-character phone number and then submit that user's
 * id to the server. An editor action or the search icon runs attemptSearch, which validates the
 * number and sends an AddStuffSearch request; the answer arrives in SearchSuccess, which loads the
 * user from the local database by the searched phone and reveals the info and button panels. The
 * submit button runs attemptSubmit, which sends the found user's id through AddStuff, and
 * AddSuccess closes the screen when it succeeds. mPhone and usersObject carry state between these
 * steps, so submitting depends on an earlier search having found a local row.
 */
package com.dradetro.partner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.dradetro.partner.listener.AddStuffListener;
import com.dradetro.partner.listener.AddStuffSearchListener;
import com.dradetro.partner.object.UserTypeObject;
import com.dradetro.partner.object.UsersObject;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.volley.AddStuff;
import com.dradetro.partner.volley.AddStuffSearch;

import java.util.ArrayList;
import java.util.HashMap;

public class AddStuffActivity extends AppCompatActivity implements AddStuffSearchListener, AddStuffListener
{
    private LinearLayout layoutParentSearch, layoutParentInfo, layoutParentButton;
    private EditText etPhoneView;
    private ImageView ivSearch, ivUserImage;
    private TextView tvUserName;
    private Button buttonSubmit, buttonDelete;

    private Bundle bundle;
    /**
     * Stays 0 unless the launching intent's extras carry a flag equal to AppGlobal.ADD_STUFF;
     * attemptSubmit sends its request only when it matches.
     */
    private int flag = 0;
    /**
     * Trimmed phone text from the latest search attempt; SearchSuccess uses it as the key for the
     * local user lookup.
     */
    private String mPhone;

    private ArrayList<UserTypeObject> userTypeObjectArrayList = new ArrayList<>();

    private MyDatabaseManager myDB;
    private SharedPreferences sharedPreferences;
    /**
     * Set by SearchSuccess from the local database and may be null if no row matched;
     * attemptSubmit reads its id.
     */
    private UsersObject usersObject;
    /**
     * A single dialog is reused for both the search and the submit requests and is dismissed in
     * their callbacks.
     */
    private ProgressDialog progressDialog;

    /**
     * Dismissing here keeps the progress dialog from staying attached to a window that is going to
     * the background or being destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_stuff);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressDialog = new ProgressDialog(this);
        myDB = MyDatabaseManager.getInstance(getApplicationContext());
        sharedPreferences = getSharedPreferences("parking_partner", Context.MODE_PRIVATE);

        bundle = getIntent().getExtras();

        layoutParentSearch = findViewById(R.id.layout_parent_search);
        layoutParentInfo = findViewById(R.id.layout_parent_info);
        layoutParentButton = findViewById(R.id.layout_parent_button);

        buttonSubmit = findViewById(R.id.button_submit);

        etPhoneView = findViewById(R.id.et_phone);

        ivSearch = findViewById(R.id.iv_search);
        ivUserImage = findViewById(R.id.iv_user_image);

        tvUserName = findViewById(R.id.tv_user_name);

        buttonDelete = findViewById(R.id.button_delete);

        layoutParentSearch.setVisibility(View.VISIBLE);
        layoutParentInfo.setVisibility(View.GONE);
        layoutParentButton.setVisibility(View.GONE);

        // The database is opened only for the duration of each read and closed right after, the
        // same pattern used in SearchSuccess.
        myDB.open();
        userTypeObjectArrayList = myDB.getAllUserTypes();
        myDB.close();

        if (bundle != null)
        {
            // getInt returns -1 when the extras have no "flag" key, so the title and flag are set
            // only when the caller passed a value equal to ADD_STUFF.
            if (bundle.getInt("flag", -1) == AppGlobal.ADD_STUFF)
            {
                if (actionBar != null)
                    actionBar.setTitle("Add Stuff");
                flag = bundle.getInt("flag", -1);
                layoutParentSearch.setVisibility(View.VISIBLE);
                layoutParentInfo.setVisibility(View.GONE);
                layoutParentButton.setVisibility(View.GONE);
            }
        }

        etPhoneView.setOnEditorActionListener((view, id, keyEvent) -> {
            // IME_NULL covers the Enter key, so both the keyboard's Done action and Enter start a
            // search; returning true consumes the event.
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL)
            {
                attemptSearch();
                hideKeyboard(AddStuffActivity.this);
                return true;
            }
            return false;
        });

        ivSearch.setOnClickListener(view -> {
            attemptSearch();
            hideKeyboard(AddStuffActivity.this);
        });

        buttonSubmit.setOnClickListener(view -> attemptSubmit());
    }

    private void attemptSearch()
    {
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        // The search dialog can be cancelled by the user, unlike the submit dialog, which is not
        // cancelable.
        progressDialog.setCancelable(true);
        progressDialog.show();

        // Reset errors.
        etPhoneView.setError(null);
        // The user found by an earlier search is offered again only if this search finds him.
        layoutParentInfo.setVisibility(View.GONE);
        layoutParentButton.setVisibility(View.GONE);

        // Store values at the time of the search attempt.
        mPhone = etPhoneView.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid phone number.
        if (TextUtils.isEmpty(mPhone))
        {
            etPhoneView.setError(getString(R.string.enter_phone_number));
            focusView = etPhoneView;
            cancel = true;
        }
        else if (!isPhoneNumberValid(mPhone))
        {
            etPhoneView.setError(getString(R.string.error_invalid_phone));
            focusView = etPhoneView;
            cancel = true;
        }

        if (cancel)
        {
            // There was an error; don't search.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
        else
        {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("authentication", "YOUR_AUTHENTICATION_KEY");
            // An empty token is sent if no api_token has been saved in the shared preferences.
            hashMap.put("api_token", sharedPreferences.getString("api_token", ""));
            hashMap.put("phone", mPhone);

            AddStuffSearch addStuffSearch = new AddStuffSearch(this, hashMap);
            // The activity registers itself as listener before parseData runs, so the result comes
            // back through SearchSuccess.
            addStuffSearch.addStuffSearchListener = this;
            addStuffSearch.parseData();
        }
    }

    /**
     * When flag matches ADD_STUFF, sends the found user's id as "couser_id" to the "user/addstuff"
     * path; the outcome arrives in AddSuccess.
     */
    private void attemptSubmit()
    {
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("authentication", "YOUR_AUTHENTICATION_KEY");
        hashMap.put("api_token", sharedPreferences.getString("api_token", ""));
        AddStuff addStuff = new AddStuff(this);
        addStuff.addStuffListener = this;
        if (flag == AppGlobal.ADD_STUFF)
        {
            hashMap.put("couser_id", String.valueOf(usersObject.getId()));
            addStuff.parseData(hashMap, "user/addstuff");
        }
    }

    /**
     * Only the length is checked: "12345678901" (11 characters) passes, "1234567890" (10) fails,
     * and non-digit characters are not rejected.
     */
    private boolean isPhoneNumberValid(String phone)
    {
        return (phone.length() == 11);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On success, the user is read from the local database by the phone number that was searched.
     * If no row is found, the panels stay hidden and no message is shown.
     */
    @Override
    public void SearchSuccess(boolean isSuccess, String message) {
        // The dialog is dismissed before either branch, so it closes whether the search succeeded
        // or failed.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if (isSuccess)
        {
            myDB.open();
            usersObject = myDB.getUsersInfo(mPhone);
            myDB.close();

            if (usersObject != null)
            {
                showLog("userInfo" + usersObject.getPhone());
                showLog("userInfo" + usersObject.getId());
                showLog("userInfo" + usersObject.getPhoto());
                showLog("userInfo" + usersObject.getName());

                // All three panels become visible together, which is the only place the submit
                // panel is shown.
                layoutParentSearch.setVisibility(View.VISIBLE);
                layoutParentInfo.setVisibility(View.VISIBLE);
                layoutParentButton.setVisibility(View.VISIBLE);

                tvUserName.setText(usersObject.getName());

                // The field is rewritten with the stored phone and the cursor is moved to its end
                // so further typing appends.
                etPhoneView.setText(usersObject.getPhone());
                etPhoneView.setSelection(etPhoneView.getText().length());

                // A photo counts as missing when it is null, empty, or the literal text "null"; in
                // those cases the placeholder drawable is shown instead.
                if (usersObject.getPhoto() != null && !usersObject.getPhoto().equals("null") && !usersObject.getPhoto().equals(""))
                {
                    // The same drawable serves as placeholder while loading and as fallback if the
                    // load fails.
                    RequestOptions requestOptions = new RequestOptions()
                            .transforms(new FitCenter())
                            .placeholder(R.drawable.ic_user_preview)
                            .error(R.drawable.ic_user_preview)
                            .priority(Priority.HIGH);

                    Glide.with(this)
                            .load(AppGlobal.userImagePath + usersObject.getPhoto())
                            .apply(requestOptions)
                            .into(ivUserImage);
                }
                else
                    ivUserImage.setImageResource(R.drawable.ic_user_preview);
            }
        }
        else
        {
            // A failed search shows the message supplied with the callback in an alert and leaves
            // the panels hidden.
            buildAlertInvalid(message);
        }
    }

    /**
     * Builds a cancelable alert whose single Ok button only closes it, leaving the screen state
     * unchanged.
     */
    private void buildAlertInvalid(String message)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert!!");
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void AddSuccess(boolean isSuccess, String message) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // On success the screen closes through back navigation; on failure it stays open with an
        // alert so the user can try again.
        if (isSuccess)
        {
            onBackPressed();
        }
        else
        {
            buildAlertInvalid(message);
        }
    }

    /**
     * Static so any activity can call it; when nothing has focus, a new View is used so there is
     * always a view to take a window token from.
     */
    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager inputMethodManager = (InputMethodManager)  activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null)
        {
            view = new View(activity);
        }
        if (inputMethodManager != null)
        {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showLog(String message)
    {
    }
}
