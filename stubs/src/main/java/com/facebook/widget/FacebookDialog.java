/*
 * Stand-in for the Facebook Android SDK 3.x (not served here): native share dialogs, presented by
 * starting the Facebook app's share screen for a result, when that app is installed.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.model.OpenGraphAction;

import org.json.JSONObject;

public class FacebookDialog {
    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);
        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    public static class PendingCall {
        private final int requestCode;

        PendingCall(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    public enum ShareDialogFeature { SHARE_DIALOG }

    public enum OpenGraphActionDialogFeature { OG_ACTION_DIALOG }

    static final String FACEBOOK_APP = "com.facebook.katana";
    private static final int REQUEST_CODE = 0xfacf;

    private final Activity activity;
    private final Intent intent;

    private FacebookDialog(Activity activity, String action) {
        this.activity = activity;
        this.intent = new Intent("com.facebook.platform.PLATFORM_ACTIVITY").setPackage(FACEBOOK_APP)
                .putExtra("com.facebook.platform.protocol.PROTOCOL_ACTION", action);
    }

    private static boolean isFacebookAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(FACEBOOK_APP, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Both checks ignore the features: an installed Facebook app is enough here, unlike the SDK,
     * which also checks that the installed app supports the requested dialog features.
     */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return isFacebookAppInstalled(context);
    }

    public static boolean canPresentOpenGraphActionDialog(Context context, OpenGraphActionDialogFeature... features) {
        return isFacebookAppInstalled(context);
    }

    public PendingCall present() {
        activity.startActivityForResult(intent, REQUEST_CODE);
        return new PendingCall(REQUEST_CODE);
    }

    public static class ShareDialogBuilder {
        private final FacebookDialog dialog;

        public ShareDialogBuilder(Activity activity) {
            dialog = new FacebookDialog(activity, "com.facebook.platform.action.request.FEED_DIALOG");
        }

        public ShareDialogBuilder setLink(String link) {
            dialog.intent.putExtra("com.facebook.platform.extra.LINK", link);
            return this;
        }

        public FacebookDialog build() {
            return dialog;
        }
    }

    public static class OpenGraphActionDialogBuilder {
        private final FacebookDialog dialog;

        public OpenGraphActionDialogBuilder(Activity activity, OpenGraphAction action, String actionType, String previewPropertyName) {
            dialog = new FacebookDialog(activity, "com.facebook.platform.action.request.OGACTIONPUBLISH_DIALOG");
            dialog.intent.putExtra("com.facebook.platform.extra.ACTION", new JSONObject(action.asMap()).toString())
                    .putExtra("com.facebook.platform.extra.ACTION_TYPE", actionType)
                    .putExtra("com.facebook.platform.extra.PREVIEW_PROPERTY_NAME", previewPropertyName);
        }

        public FacebookDialog build() {
            return dialog;
        }
    }
}
