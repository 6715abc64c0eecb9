// Stand-in for the Facebook SDK's com.facebook.CallbackManager (the SDK is not served here).
package com.facebook;

import android.content.Intent;

/**
 * The stand-in sign-in finishes without a result activity, so no activity result is ever for it.
 */
public interface CallbackManager {

    /** Returns whether the result belonged to a sign-in: always false here. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
