package uk.co.welbenor.java;

import android.app.Activity;

public class PISDOBBMANAGER {
    public static final int STATUS_idle = 0;
    public static final int STATUS_downloading = 1;
    public static final int STATUS_copying = 2;
    public static final int STATUS_mounting = 3;
    public static final int STATUS_finished = 4;
    /**
     * Highest status value; callers treat it as the signal to exit the app.
     */
    public static final int STATUS_error_exit_app = 5;
    /** The current status of the OBBManager Process */
    public static int status = STATUS_idle;
    /** The path to the Expansion Files */
    public static String main_obb_path;
    public static String patch_obb_path;
    public static String google_play_key;

    public PISDOBBMANAGER(Activity activity, int version, String google_play_key) {
    }

    /** Called when the activity resumes. */
    public void on_resume() {
    }

    /** Called when the activity stops. */
    public void on_stop() {
    }

    /**
     * Goes straight to STATUS_finished without passing through downloading, copying or mounting,
     * so callers polling status see completion on the first check.
     */
    public void Process(){
        status = STATUS_finished;




    }

    public void unmount() {
    }
}
