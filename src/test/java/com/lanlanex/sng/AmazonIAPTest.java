/*
 * Drives AmazonIAPHandler's setup, product, purchase and restore calls on a Robolectric activity
 * and checks the exact order of the delegate's callbacks. The @Before method gives each test a
 * fresh activity and a delegate that records every callback as a string in heard. answers then
 * reads those strings in batches. The handler is one shared instance, so each test calls setup
 * again on its own activity. installAppTester makes the App Tester resolvable, which decides
 * whether setup succeeds.
 */
package com.lanlanex.sng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.lanlanex.sng.iap.IAPHandler;
import com.lanlanex.sng.iap.amazon.AmazonIAPHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AmazonIAPTest extends AppTest {
    /**
     * Holds the callbacks in arrival order; answers empties it after each check.
     */
    private final List<String> heard = new ArrayList<>();
    private final AmazonIAPHandler iap = AmazonIAPHandler.getInstance();
    private Activity activity;

    @Before
    public void setDelegate() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each callback becomes one string holding only what the assertions compare;
        // onPurchaseComplete keeps sku and restoring but drops receipt and userId.
        iap.setDelegate(new IAPHandler.Delegate() {
            public void onSetupComplete() { heard.add("onSetupComplete"); }
            public void onSetupFailed(String error) { heard.add("onSetupFailed: " + error); }
            public void onProductDataResponse(ArrayList<String> valid, ArrayList<String> prices, ArrayList<String> invalid) {
                heard.add("onProductDataResponse: " + valid + " " + prices + " " + invalid);
            }
            public void onPurchaseCancelled() { heard.add("onPurchaseCancelled"); }
            public void onPurchaseComplete(String sku, String receipt, String userId, boolean restoring) {
                heard.add("onPurchaseComplete: " + sku + " " + restoring);
            }
            public void onPurchaseFailed(String sku, String error) { heard.add("onPurchaseFailed: " + sku + " '" + error + "'"); }
            public void onRestorePurchasesComplete() { heard.add("onRestorePurchasesComplete"); }
            public void onRestorePurchasesFailed() { heard.add("onRestorePurchasesFailed"); }
        });
    }

    /**
     * Registers a service for the App Tester's item-data action under its package name, so the
     * handler finds the App Tester; the first test shows that setup fails without it.
     */
    private void installAppTester() {
        ResolveInfo appTester = new ResolveInfo();
        appTester.serviceInfo = new ServiceInfo();
        appTester.serviceInfo.packageName = "com.amazon.sdktestclient";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("com.amazon.testclient.iap.itemData"), appTester);
    }

    // Amazon answers on the main thread
    private void answers(String... expected) {
        // This waits only until at least as many callbacks as expected have arrived, then compares
        // the whole list, so an extra callback that is already there also fails.
        waitFor(() -> heard.size() >= expected.length);
        assertEquals(List.of(expected), heard);
        heard.clear();
    }

    /**
     * Without the App Tester, setup reports the install message and the restore also fails; after
     * installing it, setup on the same handler succeeds.
     */
    @Test
    public void sandboxSetupAndRestoreNeedTheAppTester() {
        iap.setup(activity);
        iap.restorePurchases();
        answers("onSetupFailed: Please install Amazon App Tester from the Amazon Appstore to use IAP functionality",
                "onRestorePurchasesFailed");
        installAppTester();
        iap.setup(activity);
        answers("onSetupComplete");
    }

    @Test
    public void requestProductsGivesPricesAtTheCurrencysFractionDigits() {
        installAppTester();
        iap.setup(activity);
        PurchasingService.addProduct("coins", "0.5", "USD");
        PurchasingService.addProduct("gems", "100", "JPY");
        iap.requestProducts(new String[] {"coins", "gems", "unknown"});
        answers("onSetupComplete", "onProductDataResponse: [gems, coins] [¥100, $0.50] [unknown]");
    }

    @Test
    public void purchasesFailUnpaidOrUnknownAndAreFulfilledWhenPaid() {
        installAppTester();
        iap.setup(activity);
        PurchasingService.addProduct("coins", "0.99", "USD");
        iap.purchaseConsumable("coins", "");
        iap.purchaseConsumable("unknown", "");
        PurchasingService.setPaid("coins");
        iap.purchaseConsumable("coins", "");
        answers("onSetupComplete", "onPurchaseFailed: no_sku ''", "onPurchaseFailed: invalid_sku 'invalid_sku'",
                "onPurchaseComplete: coins false");
        Map<String, FulfillmentResult> fulfilments = PurchasingService.getFulfilments();
        assertEquals(List.of(FulfillmentResult.FULFILLED), new ArrayList<>(fulfilments.values()));
    }

    @Test
    public void restoreReportsEachPaidReceiptNotRefundedThenCompletes() {
        installAppTester();
        iap.setup(activity);
        iap.restorePurchases();
        answers("onSetupComplete", "onRestorePurchasesComplete");
        PurchasingService.addProduct("gems", "100", "JPY");
        PurchasingService.setPaid("gems");
        iap.purchaseNonConsumable("gems", "");
        iap.restorePurchases();
        answers("onPurchaseComplete: gems false", "onPurchaseComplete: gems true", "onRestorePurchasesComplete");
        PurchasingService.refund("gems");
        iap.restorePurchases();
        answers("onRestorePurchasesComplete");
    }
}
