/*
 * Connects to Google Play Billing, fetches product details, launches purchase flows and collects
 * purchases, reporting each stage to one Listener. The constructor opens the connection and calls
 * onReady on success; work that needs the service goes through runWhenConnected, which runs at
 * once when connected or opens a new connection first. Purchases arrive either from the store
 * through onPurchasesUpdated or from queryPurchases via notifyPurchases; each is
 * signature-checked, acknowledged if needed and added to a cached list, and that cached list is
 * what the Listener receives.
 */
package com.aldelix.lite.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    private final Activity activity;

    private final BillingClient billingClient;

    private final String licenseKey;
    private final Listener listener;
    /**
     * Set by the connection callbacks: true after a setup returns OK, false after the service
     * disconnects.
     */
    private boolean connected;

    private final List<Purchase> purchases = new ArrayList<>();
    /**
     * Last setup response code; stays -1 until the first setup finishes, whatever its result.
     */
    private int responseCode = -1;

    /**
     * Replaced wholesale by each querySkus callback; purchase flows can only start for products
     * found here.
     */
    private List<SkuDetails> skuDetailsList = new ArrayList<>();

    public BillingManager(Activity activity, String base64PublicKey, Listener listener) {
        licenseKey = base64PublicKey;
        this.activity = activity;
        this.listener = listener;

        BillingClient.Builder builder = BillingClient.newBuilder(this.activity);
        // The billing client builder requires pending purchases to be enabled, and this object
        // becomes the listener for purchase updates.
        builder.enablePendingPurchases();
        builder.setListener(this);

        billingClient = builder.build();

        // Opens the first connection; listener.onReady fires only if setup returns OK.
        executeWhenReady(listener::onReady);
    }

    private void notifyPurchases(int responseCode, List<Purchase> purchases) {
        if (billingClient == null) {
            Log.w("BalooBillingManager", "Billing client was null - quitting");
            return;
        }

        // Non-OK query results are dropped here, so the listener hears nothing for them.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w("BalooBillingManager", "Result code (" + responseCode + ") was bad - quitting");
            return;
        }

        // Refreshes the cache from the queried list, then feeds the same list through
        // onPurchasesUpdated with a built OK result so queried and store-delivered purchases share
        // one handler.
        this.purchases.clear();
        this.purchases.addAll(purchases);

        BillingResult.Builder resultBuilder = BillingResult.newBuilder();
        resultBuilder.setResponseCode(responseCode);
        onPurchasesUpdated(resultBuilder.build(), purchases);
    }

    private void handlePurchase(Purchase purchase) {
        // A purchase whose signature fails verification, including when the key can't be parsed,
        // is neither acknowledged nor cached.
        if (!isSignatureValid(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i("BalooBillingManager", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        // Acknowledgement runs on its own thread and its result is ignored, so the purchase is
        // cached whether or not the store accepts it.
        if (!purchase.isAcknowledged()) {
            new Thread(() -> {
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());

                AcknowledgePurchaseParams params = builder.build();
                billingClient.acknowledgePurchase(
                        params,
                        billingResult -> {
                            // Result is ignored
                        }
                );
            }).start();
        }

        purchases.add(purchase);
    }

    /**
     * While disconnected each call starts another connection attempt, and the work is dropped if
     * that setup does not return OK.
     */
    private void runWhenConnected(Runnable executeOnSuccess) {
        if (connected) {
            executeOnSuccess.run();
        } else {
            executeWhenReady(executeOnSuccess);
        }
    }

    /**
     * An IOException from key parsing counts as an invalid signature instead of propagating.
     */
    private boolean isSignatureValid(String signedData, String signature) {
        try {
            return PurchaseVerifier.verifyPurchase(licenseKey, signedData, signature);
        } catch (IOException e) {
            Log.e("BalooBillingManager", "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Linear search by product id; returns null when no details with that id have been fetched.
     */
    private SkuDetails findSkuDetails(String skuId) {
        for (int i = 0; i < skuDetailsList.size(); i++) {
            if (skuDetailsList.get(i).getSku().equals(skuId)) {
                return skuDetailsList.get(i);
            }
        }

        return null;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null list ends processing without notifying the listener, whatever the response code.
        if (purchases == null) {
            return;
        }

        // Other codes, such as USER_CANCELED, produce no callback.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            try {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }

                // The listener gets the whole cached list, not just the purchases in this update.
                this.listener.onPurchases(this.purchases);
            } catch (Exception e) {
                // If handling any purchase throws, the listener is skipped for this update and
                // purchases are queried again from the store.
                queryPurchases();
                e.printStackTrace();
            }
        }
    }

    /**
     * Every call starts a new connection attempt; onConnected runs only on an OK setup, while the
     * response code is stored for any result.
     */
    public void executeWhenReady(Runnable onConnected) {
        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        BillingManager.this.connected = false;
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            BillingManager.this.connected = true;
                            if (onConnected != null) {
                                onConnected.run();
                            }
                        }

                        BillingManager.this.responseCode = billingResult.getResponseCode();
                    }
                }
        );
    }

    public void purchase(String productName) {
        if (productName == null) {
            return;
        }

        // Purchases start only after some setup has stored a code above -1; OK is 0, so a positive
        // error code from setup still lets this through, and launchPurchaseFlow then waits for a
        // connection.
        if (getResponseCode() > -1) {
            launchPurchaseFlow(productName, BillingClient.SkuType.INAPP);
        }
    }

    public void launchPurchaseFlow(String productId, String billingType) {
        runWhenConnected(() -> {
            // With no fetched details for the id, nothing is launched and no callback follows.
            SkuDetails skuDetails = findSkuDetails(productId);

            if(skuDetails != null) {
                // Launch the purchase flow
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(skuDetails);

                BillingFlowParams purchaseParams = builder.build();
                billingClient.launchBillingFlow(activity, purchaseParams);
            }
        });
    }

    public void querySkus(String itemType, List<String> skuList) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skuList).setType(itemType);

                BillingManager.this.billingClient.querySkuDetailsAsync(builder.build(),
                        (billingResult, skuDetails) -> {
                            // Stores the returned details before notifying, so a purchase started
                            // from the listener callback can find them.
                            skuDetailsList = skuDetails;
                            BillingManager.this.listener.onSkuDetails(skuDetails);
                        });
            }
        });
    }

    public boolean isSubscriptionSupported() {
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w("BalooBillingManager", "areSubscriptionsSupported() got an error response: " + responseCode);
        }

        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    public int getResponseCode() { return responseCode; }

    public void queryPurchases() {
        runWhenConnected(() -> {
            // Start time shared by the elapsed-time logs of both queries.
            long time = System.currentTimeMillis();

            // Query in-app purchases, then add subscriptions when they are supported
            billingClient.queryPurchasesAsync(
                    BillingClient.SkuType.INAPP,
                    (inAppResult, purchases) -> {
                        Log.i("BalooBillingManager", "Querying purchases elapsed time: "
                                + (System.currentTimeMillis() - time) + "ms");

                        // Subscriptions are queried only after an OK in-app result and when the
                        // client reports support; their purchases are merged into the in-app list.
                        if (inAppResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (isSubscriptionSupported()) {
                                billingClient.queryPurchasesAsync(
                                        BillingClient.SkuType.SUBS,
                                        (subsResult, subsPurchases) -> {
                                            Log.i("BalooBillingManager", "Querying purchases and subscriptions " +
                                                    "elapsed time: " + (System.currentTimeMillis() - time) + "ms");

                                            if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                purchases.addAll(subsPurchases);
                                            } else {
                                                Log.e("BalooBillingManager", "Got an error response trying to query subscription " +
                                                        "purchases");
                                            }

                                            // Reported with the in-app code, so a failed
                                            // subscription query still delivers the in-app
                                            // purchases.
                                            notifyPurchases(inAppResult.getResponseCode(), purchases);
                                        });
                                // Returning here keeps the notify below from also running, so each
                                // query reports once.
                                return;
                            } else {
                                Log.i("BalooBillingManager", "Skipped subscription purchases query since they are not supported");
                            }
                        } else {
                            Log.w("BalooBillingManager", "queryPurchases() got an error response code: " + inAppResult.getResponseCode());
                        }

                        // Reached when the in-app query failed or subscriptions are unsupported;
                        // with a non-OK code notifyPurchases discards the result.
                        notifyPurchases(inAppResult.getResponseCode(), purchases);
                    }
            );
        });
    }

    public interface Listener {
        void onReady();
        void onSkuDetails(List<SkuDetails> skuDetailsList);
        void onPurchases(List<Purchase> purchaseList);
    }
}
