/*
 * Wraps the billing service's binder calls behind listeners. startSetup must finish first: it
 * binds the Play Store's billing service, and the connection callback stores mService, which every
 * other operation checks through checkSetupDone. The async operations claim the shared
 * mAsyncOperation flag through flagStartAsync and release it through flagEndAsync, so starting a
 * second one before the first ends throws. A purchase flow leaves its listener, request code and
 * item type in fields that handleActivityResult reads later, so the host Activity must pass its
 * onActivityResult arguments on. Inventory queries and consumption run on a new thread and post
 * their result back through a main-looper Handler.
 */
package com.lanlanex.sng.iap.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to Google Play's in-app billing service, version 3: setup, product details, the purchase flow,
 * the inventory of owned purchases and consumption. Every purchase's signature is verified with the
 * app's public key, and a purchase that fails that check is refused.
 *
 * Asynchronous operations report to their listener on the main thread; one runs at a time.
 */
public class IabHelper {
	private static final String LOG_TAG = "IabHelper";

	/**
	 * 0 and 3 are codes of Play's billing service; the negative codes are made up by this helper.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Set during setup; when false, subscription purchases fail through their listener and
	 * inventory queries skip subscriptions.
	 */
	boolean mSubscriptionsSupported;
	/**
	 * Name of the running async operation, null when none runs; read and written only through the
	 * synchronized flag methods.
	 */
	String mAsyncOperation;

