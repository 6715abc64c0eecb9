// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (the SDK is not served here).
package com.facebook;

import android.content.Context;

/**
 * Nothing to set up for the stand-in sign-in; it only keeps the application context.
 */
public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
