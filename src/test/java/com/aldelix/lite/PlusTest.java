/*
 * Covers the Plus offer on BalooPage and the billing classes under Robolectric, where no billing
 * service answers. pageAfterFreeCall marks the free call used so the voice button goes through the
 * Plus check, and offer() clicks it and returns the "BalooPlus" fragment. Private fields are
 * reached by reflection: the page's BillingHelper, and the BillingManager's listener and
 * skuDetailsList, to feed in product details and read state. The last test checks PurchaseVerifier
 * against a freshly generated RSA key.
 */
package com.aldelix.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.aldelix.lite.billing.BillingHelper;
import com.aldelix.lite.billing.BillingManager;
import com.aldelix.lite.billing.PremiumPrefs;
import com.aldelix.lite.billing.PurchaseVerifier;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

/** The Plus offer and Plus billing, with no billing service on this host. */
@RunWith(RobolectricTestRunner.class)
public class PlusTest {
    /**
     * Purchase JSON used both as fake purchase data and as the exact bytes signed in the verifier
     * test.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.aldelix.lite\",\"productId\":\"baloo_plus_weekly_period\","
            + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":false}";

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /** The page after its free call is used: the next call goes through the Plus check. */
    private BalooPage pageAfterFreeCall() throws Exception {
        BalooPage page = Host.page();
        // Marked after the page opens so the next call button press needs Plus.
        BalooPrefs.markCallEntered();
        return page;
    }

    private static DialogFragment offer(BalooPage page) {
        page.findViewById(R.id.BalooCircle1).performClick();
        Host.idle(0);
        // idle(0) commits the dialog transaction so the tag lookup finds it.
        return (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("BalooPlus");
    }

    private static BillingHelper billing(BalooPage page) throws Exception {
        Field field = BalooPage.class.getDeclaredField("billing");
        field.setAccessible(true);
        return (BillingHelper) field.get(page);
    }

    @Test
    public void withoutPlusTheOfferShowsAndLaterDismissesIt() throws Exception {
        BalooPage page = pageAfterFreeCall();
        DialogFragment offer = offer(page);
        assertTrue(offer.requireDialog().isShowing());
        assertEquals(app.getString(R.string.BalooPlusBuy), ((TextView) offer.requireView().findViewById(R.id.BalooBuy)).getText().toString());
        // The price stays empty until product details are loaded.
        assertEquals("", ((TextView) offer.requireView().findViewById(R.id.BalooPlusPrice)).getText().toString());
        assertNull(Host.nextIntent());

        // Later removes the offer and leaves the page open.
        offer.requireView().findViewById(R.id.BalooPlusLater).performClick();
        Host.idle(0);
        assertNull(page.getSupportFragmentManager().findFragmentByTag("BalooPlus"));
        assertFalse(page.isFinishing());
    }

    @Test
    public void loadedDetailsPutThePlusPriceInTheOffer() throws Exception {
        BalooPage page = pageAfterFreeCall();
        // Calls the listener directly as if the billing client had returned details; only the
        // entry whose productId matches the Plus product supplies the price shown.
        Field listener = BillingManager.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((BillingManager.Listener) listener.get(billing(page).getManager())).onSkuDetails(List.of(
                new SkuDetails("{\"productId\":\"baloo_plus_weekly_period\",\"type\":\"subs\",\"price\":\"1,99 €\"}"),
                new SkuDetails("{\"productId\":\"other\",\"type\":\"subs\",\"price\":\"9,99 €\"}")));
        assertEquals(app.getString(R.string.BalooPlusPrice, "1,99 €"),
                ((TextView) offer(page).requireView().findViewById(R.id.BalooPlusPrice)).getText().toString());
    }

    @Test
    public void buyOutsideGooglePlayClosesThePageAndOpensTheListing() throws Exception {
        BalooPage page = pageAfterFreeCall();
        // With no installer recorded, Buy shows the BalooSecurity toast, finishes the page and
        // opens the store listing for the package.
        offer(page).requireView().findViewById(R.id.BalooBuy).performClick();
        assertTrue(page.isFinishing());
        assertEquals(app.getString(R.string.BalooSecurity), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.aldelix.lite", Host.nextIntent().getDataString());
    }

    @Test
    public void buyFromGooglePlayStartsThePurchaseAndNothingIsBought() throws Exception {
        // Recording the Play Store installer package makes Buy take the purchase path; with no
        // billing service nothing is bought and the page stays.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        BalooPage page = pageAfterFreeCall();
        offer(page).requireView().findViewById(R.id.BalooBuy).performClick();
        Host.idle(0);
        assertFalse(page.isFinishing());
        assertNull(Host.nextIntent());
        assertFalse(billing(page).isPremium());
    }

    @Test
    public void unavailableServiceLeavesTheAppUnpaid() throws Exception {
        BillingManager manager = billing(pageAfterFreeCall()).getManager();
        // With no service, the manager reports BILLING_UNAVAILABLE, holds no details and leaves
        // the stored flag unset.
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, manager.getResponseCode());
        Field details = BillingManager.class.getDeclaredField("skuDetailsList");
        details.setAccessible(true);
        assertEquals(List.of(), details.get(manager));
        assertFalse(new PremiumPrefs(app).isPremium());
    }

    @Test
    public void unverifiedPurchaseIsNotKeptAndClearsTheStoredFlag() throws Exception {
        BillingHelper billing = billing(pageAfterFreeCall());
        // The flag is set first so the test shows that an update with signatures that do not
        // verify clears it.
        new PremiumPrefs(app).setPremium(true);
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        billing.getManager().onPurchasesUpdated(ok, List.of(new Purchase(PURCHASE, "c2lnbmF0dXJl"), new Purchase(PURCHASE, "")));
        assertFalse(billing.isPremium());
    }

    @Test
    public void verifierChecksTheSignatureAgainstTheKey() throws Exception {
        // A 1024-bit key pair signs the UTF-8 bytes of PURCHASE with SHA1withRSA, and both key and
        // signature are Base64-encoded as the verifier expects.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(PURCHASE.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);

        // Only the matching data and signature pass; changed data, bad Base64, an empty key or a
        // null signature return false, while a key that decodes but is not a valid key throws
        // IOException.
        assertTrue(PurchaseVerifier.verifyPurchase(key, PURCHASE, signature));
        assertFalse(PurchaseVerifier.verifyPurchase(key, PURCHASE.replace("token", "other"), signature));
        assertFalse(PurchaseVerifier.verifyPurchase(key, PURCHASE, "not base64!"));
        assertFalse(PurchaseVerifier.verifyPurchase("", PURCHASE, signature));
        assertFalse(PurchaseVerifier.verifyPurchase(key, PURCHASE, null));
        assertThrows(IOException.class, () -> PurchaseVerifier.verifyPurchase("bm90IGEga2V5", PURCHASE, signature));
    }
}
