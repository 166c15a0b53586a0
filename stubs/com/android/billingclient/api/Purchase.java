// Stand-in for the Play Billing Library, which is served only from Google's repository; the Play
// billing service can't run here. A purchase is read from the JSON it is given.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase
{
    public static final class PurchaseState
    {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult
    {
        private final BillingResult mBillingResult;
        private final List<Purchase> mPurchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases)
        {
            mBillingResult = billingResult;
            mPurchases = purchases;
        }

        public int getResponseCode()
        {
            return mBillingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList()
        {
            return mPurchases;
        }
    }

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;
    // Set by the store: the type of product it was bought as, and whether it was acknowledged.
    String mSkuType;
    boolean mAcknowledged;

    public Purchase(String originalJson, String signature) throws JSONException
    {
        mOriginalJson = originalJson;
        mSignature = signature;
        mJson = new JSONObject(originalJson);
        mAcknowledged = mJson.optBoolean("acknowledged");
    }

    public int getPurchaseState()
    {
        // Returns the JSON value unmapped; the library translates the JSON's state into its
        // PurchaseState constants.
        return mJson.optInt("purchaseState");
    }

    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getSignature()
    {
        return mSignature;
    }

    public String getSku()
    {
        return mJson.optString("productId");
    }

    public String getOrderId()
    {
        return mJson.optString("orderId");
    }

    public String getPurchaseToken()
    {
        return mJson.optString("purchaseToken");
    }

    public boolean isAcknowledged()
    {
        return mAcknowledged;
    }
}
