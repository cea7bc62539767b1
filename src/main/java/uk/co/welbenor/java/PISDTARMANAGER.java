/*
 * Makes sure a versioned data directory exists under the app's external files dir, and fills it
 * from a tar archive when it is missing. Process is polled on the UI thread; each call reads the
 * shared static status, acts on it, and starts worker threads for the copy, download and extract
 * steps, which move status on when they end. The archive comes from a raw resource copied into the
 * external files dir or, when no such resource exists, from a download the user must confirm. A
 * native routine unpacks it into a .tmp directory, which is then renamed into place. Workers write
 * progress text into a volatile field, and Process redraws it in one feedback dialog.
 */
package uk.co.welbenor.java;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PISDTARMANAGER
{

    /**
     * The states in order are idle, check, copy or download, extract, then finished;
     * error_exit_app keeps the feedback dialog up, and its Close button ends the app.
     */
    static public final int STATUS_idle=0;
    static public final int STATUS_check_for_tar=1;

    static public final int STATUS_copy_resource_start=2;
    static public final int STATUS_copy_resource_working=3;

    static public final int STATUS_download_confirm=4;
    static public final int STATUS_download_start=5;
    static public final int STATUS_download_working=6;

    static public final int STATUS_extract_start=7;
    static public final int STATUS_extract_working=8;

    static public final int STATUS_finished=9;
    static public final int STATUS_error_exit_app=10;

    /**
     * Static, so every instance shares one state machine; it is written by Process, by the dialog
     * buttons and by the worker threads.
     */
    static public int status;

    // outputs
    static public String data_path;


    /**
     * Reused by do_copy for each read. The streams and counters below are set up by Process before
     * the copy thread starts, and that thread reads them afterwards.
     */
    private static byte[] copy_buf=new byte[1024];
    private static InputStream copy_input_stream;
    private static FileOutputStream copy_output_stream;
    /**
     * copy_total is the resource size reported by available(); copy_so_far counts bytes written,
     * and the two give the percentage shown.
     */
    private static long copy_total, copy_so_far;
    /**
     * Time of the last dialog redraw in ms; it is reset to 0 when the dialog is built so the first
     * message shows at once.
     */
    private static long feedback_start_time;

    String download_url;
    /**
     * Non-null once built and shown, so later Process calls made while status stays at
     * download_confirm do not open a second dialog.
     */
    private static AlertDialog.Builder download_dialog;
    private static Activity my_activity;

    String data_filename;
    String cached_filename;
    String cached_path;
    String internal_data_path;
    String tar_dest_path;
    private static AlertDialog feedback_dialog=null;
    /**
     * Written by worker threads and read by the UI thread in Process; null means nothing to show
     * yet.
     */
    private static volatile String feedback_msg=null;
    private static volatile String feedback_title=null;

    /**
     * Both return true on success; extraction is given the directory holding the tar, its file
     * name and the destination directory.
     */
    private native boolean PISDExtractTar(String cache_dir, String tar_filename, String to_dir);
    private native boolean PISDDownloadTar(String local_filename, String target_url);

    /**
     * Derives every path from the package name and version; for example, package com.example.app
     * with version 3 gives data_filename com_example_app_v3_prf, which is also the raw resource
     * name looked up later and so cannot keep periods.
     */
    public PISDTARMANAGER(Activity activity, int version, String download_url)
    {

        // Reset so the next Process call starts by checking for the data directory.
        status=STATUS_idle;
        my_activity=activity;
        this.download_url=download_url;

        data_filename=my_activity.getPackageName()+"_v"+version+"_prf";
        //exchange all periods for underscores
        data_filename=data_filename.replace(".","_");

        // The cached tar file sits directly in the external files dir under data_filename.
        cached_path = my_activity.getExternalFilesDir(null).getAbsolutePath();
        cached_filename=cached_path+"/"+data_filename;

        // With version 3 the final directory is TarData_v3, and extraction goes to TarData_v3.tmp,
        // so the final path only appears through the rename after a successful extract.
        internal_data_path=my_activity.getExternalFilesDir(null).getAbsolutePath()+"/TarData_v"+version;
        tar_dest_path = internal_data_path+".tmp";
    }


    //---- no more setup beneath here

    public boolean is_tar_data_present()
    {

    /*
    TARDATA PROCESS
    1) Check for target path
    2) If found, assume valid and init successfully
    3) Look for tar_a_b_c inside the apk. If present proceed to 5
       If not present, proceed to 4
    4) Prompt for web download, if pressed do download and proceed to 5, otherwise init failure
    5) Extract in place to external dir/target path/
    6) delete filename (tar_a_b_c) from cache if it exists
    7) init complete, target path now contains files
    */

        //Step 1+2
        File internal_data_test=new File(internal_data_path);
        // Existence alone counts as valid; the directory's contents are not checked.
        if (internal_data_test.exists())
        {
            Log.i("PISDLtd", "TAR: found valid dir data location, assuming valid ("+internal_data_path+")");
            data_path=internal_data_path;
            status=STATUS_finished;
        }
        else
        {

            Log.i("PISDLtd", "TAR: Data location missing, need to look for tar file..");
            Log.i("PISDLtd", "TAR: Data filename: "+data_filename);
            Log.i("PISDLtd", "TAR: Cached Filename: "+cached_filename);
            Log.i("PISDLtd", "TAR: Internal Path: "+internal_data_path);
            Log.i("PISDLtd", "TAR: Temp Extraction Path: "+tar_dest_path);
            // check_for_tar makes Process look for the archive as a raw resource.
            status=STATUS_check_for_tar;
        }
        // True only when the directory exists; otherwise status is left at check_for_tar.
        return status==STATUS_finished;
    }

    public void on_resume()
    {

    }

    public void on_stop()
    {

    }

    public void unmount()
    {

    }


    /**
     * The status blocks below are separate ifs, not else-ifs, so one call can pass through several
     * states, for example check_for_tar to copy_resource_start to copy_resource_working, and then
     * build the dialog.
     */
    public void Process()
    {
        boolean process_complete=false;

        // The directory is only checked from the idle state; later calls go straight to the state
        // handling.
        if (status==STATUS_idle) if (is_tar_data_present()) process_complete=true;

        if (process_complete==false)
        {
            if (status==STATUS_check_for_tar)
            {
                try
                {
                    //Step 3: look for tar_a_b_c inside apk
                    Log.i("PISDLtd", "TAR: Finding resource id for "+data_filename);
                    // getIdentifier returns 0 when no such resource exists, and openRawResource
                    // then throws NotFoundException, which is caught below to choose the download
                    // path.
                    int resource_id=my_activity.getResources().getIdentifier(data_filename , "raw", my_activity.getPackageName());
                    Log.i("PISDLtd", "TAR: Looking for resource id " + resource_id);
                    copy_input_stream = my_activity.getResources().openRawResource(resource_id);
                    Log.i("PISDLtd", "TAR: found file as a resource");
                    //File is present in APK raw resources, work out size
                    copy_total = 0;
                    try
                    {
                        copy_total = copy_input_stream.available();
                    } catch (IOException e)
                    {
                        Log.i("PISDLtd", "TAR: Input stream unavailable");
                        // This error status skips the size comparison below, so the flow stops here.
                        status=STATUS_error_exit_app;
                        feedback_msg="Unable to access embedded data, please check you have enough space and reinstall the application.";
                    }

                    //see if we have cached version of same length in our private dir
                    File cached_tar_file = new File(cached_filename);
                    // File.length() is 0 for a missing file, so a missing cache never matches a
                    // non-zero resource size.
                    long cached_size = cached_tar_file.length();

                    // Equal sizes are taken as identical content: a 2048-byte resource with a
                    // 2048-byte cache goes straight to extraction, while a cache of 0 bytes
                    // triggers a copy.
                    if (status!=STATUS_error_exit_app) if (copy_total != cached_size)
                    {

                        //different sizes so cannot be a match, assume needs updating
                        Log.i("PISDLtd", "TAR: update needed, wrong size or missing (" + cached_size + " of " + copy_total + ")");
                        //open dest file for writing
                        try
                        {
                            // FileOutputStream truncates any existing cached file before the copy
                            // writes to it.
                            copy_output_stream = new FileOutputStream(cached_tar_file);
                            copy_so_far = 0;
                            status=STATUS_copy_resource_start;
                        } catch (IOException e)
                        {
                            Log.i("PISDLtd", "TAR: Unable to open output stream");
                            status=STATUS_error_exit_app;
                            feedback_msg="Unable to write data, please check you have enough space and reinstall the application.";
                        }

                    }
                    else
                    {
                        // The resource stream is not needed when the cached copy is reused.
                        try { copy_input_stream.close(); } catch (IOException e) { }
                        status=STATUS_extract_start;
                    }


                } catch (Resources.NotFoundException e)
                {
                    Log.i("PISDLtd", "TAR: No TAR as resource, checking for download..");
                    // The download confirmation is handled later in this same call.
                    status=STATUS_download_confirm;
                }
            }

            // Status becomes working before the thread starts, so the thread's loop condition
            // holds and later polls do not start a second copy.
            if (status==STATUS_copy_resource_start)
            {

                feedback_title="Copying Data";
                feedback_msg="...Starting\n";
                status=STATUS_copy_resource_working;
                Log.i("PISDLtd", "TAR: Starting copy...");

                new Thread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            do_copy();
                        }
                    }).start();
            }

            if (status==STATUS_download_confirm)
            {

                // With no URL, Process reports completion without extracting anything, and
                // data_path keeps whatever value it had.
                if (download_url==null)
                {
                    // no valid url
                    Log.i("PISDLtd", "TAR: No valid url, skipping download...");
                    status=STATUS_finished;

                }else
                {
                    // The builder is created and shown only once, and setCancelable(false) keeps back
                    // or a tap outside from closing it. Status changes only when the positive button
                    // sets it to download_start.
                    if (download_dialog==null)
                    {
                        Log.i("PISDLtd", "TAR: Confirming download...");
                        download_dialog = new AlertDialog.Builder(my_activity, AlertDialog.THEME_HOLO_LIGHT);
                        download_dialog.setTitle("Confirm Data Download");
                        download_dialog.setPositiveButton("Download Now", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                status = STATUS_download_start;
                            }
                        });
                        download_dialog.setNegativeButton("Exit", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Exit finishes the activity and ends the process.
                                my_activity.finish();
                                System.exit(0);
                            }
                        });
                        download_dialog.setCancelable(false);
                        download_dialog.setMessage("In order to continue we need to download essential data from our servers. Please ensure you are connected to the internet. We advise you use a Wifi connection otherwise you might be charged by your service provider.");
                        download_dialog.show();
                    }
                }
            }

            // The download thread sets extract_start on success or error_exit_app on failure.
            if (status==STATUS_download_start)
            {
                feedback_title="Downloading Data";
                feedback_msg="...Starting\n";
                status=STATUS_download_working;
                Log.i("PISDLtd", "TAR: Starting download...");

                new Thread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            do_download();
                        }
                    }).start();
            }

            // Reached in the same call when the cached size matched, or on a later poll after the
            // copy or download thread sets extract_start.
            if (status==STATUS_extract_start)
            {
                feedback_title="Extracting Data";
                feedback_msg="...Starting\n";
                status=STATUS_extract_working;
                Log.i("PISDLtd", "TAR: Starting extract...");

                new Thread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            do_extract();
                        }
                    }).start();
            }

            // error_exit_app is included so errors stay on screen with the Close button; idle,
            // check, confirm and finished go to the else branch, which removes the dialog.
            if (status==STATUS_download_start ||
                status==STATUS_download_working ||
                status==STATUS_copy_resource_start ||
                status==STATUS_copy_resource_working ||
                status==STATUS_error_exit_app ||
                status==STATUS_extract_start ||
                status==STATUS_extract_working)
            {

                if (feedback_dialog==null)
                {
                    // The title falls back to Error when no stage has set one yet, for example
                    // when available() fails on the first check.
                    feedback_dialog=new AlertDialog.Builder(my_activity, AlertDialog.THEME_HOLO_LIGHT).create();
                    // The title is set here and again with each message, so each stage shows its own.
                    if (feedback_title==null) feedback_dialog.setTitle("Error");
                    else feedback_dialog.setTitle(feedback_title);
                    // Close finishes the activity and exits the process in any state, including
                    // while a worker is still running.
                    feedback_dialog.setButton("Close", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            my_activity.finish();
                            System.exit(0);
                        }
                    });

                    feedback_start_time=0;

                }

                // Redraws are throttled: after a redraw at t=1000, a poll at 1150 is skipped and
                // one at 1201 redraws. The dialog is hidden and shown again to apply the new text.
                if ((feedback_start_time+200 < System.currentTimeMillis()) && feedback_msg!=null)
                {//no faster than one update every 200ms, no point redrawing more often
                    feedback_dialog.hide();
                    if (feedback_title!=null) feedback_dialog.setTitle(feedback_title);
                    feedback_dialog.setMessage(feedback_msg);
                    feedback_dialog.show();

                    feedback_start_time=System.currentTimeMillis();
                }

            }
            else
            {
                // Nulling the field makes a later stage build a fresh dialog.
                if (feedback_dialog!=null)
                {
                    feedback_dialog.dismiss();
                    feedback_dialog=null;
                }
            }

}
    }

    //----------------------------------------------------------------

    // Removes any previous versions data from external storage
    public void remove_old_data(int version)
    {
        // With version 3, entries TarData_v2 and TarData_v3.tmp start with TarData_v and differ
        // from TarData_v3, so they are deleted; the cached tar name does not have this prefix and
        // is kept.
        File external_files_dir = my_activity.getExternalFilesDir(null);
        String[] dir_list = external_files_dir.list();

        String my_name="TarData_v"+version;// dont delete the one we'll use

        for (int i=0; i<dir_list.length; i++)
        {
            String short_name="";
            // Names of nine characters or fewer keep an empty prefix, so an entry named exactly
            // TarData_v is skipped.
            if (dir_list[i].length()>9) short_name=dir_list[i].substring(0,9);

            if (dir_list[i].equals(my_name))
            {
                Log.i("PISDLtd", "TAR CLEAR-UP: skipping current tar data - " + dir_list[i]);
            }
            else if (short_name.equals("TarData_v")==false)
            {
                Log.i("PISDLtd", "TAR CLEAR-UP: skipping non-tar data - " + dir_list[i]);
            }
            else
            {
                Log.i("PISDLtd", "TAR CLEAR-UP: deleting old tar data - " + dir_list[i]);
                delete_dir(new File(external_files_dir, dir_list[i]));
            }
        }

    }

    /**
     * Runs on a worker thread and reads until end of stream, or until status leaves
     * copy_resource_working. At the end it closes both streams and sets extract_start, which the
     * next Process poll acts on.
     */
    private void do_copy()
    {
        int got_bytes;

        try
        {
            while (status==STATUS_copy_resource_working)
            {
                got_bytes=copy_input_stream.read(copy_buf);
                // read returns -1 at end of stream, which takes the closing branch.
                if (got_bytes>0)
                {
                    copy_output_stream.write(copy_buf,0,got_bytes);
                    copy_so_far+=got_bytes;
                    // For example, 512 of 2048 bytes copied gives 25%. If available() returned 0,
                    // the percentage stays at 0.
                    feedback_msg="Copying initial data,\n\n"+(copy_total>0 ? (copy_so_far*100)/copy_total : 0)+"% complete";
                }else
                {
                    copy_input_stream.close();
                    copy_output_stream.close();
                    status=STATUS_extract_start;
                    feedback_msg="Extracting...";//wont be seen
                    break;
                }

            }
        } catch (IOException e)
        {
            Log.i("PISDLtd", "TAR: Stream access error");
            // Both streams are closed on failure, and any error from closing is ignored.
            try { copy_input_stream.close(); copy_output_stream.close(); } catch (IOException e2) { }
            status=STATUS_error_exit_app;
            feedback_msg="Stream copy error, please check you have enough space and reinstall the application.";
            return;
        }
    }

    /**
     * Runs on a worker thread. It clears any stale .tmp directory, recreates it, has the native
     * routine unpack the cached tar into it, and on success renames it to the final path and sets
     * data_path.
     */
    private void do_extract()
    {
            File tar_dest = new File(tar_dest_path);
            if (tar_dest.exists()) delete_dir(tar_dest);
            tar_dest.mkdir();

            Log.i("PISDLtd", "TAR: Calling native function to do extraction");
            if (PISDExtractTar(cached_path, data_filename, tar_dest_path))
            {
                Log.i("PISDLtd", "TAR: Data extracted, renaming to "+internal_data_path);
                tar_dest.renameTo(new File(internal_data_path));
                data_path=internal_data_path;

                // This dismisses the dialog from the worker thread, unless a small copy finished
                // before the poll that started it made the dialog. The next poll sees the
                // finished status, dismisses it and nulls the field.
                if (feedback_dialog!=null) feedback_dialog.dismiss();
                status=STATUS_finished;

            }else
            {
                Log.i("PISDLtd", "TAR: failed to extract data, must be corrupt");
                status=STATUS_error_exit_app;
                feedback_msg="Extracting error, please check you have enough space and reinstall the application.";

            }

            Log.i("PISDLtd", "TAR: removing tar file, either it exracted or its corrupt");
            File tar_file = new File(cached_filename);
            // The cached tar is deleted whatever the outcome, so a later run with the final
            // directory missing copies or downloads it again.
            tar_file.delete();

            // After a successful rename the .tmp path is gone, so this only removes what a failed
            // extract or a failed rename left behind.
            if (tar_dest.exists())
            {
                Log.i("PISDLtd", "TAR: removing temp extraction folder");
                delete_dir(tar_dest);
            }


    }

    /**
     * Runs on a worker thread; it removes any old cached tar first, then has the native routine
     * write the download to cached_filename.
     */
    private void do_download()
    {

        File cached_tar_file = new File(cached_filename);
        if (cached_tar_file.exists()) delete_dir(cached_tar_file);

        Log.i("PISDLtd", "TAR: Calling native function to do download");
        if (PISDDownloadTar(cached_filename, download_url))
        {
            Log.i("PISDLtd", "TAR: Data downloaded");
            status=STATUS_extract_start;
        }else
        {
            Log.i("PISDLtd", "TAR: failed to download data");
            status=STATUS_error_exit_app;
            feedback_msg="Downloading error, please check you have enough space and you have access to the internet.";
        }

    }


    // Use either on a folder or a file
    private void delete_dir(File file_in)
    {
        // Recurses depth first so each directory is empty by the time it is deleted, since
        // File.delete removes only empty directories.
        if (file_in.isDirectory())
        {
            File list[] = file_in.listFiles();
            for (File f:list)
            {
                delete_dir(f);
            }
        }

        file_in.delete();
    }

    private static void set_feedback_message(String msg)
    {
        feedback_msg=msg;
    }

}
