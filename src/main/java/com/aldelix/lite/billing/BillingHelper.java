/*
 * Wraps BillingManager for a single weekly subscription product: once the billing connection is
 * ready it forwards the ready signal and asks for that product's details, and whenever purchases
 * are reported it records in PremiumPrefs whether any of them includes the product, then tells its
 * own listener. isPremium reads only the stored flag, so it reflects the last reported purchase
 * list, or false before any.
 */
package com.aldelix.lite.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.aldelix.lite.R;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {
    public BillingHelper(Activity activity, Context context, BillingListener listener) {
        init(activity, context, listener);
    }

    private PremiumPrefs premiumPrefs;
    private PremiumPrefs getPremiumPrefs() { return premiumPrefs; }

    private BillingManager manager;
    public BillingManager getManager() { return manager; }
    private BillingListener listener;

    private void init(Activity activity, Context context, BillingListener listener) {
        // Assigned before the manager is built because the manager's callbacks reach the listener
        // through this field.
        this.listener = listener;
        premiumPrefs = new PremiumPrefs(context);

        manager = new BillingManager(activity, context.getString(R.string.BalooLicense), new BillingManager.Listener() {
            @Override
            public void onReady() {
                BillingHelper.this.listener.onReady();

                List<String> skuList = new ArrayList<>();
                skuList.add("baloo_plus_weekly_period");
                BillingHelper.this.manager.querySkus(BillingClient.SkuType.SUBS, skuList);
            }

            @Override
            public void onSkuDetails(List<SkuDetails> skuDetailsList) {
                BillingHelper.this.listener.onSkuDetails(skuDetailsList);
            }

            @Override
            public void onPurchases(List<Purchase> purchaseList) {
                // Counts purchases whose sku list contains the product; any count above zero sets
                // premium, so [other, plus, other] gives 1 and true, while an empty list gives 0
                // and clears the flag.
                int counter = 0;
                for (int i = 0; i < purchaseList.size(); i++) {
                    if (purchaseList.get(i).getSkus().contains("baloo_plus_weekly_period")) {
                        counter++;
                    }
                }

                getPremiumPrefs().setPremium(counter > 0);

                BillingHelper.this.listener.onPurchasesChecked();
            }
        });
    }

    public void purchasePlus() {
        getManager().purchase("baloo_plus_weekly_period");
    }

    public boolean isPremium() { return getPremiumPrefs().isPremium(); }

    public interface BillingListener {
        void onReady();
        void onSkuDetails(List<SkuDetails> skuDetailsList);
        void onPurchasesChecked();
    }
}
