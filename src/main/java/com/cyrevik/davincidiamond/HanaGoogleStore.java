/*
 * Wraps the Google Play Billing client for one activity. openStore builds and connects the client,
 * then replays the purchases it already holds, and buyConsumableItem looks up one SKU and launches
 * the purchase flow. Finished purchases arrive in purchasesUpdatedListener and go to
 * handlePurchase, which checks the RSA signature, grants the item once per order through a flag
 * kept in the activity's preferences, and consumes or acknowledges it after the user taps OK. One
 * progress dialog, touched only on the UI thread, covers the wait for the billing reply. openStore
 * must run before any other billing call, because it creates mBillingClient.
 */
package com.cyrevik.davincidiamond;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.soomla.store.StoreEventHandlers;
import com.soomla.store.data.StoreInfo;
import com.soomla.store.domain.data.GoogleMarketItem;
import com.soomla.store.domain.data.VirtualCurrencyPack;

import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class HanaGoogleStore
{
    // Debug tag, for logging
    final static String TAG = "HanaGoogleStore";

    /**
     * Set to true only when setup returns OK; nothing in this class sets it back to false when the
     * service disconnects.
     */
    boolean mSetupDone = false;

    private Context mContext;
    private Activity mainActivity;
    /**
     * The single wait dialog. It is null whenever no dialog is showing, which is how
     * setIAPWaitScreen decides whether to build a new one.
     */
    private ProgressDialog iapProgressDialog = null;

    private BillingClient mBillingClient;
    /**
     * Base64 text of an X.509-encoded RSA public key. If it is null or empty, every signature
     * check fails and no purchase is granted.
     */
    private String mBase64PublicKey;

    // ctor
    public HanaGoogleStore(Activity activity, String base64PublicKey)
    {
        mainActivity = activity;
        mContext = mainActivity.getApplicationContext();
        mBase64PublicKey = base64PublicKey;
    }

    public void openStore()
    {
        // A new client is built on every call. Pending purchases are enabled, and every purchase
        // result is routed to purchasesUpdatedListener.
        mBillingClient = BillingClient
                .newBuilder(mainActivity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        logDebug("GoogleBillingHelper created.");

        mBillingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    mSetupDone = true;
                    // The billing client is ready. You can query purchases here.
                    Log.d(TAG, "Setup finished.");

                    Log.d(TAG, "Setup successful. Querying inventory.");
                    try {
                        // Replays purchases the client already knows about, such as ones bought
                        // while the app was closed, so they are granted and consumed once the
                        // connection is ready.
                        startQueryPurchasesAsync();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        Log.w(TAG, "Hana Google Store onBillingSetupFinished queryPurchases warning: " + e.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.w(TAG, "Hana Google Store onBillingSetupFinished queryPurchases warning: " + e.toString());
                    }
                } else
                    {
                        complain("Problem setting up in-app billing: " + billingResult.getDebugMessage());
                    }
            }

            // Only logs the disconnect. Calls made after this point go to a disconnected client
            // until openStore builds and connects a new one.
            @Override
            public void onBillingServiceDisconnected() {
                logDebug( "Billing service disconnected." );
            }
        });
    }

    /**
     * Requires openStore to have run, since mBillingClient is null before then. The flow has two
     * async steps: a details query for the single SKU, then the launch. The purchase result itself
     * comes later through purchasesUpdatedListener, not from this method.
     */
    public void buyConsumableItem(String sku)
    {
        Log.d(TAG, "Launching purchase flow for consumable item " + sku);

        List<String> skuList = new ArrayList<> ();
        skuList.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                !skuDetailsList.isEmpty()) {
                            // Only one SKU was requested, so the first entry is the only one
                            // needed.
                            SkuDetails skuDetails = skuDetailsList.get(0);
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                            BillingResult launchResult = mBillingClient.launchBillingFlow(mainActivity, billingFlowParams);

                            // A non-OK code here means the flow never opened. A cancel or failure
                            // inside the flow is reported instead to onPurchasesUpdated.
                            if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                complain("failed to launch purchase flow for " + sku);
                            }
                        } else {
                            complain("Problem query sku detail for " + sku);
                        }
                    }
                });
    }

    void complain(String message)
    {
        Log.e(TAG, "**** HanaGoogleStore Error: " + message );
    }

    public void closeStore()
    {
        Log.d(TAG, "closing store");
    }

    /**
     * Sorts each purchase result into one of three outcomes: success, user cancel, or any other
     * error. Only the ITEM_ALREADY_OWNED error triggers recovery.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(BillingResult billingResult,
                                       List<Purchase> purchases)
        {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
            {
                for (Purchase purchase : purchases)
                {
                        // Pending purchases are skipped here. They are picked up later by a
                        // purchase query once their state becomes PURCHASED.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                            handlePurchase(purchase);
                }
            }
            else
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
                {
                    // Handle an error caused by a user cancelling the purchase flow.
                    logDebug( "Purchase canceled - Response: " + billingResult.getDebugMessage());
                } else
                    {
                        complain("Purchase failed with error - Response code: " + billingResult.getResponseCode());

                        // An owned but unconsumed in-app item blocks buying it again. Re-querying
                        // sends that owned purchase through handlePurchase, where it is granted
                        // (at most once) and then consumed, so the user can buy again.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                        {
                            Log.d(TAG, "Query inventory to get and consume already owned item. Then user can purchase again...");
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setIAPWaitScreen(true, "Please wait", "Processing previous uncompleted order. Try again later.");
                                    startQueryPurchasesAsync();
                                }
                            });

                        }
                    }

        }
    };

    /**
     * Can be reached from purchase updates and from purchase queries, so the same purchase may
     * arrive more than once. The grant step guards against giving the item twice.
     */
    public void handlePurchase(Purchase purchase)
    {
        Log.d(TAG, "Purchase successful. Providing to user. Start consuming.");
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
        {
            Log.d(TAG, "Purchase state is not PURCHASED. Do nothing.");
            return;
        }

        // The signature covers the exact original JSON text, so it must be checked against
        // getOriginalJson and not against rebuilt data.
        if (!verifyPurchaseSignature(purchase.getOriginalJson(), purchase.getSignature()))
        {
            complain("Purchase signature verification failed. Not providing item.");
            return;
        }

        // Grant entitlement to the user.
        provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId(), purchase.getPurchaseToken());
        // The list is declared final because the click listener below captures it.
        final List<Purchase> purchases = new ArrayList<> ();
        purchases.add(purchase);

        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
                alertDialog.setTitle("Purchase succeeded");
                alertDialog.setMessage("Thank you!");
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Log.d(TAG, "Start consuming.");

                        setIAPWaitScreen(true, "Processing order", "Please wait...");
                        try {
                            // Consumption waits until the user dismisses the success dialog. Until
                            // it is consumed, the purchase stays owned and is replayed by the next
                            // purchase query.
                            startConsumeOrAcknowledgeAsync(purchases);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            Log.w(TAG, "Hana Google Store consume after purchase warning: " + e.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.w(TAG, "Hana Google Store consume after purchase warning: " + e.toString());
                        }
                    }
                });

                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        });
    }

    /**
     * Queries the purchases cached by the billing client for in-app items and
     * subscriptions and hands each one to handlePurchase.
     */
    public void startQueryPurchasesAsync() {
        startQueryPurchasesForSkuTypeAsync(BillingClient.SkuType.INAPP);
        startQueryPurchasesForSkuTypeAsync(BillingClient.SkuType.SUBS);
    }

    /**
     * queryPurchases answers from the client's cache and returns the result directly, so each
     * purchase is handled before this method returns. A null or non-OK result is ignored.
     */
    public void startQueryPurchasesForSkuTypeAsync(String skuType) {
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(skuType);
        if (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : result.getPurchasesList()) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * No product is treated as a subscription; every purchase is consumed.
     */
    public boolean isSubscriptionSku(String skuId) {
        return false;
    }

    /**
     * Each purchase takes one path: acknowledgeOnePurchase if isSubscriptionSku is true, otherwise
     * consumeOnePurchase.
     */
    public void startConsumeOrAcknowledgeAsync(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (isSubscriptionSku(purchase.getSku())) {
                acknowledgeOnePurchase(purchase);
            } else {
                consumeOnePurchase(purchase);
            }
        }
    }

    public void consumeOnePurchase(Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

                // The wait dialog is hidden whatever the result. Only an OK result shows the
                // toast.
                setIAPWaitScreen(false, null, null);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    Toast.makeText(mContext, "Order process finished.", Toast.LENGTH_SHORT).show();
                }
            }
        };

        mBillingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * If the purchase is already acknowledged, nothing is sent and the wait dialog is not
     * dismissed by this method.
     */
    public void acknowledgeOnePurchase(Purchase purchase) {
        // Acknowledge the purchase if it hasn't already been acknowledged.
        if (!purchase.isAcknowledged())
        {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    setIAPWaitScreen(false, null, null);
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        Toast.makeText(mContext, "Order process finished.", Toast.LENGTH_SHORT).show();
                    }
                }
            };

            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }
    }

    /**
     * 1- save to local preference - prevent crash without dupplicate give product
     * 2- give product
     */
    public boolean provideProduct2UserNoDuplicate(final String sku, String orderID, String purchaseToken)
    {
        // Example: an order ID of "" makes the purchase token the preference key. The first call
        // finds no flag, stores true under the token and grants the SKU; a later call with the
        // same token finds true and returns false.
        if (orderID == null || orderID.length() == 0)
            orderID = purchaseToken;// no orderID --> use purchaseToken as the key

        if (!GetBoolPreferences(orderID))// not found, it is new
        {
            // SavePreferences uses commit, which writes synchronously, so the flag is on disk
            // before the item is given. A crash partway through therefore can't lead to a second
            // grant.
            SavePreferences(orderID, true);// save first
            provideProduct2User(sku);
            Log.d(TAG, sku + " orderid: "+orderID+" is just provided");
            return true;
        }
        Log.d(TAG, sku + " orderid: "+orderID+" has been provided before. Skipped");
        return false;
    }

    /**
     * Passes the SKU to the store library's market-purchase handler and then records revenue.
     * Every exception is caught and printed, so a failure here never reaches the caller.
     */
    public void provideProduct2User(final String sku)
    {
        try {
            GoogleMarketItem item = new GoogleMarketItem(sku, null);
            StoreEventHandlers.getInstance().onMarketPurchase(item);
            // This price is used when no currency pack matches the product ID or the lookup
            // throws. In that case, 1 USD is logged.
            double price = 1;
            String sid = item.getProductId();
            try {
                VirtualCurrencyPack vp = StoreInfo.getInstance().getPackByGoogleProductId(sid);
                if (vp != null) {
                    price = vp.getPrice();
                }
            }catch (Exception ex){ex.printStackTrace();}

            // log revenue
            new Bundle().putString("fb_content_id", sid);
            // The amount is always logged as USD, whatever the pack's own price currency.
            SlotsAndroid.activityInst.fbLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance("USD"));

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread, so it can be called from billing callbacks on any thread.
     */
    public void showAlertDialog(String title, String message)
    {
        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        });
    }

    /**
     * show, title and message are read inside the Runnable, so they must stay unchanged after the
     * call, as parameters captured by a lambda or inner class are.
     */
    public void setIAPWaitScreen(boolean show, String title, String message)
    {
        mainActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (show)
                {
                    // An existing dialog is reused with its old title and message. Example: a
                    // dialog created as "Please wait" and shown again with "Processing order"
                    // keeps the "Please wait" text.
                    if (iapProgressDialog == null)
                    {
                        iapProgressDialog = new ProgressDialog(mainActivity);
                        iapProgressDialog.setTitle(title);
                        iapProgressDialog.setMessage(message);
                        iapProgressDialog.setCancelable(false);
                        iapProgressDialog.setIndeterminate(true);
                    }
                    iapProgressDialog.show();// re-borrow/use if exists
                }else{
                    if (iapProgressDialog != null) {
                        iapProgressDialog.dismiss();
                        // Clearing the field lets the next show build a fresh dialog that carries
                        // the new text.
                        iapProgressDialog = null;
                    }
                }

            }
        });

    }

    void logDebug(String message)
    {
        Log.d(TAG, message);
    }

    /**
     * Returns false instead of throwing when any input is missing, the Base64 is malformed, the
     * key can't be parsed, or the encoding is unsupported.
     */
    private boolean verifyPurchaseSignature(String signedData, String signature)
    {
        if (mBase64PublicKey == null || mBase64PublicKey.length() == 0
                || signedData == null || signature == null || signature.length() == 0)
            return false;
        try {
            byte[] keyBytes = Base64.decode(mBase64PublicKey, Base64.DEFAULT);
            // The decoded bytes are parsed as an X.509 SubjectPublicKeyInfo for an RSA key.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // The data is signed as UTF-8 bytes, so the JSON must be encoded the same way here for
            // verification to match.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            Log.w(TAG, "Purchase signature check error: " + e.toString());
            return false;
        }
    }

    /**
     * Preferences come from Activity.getPreferences, which gives a file private to this activity
     * class. Flags stored here are not shared with other activities.
     */
    public void SavePreferences(String key, boolean value)
    {
        SharedPreferences mPrefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean GetBoolPreferences(String key)
    {
        SharedPreferences mPrefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        // A key that was never stored reads as false, which means the order has not been granted
        // yet.
        return mPrefs.getBoolean(key, false);
    }

}
