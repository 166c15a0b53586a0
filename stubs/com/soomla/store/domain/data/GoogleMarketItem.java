// Replacement for SOOMLA's store library, which no registry here serves: written from this app's
// callers. An item as it is sold on Google Play.
package com.soomla.store.domain.data;

public class GoogleMarketItem
{
    private String mProductId;

    // The app always passes null as the second argument; it is not used here.
    public GoogleMarketItem(String productId, Object unused)
    {
        mProductId = productId;
    }

    public String getProductId()
    {
        return mProductId;
    }
}
