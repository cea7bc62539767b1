/*
 * Runs the first-run data setup with no Play key, so PISDTARMANAGER is the manager in use, working
 * in the activity's external files folder. It covers extracting the embedded tar, asking and then
 * downloading version 2 from a local HTTP server, finishing with no data when there is neither tar
 * nor URL, and ending in the feedback dialog's error text for a bad tar or a failed download. One
 * test gives a Play key to show the OBB manager taking over. Results are read from the static
 * status and data_path, the files on disk and the latest alert dialog.
 */
package uk.co.welbenor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import uk.co.welbenor.respectradio.R;
import uk.co.welbenor.respectradio.StartApp;

@RunWith(RobolectricTestRunner.class)
public class PISDTARMANAGERTest {
    /**
     * A plain Activity hosts the views these tests build; files is its external files folder,
     * where the versioned data folders and the cached tar live.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final File files = activity.getExternalFilesDir(null);
    private HttpServer server;

    @After
    public void tearDown() {
        // the dialogs are static and made once per process; each test stands for a fresh process
        ReflectionHelpers.setStaticField(PISDTARMANAGER.class, "download_dialog", null);
        ReflectionHelpers.setStaticField(PISDTARMANAGER.class, "feedback_dialog", null);
        // server is only set by serve, so a test that downloads nothing has no server to stop.
        if (server != null) server.stop(0);
    }

    @Test
    public void first_start_extracts_embedded_data_and_second_start_skips_it() throws Exception {
        // An older version's leftover folder: after the first launch TarData_v1 must be the only
        // entry in files.
        new File(files, "TarData_v0").mkdirs();
        StartApp.close(StartApp.launch());

        assertEquals(new File(files, "TarData_v1").getPath(), PISDTARMANAGER.data_path);
        assertEquals("Bognor Radio Respect\nfirst-run data, version 1\n",
                new String(Files.readAllBytes(new File(files, "TarData_v1/station.txt").toPath())));
        assertEquals(Arrays.asList("TarData_v1"), Arrays.asList(files.list()));

        // Logs are cleared so only the second launch's messages decide that the folder is found
        // and no copy starts.
        ShadowLog.clear();
        StartApp.close(StartApp.launch());
        assertTrue(logged("TAR: found valid dir data location"));
        assertFalse(logged("TAR: Starting copy..."));
    }

    @Test
    public void missing_resource_asks_then_downloads_and_extracts() throws Exception {
        // The embedded tar is served as the download, so the version 2 folder should hold the same
        // station.txt.
        byte[] tar = activity.getResources().openRawResource(R.raw.uk_co_welbenor_respectradio_v1_prf).readAllBytes();
        new PISDVIEW(activity, 2, serve(tar) + "/data.tar", null);
        StartApp.idle_and_wait();

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm Data Download", shadowOf(confirm).getTitle().toString());
        // Back must not dismiss the confirmation; only its positive button starts the download.
        confirm.onBackPressed();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Up to 100 rounds of idling the looper by 100 ms and sleeping 50 ms, stopping once status
        // is STATUS_finished.
        StartApp.wait_for_data();

        assertEquals(new File(files, "TarData_v2").getPath(), PISDTARMANAGER.data_path);
        assertTrue(new File(files, "TarData_v2/station.txt").exists());
    }

    @Test
    public void no_resource_and_no_url_finishes_without_data() throws Exception {
        // data_path is static and may hold a path from an earlier test in this process, so it is
        // cleared to show this run sets none.
        PISDTARMANAGER.data_path = null;
        new PISDVIEW(activity, 2, null, null);
        StartApp.idle_and_wait();
        // Reaching STATUS_finished without data still lets PISDVIEW's poll end and report the data
        // as ready.
        assertEquals(PISDTARMANAGER.STATUS_finished, PISDTARMANAGER.status);
        assertEquals(null, PISDTARMANAGER.data_path);
    }

    @Test
    public void corrupt_cached_tar_ends_in_extracting_error() throws Exception {
        // a cached copy as long as the embedded tar is taken as it, and goes straight to extraction
        byte[] not_a_tar = new byte[activity.getResources().openRawResource(R.raw.uk_co_welbenor_respectradio_v1_prf).available()];
        // The cached file has the embedded tar's length, so only its content, not its size, marks
        // it as bad.
        Arrays.fill(not_a_tar, (byte) 'x');
        Files.write(new File(files, "uk_co_welbenor_respectradio_v1_prf").toPath(), not_a_tar);
        // No idle here, since feedback_shows idles the looper itself while waiting for the error.
        new PISDVIEW(activity, 1, null, null);

        assertTrue(feedback_shows("Extracting error"));
        // A failed extraction leaves no versioned folder behind.
        assertFalse(new File(files, "TarData_v1").exists());
    }

    @Test
    public void failed_download_ends_in_downloading_error() throws Exception {
        // serve answers only /data.tar, so /missing.tar gets a 404 and the empty body is never
        // sent.
        new PISDVIEW(activity, 2, serve(new byte[0]) + "/missing.tar", null);
        StartApp.idle_and_wait();
        // Accepts the download confirmation, which starts the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(feedback_shows("Downloading error"));
    }

    @Test
    public void play_key_hands_setup_to_obb_manager() throws Exception {
        // Any non-null key makes PISDVIEW create only the OBB manager, so no TarData_v1 folder
        // appears.
        new PISDVIEW(activity, 1, null, "play key");
        StartApp.idle_and_wait();
        assertEquals(PISDOBBMANAGER.STATUS_finished, PISDOBBMANAGER.status);
        assertFalse(new File(files, "TarData_v1").exists());
    }

    /** Serves the bytes at /data.tar on 127.0.0.1; any other path answers 404. */
    private String serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which the returned base URL then carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data.tar", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Returns true only when a showing dialog's message starts with the text and status is
     * STATUS_error_exit_app as well; it is false if 100 polls pass without that message.
     */
    private boolean feedback_shows(String message) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            StartApp.idle_and_wait();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null message into text, so startsWith never throws.
            if (dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).startsWith(message)) {
                return PISDTARMANAGER.status == PISDTARMANAGER.STATUS_error_exit_app;
            }
        }
        return false;
    }

    /**
     * Matches by prefix, so any text after the phrase still counts.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("PISDLtd").stream().anyMatch(log -> log.msg.startsWith(message));
    }
}
