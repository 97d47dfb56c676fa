/* Stand-in for the Google Play market billing layer (not served by any registry): just what the project calls. */
package javax.microedition.marketbilling;

public class BillingConsts {
    /** The app's public key; the market answers only once it is set. */
    public static String amBase64PublicKey = null;
}
