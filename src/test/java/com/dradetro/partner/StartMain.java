/*
 * Starts the app the way a device launcher would: the package's launch intent names the launcher
 * activity, which is built and brought through setup. The test then waits for a commonSync request
 * in the server log. It prints the base URL, the requests so far, the screen's class and what
 * print finds in the screen's view tree.
 */
package com.dradetro.partner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README): the API stand-in, then under Robolectric the application and the launcher
 * activity from the manifest; prints what that first screen shows. Not part of the test run.
 */
public class StartMain extends ServerTest {

    @Test
    public void start() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        waitFor(() -> server.requestLog().contains("commonSync"));
        System.out.println("API stand-in: " + server.baseUrl() + " requests: " + server.requestLog());
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with its whole subtree. A text view
        // prints its text, and a clickable leaf with an id prints its resource entry name, so
        // buttons without text still appear.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup) && view.isClickable())
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + view.getResources().getResourceEntryName(view.getId()));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
