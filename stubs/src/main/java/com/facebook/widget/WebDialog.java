/*
 * Stand-in for the Facebook Android SDK 3.x (not served here): a web dialog shows its parameters;
 * sending completes it with the values Facebook returns, cancelling with FacebookOperationCanceledException.
 */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/**
 * Lists the parameters as text in an alert instead of loading Facebook's web page; Send reports
 * the current time in milliseconds under the result key, not a real post or request id.
 */
public class WebDialog extends AlertDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private WebDialog(Context context, String action, Bundle parameters, String resultKey, OnCompleteListener listener) {
        super(context);
        StringBuilder text = new StringBuilder();
        for (String key : parameters.keySet()) {
            text.append(key).append(": ").append(parameters.get(key)).append('\n');
        }
        setTitle(action);
        setMessage(text);
        setButton(BUTTON_POSITIVE, "Send", (dialog, which) -> {
            Bundle values = new Bundle();
            values.putString(resultKey, String.valueOf(System.currentTimeMillis()));
            if (listener != null) listener.onComplete(values, null);
        });
        setButton(BUTTON_NEGATIVE, "Cancel", (dialog, which) -> cancel());
        setOnCancelListener(dialog -> {
            if (listener != null) listener.onComplete(null, new FacebookOperationCanceledException("User canceled the dialog"));
        });
    }

    public static class Builder {
        private final Context context;
        private final String action;
        private final String resultKey;
        private final Bundle parameters;
        private OnCompleteListener listener;

        Builder(Context context, String action, String resultKey, Bundle parameters) {
            this.context = context;
            this.action = action;
            this.resultKey = resultKey;
            this.parameters = parameters;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, action, parameters, resultKey, listener);
        }
    }

    public static class FeedDialogBuilder extends Builder {
        /**
         * The session is ignored here, while the SDK uses it to authorize the dialog.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, "feed", "post_id", parameters);
        }
    }

    public static class RequestsDialogBuilder extends Builder {
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, "apprequests", "request", parameters);
        }
    }
}