	// The purchase flow in progress
	int mRequestCode;
	/**
	 * These are set only after Play returns a buy intent, and handleActivityResult reads them; a
	 * null listener means no flow is waiting.
	 */
	String mPurchasingItemType;
	/**
	 * Set before the buy intent is asked for, so it names the SKU even when that request fails.
	 */
	String mPurchasingSku;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, so the helper holds no Activity and bindService and
		// unbindService run on the same context.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When no service answers the bind intent, setup fails at once with code 3 and nothing is
		// bound, so mServiceConn stays null and dispose skips unbinding.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				// mService is set before the support checks, so it stays non-null even when setup
				// then reports a failure.
				mService = IInAppBillingService.Stub.asInterface(service);
				String packageName = mContext.getPackageName();
				try {
					// The first argument is the billing API version; any response but OK ends
					// setup with that code.
					int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					// Missing subscription support does not fail setup; it only clears
					// mSubscriptionsSupported.
					mSubscriptionsSupported = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void dispose() {
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	private void checkSetupDone(String operation) {
		// Throws instead of calling a listener, so callers must wait for setup to report before
		// any other call.
		if (mService == null) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	/**
	 * Synchronized because worker threads release the flag while the main thread may claim it;
	 * e.g. queryInventoryAsync during consumeAsync throws.
	 */
	private synchronized void flagStartAsync(String operation) {
		if (mAsyncOperation != null) {
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
	}

	private synchronized void flagEndAsync() {
		mAsyncOperation = null;
	}

	/*
	 * Looks up the SKUs of one item type: the known ones go to valid with their prices, the others to invalid.
	 * Returns Play's response code.
	 */
	public int validateSkus(String itemType, ArrayList<String> skus, ArrayList<String> valid, ArrayList<String> prices,
			ArrayList<String> invalid) throws RemoteException, JSONException {
		// An empty list returns OK without a service call and leaves the three output lists
		// untouched.
		if (skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), itemType, querySkus);
		int response = skuDetails.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		ArrayList<String> found = new ArrayList<String>();
		// Each price is appended in the order its SKU is later added to valid, so the n-th price
		// added matches the n-th SKU added.
		for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
			JSONObject details = new JSONObject(json);
			found.add(details.getString("productId"));
			prices.add(details.getString("price"));
		}
		valid.addAll(found);
		// E.g. skus [a, b, c] with details for a and c gives valid [a, c], two prices, and invalid
		// [b].
		for (String sku : skus) {
			if (!found.contains(sku)) invalid.add(sku);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	// Starts Play's purchase screen; its result comes back through handleActivityResult
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		// Fails through the listener with a null purchase before the async flag is claimed.
		if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
			return;
		}
		// From here each failure path releases the flag; on success it stays claimed until
		// handleActivityResult.
		flagStartAsync("launchPurchaseFlow");
		mPurchasingSku = sku;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			// The request code comes back to the Activity's onActivityResult, which must forward
			// it to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			flagEndAsync();
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	// The SKU of the purchase flow last started
	public String getPurchasingSku() {
		return mPurchasingSku;
	}

	/*
	 * Takes the result of Play's purchase screen. Returns false when it is not the purchase flow's result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Another request code, or no waiting flow, leaves all state as it was, so the caller can
		// handle the result itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// The flag is released before the listener runs, so the listener can start the next
		// operation, such as consumeAsync.
		flagEndAsync();

		Purchase purchase = null;
		IabResult result;
		// Checks run in order: cancellation, an unexpected result code or missing data, Play's
		// response code, missing data or signature, then parsing and verification; e.g. RESULT_OK
		// with RESPONSE_CODE 7 gives result 7 and a null purchase.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(data.getIntExtra("RESPONSE_CODE", 0), "Problem purchasing item.");
		} else if (data.getStringExtra("INAPP_PURCHASE_DATA") == null || data.getStringExtra("INAPP_DATA_SIGNATURE") == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// The purchase is built before verification, so on a failed check the listener
				// still gets it along with the failure result.
				purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
				if (verifyPurchase(purchaseData, dataSignature)) {
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} else {
					Log.e(LOG_TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
				}
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	// Checks the signature of the purchase data with the app's public key (RSA, SHA1withRSA)
	boolean verifyPurchase(String signedData, String signature) {
		// Any key, algorithm or Base64 error gives false, the same as a wrong signature; the key
		// is decoded anew on each call.
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.e(LOG_TAG, "Signature verification failed: " + e);
		}
		return false;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		// Made on the calling thread but bound to the main looper, so results reach the listener
		// on the main thread whichever thread called.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				try {
					// In-app items are queried first; an exception there skips subscriptions, and
					// the partly filled inventory is dropped because the listener gets null on
					// failure.
					queryPurchases(inv, ITEM_TYPE_INAPP);
					if (mSubscriptionsSupported) queryPurchases(inv, ITEM_TYPE_SUBS);
				} catch (IabException e) {
					result = e.getResult();
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// Released on the worker thread before posting, so the listener may start another
				// async operation.
				flagEndAsync();
				final IabResult queryResult = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(queryResult, queryResult.isSuccess() ? inv : null);
					}
				});
			}
		}).start();
	}

	private void queryPurchases(Inventory inv, String itemType) throws IabException, RemoteException, JSONException {
		// Pages through owned items: each bundle's continuation token is passed to the next call,
		// and a null or empty token ends the loop.
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), itemType, continueToken);
			int response = ownedItems.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are read as parallel; one bad signature aborts the
			// whole query instead of skipping that item.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					throw new IabException(IABHELPER_VERIFICATION_FAILED, "Signature verification failed while refreshing inventory.");
				}
				// Inventory keys purchases by SKU, so a later purchase with the same SKU replaces
				// an earlier one.
				inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
			}
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
	}

	/**
	 * Blocks on a binder call, so consumeAsync runs it on its own thread; only in-app items can be
	 * consumed.
	 */
	public void consume(Purchase itemInfo) throws IabException {
		checkSetupDone("consume");
		if (!itemInfo.getItemType().equals(ITEM_TYPE_INAPP)) {
			throw new IabException(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + itemInfo.getItemType() + "' can't be consumed.");
		}
		// Purchase falls back to an empty token when the JSON has none, which this check catches.
		if (TextUtils.isEmpty(itemInfo.getToken())) {
			throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + itemInfo.getSku());
		}
		try {
			int response = mService.consumePurchase(3, mContext.getPackageName(), itemInfo.getToken());
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + itemInfo.getSku());
		}
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				// Starts as success and is replaced by the exception's result; the listener gets
				// the same purchase either way.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
				try {
					consume(purchase);
				} catch (IabException e) {
					result = e.getResult();
				}
				flagEndAsync();
				final IabResult consumeResult = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, consumeResult);
					}
				});
			}
		}).start();
	}
}
