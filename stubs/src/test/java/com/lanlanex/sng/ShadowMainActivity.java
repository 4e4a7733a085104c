/*
 * Stand-in for libcocos2djs, the game's native side (the engine and the game are not rebuilt here):
 * implements each native method of MainActivity by recording the call with its arguments, so that a
 * run can read what the game received. verifyDeveloperPayload accepts no payload.
 */
package com.lanlanex.sng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    /** Each call that the native side received, as name(arguments), in order. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Resetter
    public static void reset() {
        calls.clear();
    }

    private static void record(String name, Object... args) {
        List<String> values = new ArrayList<>();
        for (Object arg : args) {
            values.add(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : String.valueOf(arg));
        }
        calls.add(name + "(" + String.join(", ", values) + ")");
    }

    @Implementation
    protected void PassTokenToJNI(String registrationID) {
        record("PassTokenToJNI", registrationID);
    }

    @Implementation
    protected void PassInstanceToJNI(String registrationID) {
        record("PassInstanceToJNI", registrationID);
    }

    @Implementation
    protected void updateCell(String fbid) {
        record("updateCell", fbid);
    }

    @Implementation
    protected void PassFacebookAccessTokenToJNI(String accessToken) {
        record("PassFacebookAccessTokenToJNI", accessToken);
    }

    @Implementation
    protected void sqliteSetItem(String key, String value) {
        record("sqliteSetItem", key, value);
    }

    @Implementation
    protected void facebookSessionFailed() {
        record("facebookSessionFailed");
    }

    @Implementation
    protected void PassHTMLDataToJNI(String html_data) {
        record("PassHTMLDataToJNI", html_data);
    }

    @Implementation
    protected void WebviewFailed(String reason) {
        record("WebviewFailed", reason);
    }

    @Implementation
    protected void returnValidList(String[] validList, String[] priceList) {
        record("returnValidList", validList, priceList);
    }

    @Implementation
    protected void returnInvalidList(String[] invalidList) {
        record("returnInvalidList", (Object) invalidList);
    }

    @Implementation
    protected void returnPurchasedItemFailed(String item_code, String failure_reason) {
        record("returnPurchasedItemFailed", item_code, failure_reason);
    }

    @Implementation
    protected void returnPurchasedItemCancelled() {
        record("returnPurchasedItemCancelled");
    }

    @Implementation
    protected void returnPurchasedItemManaged(String item_code) {
        record("returnPurchasedItemManaged", item_code);
    }

    @Implementation
    protected void returnPurchasedItemConsumed(String purchase_token) {
        record("returnPurchasedItemConsumed", purchase_token);
    }

    @Implementation
    protected void validateGoogleReceiptNative(String item_code, String receipt, String data_signature, boolean restorePurchase) {
        record("validateGoogleReceiptNative", item_code, receipt, data_signature, restorePurchase);
    }

    @Implementation
    protected void validateAmazonReceiptNative(String item_code, String receipt, String purchaseToken, boolean isSandboxMode, boolean restorePurchase) {
        record("validateAmazonReceiptNative", item_code, receipt, purchaseToken, isSandboxMode, restorePurchase);
    }

    @Implementation
    protected void returnSetupResponse(String status, boolean amazon) {
        record("returnSetupResponse", status, amazon);
    }

    @Implementation
    protected void restorePurchasesCompleted(String message) {
        record("restorePurchasesCompleted", message);
    }

    @Implementation
    protected boolean verifyDeveloperPayload(String payload) {
        record("verifyDeveloperPayload", payload); return false;
    }

    @Implementation
    protected void receivedDeepLink(String url) {
        record("receivedDeepLink", url);
    }

    @Implementation
    protected void promptDialogCallback(int button) {
        record("promptDialogCallback", button);
    }

    @Implementation
    protected void facebookSuccessCallback() {
        record("facebookSuccessCallback");
    }
}
