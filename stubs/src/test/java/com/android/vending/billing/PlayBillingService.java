/*
 * Stand-in for Google Play's in-app billing service, version 3 (the Play Store cannot be had here), that a
 * run binds in Robolectric's place of the Play Store: a catalogue of SKUs with prices that the run sets,
 * the purchases owned, and consumption. Every purchase answers unpaid until a test's own call pays for it.
 * It holds no signing key: a paid purchase comes with an empty signature, and the app's check refuses it.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ERROR = 6, ITEM_NOT_OWNED = 8;

    private final Application app;
    private final Map<String, String[]> catalogue = new LinkedHashMap<>(); // sku -> {type, price}
    private final Set<String> paid = new HashSet<>();
    private final Map<String, String[]> owned = new LinkedHashMap<>(); // purchase token -> {type, purchase JSON}
    private String[] purchasing; // {sku, type, developer payload} of the purchase screen that is up

    private PlayBillingService(Application app) {
        this.app = app;
    }

    /** Makes the service findable and bindable by its intent, as the Play Store's is. */
    public static PlayBillingService install(Application app) {
        PlayBillingService service = new PlayBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), service);
        return service;
    }

    public void addProduct(String sku, String type, String price) {
        catalogue.put(sku, new String[] {type, price});
    }

    /** Only a test's own call pays: the purchase screen's next purchase of this SKU goes through. */
    public void pay(String sku) {
        paid.add(sku);
    }

    /** What Play's purchase screen returns for the purchase that the app started. */
    public Intent purchaseScreenResult() throws JSONException {
        String sku = purchasing[0];
        if (!paid.remove(sku)) return new Intent().putExtra("RESPONSE_CODE", ERROR);
        String token = UUID.randomUUID().toString();
        String json = new JSONObject().put("orderId", "GPA." + token).put("packageName", app.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", purchasing[2]).put("purchaseToken", token).toString();
        owned.put(token, new String[] {purchasing[1], json});
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "");
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && (type.equals("inapp") || type.equals("subs")) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String[] product = catalogue.get(sku);
                if (product != null && product[0].equals(type)) {
                    // Details carry only productId, type and price. Play's also carry title,
                    // description, and the price in micros with its currency code.
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("price", product[1]).toString());
                }
            }
        } catch (JSONException e) {
            return response(ERROR);
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        String[] product = catalogue.get(sku);
        // A SKU that is already owned is not refused here; Play answers ITEM_ALREADY_OWNED.
        if (product == null || !product[0].equals(type)) return response(ITEM_UNAVAILABLE);
        purchasing = new String[] {sku, type, developerPayload};
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0,
                new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku),
                PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> purchases = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(type)) {
                purchases.add(purchase[1]);
                signatures.add("");
            }
        }
        // continuationToken is ignored and every owned purchase comes at once. Play also returns
        // INAPP_PURCHASE_ITEM_LIST and pages with INAPP_CONTINUATION_TOKEN.
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
