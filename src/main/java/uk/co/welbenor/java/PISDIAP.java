/*
 * Bridges in-app purchases between Java and native code: native code receives results through
 * PISDIAPCallback as a response code, two result strings and a signature, and getResponseString
 * turns a billing response code into readable text. The constructor and the lifecycle, purchase,
 * consume and restore methods have empty bodies, so calling them changes no state and triggers no
 * callback. isReadyForUse reports false on every call.
 */
package uk.co.welbenor.java;

import android.app.Activity;
import android.content.Intent;

public class PISDIAP {
    private native void PISDIAPCallback(int response, String notificationResult, String billingResult, String signature);

    /**
     * Request code the host Activity can match in its onActivityResult to route purchase results
     * here; it differs from the scanner's 1002, so the two flows can be told apart.
     */
    public static final int IAP_REQUEST_CODE = 1001;
    private static PISDIAP me;

    public PISDIAP(Activity activity) {
    }

    public void AllowNullCallback() {}



    public void onActivityResult(int resultCode, Intent data) {
    }


    public void Destroy() {
    }




    private static void requestPurchase(final String productID) {
    }

    private static void consumeAllPurchases() {
    }

    /**
     * The body has no other path, so callers checking readiness always see false.
     */
    private static boolean isReadyForUse() {
        return false;
    }

    private static void restorePurchases() {
    }









    /**
     * Maps codes 0 through 8 to fixed descriptions; any other value, negatives included, falls to
     * default, e.g. 9 gives "Response 9 is not known".
     */
    private static String getResponseString(int response) {
        switch (response) {
            case 0:
                return "BILLING_RESPONSE_RESULT_OK - Success";

            case 1:
                return "BILLING_RESPONSE_RESULT_USER_CANCELED - User pressed back or canceled a dialog";

            case 2:
                return "BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE - Network connection is down";

            case 3:
                return "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE - Billing API version is not supported for the type requested";

            case 4:
                return "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE - Requested product is not available for purchase";

            case 5:
                return "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR - Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest";

            case 6:
                return "BILLING_RESPONSE_RESULT_ERROR - Fatal error during the API action";

            case 7:
                return "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED - Failure to purchase since item is already owned";

            case 8:
                return "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED - Failure to consume since item is not owned";

            default:
                return "Response " + response + " is not known";
        }
    }




}
