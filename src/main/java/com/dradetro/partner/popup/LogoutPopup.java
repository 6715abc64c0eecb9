/*
 * Asks the user to confirm signing out. Accepting sends a device deregistration request and
 * removes the session keys from the "parking_partner" preferences. It also signs out of the
 * Facebook SDK when the stored login type is "social", then opens LoginActivity and finishes the
 * activities under it in the task. Either close control only dismisses the dialog, and the
 * DeRegisterDevice callback shows nothing on success or failure.
 */
package com.dradetro.partner.popup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.login.LoginManager;
import com.dradetro.partner.LoginActivity;
import com.dradetro.partner.R;
import com.dradetro.partner.listener.DeRegisterDevice;
import com.dradetro.partner.util.MyDatabaseManager;
import com.dradetro.partner.volley.DeRegisterUserDevice;

public class LogoutPopup extends DialogFragment implements DeRegisterDevice {

    private ImageView ivClose, ivAccept;
    private LinearLayout layoutPopupDescription, layout_popup_close;
    private Context context;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private Bundle bundle;
    private MyDatabaseManager myDB;

    public LogoutPopup() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the accept handler, which builds the deregistration request from this Context.
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog().getWindow() != null) {
            // A transparent window background leaves only the inflated layout's own shape visible;
            // the window can be null, hence the check.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_logout, container, false);

        layoutPopupDescription = view.findViewById(R.id.layout_popup_description);
        layout_popup_close = view.findViewById(R.id.layout_popup_close);
        ivAccept = view.findViewById(R.id.iv_accept);
        ivClose = view.findViewById(R.id.iv_close);

        // This is the same preferences file the select-time popups open; the session keys removed
        // below are stored here.
        sharedPreferences = getActivity().getSharedPreferences("parking_partner", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        myDB = MyDatabaseManager.getInstance(getActivity());

        layout_popup_close.setOnClickListener(v -> dismiss());
        ivAccept.setOnClickListener(v -> {
            // Sent before the session keys go: the request carries the user's api_token. Uses the
            // Context kept from onAttach.
            new DeRegisterUserDevice(context).parseData();
            editor.remove("phone");
            editor.remove("api_token");
            editor.remove("user_id");
            editor.remove("onTimeSearch");
            // apply() writes to disk in the background but updates the in-memory values at once,
            // so any later read already sees these keys gone.
            editor.apply();

            // "login_type" is not among the removed keys, so it still holds the value saved at the
            // last sign-in. A literal "null" string is treated like a missing value and needs no
            // extra sign-out.
            String loginType = sharedPreferences.getString("login_type", null);
            if (loginType == null || loginType.equals("null")) {

            } else {
                if (loginType.equals("social")) {
                    LoginManager.getInstance().logOut();
                }

            }

            this.dismiss();

            startActivity(new Intent(getActivity(), LoginActivity.class));
            // finishAffinity() finishes this activity and those below it in the task with the same
            // affinity, so Back cannot return to the signed-in screens from LoginActivity.
            getActivity().finishAffinity();
        });

        ivClose.setOnClickListener(v -> dismiss());
        getDialog();


        return view;
    }

    @Override
    public void DeRegisterSuccessful(boolean success, String message) {
        // A failed deregistration is ignored, and the success branch only reaches the empty
        // showLog.
        if (success) {
            showLog("Deregister Successfull");
        }
    }

    private void showLog(String message) {
    }
}
