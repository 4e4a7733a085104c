/*
 * Stand-in for Amazon's In-App Purchasing SDK (not served by the registries here; Amazon's store is not
 * rebuilt). A sandbox store: products come from a catalogue that a run sets, every purchase answers
 * unpaid until a test's own call marks its SKU paid, and each call answers the registered listener on
 * the main thread, as the SDK does. Amazon's App Tester answers in sandbox mode: without it, calls fail.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Fixed at true in this stub, even without App Tester; in the SDK it tells whether the app runs in
 * sandbox mode.
 */
public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;

    private static final UserData user = new UserData(UUID.randomUUID().toString(), Locale.getDefault().getCountry());
    private static final Map<String, Product> catalogue = new HashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static final List<Receipt> receipts = new ArrayList<>();
    private static final Map<String, FulfillmentResult> fulfilments = new HashMap<>();
    private static Context app;
    private static PurchasingListener listener;

    private PurchasingService() { }

    // A newly installed app starts with an empty store
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        if (app != context.getApplicationContext()) {
            app = context.getApplicationContext();
            catalogue.clear();
            paid.clear();
            receipts.clear();
            fulfilments.clear();
        }
        listener = purchasingListener;
    }

    /** Sets a product of the catalogue; the price is an amount in the currency with that ISO 4217 code. */
    public static void addProduct(String sku, String price, String currencyCode) {
        catalogue.put(sku, new Product(sku, new Price(new BigDecimal(price), Currency.getInstance(currencyCode))));
    }

    /** Only a test's own call pays: the next purchase of this SKU succeeds. */
    public static void setPaid(String sku) {
        paid.add(sku);
    }

    /** Only a test's own call refunds: the receipts of this SKU stay, cancelled. */
    public static void refund(String sku) {
        for (int i = 0; i < receipts.size(); i++) {
            Receipt receipt = receipts.get(i);
            if (receipt.getSku().equals(sku)) {
                receipts.set(i, new Receipt(receipt.getReceiptId(), sku, receipt.getPurchaseDate(), new Date()));
            }
        }
    }

    /** The fulfilment that the app notified for each receipt id. */
    public static Map<String, FulfillmentResult> getFulfilments() {
        return fulfilments;
    }

    private static boolean appTesterAnswers() {
        return !app.getPackageManager().queryIntentServices(new Intent("com.amazon.testclient.iap.itemData"), 0).isEmpty();
    }

    private static RequestId answer(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
        return new RequestId();
    }

    public static RequestId getUserData() {
        UserDataResponse.RequestStatus status = appTesterAnswers()
                ? UserDataResponse.RequestStatus.SUCCESSFUL : UserDataResponse.RequestStatus.FAILED;
        return answer(() -> listener.onUserDataResponse(new UserDataResponse(status, user)));
    }

    public static RequestId getProductData(Set<String> skus) {
        Map<String, Product> products = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) products.put(sku, catalogue.get(sku));
            else unavailable.add(sku);
        }
        ProductDataResponse.RequestStatus status = appTesterAnswers()
                ? ProductDataResponse.RequestStatus.SUCCESSFUL : ProductDataResponse.RequestStatus.FAILED;
        return answer(() -> listener.onProductDataResponse(new ProductDataResponse(status, products, unavailable)));
    }

    public static RequestId purchase(String sku) {
        PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        Receipt receipt = null;
        if (!appTesterAnswers()) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else if (!catalogue.containsKey(sku)) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (!paid.remove(sku)) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else {
            receipt = new Receipt(UUID.randomUUID().toString(), sku, new Date(), null);
            receipts.add(receipt);
        }
        PurchaseResponse response = new PurchaseResponse(status, user, receipt);
        return answer(() -> listener.onPurchaseResponse(response));
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        PurchaseUpdatesResponse.RequestStatus status = appTesterAnswers()
                ? PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL : PurchaseUpdatesResponse.RequestStatus.FAILED;
        // reset is ignored, and every receipt comes in one page with hasMore false. The SDK
        // returns the whole history only when reset is true, otherwise only what changed since the
        // last call, and may page the answer.
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(status, user, new ArrayList<>(receipts), false);
        return answer(() -> listener.onPurchaseUpdatesResponse(response));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        fulfilments.put(receiptId, result);
    }
}
