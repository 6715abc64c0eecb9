// Stand-in for the Facebook SDK's com.facebook.FacebookException (the SDK is not served here).
package com.facebook;

public class FacebookException extends RuntimeException {
}
