// Stand-in for the Play Billing Library, which is served only from Google's repository; the Play
// billing service can't run here.
package com.android.billingclient.api;

/**
 * Only id and type; the library's is read from JSON with price and title.
 */
public class SkuDetails
{
    final String mSku;
    final String mType;

    SkuDetails(String sku, String type)
    {
        mSku = sku;
        mType = type;
    }
}
