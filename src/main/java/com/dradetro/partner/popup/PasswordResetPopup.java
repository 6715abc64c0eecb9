/*
 * Shows a fixed message that the password reset succeeded; the OK button opens LoginActivity as
 * the root of a new task. It extends the framework DialogFragment, not the support-library one
 * used by the other popups in this package.
 */
package com.dradetro.partner.popup;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dradetro.partner.LoginActivity;
import com.dradetro.partner.R;

import java.util.Locale;

public class PasswordResetPopup extends DialogFragment implements View.OnClickListener {

    private TextView tvText;
    private Button btnOk;

    public PasswordResetPopup() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must be called before the window's content is set, so it runs first; it
        // removes the dialog's title bar.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.popup_password_reset, null);
        btnOk = view.findViewById(R.id.btn_ok);
        tvText = view.findViewById(R.id.tv_text);

        String text = "You have successfully reset your password. \n Please login with your new password.";
        // The text holds no format specifiers, so String.format returns it unchanged whatever the
        // locale.
        tvText.setText(String.format(Locale.getDefault(), text));

        btnOk.setOnClickListener(this);

        return view;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok: {
                // CLEAR_TASK only takes effect together with NEW_TASK; the pair empties the target
                // task, so LoginActivity starts as its only activity and Back has nothing in it to
                // return to.
                startActivity(new Intent(getActivity(), LoginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            }
            default:
                break;
        }
    }

    public void show(FragmentManager fragmentManager, String reset_password_popup) {
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    void showToastMessage(String message) {
        // The framework Fragment.getContext() exists only from API 23, which is what the
        // @RequiresApi annotation marks.
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }


}
