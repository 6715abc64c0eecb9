/*
 * Shows a small popup for choosing where a photo comes from. Tapping the camera or gallery row
 * passes REQUEST_CAMERA (1) or REQUEST_SELECT_FILE (2) to the public imageSourceSelectListener, if
 * one is assigned, then dismisses; the close row only dismisses. onStart makes the window
 * background transparent and sizes it from the screen. The "requestCode" and "position" arguments
 * are read into fields when present.
 */
package com.dradetro.partner.popup;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dradetro.partner.R;
import com.dradetro.partner.listener.ImageSourceSelectListener;
import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.util.MyDatabaseManager;

import static android.content.Context.MODE_PRIVATE;

public class UploadPhotoPopup extends DialogFragment {

    /**
     * Values handed to ImageSourceSelectListener.imageSourceSelected to tell the caller which
     * source was picked.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_SELECT_FILE = 2;

    private Context context = null;
    private LinearLayout layoutPopupClose;
    private LinearLayout layoutCamera;
    private LinearLayout layoutGallery;
    private int position;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private MyDatabaseManager myDB;
    private Bundle bundle;

    private int requestCode;
    private String imageUri = "";
    private String image = "";
    /**
     * Assigned by the caller before a row is tapped; while null, a tap just closes the popup.
     */
    public ImageSourceSelectListener imageSourceSelectListener;

    @Override
    public void onStart() {
        super.onStart();

        DisplayMetrics metrics =getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Ten thirteenths of the width and four thirteenths of the height, multiplied before
        // dividing so integer division loses little: 1080 x 1920 gives 10800 / 13 = 830 by 7680 /
        // 13 = 590.
        getDialog().getWindow().setLayout(10 * width / 13, 4 * height / 13);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept from onAttach so the fragment has a Context from the moment it is attached.
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_upload_photo, container, false);
        layoutPopupClose = view.findViewById(R.id.layout_popup_close);
        layoutCamera = view.findViewById(R.id.layout_camera);
        layoutGallery = view.findViewById(R.id.layout_gallery);

        sharedPreferences = getActivity().getSharedPreferences(AppGlobal.PREFS_NAME, MODE_PRIVATE);
        editor = sharedPreferences.edit();
        myDB = MyDatabaseManager.getInstance(getActivity());

        Bundle arguments = getArguments();
        // Without arguments the fields keep their defaults, requestCode 0 and position 0.
        if(arguments!= null){
            // A bundle lacking the key gives -1 here, unlike the 0 default when there is no bundle
            // at all.
            requestCode = arguments.getInt("requestCode",-1);
            position = arguments.getInt("position");

        }

        layoutPopupClose.setOnClickListener(v -> {
            dismiss();
        });

        layoutCamera.setOnClickListener(v -> {
            if(imageSourceSelectListener!= null) imageSourceSelectListener.imageSourceSelected(REQUEST_CAMERA);
            dismiss();
        });
        layoutGallery.setOnClickListener(v -> {
            if(imageSourceSelectListener!= null) imageSourceSelectListener.imageSourceSelected(REQUEST_SELECT_FILE);
            dismiss();
        });
        getDialog();
        return view;
    }

    private void showLog(String txt){
    }
}
