// Stand-in for the Play Billing Library, which is served only from Google's repository; the Play
// billing service can't run here.
package com.android.billingclient.api;

public class BillingFlowParams
{
    SkuDetails mSkuDetails;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails)
        {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build()
        {
            return mParams;
        }
    }
}
