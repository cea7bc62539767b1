/*
 * Checks the radio service's playback through its static entry points and its me instance, on a
 * launched app so the service is running. Robolectric's media player shadow is given the stream
 * URL's info up front, or an IOException for the down URL, so playback behaves as for a stream
 * without any network. Each test ends with quitting, which releases the player and stops the
 * service.
 */
package uk.co.welbenor.respectradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.MediaPlayer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class radioserviceTest {
    /**
     * Neither URL is fetched; the shadow answers for each from what setUp or a test registered.
     */
    private static final String URL = "http://127.0.0.1/stream.mp3";
    private static final String DOWN = "http://127.0.0.1/down.mp3";

    @Before
    public void setUp() throws Exception {
        // 60000 ms of media with zero preparation delay, so prepare completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        StartApp.launch();
    }

    @After
    public void tearDown() {
        radioservice.quitting();
    }

    @Test
    public void start_shows_the_foreground_notification_and_updates_replace_it() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("channel_radioplaying_1"));
        // Before any track is known, the foreground notification shows the waiting text.
        Notification notification = shadowOf(radioservice.me).getLastForegroundNotification();
        assertEquals("Getting playing track", shadowOf(notification).getContentTitle());
        assertEquals("Please wait.", shadowOf(notification).getContentText());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());

        radioservice.update_song_playing("Song", "Artist");
        // The update reuses foreground id 1, so the song replaces the waiting notification instead
        // of adding one.
        assertEquals(1, shadowOf(radioservice.me).getLastForegroundNotificationId());
        assertEquals("Song", shadowOf(shadowOf(radioservice.me).getLastForegroundNotification()).getContentTitle());
    }

    @Test
    public void change_playing_plays_and_stops_the_url_and_quitting_ends_the_service() {
        // A 0 before any play leaves mediaPlayer null.
        radioservice.change_playing(0, URL);
        assertNull(radioservice.mediaPlayer);

        // A 1 makes a player on the URL that is already playing when the call returns.
        radioservice.change_playing(1, URL);
        MediaPlayer player = radioservice.mediaPlayer;
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(URL), shadowOf(player).getDataSource());
        // Stopping keeps the player object; only quitting releases it, leaving it in state END,
        // and clears the field.
        radioservice.change_playing(0, URL);
        assertFalse(player.isPlaying());

        radioservice.quitting();
        assertNull(radioservice.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(radioservice.me).isStoppedBySelf());
    }

    @Test
    public void unreachable_stream_leaves_no_player_in_the_way_of_the_next_play() throws Exception {
        // Setting DOWN as the data source throws, so the first play fails; the second play must
        // still start.
        ShadowMediaPlayer.addException(DataSource.toDataSource(DOWN), new IOException("network down"));
        radioservice.change_playing(1, DOWN);
        radioservice.change_playing(1, URL);
        assertTrue(radioservice.mediaPlayer.isPlaying());
    }

    @Test
    public void player_error_plays_the_same_url_on_a_new_player_off_the_main_thread() throws Exception {
        radioservice.change_playing(1, URL);
        MediaPlayer failed = radioservice.mediaPlayer;
        Thread[] reconnecting = new Thread[1];
        // The create listener records which thread each new player is made on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> reconnecting[0] = Thread.currentThread());
        // onError is called directly, then the loop waits up to about a second for a new player
        // that is playing.
        radioservice.me.onError(failed, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        for (int i = 0; i < 100 && (radioservice.mediaPlayer == null || !radioservice.mediaPlayer.isPlaying()); i++) {
            Thread.sleep(10);
        }

        // The new player was made off the test thread and plays the same URL.
        assertNotSame(Thread.currentThread(), reconnecting[0]);
        assertNotSame(failed, radioservice.mediaPlayer);
        assertTrue(radioservice.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(URL), shadowOf(radioservice.mediaPlayer).getDataSource());
    }
}
