// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (the SDK is not served here).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Signs the stand-in account out: there is no current token afterwards. */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
