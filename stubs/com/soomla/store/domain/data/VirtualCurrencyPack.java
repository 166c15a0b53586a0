// Replacement for SOOMLA's store library, which no registry here serves: written from this app's
// callers. A pack of virtual currency, sold on Google Play under one product id.
package com.soomla.store.domain.data;

public class VirtualCurrencyPack
{
    private String mProductId;
    private double mPrice;

    public VirtualCurrencyPack(String productId, double price)
    {
        mProductId = productId;
        mPrice = price;
    }

    public String getProductId()
    {
        return mProductId;
    }

    public double getPrice()
    {
        return mPrice;
    }
}
