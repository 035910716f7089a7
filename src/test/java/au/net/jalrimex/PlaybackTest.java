/*
 * Plays radio streams through AudioService and videos through VideoPlayerView and VideoContentView
 * under Robolectric, against the content server rule from ContentListTest. Robolectric's
 * MediaPlayer plays nothing by itself, so mediaAsServed asks the server whether a file exists and
 * registers a matching ShadowMediaPlayer entry. Screens fetch their details through AsyncTask.
 * Several tests swap its executor for a list so the fetches run only when the test decides, which
 * lets them order the screen's service start against the bind, or leave a screen before its
 * details arrive. awaitStartedService picks the screen's start intent off the queue for the test's
 * own service controller.
 */
package au.net.jalrimex;

import static au.net.jalrimex.ContentListTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.VideoView;

import au.net.jalrimex.stubs.ContentServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio and video playback against the content server's replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @ClassRule
    public static final ExternalResource SERVER = ContentListTest.contentServer();

    @Test
    public void radioStationPlaysInTheServiceWithANotificationUntilStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stream is registered as the server serves it, and its address is kept to compare
        // with the player's data source.
        String stream = mediaAsServed("http://localhost:18080/streams/rock.mp3");
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // The shadow of each player created is collected, so the test can check what the service
        // gave the first one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        AudioContentView screen = openStation(service, "8");
        // Playback begins only after the service has had its start command, so the wait polls the
        // service.
        waitFor(() -> service.get().isPlaying());
        assertEquals(DataSource.toDataSource(stream), players.get(0).getDataSource());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification playing = shadowOf(notifications).getAllNotifications().get(0);
        // The playing notification is ongoing, and its content intent reopens the station screen.
        assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(AudioContentView.class.getName(),
                shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
        // The station has no picture, so none is stored for the screen.
        assertNull(MeterUtil.getPreferencesForAppWidgetId(app, 0).getString("current_audio_media_image_url", null));

        // The stream button stops playback, and the notification is removed with it.
        screen.findViewById(R.id.streamButton).performClick();
        assertFalse(service.get().isPlaying());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aacStationFallsBackToTheDecoderAndItsScreenOpensAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // MediaPlayer can't handle the stream, so the service hands it to the AAC decoder.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18080/streams/jazz.aac"),
                new IOException("Prepare failed.: status=0x1"));
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        // Binds to the service connect to this controller's instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.get().onBind(null));
        List<Runnable> fetches = new ArrayList<Runnable>();
        // Fetches are queued in the list instead of running as soon as they are submitted.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        // The station screen is opened twice on the same service, and neither open may end in an
        // alert dialog.
        for (int open = 0; open < 2; open++) {
            // The previous pass's fetches are cleared, so each fetch runs only once.
            fetches.clear();
            Robolectric.buildActivity(AudioContentView.class, media(AudioContentView.class, "9", 1, 1)).setup();
            fetches.forEach(Runnable::run);
            // Each pass's start is delivered with a new start id: 1, then 2.
            service.withIntent(awaitStartedService(app)).startCommand(0, open + 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void stationThatCannotBeReachedGivesTheSameErrorWhenPlayedAgain() throws Exception {
        // Preparing the stream fails as if the connection had been refused.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18080/streams/rock.mp3"),
                new IOException("Connection refused"));
        // As on a device, a player that was not prepared throws when it is started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT));
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        AudioContentView screen = openStation(service, "8");
        // Pending main-thread work is run, so the error dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A network error stopped the stream.", shadowOf(error).getMessage().toString());

        // Back closes the message, and the user plays the station again.
        error.cancel();
        // Playing again must give the same message. The ASSERT behaviour set above makes starting
        // an unprepared player fail the test.
        screen.findViewById(R.id.streamButton).performClick();
        assertEquals("A network error stopped the stream.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void videoPlaysAndPausesFromItsController() throws Exception {
        mediaAsServed("http://localhost:18080/media/42-low.mp4");
        VideoPlayerView video = Robolectric.buildActivity(VideoPlayerView.class, media(VideoPlayerView.class, "42", 2, 2))
                .setup().get();
        // The wait polls until the activity reports playback.
        waitFor(() -> video.isPlaying());

        long now = SystemClock.uptimeMillis();
        // The screen is touched first, before its pause button is clicked.
        video.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        video.findViewById(R.id.pause).performClick();
        assertFalse(video.isPlaying());
    }

    @Test
    public void videoTheServerDoesNotHaveShowsTheError() throws Exception {
        mediaAsServed("http://localhost:18080/media/99-low.mp4");
        VideoPlayerView video = Robolectric.buildActivity(VideoPlayerView.class, media(VideoPlayerView.class, "99", 2, 2))
                .setup().get();
        // The error comes a moment into playback, so the clock moves on while waiting.
        waitFor(() -> {
            // The paused main looper advances 100 ms per poll, so the error that mediaAsServed
            // scheduled at 1 ms into playback gets delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The message joins a general failure sentence with the download reason.
        assertEquals("The video could not be played. The video could not be downloaded.",
                shadowOf(error).getMessage().toString());
        assertTrue(error.isShowing());
        assertFalse(video.isFinishing());

        // Only pressing the dialog's positive button finishes the screen.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isFinishing());
    }

    @Test
    public void leavingAVideoWhileItsDetailsLoadEndsQuietly() throws Exception {
        mediaAsServed("http://localhost:18080/media/42-low.mp4");
        List<Runnable> fetches = new ArrayList<Runnable>();
        // Queued fetches let the screen be left before its details arrive.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        ActivityController<VideoPlayerView> video = Robolectric.buildActivity(VideoPlayerView.class,
                media(VideoPlayerView.class, "42", 2, 2)).setup();
        // The screen is paused and stopped before its fetch runs. The fetch and the work it posts
        // must then finish without throwing.
        video.pause().stop();
        fetches.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingTheRadioOrOlderVideoScreenWhileItsDetailsLoadStartsNothing() throws Exception {
        List<Runnable> fetches = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        // The radio screen is destroyed before its queued fetch runs.
        Robolectric.buildActivity(AudioContentView.class, media(AudioContentView.class, "8", 1, 1))
                .setup().pause().stop().destroy();
        ActivityController<VideoContentView> video = Robolectric.buildActivity(VideoContentView.class,
                media(VideoContentView.class, "42", 2, 2)).setup();
        video.pause().stop();
        fetches.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // Afterwards no service connection is left bound, and the older video screen never set a
        // video URI.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertNull(shadowOf((VideoView) video.get().findViewById(R.id.video)).getVideoURIString());
    }

    @Test
    public void pausingTheOlderVideoScreenWhileItsVideoPreparesEndsQuietly() throws Exception {
        mediaAsServed("http://localhost:18080/media/42-low.mp4");
        ActivityController<VideoContentView> video = Robolectric.buildActivity(VideoContentView.class,
                media(VideoContentView.class, "42", 2, 2)).setup();
        ShadowVideoView view = shadowOf((VideoView) video.get().findViewById(R.id.video));
        // A set URI shows the video has been handed to the VideoView to prepare.
        waitFor(() -> view.getVideoURIString() != null);
        video.pause();
        // The prepared callback is delivered after the pause, as a slow prepare would arrive, and
        // it must not throw.
        view.getOnPreparedListener().onPrepared(new MediaPlayer());
    }

    /**
     * Binds the service as the app does and opens a station's screen on it. The screen's fetch is
     * held until it is on screen, so that the service gets its start before the bind's connection,
     * as on a device.
     */
    private static AudioContentView openStation(ServiceController<AudioService> service, String id) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.get().onBind(null));
        List<Runnable> fetches = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        AudioContentView screen = Robolectric.buildActivity(AudioContentView.class, media(AudioContentView.class, id, 1, 1))
                .setup().get();
        // The held fetches run only after setup, once the screen is up.
        fetches.forEach(Runnable::run);
        // The start the screen asked for is delivered with start id 1.
        service.withIntent(awaitStartedService(app)).startCommand(0, 1);
        return screen;
    }

    /**
     * Builds the extras a media screen reads: the id, a type and a quality number, and widget id
     * 0.
     */
    private static Intent media(Class<?> screen, String id, int type, int quality) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("media_id", id)
                .putExtra("media_type", type).putExtra("media_quality", quality)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    /**
     * Tells Robolectric's MediaPlayer what the replacement serves at url: a ten-second clip, or,
     * for a file it does not have, an I/O error once playback starts.
     */
    private static String mediaAsServed(String url) throws Exception {
        // Any status other than 200 schedules an unknown error with the IO extra at 1 ms of
        // playback.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The media entry gets a 10000 ms duration and no preparation delay.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        if (connection.getResponseCode() != 200) {
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
        connection.disconnect();
        // The entry is keyed by the exact URL, so a player only finds it when given the same
        // string.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return url;
    }

    /**
     * Runs the main looper a task at a time until the screen has asked to start the audio service
     * (the app's own start of the alert scheduler is passed over).
     */
    private static Intent awaitStartedService(Application app) throws InterruptedException {
        // The wait gives up after ten seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Intent started = shadowOf(app).getNextStartedService();
            // Other started services are taken off the queue and passed over.
            if (started != null && started.getComponent().getClassName().equals(AudioService.class.getName())) {
                return started;
            }
            // While the looper is idle, the loop sleeps so background threads can post work.
            // Otherwise it runs one task and checks the queue again.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // The test fails if the screen never asked to start the audio service.
        throw new AssertionError("No service started");
    }
}
