/*
 * Checks pisdactivity through StartApp's host steps: its content view is a PISDVIEW, it starts the
 * radio service, pausing goes through PISDSuspendingService, and a background thread runs from
 * stop until destroy. It also checks that keys return the engine's answer and that permission
 * results are logged. Robolectric only records startService calls, so started services are read
 * from that record and run by hand.
 */
package uk.co.welbenor.respectradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import uk.co.welbenor.java.PISDSuspendingService;
import uk.co.welbenor.java.PISDVIEW;

@RunWith(RobolectricTestRunner.class)
public class pisdactivityTest {

    @Test
    public void start_shows_the_view_and_starts_the_radio_service() throws Exception {
        pisdactivity activity = Robolectric.buildActivity(pisdactivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof PISDVIEW);
        // The radio service is the first service the activity starts.
        assertEquals(radioservice.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        StartApp.wait_for_data();
    }

    @Test
    public void lifecycle_reaches_the_pause_service_and_runs_the_background_thread_from_stop_to_destroy() throws Exception {
        ActivityController<pisdactivity> app = StartApp.launch();
        app.pause();
        assertEquals(PISDSuspendingService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The service is built and started by hand; the log line comes from its worker thread,
        // hence the 200 ms sleep.
        Robolectric.buildService(PISDSuspendingService.class).create().startCommand(0, 1);
        Thread.sleep(200);
        assertTrue(logged("PISDSuspendingService::onHandleIntent()... Pause request processed by NDK"));

        // Read from a static field by reflection, so the same thread object is followed through
        // stop, restart and destroy.
        Thread background = ReflectionHelpers.getStaticField(pisdactivity.class, "background_thread");
        assertFalse(background.isAlive());
        // Stop starts the thread, a second stop while it runs leaves it alive, and destroy ends it
        // within the 5-second join.
        app.stop();
        assertTrue(background.isAlive());
        app.restart().resume().pause().stop();
        assertTrue(background.isAlive());
        app.destroy();
        background.join(5000);
        assertFalse(background.isAlive());
    }

    @Test
    public void keys_get_the_engine_answer() throws Exception {
        ActivityController<pisdactivity> app = StartApp.launch();
        // Both calls return false: the engine does not take the A key as handled.
        assertFalse(app.get().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(app.get().onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        StartApp.close(app);
    }

    @Test
    public void permission_results_are_logged() throws Exception {
        ActivityController<pisdactivity> app = StartApp.launch();
        // Grant result 0 is PERMISSION_GRANTED; the log line carries the permission name and the
        // raw number.
        app.get().onRequestPermissionsResult(1, new String[] {"android.permission.POST_NOTIFICATIONS"}, new int[] {0});
        assertTrue(logged("Permission android.permission.POST_NOTIFICATIONS result 0"));
        StartApp.close(app);
    }

    static boolean logged(String message) {
        // Needs an exact match, unlike the prefix checks in the other test classes.
        return ShadowLog.getLogsForTag("PISDLtd").stream().anyMatch(log -> log.msg.equals(message));
    }
}
