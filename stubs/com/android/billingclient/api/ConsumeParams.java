// Stand-in for the Play Billing Library, which is served only from Google's repository; the Play
// billing service can't run here.
package com.android.billingclient.api;

public class ConsumeParams
{
    String mPurchaseToken;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final ConsumeParams mParams = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken)
        {
            mParams.mPurchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build()
        {
            return mParams;
        }
    }
}
