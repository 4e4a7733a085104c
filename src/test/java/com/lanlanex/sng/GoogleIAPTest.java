/*
 * Tests MainActivity's Google Play billing flow through setup, product requests, purchases and
 * restores, reading the calls that reach the game's native side. Before each test, a
 * PlayBillingService with two inapp products and one subscription is installed into the
 * application, and only then is the app started. purchaseScreenCloses answers the purchase screen
 * that the activity started for a result. play.pay marks an item as paid before it is bought.
 */
package com.lanlanex.sng;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayBillingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class GoogleIAPTest extends AppTest {
    private PlayBillingService play;
    private MainActivity activity;

    @Before
    public void startWithPlayBilling() {
        // Installing before start matters because every test awaits a successful setup response.
        play = PlayBillingService.install(RuntimeEnvironment.getApplication());
        play.addProduct("coins", "inapp", "$0.99");
        play.addProduct("levels", "inapp", "$1.99");
        play.addProduct("gold_subscription", "subs", "$4.99");
        activity = start(launcherIntent());
    }

    // Play's purchase screen closes with this result
    private void purchaseScreenCloses(int resultCode, Intent data) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
    }

    @Test
    public void setupWithTheBillingServiceSucceeds() {
        await("returnSetupResponse(success, true)");
    }

    @Test
    public void requestProductsSplitsKnownFromUnknownSkus() {
        await("returnSetupResponse(success, true)");
        activity.requestProducts(new String[] {"coins", "gold_subscription", "unknown"});
        await("returnInvalidList([unknown])");
        await("returnValidList([coins, gold_subscription], [$0.99, $4.99])");
        activity.requestProducts(new String[] {"gold_subscription"});
        await("returnValidList([gold_subscription], [$4.99])");
    }

    @Test
    public void cancelledUnpaidOrUnsignedPurchasesNeverReachValidation() throws Exception {
        await("returnSetupResponse(success, true)");
        activity.purchaseConsumableItem("coins", "payload");
        purchaseScreenCloses(Activity.RESULT_CANCELED, null);
        await("returnPurchasedItemCancelled()");

        activity.purchaseManagedItem("levels", "payload");
        purchaseScreenCloses(Activity.RESULT_OK, play.purchaseScreenResult());
        await("returnPurchasedItemFailed(levels, Problem purchasing item. (response: 6))");

        play.pay("gold_subscription");
        activity.purchaseSubscriptionItem("gold_subscription", "payload");
        purchaseScreenCloses(Activity.RESULT_OK, play.purchaseScreenResult());
        await("returnPurchasedItemFailed(gold_subscription, Signature verification failed for sku gold_subscription (response: -1003))");
        assertFalse(calls.toString().contains("validateGoogleReceiptNative"));
    }

    @Test
    public void restoreReportsCompletionOrTheRestoreFailedMessage() throws Exception {
        await("returnSetupResponse(success, true)");
        activity.restorePurchases();
        await("restorePurchasesCompleted()");

        // an owned purchase whose signature fails the check fails the whole query
        play.pay("levels");
        activity.purchaseManagedItem("levels", "payload");
        purchaseScreenCloses(Activity.RESULT_OK, play.purchaseScreenResult());
        activity.restorePurchases();
        // On failure, the completion call carries the restore_failed string as its argument.
        await("restorePurchasesCompleted(" + activity.getString(R.string.restore_failed) + ")");
    }
}
