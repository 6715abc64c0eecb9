// Stand-in for the Facebook SDK's com.facebook.AccessToken (the SDK is not served here).
package com.facebook;

/**
 * The signed-in stand-in account. At most one token is current; signing out clears it.
 */
public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }
}
