/*
 * Implements the store contract on top of an IabHelper that setup creates and keeps in a static
 * field. setup must run first: it builds the helper with the key read from resources and stores
 * the activity that purchase flows are launched from. Product lookup runs on the calling thread
 * and reports straight to the delegate. Purchases, inventory queries and asynchronous consumption
 * complete through listener objects from GooglePurchasingListener. The host activity must forward
 * onActivityResult to handleActivityResult, and onDestroy disposes of the helper so later calls
 * find it null.
 */
package com.lanlanex.sng.iap.google;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.RemoteException;
import android.util.Log;

import com.lanlanex.sng.iap.IAPHandler;
import com.lanlanex.sng.iap.google.util.IabException;
import com.lanlanex.sng.iap.google.util.IabHelper;
import com.lanlanex.sng.iap.google.util.IabResult;
import com.lanlanex.sng.iap.google.util.Inventory;
import com.lanlanex.sng.iap.google.util.Purchase;

import java.util.ArrayList;

import org.json.JSONException;

public class GoogleIAPHandler extends IAPHandler {

	// Debug tag, for logging
	private static String LOG_TAG = "GoogleIAP";
	
	static Inventory mInventory;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 1000;

	// The helper object
    static IabHelper mHelper;

	private static final GoogleIAPHandler INSTANCE = new GoogleIAPHandler();

	public static GoogleIAPHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * One listener instance per outcome is reused for every request: consumable purchases, managed
	 * purchases and subscriptions, consumption, and inventory queries.
	 */
	private final GooglePurchasingListener.ManagedPurchaseFinishedListener mManagedPurchaseFinished = new GooglePurchasingListener.ManagedPurchaseFinishedListener();
	private final GooglePurchasingListener.ConsumablePurchaseFinishedListener mConsumablePurchaseFinished = new GooglePurchasingListener.ConsumablePurchaseFinishedListener();
	private final GooglePurchasingListener.ConsumeFinishedListener mConsumeFinished = new GooglePurchasingListener.ConsumeFinishedListener();
	private final GooglePurchasingListener.QueryInventoryFinishedListener mGotInventoryListener = new GooglePurchasingListener.QueryInventoryFinishedListener();
	
	private GoogleIAPHandler() {
	}

	public void onPause() {
	}

	public void onResume() {
	}
	
	public void onDestroy() {
        // Clearing the field makes restore and consume calls skip their work, and makes a pending
        // setup callback return without notifying the delegate.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
	}

	/**
	 * Shifts each ASCII letter 13 places within its case and copies every other character
	 * unchanged, so 'a' becomes 'n', 'N' becomes 'A' and '7' stays '7'. Applying it twice gives
	 * back the input.
	 */
	private static String rot13(String str) {
	    StringBuilder rot = new StringBuilder();
	    for (int i = 0; i < str.length(); i++) {
	      char c = str.charAt(i);
	      if (c >= 'a' && c <= 'm')
	        c += 13;
	      else if (c >= 'A' && c <= 'M')
	        c += 13;
	      else if (c >= 'n' && c <= 'z')
	        c -= 13;
	      else if (c >= 'N' && c <= 'Z')
	        c -= 13;
	      rot.append(c);
	    }
	    return rot.toString();
    }

