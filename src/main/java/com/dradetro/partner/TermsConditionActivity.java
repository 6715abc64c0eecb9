/*
 * All work happens in onCreate: the layout's toolbar becomes the action bar, then the resource
 * text is wrapped in a full HTML document and loaded into the WebView. onOptionsItemSelected only
 * routes the up arrow to the back action.
 */
package com.dradetro.partner;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Shows the terms of service from the terms_condition_details string resource in a WebView, with
 * an up button that goes back.
 */
public class TermsConditionActivity extends AppCompatActivity {

    private WebView wvTermsCondition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_condition);

        Toolbar toolbar = findViewById(R.id.toolbar);
        wvTermsCondition = findViewById(R.id.wv_terms_condition);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar may return null, so the up arrow is only enabled when a bar exists.
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The resource is inserted as raw markup, so HTML tags inside it are rendered rather than
        // shown as text.
        String htmlText = "<html><head>"
                + "<style type=\"text/css\">body {font-size: medium; text-align: justify;}</style>"
                + "</head><body>"
                + getResources().getString(R.string.terms_condition_details)
                + "</body></html>";

        wvTermsCondition.loadData(htmlText, "text/html", "utf-8");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the up arrow reports; returning true marks it handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
