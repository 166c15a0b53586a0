// Replacement for SOOMLA's store library, which no registry here serves: written from this app's
// callers. Raises the store's events; a market purchase is logged with android.util.Log.
package com.soomla.store;

import android.util.Log;

import com.soomla.store.domain.data.GoogleMarketItem;

public class StoreEventHandlers
{
    static final String TAG = "StoreEventHandlers";

    private static final StoreEventHandlers sInstance = new StoreEventHandlers();

    public static StoreEventHandlers getInstance()
    {
        return sInstance;
    }

    public void onMarketPurchase(GoogleMarketItem item)
    {
        Log.i(TAG, "market purchase: " + item.getProductId());
    }
}
