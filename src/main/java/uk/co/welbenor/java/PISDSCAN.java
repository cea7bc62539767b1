/*
 * Launches an external barcode scanner activity and passes a successful result to native code. The
 * constructor stores the Activity in a static field that scan, showDialog and onActivityResult all
 * share, so an instance must exist before scan is called. scan posts a runnable that fires the
 * scan intent with request code 1002. The result reaches native code only when the host passes it
 * to onActivityResult here, which forwards format and contents to PISDSCANCallback. When no app
 * handles the intent, showDialog offers a store search for the scanner package.
 */
package uk.co.welbenor.java;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class PISDSCAN {
    public static final int SCAN_REQUEST_CODE = 1002;

    /**
     * Static, so every new instance overwrites it and all static calls use the most recently
     * supplied Activity.
     */
    private static Activity mActivity;

    public PISDSCAN(Activity activity) {
        mActivity = activity;
    }

    /**
     * True asks the scanner for QR codes only, false for product barcodes. Both paths post to the
     * UI thread because startActivityForResult is an Activity call and scan is static, so it may
     * be called from any thread; a missing scanner is therefore caught inside the posted runnable.
     */
    public static void scan(final boolean qr) {
        try {
            if (qr)
            {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ACTION_SCAN);
                        // QR_CODE_MODE limits the scanner to QR codes; the other branch sends
                        // PRODUCT_MODE instead.
                        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                        try {
                            mActivity.startActivityForResult(intent, SCAN_REQUEST_CODE);
                        } catch (ActivityNotFoundException anfe) {
                            // showDialog already displays the dialog through builder.show, so the
                            // returned dialog needs no further call here.
                            showDialog("No Scanner Found","Download a scanner code activity?", "Yes", "No");
                        }
                    }
                });
            }
            else
            {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ACTION_SCAN);
                        intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
                        try {
                            mActivity.startActivityForResult(intent, SCAN_REQUEST_CODE);
                        } catch (ActivityNotFoundException anfe) {
                            showDialog("No Scanner Found","Download a scanner code activity?", "Yes", "No");
                        }
                    }
                });
            }
        } catch (ActivityNotFoundException anfe) {
            AlertDialog dialog = showDialog("No Scanner Found","Download a scanner code activity?", "Yes", "No");
            dialog.show();
        }
    }

    public void onActivityResult(int resultCode, Intent intent) {
        // Any result code other than RESULT_OK, such as a cancelled scan, sends nothing to native
        // code.
        if (resultCode == Activity.RESULT_OK)
        {
            // Either extra may be absent; the next lines substitute "normal" and "blank", so a
            // result without a format reaches native code as "normal".
            String scanFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
            String scanContents = intent.getStringExtra("SCAN_RESULT");

            // Handle successful scan
            if (scanFormat == null) scanFormat = "normal";
            if (scanContents == null) scanContents = "blank";
            Log.i("PISDLtd", "Scan Results: " + scanFormat + " - " + scanContents);
            // Instance native method, so it runs on whichever object the host calls
            // onActivityResult on.
            PISDSCANCallback(scanFormat, scanContents);
        }
    }

    public void Destroy() {
    }



    private static AlertDialog showDialog(CharSequence title, CharSequence message, CharSequence yesButton, CharSequence noButton)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Searches a market app for the scanner's package name; if nothing handles market
                // URIs the exception is swallowed and the dialog simply closes.
                Uri marketUri = Uri.parse("market://search?q=pname:" + "com.google.zxing.client.android");
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
                try {
                    mActivity.startActivity(marketIntent);
                } catch (ActivityNotFoundException e) { }
            }
        });
        // Does nothing beyond the dialog's default dismissal.
        builder.setNegativeButton(noButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) { }
        });
        return builder.show();
    }

    private native void PISDSCANCallback(String format, String contents);

    /**
     * Must match the action the scanner app handles, otherwise scan falls through to the
     * no-scanner dialog.
     */
    private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

}
