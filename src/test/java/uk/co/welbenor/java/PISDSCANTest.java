/*
 * Checks the scan bridge on a launched app: the intent sent for each mode, the store offer when no
 * activity can take that intent, and how activity results are routed by request code. Each test
 * launches through StartApp, drives PISDSCAN or pisdactivity.onActivityResult, then reads what
 * Robolectric recorded: started activities, the latest alert dialog or log lines under the PISDLtd
 * tag.
 */
package uk.co.welbenor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import uk.co.welbenor.respectradio.StartApp;
import uk.co.welbenor.respectradio.pisdactivity;

@RunWith(RobolectricTestRunner.class)
public class PISDSCANTest {

    @Test
    public void scan_asks_the_scanner_for_qr_codes_or_products() throws Exception {
        ActivityController<pisdactivity> app = StartApp.launch();
        // Both modes run on one launch, and each pass takes the next recorded intent, so the
        // intents are read in the order they were sent.
        for (boolean qr : new boolean[] {true, false}) {
            PISDSCAN.scan(qr);
            ShadowActivity.IntentForResult sent = shadowOf(app.get()).getNextStartedActivityForResult();
            assertEquals("com.google.zxing.client.android.SCAN", sent.intent.getAction());
            assertEquals(qr ? "QR_CODE_MODE" : "PRODUCT_MODE", sent.intent.getStringExtra("SCAN_MODE"));
            assertEquals(PISDSCAN.SCAN_REQUEST_CODE, sent.requestCode);
        }
        StartApp.close(app);
    }

    @Test
    public void no_scanner_offers_the_store_search() throws Exception {
        ActivityController<pisdactivity> app = StartApp.launch();
        // With activity checking on, an intent that nothing resolves makes startActivity throw
        // ActivityNotFoundException, as on a device without a scanner.
        shadowOf(app.get().getApplication()).checkActivities(true);
        PISDSCAN.scan(true);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Scanner Found", shadowOf(dialog).getTitle().toString());
        // Checking goes off before the click so the store-search intent is recorded instead of
        // failing the same way.
        shadowOf(app.get().getApplication()).checkActivities(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle_and_wait();
        assertEquals("market://search?q=pname:com.google.zxing.client.android",
                shadowOf(app.get()).getNextStartedActivity().getDataString());

        // the engine calls scan from its own thread, so the intent is sent later on the UI thread
        shadowOf(app.get().getApplication()).checkActivities(true);
        Thread engine = new Thread(() -> PISDSCAN.scan(false));
        engine.start();
        engine.join();
        StartApp.idle_and_wait();
        // A new dialog, not the first one again, shows the off-thread call did reach the UI thread
        // and failed there in turn.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("No Scanner Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        StartApp.close(app);
    }

    @Test
    public void activity_results_go_by_request_code_and_only_a_good_scan_reaches_the_engine() throws Exception {
        ActivityController<pisdactivity> app = StartApp.launch();
        // One scan-shaped intent serves all three calls, so only the request and result codes
        // differ.
        Intent scanned = new Intent().putExtra("SCAN_RESULT_FORMAT", "QR_CODE").putExtra("SCAN_RESULT", "respect");
        // The purchase code with scan data, and a cancelled scan with null data, must neither
        // throw nor log a scan.
        app.get().onActivityResult(PISDIAP.IAP_REQUEST_CODE, Activity.RESULT_OK, scanned);
        app.get().onActivityResult(PISDSCAN.SCAN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertFalse(scan_logged());

        app.get().onActivityResult(PISDSCAN.SCAN_REQUEST_CODE, Activity.RESULT_OK, scanned);
        assertTrue(ShadowLog.getLogsForTag("PISDLtd").stream().anyMatch(log -> log.msg.equals("Scan Results: QR_CODE - respect")));
        StartApp.close(app);
    }

    /**
     * Matches on the prefix alone, so any scan log counts, whatever format or text follows.
     */
    private static boolean scan_logged() {
        return ShadowLog.getLogsForTag("PISDLtd").stream().anyMatch(log -> log.msg.startsWith("Scan Results"));
    }
}
