// Stand-in for the store's billing service (the store is a host: not rebuilt). install() puts it
// behind the billing service's intent for the running app. It answers unpaid: nothing is owned and
// nothing is for sale, so a purchase ends with "item unavailable". Only a test's own sell() or
// own() changes that, signing each purchase with the test's own key. The catalogue (sku, item type,
// title, description, price) is filled by the start or a test; an item's listing answers only a
// details query of its type.
// A sale's purchase screen is the BUY_INTENT it answers: its intent carries the store's answer
// (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE), for whoever plays the user to return.
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStore extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    private final Map<String, PrivateKey> forSale = new HashMap<String, PrivateKey>();
    /** sku to {item type, purchase JSON, signature, purchase token} */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private int orders = 0;

    private BillingStore(Context context) {
        this.context = context;
    }

    public static BillingStore install(Application app) {
        BillingStore store = new BillingStore(app);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
        return store;
    }

    public void addItem(String sku, String title, String description, String price) {
        addItem(sku, "inapp", title, description, price);
    }

    public synchronized void addItem(String sku, String type, String title, String description, String price) {
        try {
            catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type)
                    .put("title", title).put("description", description).put("price", price));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Only a test's own call: puts the item on sale, its purchases signed with the key. */
    public synchronized void sell(String sku, PrivateKey key) {
        forSale.put(sku, key);
    }

    /** Only a test's own call: the user owns the item, the purchase signed with the key. */
    public synchronized String[] own(String sku, String type, String payload, PrivateKey key) {
        try {
            int order = ++orders;
            String token = "token-" + order;
            String json = new JSONObject().put("orderId", "GPA.0000-" + order)
                    .put("packageName", context.getPackageName()).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", payload).put("purchaseToken", token).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            String[] purchase = { type, json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP), token };
            owned.put(sku, purchase);
            return purchase;
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku) && catalogue.get(sku).optString("type").equals(type))
                details.add(catalogue.get(sku).toString());
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (owned.containsKey(sku))
            return response(ITEM_ALREADY_OWNED);
        if (!forSale.containsKey(sku))
            return response(ITEM_UNAVAILABLE);
        String[] purchase = own(sku, type, developerPayload, forSale.get(sku));
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase[1])
                .putExtra("INAPP_DATA_SIGNATURE", purchase[2]);
        Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> item : owned.entrySet()) {
            if (item.getValue()[0].equals(type)) {
                skus.add(item.getKey());
                data.add(item.getValue()[1]);
                signatures.add(item.getValue()[2]);
            }
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<String[]> it = owned.values().iterator(); it.hasNext();) {
            String[] purchase = it.next();
            if (purchase[3].equals(purchaseToken)) {
                it.remove();
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
