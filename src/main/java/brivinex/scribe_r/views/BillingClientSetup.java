package brivinex.scribe_r.views;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

/**
 * DESCRIPTION:
 * Holds the app's billing client. The client is built for the listener that asks for it; when a
 * new listener asks (a new MainActivity), the old client is ended and a new one is built, so
 * purchase updates always reach the screen that is shown.
 */
public class BillingClientSetup {

    private static BillingClient instance;
    private static PurchasesUpdatedListener instanceListener;

    public static BillingClient getInstance(Context context, PurchasesUpdatedListener listener) {
        if (instance == null || instanceListener != listener) {
            if (instance != null) {
                instance.endConnection();
            }
            instance = setupBillingClient(context, listener);
            instanceListener = listener;
        }
        return instance;
    }

    private static BillingClient setupBillingClient(Context context, PurchasesUpdatedListener listener) {
        return BillingClient.newBuilder(context)
                .setListener(listener)
                .enablePendingPurchases()
                .build();
    }
}
