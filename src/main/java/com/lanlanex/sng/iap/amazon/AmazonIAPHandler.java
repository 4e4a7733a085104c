/*
 * Drives Amazon's PurchasingService as a singleton. setup registers an AmazonPurchasingListener,
 * and every request made here is answered asynchronously through that listener, which reads the
 * delegate back from getInstance(). In sandbox mode, setup fails unless some installed service
 * answers the tester intent.
 */
package com.lanlanex.sng.iap.amazon;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.lanlanex.sng.iap.IAPHandler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AmazonIAPHandler extends IAPHandler  {
	private static String LOG_TAG = "AmazonIAP";
	private static final AmazonIAPHandler INSTANCE = new AmazonIAPHandler();

	public static AmazonIAPHandler getInstance() {
		return INSTANCE;
	}
	
	private AmazonIAPHandler() { }

	private boolean isServiceIntentAvailable(PackageManager mgr, Intent intent) {
		List<ResolveInfo> list = mgr.queryIntentServices(intent,0);
		return list.size() > 0;
	}
	
	public void onPause() {
	}
	
	public void onResume() {
		// Asks for the current user's data on each resume; the answer lands in the listener's
		// onUserDataResponse.
		PurchasingService.getUserData();
	}
	
	public void onDestroy() {
	}

	public void setup(Activity ctx) {
		PurchasingService.registerListener(ctx.getApplicationContext(), new AmazonPurchasingListener());
		boolean sandbox = PurchasingService.IS_SANDBOX_MODE;
		Log.i(LOG_TAG, "onCreate: sandbox mode is:" + sandbox);
		// With no delegate set, setup still registers the listener but reports neither success nor
		// failure.
		if(delegate != null){
			if (sandbox && !isServiceIntentAvailable(ctx.getPackageManager(), new Intent("com.amazon.testclient.iap.itemData"))) {
				final String error = "Please install Amazon App Tester from the Amazon Appstore to use IAP functionality";
				Log.w(LOG_TAG, error);
        		delegate.onSetupFailed(error);
			} else {
				delegate.onSetupComplete();
			}
		}
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	
	public void requestProducts(String[] data){
		// The set drops duplicate SKUs; the valid and invalid lists arrive later in the listener's
		// onProductDataResponse.
		Set<String> productSkus = new HashSet<String>();	
		for(int i=0; i<data.length; i++){
			productSkus.add(data[i]);
		}
		Log.d(LOG_TAG, "Validating SKUs with Amazon");
		PurchasingService.getProductData(productSkus);
	}
	
	private String purchaseItem(String sku) {
		RequestId requestId = PurchasingService.purchase(sku);
		return requestId.toString();
	}
	
	/**
	 * The purchase request takes only the SKU, so developerPayload is ignored and all three
	 * purchase kinds share one call.
	 */
	public void purchaseConsumable(String sku, String developerPayload) {
		purchaseItem(sku);
	}
	
	public void purchaseNonConsumable(String sku, String developerPayload) {
		purchaseItem(sku);
	}
	
	public void purchaseSubscription(String sku, String developerPayload) {
		purchaseItem(sku);
	}
	
	public void restorePurchases() {		
		// Passing true asks for purchase history from the beginning; the listener fetches any
		// further pages with false.
		PurchasingService.getPurchaseUpdates(true);
	}
}
