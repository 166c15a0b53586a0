// Stand-in for the Play Billing Library, which is served only from Google's repository; the Play
// billing service can't run here.
package com.android.billingclient.api;

public class BillingResult
{
    private final int mResponseCode;

    BillingResult(int responseCode)
    {
        mResponseCode = responseCode;
    }

    public int getResponseCode()
    {
        return mResponseCode;
    }

    /**
     * The library's message comes from Play; this stub's only repeats the code.
     */
    public String getDebugMessage()
    {
        return "response code " + mResponseCode;
    }
}
