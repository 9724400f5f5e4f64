/*
 * Checks the Google Play billing calls of MobileLib end to end: calls go in through MobileLib's
 * static googlePlayStore_ methods, and the test reads the answers back as the ordered callback
 * strings that NativeGame records. Each test first calls Harness.reset. open() then installs a
 * BillingStore holding two items, starts a Shop activity, and waits until billing is supported.
 * The Shop's GooglePlayStore holds the public half of KEYS and the payload "PAYLOAD". The store
 * signs purchases with the private key of KEYS or of OTHER_KEYS, so the signature check can pass
 * or fail on purpose. buy() plays the user by answering the purchase screen with RESULT_OK and
 * that screen intent's own extras.
 */
package com.tornerix.mobilelib.googleplaystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.BillingStore;
import com.talvevia.timelines.Timelines;
import com.tornerix.mobilelib.Harness;
import com.tornerix.mobilelib.MobileLib;
import com.tornerix.mobilelib.MobileLibActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.concurrent.Callable;

import nativegame.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreTest {

    /**
     * Both pairs are made once when the class loads. Purchases signed with KEYS match the key
     * given to the Shop. Those signed with OTHER_KEYS must be rejected, because their public half
     * is never handed to GooglePlayStore.
     */
    static final KeyPair KEYS = keys();
    static final KeyPair OTHER_KEYS = keys();

    /** A game's activity whose store key is the test's own, as a game gives its own. */
    public static class Shop extends MobileLibActivity {
        public Shop() {
            // The key is passed as Base64 of the encoded public key, with NO_WRAP so the string
            // has no line breaks. The payload must come back in each purchase, and
            // aBadSignatureOrAnotherPayloadIsNoPurchase shows that another payload gives -2.
            addService(new GooglePlayStore(Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP), "PAYLOAD"));
        }
    }

    private BillingStore store;
    private Shop shop;

    static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // Static field initializers cannot throw checked exceptions, so any failure is
            // rethrown as an AssertionError and stops the class from loading.
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() {
        Harness.reset();
    }

    private void open() throws Exception {
        // The store is installed in the application before the Shop is built.
        // withNoBillingServiceEveryCallReportsMinus1 starts an activity with no store installed,
        // and every call there reports -1.
        store = BillingStore.install(RuntimeEnvironment.getApplication());
        store.addItem("gold", "Gold", "A bag of gold", "0,99 €");
        store.addItem("army", "Army", "A second army", "1,99 €");
        shop = Robolectric.buildActivity(Shop.class).setup().get();
        // Blocks until isBillingSupported returns true, so every test starts with billing ready.
        Harness.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MobileLib.googlePlayStore_isBillingSupported();
            }
        });
    }

    /** Buys through the store's purchase screen, the user returning the screen's answer. */
    private void buy(String sku, boolean subscription) {
        MobileLib.googlePlayStore_purchaseSku(sku, subscription);
        // Takes the purchase screen that purchaseSku started. Echoing its extras back returns the
        // purchase data and signature the store put there, as the screen would on success.
        ShadowActivity.IntentForResult screen = shadowOf(shop).getNextStartedActivityForResult();
        shadowOf(shop).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtras(screen.intent));
    }

    @Test
    public void withNoBillingServiceEveryCallReportsMinus1() {
        // No BillingStore is installed here, so nothing is reachable. querySkuInfo ends with (-1,
        // 2) and queryPurchases with (-1, 1), while both purchases and the consume end with -1 and
        // empty fields.
        Robolectric.buildActivity(Timelines.class).setup();
        assertFalse(MobileLib.googlePlayStore_isBillingSupported());
        MobileLib.googlePlayStore_querySkuInfo();
        MobileLib.googlePlayStore_queryPurchases();
        MobileLib.googlePlayStore_purchaseSku("gold", false);
        MobileLib.googlePlayStore_purchaseSku("gold", true);
        MobileLib.googlePlayStore_comsumeSku("gold");
        assertEquals(Arrays.asList("googlePlayStoreOnQueryFinished(-1, 2)", "googlePlayStoreOnQueryFinished(-1, 1)",
                "googlePlayStoreOnPurchaseFinished(, -1, , )", "googlePlayStoreOnPurchaseFinished(, -1, , )",
                "googlePlayStoreOnConsumeFinished(, -1)"), NativeGame.calls());
    }

    @Test
    public void skuDetailsComeInTheOrderAdded() throws Exception {
        open();
        // Details come in the order the SKUs were added here, army before gold, even though the
        // store got gold first.
        MobileLib.googlePlayStore_addSku("army");
        MobileLib.googlePlayStore_addSku("gold");
        MobileLib.googlePlayStore_querySkuInfo();
        Harness.awaitHeard("googlePlayStoreOnQueryFinished(0, 2)");
        assertEquals(Arrays.asList("googlePlayStoreOnSkuDetail(army, Army, A second army, 1,99 €)",
                "googlePlayStoreOnSkuDetail(gold, Gold, A bag of gold, 0,99 €)", "googlePlayStoreOnQueryFinished(0, 2)"),
                NativeGame.calls());
    }

    @Test
    public void subscriptionsAreListedBesideItems() throws Exception {
        open();
        // The five-argument addItem gives crown the type "subs". It still comes out in the same
        // query as the item gold, and the query ends with (0, 2).
        store.addItem("crown", "subs", "Crown", "A crown each month", "2,99 €");
        MobileLib.googlePlayStore_addSku("crown");
        MobileLib.googlePlayStore_addSku("gold");
        MobileLib.googlePlayStore_querySkuInfo();
        Harness.awaitHeard("googlePlayStoreOnQueryFinished(0, 2)");
        assertEquals(Arrays.asList("googlePlayStoreOnSkuDetail(crown, Crown, A crown each month, 2,99 €)",
                "googlePlayStoreOnSkuDetail(gold, Gold, A bag of gold, 0,99 €)", "googlePlayStoreOnQueryFinished(0, 2)"),
                NativeGame.calls());
    }

    @Test
    public void onlyValidlySignedOwnedSkusAreReported() throws Exception {
        open();
        // With nothing owned, only the finishing call arrives.
        MobileLib.googlePlayStore_queryPurchases();
        Harness.awaitHeard("googlePlayStoreOnQueryFinished(0, 1)");
        assertEquals(Arrays.asList("googlePlayStoreOnQueryFinished(0, 1)"), NativeGame.calls());

        store.own("gold", "inapp", "PAYLOAD", KEYS.getPrivate());
        // army's signature was made with OTHER_KEYS, so it fails against the Shop's key and is
        // left out; only gold is reported as owned.
        store.own("army", "inapp", "PAYLOAD", OTHER_KEYS.getPrivate());
        NativeGame.clear();
        MobileLib.googlePlayStore_queryPurchases();
        Harness.awaitHeard("googlePlayStoreOnQueryFinished(0, 1)");
        assertEquals(Arrays.asList("googlePlayStoreOnSkuOwned(gold)", "googlePlayStoreOnQueryFinished(0, 1)"), NativeGame.calls());
    }

    @Test
    public void theUnpaidStoreSellsNothing() throws Exception {
        open();
        // The store was never told to sell gold, so the purchase ends at once with -4 and an empty
        // SKU, before any screen is answered.
        MobileLib.googlePlayStore_purchaseSku("gold", false);
        assertEquals(Arrays.asList("googlePlayStoreOnPurchaseFinished(, -4, , )"), NativeGame.calls());
    }

    @Test
    public void aSalePurchasesOnceWithTheStoresJsonAndSignature() throws Exception {
        open();
        // Signed with KEYS, so the purchase is accepted: code 0, then the store's JSON, which
        // carries the developer payload given to the Shop.
        store.sell("gold", KEYS.getPrivate());
        buy("gold", false);
        String call = NativeGame.calls().get(0);
        assertTrue(call, call.startsWith("googlePlayStoreOnPurchaseFinished(gold, 0, {\"orderId\""));
        assertTrue(call, call.contains("\"developerPayload\":\"PAYLOAD\""));

        NativeGame.clear();
        // gold is owned now, so a second purchase ends at once with 1 and no screen is answered.
        MobileLib.googlePlayStore_purchaseSku("gold", false);
        assertEquals(Arrays.asList("googlePlayStoreOnPurchaseFinished(gold, 1, , )"), NativeGame.calls());

        store.sell("army", KEYS.getPrivate());
        buy("army", true);
        // Index 1, because the owned-gold answer from the clear above is still first in the list.
        assertTrue(NativeGame.calls().get(1).startsWith("googlePlayStoreOnPurchaseFinished(army, 0, {"));
    }

    @Test
    public void aBadSignatureOrAnotherPayloadIsNoPurchase() throws Exception {
        open();
        // A sale signed with OTHER_KEYS fails the signature check and reports -1003.
        store.sell("gold", OTHER_KEYS.getPrivate());
        buy("gold", false);
        assertEquals(Arrays.asList("googlePlayStoreOnPurchaseFinished(gold, -1003, , )"), NativeGame.calls());

        NativeGame.clear();
        store.sell("army", KEYS.getPrivate());
        MobileLib.googlePlayStore_purchaseSku("army", false);
        ShadowActivity.IntentForResult screen = shadowOf(shop).getNextStartedActivityForResult();
        // own returns the purchase data at [1] and its signature at [2]. Putting them in the
        // result swaps in a correctly signed purchase whose payload is not "PAYLOAD", which
        // reports -2.
        String[] other = store.own("army", "inapp", "ANOTHER PAYLOAD", KEYS.getPrivate());
        shadowOf(shop).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtras(screen.intent)
                .putExtra("INAPP_PURCHASE_DATA", other[1]).putExtra("INAPP_DATA_SIGNATURE", other[2]));
        assertEquals(Arrays.asList("googlePlayStoreOnPurchaseFinished(army, -2, , )"), NativeGame.calls());
    }

    @Test
    public void consumingAfterAQueryGivesTheItemBack() throws Exception {
        open();
        store.own("gold", "inapp", "PAYLOAD", KEYS.getPrivate());
        // The query runs before the consume; once the consume reports 0, a fresh query lists no
        // owned SKU.
        MobileLib.googlePlayStore_queryPurchases();
        Harness.awaitHeard("googlePlayStoreOnQueryFinished(0, 1)");
        MobileLib.googlePlayStore_comsumeSku("gold");
        Harness.awaitHeard("googlePlayStoreOnConsumeFinished(gold, 0)");

        NativeGame.clear();
        MobileLib.googlePlayStore_queryPurchases();
        Harness.awaitHeard("googlePlayStoreOnQueryFinished(0, 1)");
        assertEquals(Arrays.asList("googlePlayStoreOnQueryFinished(0, 1)"), NativeGame.calls());
    }
}
