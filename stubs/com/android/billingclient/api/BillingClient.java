// Stand-in for the Play Billing Library, which is served only from Google's repository; the Play
// billing service can't run here. The Play Store's part is played here: what a purchase flow delivers,
// what is owned, consumed and acknowledged, kept per application (one app process).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class BillingClient
{
    public static final class BillingResponseCode
    {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType
    {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder
    {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context)
        {
            mContext = context.getApplicationContext();
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            mListener = listener;
            return this;
        }

        /**
         * Does nothing here; in the Play Billing Library this is what allows pending purchases to
         * be delivered.
         */
        public Builder enablePendingPurchases()
        {
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(mContext, mListener);
        }
    }

    private static final Map<Context, List<Purchase>> sOwned = new WeakHashMap<>();
    private static final Map<Context, Purchase> sPaid = new WeakHashMap<>();

    private final Context mApp;
    private final PurchasesUpdatedListener mListener;

    private BillingClient(Context app, PurchasesUpdatedListener listener)
    {
        mApp = app;
        mListener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder(context);
    }

    /** For tests only: the next purchase flow in this app is paid and delivers this purchase. */
    public static void payNextFlow(Context context, Purchase purchase)
    {
        sPaid.put(context.getApplicationContext(), purchase);
    }

    private List<Purchase> owned()
    {
        return sOwned.computeIfAbsent(mApp, app -> new ArrayList<>());
    }

    private Purchase ownedByToken(String purchaseToken)
    {
        for (Purchase purchase : owned()) {
            if (purchase.getPurchaseToken().equals(purchaseToken))
                return purchase;
        }
        return null;
    }

    /**
     * Reports OK at once on the caller's thread, without connecting to Play.
     */
    public void startConnection(BillingClientStateListener listener)
    {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /**
     * Invents details for every non-empty sku, whatever the product, instead of asking Play; the
     * answer arrives synchronously.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
    {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.mSkus) {
            if (!sku.isEmpty())
                details.add(new SkuDetails(sku, params.mType));
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    /**
     * Shows no purchase screen: the result is already owned, the purchase set by payNextFlow, or
     * else USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        SkuDetails details = params.mSkuDetails;
        int responseCode = BillingResponseCode.USER_CANCELED;
        List<Purchase> purchases = null;
        for (Purchase purchase : owned()) {
            if (purchase.getSku().equals(details.mSku))
                responseCode = BillingResponseCode.ITEM_ALREADY_OWNED;
        }
        Purchase paid = responseCode == BillingResponseCode.ITEM_ALREADY_OWNED ? null : sPaid.remove(mApp);
        if (paid != null) {
            paid.mSkuType = details.mType;
            owned().add(paid);
            responseCode = BillingResponseCode.OK;
            purchases = Collections.singletonList(paid);
        }
        final BillingResult result = new BillingResult(responseCode);
        final List<Purchase> delivered = purchases;
        // The outcome reaches the listener after the flow has been launched.
        new Handler(Looper.getMainLooper()).post(() -> mListener.onPurchasesUpdated(result, delivered));
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType)
    {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned()) {
            if (skuType.equals(purchase.mSkuType))
                purchases.add(purchase);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), purchases);
    }

    /**
     * Consumes synchronously and answers ITEM_NOT_OWNED for an unknown token; the library does
     * this through Play asynchronously.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
    {
        Purchase purchase = ownedByToken(params.mPurchaseToken);
        owned().remove(purchase);
        listener.onConsumeResponse(result(purchase), params.mPurchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        Purchase purchase = ownedByToken(params.mPurchaseToken);
        if (purchase != null)
            purchase.mAcknowledged = true;
        listener.onAcknowledgePurchaseResponse(result(purchase));
    }

    /** OK when the purchase with the given token is owned, else ITEM_NOT_OWNED. */
    private static BillingResult result(Purchase owned)
    {
        return new BillingResult(owned != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    }
}
