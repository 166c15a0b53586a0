/*
 * Robolectric tests that drive HanaGoogleStore through SlotsAndroid's lifecycle and the in-process
 * BillingClient, and check its effects through log counts per tag, saved preferences, dialogs and
 * toasts. Each test starts a fresh activity whose onCreate has already opened the store. Paid
 * purchase flows are arranged with BillingClient.payNextFlow before buying. Buying goes through
 * buy, which drains the main looper because the billing client posts each purchase outcome there.
 */
package com.cyrevik.davincidiamond;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.soomla.store.data.StoreInfo;
import com.soomla.store.domain.data.VirtualCurrencyPack;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HanaGoogleStoreTest
{
    /**
     * Fields are reassigned by startApp before every test, so no test sees another's activity or
     * store.
     */
    private ActivityController<SlotsAndroid> controller;
    private SlotsAndroid activity;
    private HanaGoogleStore store;

    @Before
    public void startApp()
    {
        // setup() runs onCreate through onResume, so the store is open before any test body runs;
        // Robolectric also gives each test a new application, which empties the per-application
        // owned list the billing client keeps.
        controller = Robolectric.buildActivity(SlotsAndroid.class).setup();
        activity = controller.get();
        store = activity.googleStore;
    }

    /**
     * The token is derived from the order id, e.g. "GPA.1" gives "token-GPA.1". The signature is a
     * fixed string that no licence key verifies; state 1 is PURCHASED and any other value counts
     * as not purchased.
     */
    private static Purchase purchase(String sku, String orderId, int state, boolean acknowledged) throws Exception
    {
        JSONObject json = new JSONObject().put("productId", sku).put("orderId", orderId)
                .put("purchaseToken", "token-" + orderId).put("purchaseState", state).put("acknowledged", acknowledged);
        return new Purchase(json.toString(), "bm90IGEgc2lnbmF0dXJl");
    }

    /** Pays for the next flow and buys: the app's missing key refuses it, so it stays owned. */
    private Purchase buyPaid(String sku, String orderId) throws Exception
    {
        Purchase purchase = purchase(sku, orderId, Purchase.PurchaseState.PURCHASED, false);
        // Must come before buy, because launchBillingFlow takes the paid purchase at launch time;
        // afterwards the purchase counts as owned.
        BillingClient.payNextFlow(activity, purchase);
        buy(sku);
        return purchase;
    }

    private void buy(String sku)
    {
        store.buyConsumableItem(sku);
        // The outcome reaches the store's listener only as a posted main-looper message; without
        // idle nothing would be logged yet.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Counts messages that contain the text rather than equal it, so "market purchase" also
     * matches "market purchase: gems_100".
     */
    private static int logged(String tag, String message)
    {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            count += item.msg.contains(message) ? 1 : 0;
        return count;
    }

    private SharedPreferences preferences()
    {
        // Activity-private preferences, where grants are recorded under an order id or token.
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    @Test
    public void startOpensTheStoreAndDestroyClosesIt()
    {
        assertSame(activity, SlotsAndroid.activityInst);
        assertTrue(activity.fbLogger != null);
        assertEquals("com.cyrevik.davincidiamond", activity.getPackageName());
        assertTrue(store.mSetupDone);
        assertEquals(1, logged(HanaGoogleStore.TAG, "Setup finished."));
        assertEquals(1, logged(HanaGoogleStore.TAG, "Querying inventory."));
        // destroy runs onDestroy, which closes the store.
        controller.destroy();
        assertEquals(1, logged(HanaGoogleStore.TAG, "closing store"));
    }

    @Test
    public void unpaidPurchaseIsCanceledAndGrantsNothing()
    {
        // No flow was paid, so the billing client answers USER_CANCELED.
        buy("gems_100");
        assertEquals(1, logged(HanaGoogleStore.TAG, "Purchase canceled"));
        assertEquals(0, logged("StoreEventHandlers", "market purchase"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void openStoreFindsAPurchaseTheSignatureCheckRefused() throws Exception
    {
        buyPaid("gems_100", "GPA.1");
        assertEquals(1, logged(HanaGoogleStore.TAG, "signature verification failed"));
        // Reopening queries owned purchases again and repeats the failed check, raising the count
        // to 2, yet nothing is granted or recorded.
        store.openStore();
        assertEquals(2, logged(HanaGoogleStore.TAG, "signature verification failed"));
        assertEquals(0, logged("StoreEventHandlers", "market purchase"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(preferences().contains("GPA.1"));
    }

    @Test
    public void productIsGrantedOncePerOrder()
    {
        // The grant is keyed on the order id, so the second call with the same order id but
        // another token returns false and grants nothing.
        assertTrue(store.provideProduct2UserNoDuplicate("gems_100", "GPA.2", "token-GPA.2"));
        assertEquals(1, logged("StoreEventHandlers", "market purchase: gems_100"));
        // gems_100 has no registered pack; the test expects a logged amount of 1.0 USD for it.
        assertEquals(1, logged("AppEventsLogger", "purchase 1.0 USD"));
        assertTrue(preferences().getBoolean("GPA.2", false));
        assertFalse(store.provideProduct2UserNoDuplicate("gems_100", "GPA.2", "token-other"));
        assertEquals(1, logged("StoreEventHandlers", "market purchase: gems_100"));
    }

    @Test
    public void grantKeysOnTheTokenWithoutOrderIdAndLogsThePackPrice()
    {
        StoreInfo.getInstance().addPack(new VirtualCurrencyPack("gold_pack", 4.99));
        // With an empty order id the grant is recorded under the token instead.
        assertTrue(store.provideProduct2UserNoDuplicate("gold_pack", "", "token-9"));
        assertTrue(preferences().getBoolean("token-9", false));
        assertEquals(1, logged("AppEventsLogger", "purchase 4.99 USD"));
    }

    @Test
    public void consumingFinishesTheOrderSoTheProductCanBeBoughtAgain() throws Exception
    {
        Purchase owned = buyPaid("gems_100", "GPA.3");
        // The wait screen is put up first so the test can see the consume finish dismiss it.
        store.setIAPWaitScreen(true, "Processing order", "Please wait...");
        // The billing client answers consumption synchronously, so no looper drain is needed
        // before the checks.
        store.startConsumeOrAcknowledgeAsync(Collections.singletonList(owned));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Order process finished.", ShadowToast.getTextOfLatestToast());
        // Consuming removed the purchase from the owned list; this unpaid buy is now cancelled
        // instead of refused as already owned.
        buy("gems_100");
        assertEquals(1, logged(HanaGoogleStore.TAG, "Purchase canceled"));
    }

    @Test
    public void acknowledgingHappensOnce() throws Exception
    {
        Purchase owned = buyPaid("gems_100", "GPA.4");
        store.acknowledgeOnePurchase(owned);
        assertEquals("Order process finished.", ShadowToast.getTextOfLatestToast());
        assertTrue(owned.isAcknowledged());
        store.setIAPWaitScreen(true, "Processing order", "Please wait...");
        // The purchase is already acknowledged: the test expects the wait screen to stay up and no
        // second toast.
        store.acknowledgeOnePurchase(owned);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void alertShowsItsTextAndOkDismissesIt()
    {
        store.showAlertDialog("Title", "Message");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        // idle runs whatever the click posted before the dismissal is checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void waitScreenIsReusedWhileUpAndDismissedOnHide()
    {
        store.setIAPWaitScreen(true, "Processing order", "Please wait...");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the screen is up, a second show keeps the same dialog and its first title and
        // message.
        store.setIAPWaitScreen(true, "Other", "Other");
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("Processing order", shadowOf(dialog).getTitle());
        assertEquals("Please wait...", shadowOf((AlertDialog) dialog).getMessage());
        store.setIAPWaitScreen(false, null, null);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void buyingWithoutAProductOrWhileOwnedLaunchesNoPurchase() throws Exception
    {
        // An empty sku yields no sku details, so no flow is launched and no cancellation is
        // logged.
        buy("");
        assertEquals(1, logged(HanaGoogleStore.TAG, "Problem query sku detail"));
        assertEquals(0, logged(HanaGoogleStore.TAG, "Purchase canceled"));

        buyPaid("gems_100", "GPA.5");
        // The sku is still owned from the paid flow, so the flow is answered ITEM_ALREADY_OWNED;
        // the test expects a "Please wait" dialog and a second signature failure for the same
        // purchase.
        buy("gems_100");
        assertEquals(1, logged(HanaGoogleStore.TAG, "Response code: " + BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED));
        assertEquals("Please wait", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(2, logged(HanaGoogleStore.TAG, "signature verification failed"));
    }

    @Test
    public void handlePurchaseLeavesAPendingPurchaseAlone() throws Exception
    {
        // State 2 is not PURCHASED, so handlePurchase stops before the signature check.
        store.handlePurchase(purchase("gems_100", "GPA.6", 2, false));
        assertEquals(1, logged(HanaGoogleStore.TAG, "not PURCHASED"));
        assertEquals(0, logged(HanaGoogleStore.TAG, "signature verification failed"));
    }
}
