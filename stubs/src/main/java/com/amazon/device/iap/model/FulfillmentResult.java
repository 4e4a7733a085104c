/* Stand-in for Amazon's In-App Purchasing SDK (not served here): see PurchasingService. */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
