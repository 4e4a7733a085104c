package com.lanlanex.sng.iap.google;

import android.util.Log;

import com.lanlanex.sng.iap.IAPHandler.Delegate;
import com.lanlanex.sng.iap.google.util.IabHelper;
import com.lanlanex.sng.iap.google.util.IabResult;
import com.lanlanex.sng.iap.google.util.Inventory;
import com.lanlanex.sng.iap.google.util.Purchase;

///////////////////////////////////////////////////////////////////////////////////////////////
///
/// - This file is used by Google Play's in-app billing to inform us about finished purchases,
///   consumptions and inventory queries. Each result is passed on to the IAP delegate.
///
///////////////////////////////////////////////////////////////////////////////////////////////
public class GooglePurchasingListener {

	private static final String LOG_TAG = "GooglePurchasingListener";

	// Reports a purchase that did not go through, and returns whether it failed
	private static boolean purchaseFailed(IabResult result, Purchase purchase, Delegate delegate) {
		if (result.isSuccess()) return false;
		Log.d(LOG_TAG, "[IAB] Purchase failed: " + result);
		if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
			delegate.onPurchaseCancelled();
		} else {
			String sku = purchase != null ? purchase.getSku() : GoogleIAPHandler.mHelper.getPurchasingSku();
			delegate.onPurchaseFailed(sku, result.getMessage());
		}
		return true;
	}

	private static void purchaseComplete(Purchase purchase, Delegate delegate, boolean restoring) {
		delegate.onPurchaseComplete(purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(), restoring);
	}

	// A consumable is consumed before the game hears of it, so that it can be bought again
	public static class ConsumablePurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Delegate delegate = GoogleIAPHandler.getInstance().getDelegate();
			if (delegate != null && !purchaseFailed(result, purchase, delegate)) {
				GoogleIAPHandler.getInstance().consumePurchaseAsync(purchase);
			}
		}
	}

	// Managed items and subscriptions stay owned
	public static class ManagedPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Delegate delegate = GoogleIAPHandler.getInstance().getDelegate();
			if (delegate != null && !purchaseFailed(result, purchase, delegate)) {
				purchaseComplete(purchase, delegate, false);
			}
		}
	}

	public static class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Delegate delegate = GoogleIAPHandler.getInstance().getDelegate();
			if (delegate == null) return;
			if (result.isSuccess()) {
				purchaseComplete(purchase, delegate, false);
			} else {
				delegate.onPurchaseFailed(purchase.getSku(), result.getMessage());
			}
		}
	}

	// Restoring purchases: each owned purchase is reported again
	public static class QueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Delegate delegate = GoogleIAPHandler.getInstance().getDelegate();
			if (delegate == null) return;
			if (result.isFailure()) {
				Log.d(LOG_TAG, "[IAB] Inventory query failed: " + result);
				delegate.onRestorePurchasesFailed();
				return;
			}
			GoogleIAPHandler.mInventory = inventory;
			for (Purchase purchase : inventory.getAllPurchases()) {
				purchaseComplete(purchase, delegate, true);
			}
			delegate.onRestorePurchasesComplete();
		}
	}
}
