/*
 * Plays a radio stream from a started foreground service: onStartCommand creates the notification
 * channel and a placeholder notification, and static methods let other code start or stop
 * playback, change the notification text or shut down. The one MediaPlayer, its URL and the
 * running service instance are static fields shared by those methods. On a player error, onError
 * discards the player and replays the last URL on a new thread.
 */
package uk.co.welbenor.respectradio;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

public class radioservice extends IntentService implements MediaPlayer.OnErrorListener
{
    /**
     * When false, or below Android O, no channel is created and startForeground is never called.
     */
    static boolean SHOW_NOTIFICATIONS = true;
    static String mChannelId = "channel_radioplaying_1";

    static MediaPlayer mediaPlayer;
    /**
     * Set by the constructor; the static methods reach the running service through it, and
     * quitting and update_song_playing skip the service call while it is null.
     */
    static radioservice me;
    /**
     * Recorded only when a new player is created, so it holds the URL given to the current player,
     * which onError replays.
     */
    static String playing_url;

    public radioservice()
    {
        super("RadioRespectService");
        Log.i("PISDLtd","*** RadioService: radioservice()");

        me = this;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Log.i("PISDLtd", "*** RadioService: onHandleIntent()");
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startid){
        Log.i("PISDLtd", "*** RadioService: onStartCommand()");

        if ((SHOW_NOTIFICATIONS) && ((Build.VERSION.SDK_INT>= Build.VERSION_CODES.O))) {
            Log.i("PISDLtd", "*** RadioService: creating notification channel");

            NotificationChannel channel = new NotificationChannel(mChannelId, "Bognor Radio Respect", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Bognor Radio Respect playing information");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        update_notification("Getting playing track", "Please wait.");

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    public void update_notification(String songName,String info )
    {
        if ((SHOW_NOTIFICATIONS) && ((Build.VERSION.SDK_INT>= Build.VERSION_CODES.O))) {
            Log.i("PISDLtd", "*** RadioService: update_notification( " + songName + ", " + info + " )");

            Context c = getApplicationContext();
            Intent intent = new Intent(c, pisdactivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // FLAG_CANCEL_CURRENT replaces the previous pending intent on every update; CLEAR_TOP
            // and SINGLE_TOP make a tap reopen the existing activity rather than stack a new one.
            PendingIntent pending = PendingIntent.getActivity(c, 0, intent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

            Notification.Builder builder = new Notification.Builder(c, mChannelId);

            builder.setContentTitle(songName);
            builder.setContentText(info);
            builder.setContentIntent(pending);

            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher));

            // Reusing notification ID 1 makes each call replace the same notification.
            startForeground(1, builder.build());
        }
    }

    public static void change_playing(int playing,String url)
    {
        Log.i("PISDLtd", "*** RadioService: change_playing()");

        // A stop request with no player does nothing. Example: change_playing(1, url) with no
        // player creates one for url, then prepares and starts it; change_playing(0, "")
        // afterwards only stops it, and the url argument is ignored whenever a player already
        // exists.
        if ((playing!=0) | (mediaPlayer!=null)) {
            try {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();

                    mediaPlayer.setOnErrorListener(me);
                    mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    mediaPlayer.setDataSource(url);
                    playing_url = url;
                }

                if ((playing != 0) && (!mediaPlayer.isPlaying())) { // 'if' needed at start. Called from quitting
                    // prepare() blocks the calling thread until the stream is ready; after stop()
                    // the player must be prepared again before start(), which this path does.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }

                if ((playing == 0) && (mediaPlayer.isPlaying()))
                    mediaPlayer.stop();
            }
            catch(Exception e) {
                Log.i("PISDLtd", "*** RadioService: Exception "+e);
                // a player that failed is not reused; the next request makes a new one
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    public static void quitting() {
        Log.i("PISDLtd", "*** RadioService: quitting()");
        change_playing(0,"");

        if (mediaPlayer!=null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;

        if (me!=null)
            me.stopSelf();
    }

    public static void update_song_playing(String songName,String info )
    {
            Log.i("PISDLtd", "*** RadioService: update_song_playing( " + songName + ", " + info + " )");
            if (me!=null)
                me.update_notification(songName,info);
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not call its completion
     * listener.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i("PISDLtd", "*** RadioService: MeddiaPlayer error(" + what + "," + extra + ")");
        mp.reset();
        if (me!=null) {
            // reset() leaves the player without a data source; replace it so playback can restart
            mp.release();
            if (mp == mediaPlayer)
                mediaPlayer = null;
            // This callback runs on the main looper, so the blocking prepare() runs on a thread of its own.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    change_playing(1,playing_url);
                }
            }).start();
        }
        return true;
    }
}
