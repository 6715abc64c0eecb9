/*
 * Shows a static about page by wrapping the about-us string resource in an HTML page styled with a
 * font bundled in the app's assets, and rendering it in a WebView. The toolbar's up button leaves
 * the screen through back navigation.
 */
package com.dradetro.partner;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

public class AboutUsActivity extends AppCompatActivity
{
    private WebView wvAboutUs;
    private String text2 = "\n© 2018 Acme Lots Inc.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        Toolbar toolbar = findViewById(R.id.toolbar);
        wvAboutUs = findViewById(R.id.wv_about_us);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        String mimeType = "text/html";
        String encoding = "utf-8";
        // The string resource is inserted into the body as is, so any HTML markup it contains is
        // rendered, not shown as text.
        String htmlText = "<html><head>"
                + "<style type=\"text/css\">@font-face {font-family: helveticalt;"
                + "src: url(\"file:///android_asset/font/helveticalt.ttf\")}"
                + "body {font-family: helveticalt;font-size: medium;"
                + "text-align: justify;}"
                + "</style></head>"
                + "<body>"
                + getResources().getString(R.string.about_us_details)
                + "</body></html>";

        // Using the assets folder as base URL is what lets the font url in the style block resolve
        // to the bundled file.
        wvAboutUs.loadDataWithBaseURL("file:///android_asset/", htmlText, mimeType, encoding, null);

    }

    @Override

    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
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
}
