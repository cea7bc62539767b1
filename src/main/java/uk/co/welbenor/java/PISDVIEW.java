package uk.co.welbenor.java;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceView;

/**
 * The app's screen: a surface the native engine draws into. It loads the engine, hands it the
 * activity's lifecycle and keys, and polls the first-run data manager until the data is ready.
 */
public class PISDVIEW extends SurfaceView
{
    /**
     * Loading in the static block means the native methods are bound before any instance exists; a
     * missing library fails the class load itself.
     */
    static
    {
        System.loadLibrary("pisdengine");
    }

    private Activity my_activity;
    private int version;
    private boolean rating_checked=false;

    private PISDIAP iap;
    private PISDSCAN scan;
    // Exactly one of the two managers is made: the OBB one when a Play key is given.
    private PISDTARMANAGER tar_manager;
    private PISDOBBMANAGER obb_manager;

    private final Runnable poll_data=new Runnable()
    {
        @Override
        public void run()
        {
            poll_data_manager();
        }
    };

    private native void PISDStart();
    private native void PISDRestart();
    private native void PISDResume();
    private native void PISDStop();
    private native void PISDDestroy();
    private native boolean PISDKeyDown(int key_code, int unicode);
    private native boolean PISDKeyUp(int key_code);
    private native void PISDDataReady();

    public PISDVIEW(Activity activity, int version, String download_url, String google_play_key)
    {
        super(activity);
        my_activity=activity;
        this.version=version;
        // The view becomes the activity's whole content; pisdactivityTest finds it as the first
        // child of the content frame.
        activity.setContentView(this);

        iap=new PISDIAP(activity);
        scan=new PISDSCAN(activity);
        if (google_play_key!=null) obb_manager=new PISDOBBMANAGER(activity, version, google_play_key);
        else tar_manager=new PISDTARMANAGER(activity, version, download_url);
        // The first poll runs from the UI queue after the constructor returns, not inside it.
        post(poll_data);
    }

    // Runs on the UI thread until the data is ready. The poll that finds it ready still calls
    // Process once, which closes the feedback dialog. An error keeps polling, so the feedback
    // dialog gets the error message; its Close button ends the app.
    private void poll_data_manager()
    {
        boolean ready;
        if (obb_manager!=null)
        {
            // Status is read before Process, so a finish reached during this Process is acted on
            // at the next poll, 100 ms later.
            ready=PISDOBBMANAGER.status==PISDOBBMANAGER.STATUS_finished;
            obb_manager.Process();
        }
        else
        {
            ready=PISDTARMANAGER.status==PISDTARMANAGER.STATUS_finished;
            tar_manager.Process();
            // Older data folders are removed only once this version's data is in place, e.g.
            // TarData_v0 goes when TarData_v1 is ready.
            if (ready) tar_manager.remove_old_data(version);
        }
        if (ready) PISDDataReady();
        else postDelayed(poll_data, 100);
    }

    public void Start()
    {
        PISDStart();
        // Start runs on every onStart; the flag limits the rating check to once per view.
        if (!rating_checked)
        {
            rating_checked=true;
            String installer=my_activity.getPackageManager().getInstallerPackageName(my_activity.getPackageName());
            // A null installer makes both equals calls false, so neither store is passed as true.
            RATING.check_for_prompt(my_activity, "com.android.vending".equals(installer), "com.amazon.venezia".equals(installer));
        }
    }

    public void Restart()
    {
        PISDRestart();
    }

    public void Resume()
    {
        PISDResume();
        // Exactly one manager is non-null, so the else branch always has a tar manager.
        if (obb_manager!=null) obb_manager.on_resume();
        else tar_manager.on_resume();
    }

    // The engine is paused from PISDSuspendingService's worker thread, not from the UI thread.
    public void Pause()
    {
        my_activity.startService(new Intent(my_activity, PISDSuspendingService.class));
    }

    public void Stop()
    {
        PISDStop();
        if (obb_manager!=null) obb_manager.on_stop();
        else tar_manager.on_stop();
    }

    public void Destroy()
    {
        // The pending poll is removed first so no queued poll reaches the managers or the engine
        // after they are torn down; the engine is destroyed last.
        removeCallbacks(poll_data);
        iap.Destroy();
        scan.Destroy();
        if (obb_manager!=null) obb_manager.unmount();
        else tar_manager.unmount();
        PISDDestroy();
    }

    public boolean KeyDown(int key_code, int unicode)
    {
        return PISDKeyDown(key_code, unicode);
    }

    public boolean KeyUp(int key_code)
    {
        return PISDKeyUp(key_code);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes are ignored.
        if (requestCode==PISDSCAN.SCAN_REQUEST_CODE) scan.onActivityResult(resultCode, data);
        else if (requestCode==PISDIAP.IAP_REQUEST_CODE) iap.onActivityResult(resultCode, data);
    }
}
