/* Stand-in for the Facebook Android SDK 3.x (a sign-in service is not rebuilt here): see Session. */
package com.facebook;

public enum SessionState {
    /**
     * The SDK has more states, such as CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED.
     */
    CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED || this == CLOSED;
    }
}
