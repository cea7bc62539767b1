package uk.co.welbenor.respectradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import uk.co.welbenor.java.PISDTARMANAGER;

/**
 * The app's start: Robolectric hosts it as a device would. It launches pisdactivity, runs the
 * services the app starts, lets the first-run data setup run to its end, then closes the app;
 * a second launch finds the data in place. The tests use the same host steps.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Robolectric log output goes to the console.
        ShadowLog.stream = System.out;
        // An older install's data, which the first launch clears up.
        new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "TarData_v0").mkdirs();
        for (int launch = 1; launch <= 2; launch++) {
            System.out.println("HOST: launch " + launch);
            ActivityController<pisdactivity> app = launch();
            // data_path must be set here; new File(null) throws NullPointerException.
            System.out.println("HOST: data in " + PISDTARMANAGER.data_path + ": " + Arrays.toString(new File(PISDTARMANAGER.data_path).list()));
            close(app);
        }
    }

    /** Creates, starts and resumes pisdactivity, runs the services it started and lets its data setup end. */
    public static ActivityController<pisdactivity> launch() throws Exception {
        ActivityController<pisdactivity> app = Robolectric.buildActivity(pisdactivity.class).setup();
        // Runs the services started while creating the activity, such as the radio service.
        run_started_services();
        wait_for_data();
        return app;
    }

    /** Polls as the UI thread would until the data manager has finished and PISDVIEW saw it. */
    public static void wait_for_data() throws InterruptedException {
        // At most 100 rounds of about 150 ms each, about 15 s.
        for (int i = 0; i < 100 && PISDTARMANAGER.status != PISDTARMANAGER.STATUS_finished; i++) {
            idle_and_wait();
        }
        // One more round so the poll that sees finished runs and the view reports the data ready.
        idle_and_wait();
    }

    public static void idle_and_wait() throws InterruptedException {
        // Moves the paused main looper on 100 ms, so a postDelayed of 100 ms runs; the sleep lets
        // worker threads move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
    }

    /** Pauses, stops and destroys the activity, running the services that this starts. */
    public static void close(ActivityController<pisdactivity> app) throws Exception {
        // Pause only starts PISDSuspendingService; it is run before stop and destroy so the engine
        // pauses first.
        app.pause();
        run_started_services();
        app.stop().destroy();
    }

    /** The host's part of startService: creates each started service and hands it its intent. */
    public static void run_started_services() throws Exception {
        Intent intent;
        // Each call takes one intent off the list, so the loop also runs services started by the
        // services it runs.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
        Thread.sleep(100); // an IntentService handles its intent on a worker thread
    }
}
