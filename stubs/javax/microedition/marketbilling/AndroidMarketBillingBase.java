/* Stand-in for the Google Play market billing layer (not served by any registry): just what the project calls. */
package javax.microedition.marketbilling;

/** Brings the billing service up and down for the app. */
public class AndroidMarketBillingBase {
    private static boolean created = false;

    public static synchronized void onCreate() {
        created = true;
    }

    public static synchronized void onDestroy() {
        created = false;
    }

    /** Null until onCreate(), or without a public key. */
    public static synchronized AndroidMarketBilling getAndroidMarketBilling(AndroidMarketBilling.Callback callback) {
        boolean keyed = BillingConsts.amBase64PublicKey != null && BillingConsts.amBase64PublicKey.length() > 0;
        return (created && keyed) ? new AndroidMarketBilling(callback) : null;
    }
}
