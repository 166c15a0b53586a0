// Replacement for SOOMLA's store library, which no registry here serves: written from this app's
// callers. Keeps the currency packs on sale.
package com.soomla.store.data;

import com.soomla.store.domain.data.VirtualCurrencyPack;

import java.util.ArrayList;
import java.util.List;

public class StoreInfo
{
    private static final StoreInfo sInstance = new StoreInfo();

    private final List<VirtualCurrencyPack> mPacks = new ArrayList<>();

    public static StoreInfo getInstance()
    {
        return sInstance;
    }

    public void addPack(VirtualCurrencyPack pack)
    {
        mPacks.add(pack);
    }

    /** The pack sold under that Google product id, or null when none is. */
    public VirtualCurrencyPack getPackByGoogleProductId(String productId)
    {
        for (VirtualCurrencyPack pack : mPacks) {
            if (pack.getProductId().equals(productId))
                return pack;
        }
        return null;
    }
}
