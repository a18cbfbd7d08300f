/*
 * Stand-in for the app-store billing service. It answers unpaid: every purchase request fails
 * through onFailed and nothing is purchased. Only a test's own call to setPurchased marks an issue
 * or the media as bought.
 */
package com.dravatix.billing;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class N2GBillingHandler {

    public interface OnPurchaseListener {
        void onSucceed();

        void onFailed();
    }

    public enum Subscription {
        MONTHLY, ANNUAL
    }

    private static N2GBillingHandler instance;

    public static synchronized N2GBillingHandler getInstance() {
        if (instance == null) {
            instance = new N2GBillingHandler();
        }
        return instance;
    }

    private static boolean owned(Context context, String productId) {
        return context.getApplicationContext().getSharedPreferences("billing", Context.MODE_PRIVATE).getBoolean(productId, false);
    }

    /** For tests only: records the product as bought. */
    public void setPurchased(Context context, String productId) {
        context.getApplicationContext().getSharedPreferences("billing", Context.MODE_PRIVATE).edit().putBoolean(productId, true).commit();
    }

    public boolean isPurchased(Context context, String productId) {
        return owned(context, productId);
    }

    public boolean isIssuePurchased(Context context, String issueId) {
        return owned(context, issueId);
    }

    public boolean isMediaPurchased(Context context, String mediaId) {
        return owned(context, mediaId);
    }

    /** Every request is refused: the user is told so and the listener hears onFailed. */
    private static void refuse(Activity activity, OnPurchaseListener listener) {
        Toast.makeText(activity, "Purchases are not available here.", Toast.LENGTH_SHORT).show();
        listener.onFailed();
    }

    public void requestMagazinePurchase(Activity activity, String issueId, OnPurchaseListener listener) {
        refuse(activity, listener);
    }

    public void requestMagazinePurchase(Activity activity, String mediaId, Subscription subscription, OnPurchaseListener listener) {
        refuse(activity, listener);
    }
}