	public void setup(Activity ctx) {
		// get the key from the strings.xml file
		Resources res = ctx.getResources();
		// The resource is looked up by name at run time, so the app must define a string named
		// gp_public_key; if it is missing, getIdentifier returns 0 and getString throws.
		int keyId = res.getIdentifier("gp_public_key", "string", ctx.getPackageName());
		
		String key = res.getString(keyId);
		// The stored key goes through rot13 before the helper receives it for signature checks.
		String pml_secret = rot13(key);

		activity = ctx;

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(ctx, pml_secret);

		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// onDestroy may have cleared the helper before this asynchronous callback arrives.
				if(mHelper == null) return;

				Delegate delegate = GoogleIAPHandler.getInstance().getDelegate();
				if(delegate == null) return;
				
				if (!result.isSuccess()) {
					Log.d(LOG_TAG, "[IAB] Failed connection with: " + result);
					delegate.onSetupFailed(result.toString());
				} else {	
					Log.d(LOG_TAG, "[IAB] Succeeded connection with: " + result);
					delegate.onSetupComplete();
				}
			}
		});
	}
	
	/*
	 *  Pass the activity result on to the helper
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns false when there is no helper, so the caller treats the result as not handled.
		return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/*
	 * Get the correct sku information, including price and currency
	 */
	public void requestProducts(String[] data) {
		
		ArrayList<String> skuList = new ArrayList<String>();
		ArrayList<String> subList = new ArrayList<String>();
		for(int i = 0; i < data.length; i++){
			// The name check ignores case: a SKU such as Gold_Subscription_Month is queried as a
			// subscription, and every other SKU as an in-app product.
			if(data[i].toLowerCase().contains("subscription")){
				subList.add(data[i]);
			}else{
				skuList.add(data[i]);
			}
		}
		
		if(data.length != subList.size() + skuList.size()) {
			Log.d(LOG_TAG, "[IAB] Something went very wrong splitting up subscriptions, data size mismatch.");
		} else {
			Log.d(LOG_TAG, "[IAB] Querying " + data.length + " products and subscriptions.");
		
			Log.d(LOG_TAG, "[IAB] Requesting details for products ("+skuList.size()+"):");
			for(int i = 0; i < skuList.size(); i++){
				Log.d(LOG_TAG, "[IAB]\t- "+skuList.get(i));
			}	
			
			Log.d(LOG_TAG, "[IAB] Requesting details for subscriptions ("+subList.size()+"):");
			for(int i = 0; i < subList.size(); i++){
				Log.d(LOG_TAG, "[IAB]\t- "+subList.get(i));
			}	
			
			// With nothing to query, the delegate gets no callback at all.
			if(skuList.size() == 0 && subList.size() == 0){
				Log.d(LOG_TAG, "[IAB] Query list was empty, returning...");
			} else {
				Delegate delegate = GoogleIAPHandler.getInstance().getDelegate();
				ArrayList<String> invalidList = new ArrayList<String>();
		    	ArrayList<String> validList = new ArrayList<String>();
		    	ArrayList<String> validList_price = new ArrayList<String>();
		    	
				try {
					// Both validations run on the calling thread and append into the same three
					// lists, so in-app results come before subscription results. A non-OK code is
					// only logged, and the delegate is still called.
					int response = mHelper.validateSkus(IabHelper.ITEM_TYPE_INAPP, skuList, validList, validList_price, invalidList);
					if(response != IabHelper.BILLING_RESPONSE_RESULT_OK)  Log.d(LOG_TAG, "[IAB] Inapp Response code was not ok: " + response);
					
					response = mHelper.validateSkus(IabHelper.ITEM_TYPE_SUBS, subList, validList, validList_price, invalidList);
					if(response != IabHelper.BILLING_RESPONSE_RESULT_OK)  Log.d(LOG_TAG, "[IAB] Subs Response code was not ok: " + response);
					
					Log.d(LOG_TAG, "[IAB] Valid items: " + validList.toString());
					Log.d(LOG_TAG, "[IAB] Invalid items: " + invalidList.toString());
					Log.d(LOG_TAG, "[IAB] Prices: " + validList_price.toString());
					
				}catch(RemoteException ex){
					// Each of these exceptions returns without calling the delegate.
					Log.d(LOG_TAG, "[IAB] Remote exception: ");
					ex.printStackTrace();
					return;
				}catch(NullPointerException ex) {
					Log.d(LOG_TAG, "[IAB] Null Pointer exception: is mHelper null? " + mHelper);
					ex.printStackTrace();
					return;
				}catch(JSONException ex) {
	                Log.d(LOG_TAG, "[IAB] JSON exception: ");
	                ex.printStackTrace();
	                return;
	            }
			
				if(delegate != null) {
					delegate.onProductDataResponse(validList, validList_price, invalidList);
				}
				
			}
		}
	}

	// We're being asked to purchase an item
	public void purchaseConsumable(String sku, String developerPayload)
	{
		Delegate delegate = GoogleIAPHandler.getInstance().getDelegate();
		// Nothing is launched while no delegate is set.
		if(delegate != null) {
			try {
				mHelper.launchPurchaseFlow(activity, sku,
						RC_REQUEST, 
						mConsumablePurchaseFinished, developerPayload);
			} catch(IllegalStateException e) {
				// An IllegalStateException from the helper is reported at once as a failure for
				// this SKU.
				delegate.onPurchaseFailed(sku, "An earlier purchase has not been properly cleaned up");
			}
		}
	}
	
	// We're being asked to purchase an item
	public void purchaseNonConsumable(String sku, String developerPayload)
	{
		Delegate delegate = GoogleIAPHandler.getInstance().getDelegate();
		if(delegate != null) {
			try {
				// Non-consumables share the managed listener with subscriptions, unlike
				// consumables.
				mHelper.launchPurchaseFlow(activity, sku,
						RC_REQUEST, 
						mManagedPurchaseFinished, developerPayload);
			} catch(IllegalStateException e) {
				delegate.onPurchaseFailed(sku, "An earlier purchase has not been properly cleaned up");
			}
		}
	}
	
	// We're being asked to purchase a subscription
	public  void purchaseSubscription(String sku, String developerPayload)
	{
		Delegate delegate = GoogleIAPHandler.getInstance().getDelegate();
		if(delegate != null) {
			try {
				// Subscriptions use the subscription flow but the same managed-purchase listener.
				mHelper.launchSubscriptionPurchaseFlow(activity, sku,
						RC_REQUEST, 
						mManagedPurchaseFinished, developerPayload);
			} catch(IllegalStateException e) {
				delegate.onPurchaseFailed(sku, "An earlier purchase has not been properly cleaned up");
			}
		}
	}
	
    /**
     * Results go to the inventory listener; with no helper nothing happens and the delegate hears
     * nothing.
     */
    public void restorePurchases() {
        // query all the purchases that the user owns
    	if (mHelper != null) mHelper.queryInventoryAsync(mGotInventoryListener);
    }

    public void consumePurchaseAsync(Purchase purchase) {
    	if(mHelper != null){
    		mHelper.consumeAsync(purchase, mConsumeFinished);
    	}else{
    		Log.d(LOG_TAG, "mHelper is null");
    	}
    }
    
    /**
     * Unlike consumePurchaseAsync, no listener is involved: helper failures surface as a thrown
     * IabException, and with no helper the method only logs.
     */
    public void consumePurchase(Purchase purchase) throws IabException {
    	if(mHelper != null){
    		mHelper.consume(purchase);
    	}else{
    		Log.d(LOG_TAG, "mHelper is null");
    	}
    }

}
