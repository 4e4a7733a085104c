/* Stand-in for Amazon's In-App Purchasing SDK (not served here): see PurchasingService. */
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

/**
 * Amazon's ProductDataResponse also has getRequestId. This stub keeps no request id.
 */
public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus status;
    private final Map<String, Product> products;
    private final Set<String> unavailableSkus;

    public ProductDataResponse(RequestStatus status, Map<String, Product> products, Set<String> unavailableSkus) {
        this.status = status;
        this.products = products;
        this.unavailableSkus = unavailableSkus;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public Map<String, Product> getProductData() {
        return products;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }
}
