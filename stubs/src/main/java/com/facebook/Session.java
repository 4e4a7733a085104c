/*
 * Stand-in for the Facebook Android SDK 3.x (a sign-in service is not rebuilt here; the SDK is not served).
 * A session signs in by starting the Facebook app's login screen for a result; that result, handed on
 * through UiLifecycleHelper.onActivityResult, opens it with its access token or fails the login.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    static final int LOGIN_REQUEST_CODE = 0xface;

    private static Session activeSession;
    private final List<StatusCallback> callbacks = new ArrayList<>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    // No token is cached here, so a session opens only through the login screen
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
        if (!allowLoginUI) return null;
        Session session = new Session();
        session.callbacks.add(callback);
        setActiveSession(session);
        session.setState(SessionState.OPENING, null);
        // Only the Facebook app's login screen is tried, so this throws ActivityNotFoundException
        // without that app, where the SDK falls back to a web login dialog.
        activity.startActivityForResult(new Intent().setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth")
                .putExtra("scope", TextUtils.join(",", permissions)), LOGIN_REQUEST_CODE);
        return session;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || state != SessionState.OPENING) return false;
        accessToken = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("access_token") : null;
        if (accessToken != null) {
            setState(SessionState.OPENED, null);
        } else {
            setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Log in attempt aborted."));
        }
        return true;
    }

    public final void closeAndClearTokenInformation() {
        accessToken = null;
        setState(SessionState.CLOSED, null);
    }

    private void setState(SessionState newState, Exception exception) {
        state = newState;
        for (StatusCallback callback : callbacks) {
            callback.call(this, newState, exception);
        }
    }
}
