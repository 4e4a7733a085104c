/* Stand-in for the Facebook Android SDK 3.x (a sign-in service is not rebuilt here): see Session. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private final Activity activity;
    private FacebookDialog.PendingCall pendingCall;

    // The stand-in's sessions take their callback from openActiveSession
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
        Session session = Session.getActiveSession();
        if (session != null) session.onActivityResult(activity, requestCode, resultCode, data);
        FacebookDialog.PendingCall call = pendingCall;
        if (call == null || call.getRequestCode() != requestCode) return;
        pendingCall = null;
        Bundle results = data == null ? null : data.getExtras();
        if (resultCode == Activity.RESULT_OK) {
            dialogCallback.onComplete(call, results);
        } else {
            dialogCallback.onError(call, new FacebookOperationCanceledException("The dialog was cancelled"), results);
        }
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        this.pendingCall = pendingCall;
    }

    /**
     * These lifecycle hooks do nothing in this stub, whereas the SDK's helper saves the session
     * and pending call and keeps the status callback attached across resume and pause.
     */
    public void onSaveInstanceState(Bundle outState) { }

    public void onPause() { }

    public void onResume() { }

    public void onDestroy() { }
}
