/*
 * Forwards each Android lifecycle step and key event to one PISDVIEW created in onCreate, after
 * the superclass call, and starts radioservice so that the service handles playback. A thread
 * running the native RADIOBackgroundThread is built in onCreate, started from onStop when not
 * alive, and ended through the native stop call in onDestroy.
 */
package uk.co.welbenor.respectradio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import uk.co.welbenor.java.PISDVIEW;
import uk.co.welbenor.java.RATING;

/** Main activity.
 *
 * It handles lifecycle callbacks for Android and passes them to the PISDVIEW view.
 *
 */
public class pisdactivity extends Activity {

    private PISDVIEW pisd_view;
    /**
     * Static, so one thread reference is shared by every instance of this activity in the process.
     */
    private static Thread background_thread;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // permissions and grantResults are parallel arrays; a result of 0 is PERMISSION_GRANTED
        // and -1 is PERMISSION_DENIED, and results are only logged.
        for(int i=0;i < permissions.length;i++) {
            Log.i("PISDLtd","Permission " + permissions[i] + " result " + grantResults[i]);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pisd_view = new PISDVIEW(this,1,null,null);

        RATING.enable_rating_prompt( 1209600000 , 5,
                "Bognor Radio Respect",
                "market://details?id=uk.co.welbenor.respectradio"
                , null,null);

        startService(new Intent(this,radioservice.class));

        // The thread is only created here; onStop starts it.
        background_thread = new Thread(
                new Runnable(){
                    public void run(){
                        RADIOBackgroundThread();
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        pisd_view.Start();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        pisd_view.Restart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pisd_view.Resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pisd_view.Pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        pisd_view.Stop();
        if (!background_thread.isAlive())
            background_thread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pisd_view.Destroy();
        pisd_view = null;
        // The native loop is told to stop before the thread reference is dropped.
        RADIOBackgroundThreadStop();
        background_thread = null;
    }

    @Override
    public boolean onKeyDown(int key_code,KeyEvent key_event) {
        // Returning false leaves the key to default handling, such as the back button.
        return pisd_view.KeyDown(key_code,key_event.getUnicodeChar());
    }

    @Override
    public boolean onKeyUp(int key_code,KeyEvent key_event) {
        return pisd_view.KeyUp(key_code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        pisd_view.onActivityResult(requestCode, resultCode, data);
    }

    private native void RADIOBackgroundThread();
    private native void RADIOBackgroundThreadStop();
}
