/*
 * Defines the contract that each store-specific billing backend implements: lifecycle hooks
 * forwarded from the host activity, setup, product lookup, three kinds of purchase, and restore.
 * Requests go in through the abstract methods, and results come back through the Delegate. Callers
 * must register the Delegate with setDelegate before setup, because the implementations shown skip
 * their callbacks while it is null.
 */
package com.lanlanex.sng.iap;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

///////////////////////////////////////////////////////////////////////////////////////////////
///
/// - This file is the abstract base class for both Amazon and Google versions of IAP
///   that defines the interface that must be followed by all implementations
///
///////////////////////////////////////////////////////////////////////////////////////////////

public abstract class IAPHandler {

	public interface Delegate {
		void onSetupComplete();
		void onSetupFailed(String errorCode);
		/**
		 * validIDs and validPrices are filled in step, so each price sits at the same index as its
		 * SKU.
		 */
		void onProductDataResponse(ArrayList<String> validIDs, ArrayList<String> validPrices, ArrayList<String> invalidIDs);
		void onPurchaseCancelled();
		void onPurchaseComplete(String sku, String json, String developerPayload, boolean restoring);
		void onPurchaseFailed(String productID, String errorMessage);
		void onRestorePurchasesComplete();
		void onRestorePurchasesFailed();
	};
	
	protected Delegate delegate = null;
	
	protected Activity activity = null;
	
	public void setDelegate(Delegate _delegate){
		this.delegate = _delegate;
	}
	
	public Delegate getDelegate() {
		return this.delegate;
	}
	
	public abstract void onPause();
	public abstract void onResume();
	public abstract void onDestroy();
	public abstract void setup(Activity ctx);
	public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void requestProducts(String[] skus);
	public abstract void purchaseConsumable(String sku, String developerPayload);
	public abstract void purchaseNonConsumable(String sku, String developerPayload);
	public abstract void purchaseSubscription(String sku, String developerPayload);
	public abstract void restorePurchases();
}
