package com.dradetro.partner.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows one image in a dialog. Set the options, load the image with initiatePopupWithPicasso and
 * call viewPopup (for example on a thumbnail click) to show it. The options are read when the
 * popup is shown; full screen only when it is shown the first time.
 */
public class ImagePopup {

    private final Context context;
    private int backgroundColor = Color.BLACK;
    private boolean fullScreen;
    private boolean hideCloseIcon;
    private boolean imageOnClickClose;

    private ImageView imageView;
    private Dialog dialog;
    private FrameLayout layout;
    private ImageView closeIcon;

    public ImagePopup(Context context) {
        this.context = context;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setHideCloseIcon(boolean hideCloseIcon) {
        this.hideCloseIcon = hideCloseIcon;
    }

    /** When true, a tap on the image closes the popup. */
    public void setImageOnClickClose(boolean imageOnClickClose) {
        this.imageOnClickClose = imageOnClickClose;
    }

    /** Starts loading the image at url. An empty url leaves the popup without an image. */
    public void initiatePopupWithPicasso(String url) {
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
        }
        if (url == null || url.trim().isEmpty()) {
            imageView.setImageDrawable(null);
            return;
        }
        Picasso.with(context).load(url).into(imageView);
    }

    /** Shows the popup. Nothing happens before initiatePopupWithPicasso. */
    public void viewPopup() {
        if (imageView == null) {
            return;
        }
        if (dialog == null) {
            createDialog();
        }
        layout.setBackgroundColor(backgroundColor);
        closeIcon.setVisibility(hideCloseIcon ? View.GONE : View.VISIBLE);
        if (imageOnClickClose) {
            imageView.setOnClickListener(v -> dialog.dismiss());
        } else {
            imageView.setOnClickListener(null);
            imageView.setClickable(false);
        }
        dialog.show();
    }

    private void createDialog() {
        if (fullScreen) {
            dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        } else {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        layout = new FrameLayout(context);
        layout.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
        closeIcon = new ImageView(context);
        closeIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeIcon.setScaleType(ImageView.ScaleType.CENTER);
        closeIcon.setContentDescription("Close");
        closeIcon.setOnClickListener(v -> dialog.dismiss());
        layout.addView(closeIcon, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.TOP | Gravity.END));

        dialog.setContentView(layout);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (fullScreen) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }
}
