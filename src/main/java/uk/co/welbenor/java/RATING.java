/*
 * Decides on each launch whether to show a rating prompt, using counters kept in the rating
 * SharedPreferences file. enable_rating_prompt stores the thresholds and store links in static
 * fields. check_for_prompt then counts the launch, records the first launch time and store origin,
 * and calls show_prompt once both the launch count and elapsed time thresholds are met. The rate
 * and decline buttons set a finished flag that stops every later check, while Remind me later
 * leaves the counters untouched.
 */
package uk.co.welbenor.java;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RATING {

    /**
     * With the default empty title, check_for_prompt returns early, so prompting stays off until
     * enable_rating_prompt is given a non-empty title.
     */
    static private int rating_min_time_ms=0;
    static private int rating_min_launches=0;
    static private String rating_app_title="";
    static private String rating_googleplay_uri="";
    static private String rating_amazon_uri="";
    static private String rating_amazon_url="";


    public static void enable_rating_prompt(int min_time_ms, int min_launches, String app_title, String googleplay_uri, String amazon_uri, String amazon_url)
    {
        rating_min_time_ms=min_time_ms;
        rating_min_launches=min_launches;
        rating_app_title=app_title;
        rating_googleplay_uri=googleplay_uri;
        rating_amazon_uri=amazon_uri;
        rating_amazon_url=amazon_url;
    }


    public static void check_for_prompt(final Context context, boolean from_google, boolean from_amazon)
    {

        // Launches are not counted for installs from neither store.
        if ((from_google==false) && (from_amazon==false))
        {
            Log.i("PISDLtd", "Rating: Skipped as not installed from Google or Amazon\n");
            return;
        }

        if ("".equals(rating_app_title))
        {
            return;
        }else
            Log.i("PISDLtd", "Rating: Enabled\n");


        final SharedPreferences prefs = context.getSharedPreferences("rating",Context.MODE_PRIVATE);
        if (prefs.getBoolean("finished",false))
        {
            Log.i("PISDLtd", "Rating: Finished\n");
            return;// rating process already complete
        }

        final SharedPreferences.Editor editor = prefs.edit();
        // With min_launches 5, the fifth counted launch gives a count of 5, which qualifies.
        long launch_count = prefs.getLong("launch_count",0) + 1;
        editor.putLong("launch_count", launch_count);
        long first_launch = prefs.getLong("first_launch", 0);



        // A stored 0 means no first launch is on record; the store origin is stored only then, so
        // from_amazon on later launches is ignored.
        if (first_launch==0)
        {
            // first run-time, no prior records
            first_launch = System.currentTimeMillis();
            editor.putLong("first_launch", first_launch);
            editor.putBoolean("amazon", from_amazon);

        }
        // Counters are committed before the decision, so they persist even when no prompt is
        // shown.
        editor.commit();

        if (launch_count >= rating_min_launches)
        {
            // first_launch and rating_min_time_ms are both in milliseconds.
            if (System.currentTimeMillis() > first_launch + rating_min_time_ms)
            {
                boolean is_amazon=prefs.getBoolean("amazon",false);
                // The editor is passed on so the buttons can record the finished flag.
                show_prompt(context,editor,is_amazon);
            } else Log.i("PISDLtd", "Rating: Not yet...not long enough\n");
        } else Log.i("PISDLtd", "Rating: Not yet...too few launches\n");

    }

    private static void show_prompt(final Context context, final SharedPreferences.Editor editor, final boolean amazon)
    {
        Log.i("PISDLtd", "Rating: Its time!\n");
        final Dialog dialog = new Dialog(context);
        dialog.setTitle("Please Rate "+rating_app_title);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(context);
        tv.setText("If you enjoy playing "+rating_app_title+", please take a moment to rate it. Thanks for your support!");
        // setWidth takes pixels, so the text width does not scale with screen density.
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button b1 = new Button(context);
        b1.setText("Rate "+rating_app_title);
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The finished flag is committed before the store is opened, so the prompt does
                // not return even if opening the store fails.
                editor.putBoolean("finished", true);
                editor.commit();

                if (amazon)
                {
                    try
                    {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(rating_amazon_uri));
                        // FLAG_ACTIVITY_NEW_TASK allows starting the activity from a context that
                        // is not an Activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);

                    } catch (ActivityNotFoundException e)
                    {
                        // no app for the store uri, fall back to the web url
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(rating_amazon_url));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }

                } else
                {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(rating_googleplay_uri)));
                }
                if (dialog.isShowing())
                    dialog.dismiss();
            }
            });
        ll.addView(b1);

        Button b2 = new Button(context);
        b2.setText("Remind me later");
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only dismisses; the thresholds are still met, so the next qualifying launch
                // shows the prompt again.
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(context);
        b3.setText("No, thanks");
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Declining also sets finished, which stops all later prompts.
                editor.putBoolean("finished", true);
                editor.commit();
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();
    }


}
