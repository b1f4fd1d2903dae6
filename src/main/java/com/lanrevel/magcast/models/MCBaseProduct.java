/*
 * Holds the state every purchasable product shares: its Play Store product id from the server
 * JSON, a price and SkuDetails set later by callers, and a purchasing flag. purchase sets that
 * flag, sends the subclass's update notification so listeners can redraw, then passes the product
 * to the billing helper. Subclasses supply the name, product type, purchase-saving URL, success
 * and failure handlers, and the notification itself.
 */
package com.lanrevel.magcast.models;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.SkuDetails;
import com.lanrevel.magcast.helpers.PlayStoreBillingHelper;

import org.json.JSONObject;

/**
 * What issues and subscriptions share: the store id, the store's price and details, and the
 * purchase flow.
 */
public abstract class MCBaseProduct {

    protected String productId;
    protected boolean purchasing;
    protected Context context;
    protected LocalBroadcastManager broadCastManager;

    /**
     * These four stay null until a caller sets them, for instance from the store's product
     * details.
     */
    private String price;
    private String rawPrice;
    private String currencyCode;
    private SkuDetails skuDetails;

    public MCBaseProduct(JSONObject jsonObject, Context context) {
        this.context = context;
        this.broadCastManager = LocalBroadcastManager.getInstance(context);
        // A missing androidProductId becomes an empty string, so productId is never null.
        this.productId = jsonObject.optString("androidProductId", "");
    }

    public String getProductId() {
        return productId;
    }

    public Context getContext() {
        return context;
    }

    public abstract String getName();

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getRawPrice() {
        return rawPrice;
    }

    public void setRawPrice(String rawPrice) {
        this.rawPrice = rawPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public boolean isPurchasing() {
        return purchasing;
    }

    public void purchase(PlayStoreBillingHelper helper) {
        // The flag is set before the notification so listeners already see the product as
        // purchasing; nothing in this class clears it.
        this.purchasing = true;
        this.sendProductDidUpdateNotification();
        helper.purchaseProduct(this);
    }

    public abstract String savePlayStorePurchaseUrl();

    public abstract void succesfullPurchase();

    public abstract void failedToPurchase();

    public abstract String getProductType();

    public abstract void sendProductDidUpdateNotification();
}
