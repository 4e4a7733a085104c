/*
 * Receives each asynchronous PurchasingService response and turns it into calls on the delegate of
 * the AmazonIAPHandler singleton, looking that delegate up afresh on every response. User data
 * responses only update the cached user ID and marketplace. Product data becomes parallel lists of
 * valid SKUs and formatted prices, plus a list of unavailable SKUs. Purchase and purchase-update
 * receipts are marked fulfilled with the store before they are reported. Update pages are
 * requested one after another, and restore completion is signalled after the last page.
 */
package com.lanlanex.sng.iap.amazon;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.lanlanex.sng.iap.IAPHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;

///////////////////////////////////////////////////////////////////////////////////////////////
///
/// - This file is used by Amazon to inform us about state changes (successful calls and callbacks)
///   We must act accordingly based on what we receive here.
///
///////////////////////////////////////////////////////////////////////////////////////////////
public class AmazonPurchasingListener implements PurchasingListener {

    private static final String TAG = "MyPurchasingListener";

    /** The most recently received user ID. */
    private String currentUserId = null;

    /** The most recently received marketplace. */
    private String currentMarketplace = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        // Failure or lack of support leaves the previously stored user ID and marketplace
        // unchanged.
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
        case SUCCESSFUL:
            currentUserId = response.getUserData().getUserId();
            currentMarketplace = response.getUserData().getMarketplace();
            Log.i(TAG, "UserId - " + currentUserId + ", Marketplace - "
                    + currentMarketplace);
            break;

        case FAILED:
        case NOT_SUPPORTED:
            break;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
    	Log.d(TAG, "onProductDataResponse - " + response.toString());
    	IAPHandler.Delegate delegate = AmazonIAPHandler.getInstance().getDelegate();
    	// The lists start empty and the delegate is called after the switch whatever the status,
    	// so a failed request reaches it as three empty lists.
    	ArrayList<String> invalidList = new ArrayList<String>();
    	ArrayList<String> validList = new ArrayList<String>();
    	ArrayList<String> validList_price = new ArrayList<String>();
    	
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
        case SUCCESSFUL:
        	Map<String, Product> products = response.getProductData();

        	for(String s: response.getUnavailableSkus()) {
        		invalidList.add(s);
        		Log.i(TAG, "Invalid: " + s);
        	}
        	
        	for(String key: products.keySet()) {
        		Product product = products.get(key);
        		String sku = product.getSku();
        		Price sku_price = product.getPrice();
        		Currency currency = sku_price.getCurrency();
				// The value is rescaled to the currency's usual number of decimals and the symbol
				// is prefixed, so a value of 1 in a two-decimal currency becomes 1.00, giving
				// strings such as $1.00.
				BigDecimal price = sku_price.getValue().setScale(currency.getDefaultFractionDigits());
				String price_string = currency.getSymbol() + price;

				// Both lists are appended together so each price keeps the index of its SKU.
				validList.add(sku);
        		validList_price.add(price_string);
        	}
            break;

        case FAILED:
        	Log.v(TAG, "ProductDataRequestStatus: FAILED");
        	break;
            
        default:
        	break;
        }

        if(delegate != null){
        	delegate.onProductDataResponse(validList, validList_price, invalidList);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
    	IAPHandler.Delegate delegate = AmazonIAPHandler.getInstance().getDelegate();
    	
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
        case SUCCESSFUL:
        	List<Receipt> receipts = response.getReceipts();
        	 
        	// An empty page finishes the restore straight away.
        	if(receipts.size() == 0){
        		if(delegate != null){
        			delegate.onRestorePurchasesComplete();
        		}
        	}else{
            	for(Receipt receipt: receipts){
            		if(receipt.isCanceled()) continue; // cancelled or refunded, so no longer owned
            		// Each owned receipt is marked fulfilled before it is reported, with the user
            		// ID in the developerPayload position and restoring set to true.
            		PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                	if(delegate != null){
            			delegate.onPurchaseComplete(receipt.getSku(), receipt.toString(), response.getUserData().getUserId(), true);
            		}
            	}
            	
            	// Further pages are fetched with false so the store continues after this page.
            	// Receipts are reported page by page, but completion is reported only after the
            	// last page.
            	if (response.hasMore()) {
            		PurchasingService.getPurchaseUpdates(false);
            	} else if (delegate != null) {
            		delegate.onRestorePurchasesComplete();
            	}
        	}
        	break;
        	
        case FAILED:
        case NOT_SUPPORTED:
            Log.d(TAG, "onProductDataResponse: failed, should retry request");
            // A failed page ends the restore with onRestorePurchasesFailed, even if earlier pages
            // were already reported.
            if (delegate != null) {
            	delegate.onRestorePurchasesFailed();
            }
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        IAPHandler.Delegate delegate = AmazonIAPHandler.getInstance().getDelegate();
        Receipt receipt = response.getReceipt();
        // Failure callbacks use the receipt's SKU when there is one, and otherwise the placeholder
        // no_sku.
        String sku;
        
        if(receipt != null){
        	sku = receipt.getSku();
        }else{
        	sku = "no_sku";
        }
        
        switch (status) {
        case SUCCESSFUL:
        	// A successful purchase is fulfilled with the store and then reported with restoring
        	// false and the user ID as developer payload.
        	PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);

            Log.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());
        	if(receipt != null && delegate != null){
        		delegate.onPurchaseComplete(receipt.getSku(),  receipt.toString(), response.getUserData().getUserId(), false);
        	}
            break;	

        case ALREADY_PURCHASED:
            Log.d(TAG, "onPurchaseResponse: already purchased, should never get here for a consumable.");
        	if(delegate != null){
        		delegate.onPurchaseFailed(sku, "already_owned");
        	}
            break;

        case INVALID_SKU:
        	if(delegate != null){
        		// The requested SKU is not reported; the literal invalid_sku fills both arguments.
        		delegate.onPurchaseFailed("invalid_sku","invalid_sku");
        	}
            break;

        case FAILED:
        case NOT_SUPPORTED:
            Log.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage - " + response.toString());
        	if(delegate != null){
        		// Failure and lack of support both report the SKU with an empty message.
        		delegate.onPurchaseFailed(sku, "");
        	}
            break;
        }
    }
}
