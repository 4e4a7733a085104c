/* Stand-in for the Facebook Android SDK 3.x (a sign-in service is not rebuilt here): see Session. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
