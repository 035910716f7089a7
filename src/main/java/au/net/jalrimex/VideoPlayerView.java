/*
 * Plays one stream, chosen by the launching intent, on a SurfaceView through a MediaPlayer owned
 * by this activity, with a VideoControllerView for the on-screen controls. Each onResume inflates
 * the layout, registers for surface events, creates a new player and controller, and starts a
 * FetchData task whose result passes a stream Uri to playMedia for asynchronous preparation.
 * onPrepared attaches the controller, which then drives playback through this activity's
 * MediaPlayerControl methods, and starts the player. Buffering events show and hide the loading
 * frame, and completion or OK on an error alert finishes the activity. onPause and onDestroy both
 * release the player through cleanup.
 */
package au.net.jalrimex;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import au.net.jalrimex.data.freezone.ParseAV;
import au.net.jalrimex.main.MeterApplication;
import au.net.jalrimex.util.Omniture;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;

/**
 * Activity that plays A/V content on a SurfaceView.
 */
public class VideoPlayerView extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, VideoControllerView.MediaPlayerControl {

    private static final Logger log = LoggerFactory.getLogger(VideoPlayerView.class);
    /**
     * Set to this in onResume and passed to the tracking object built on the background thread.
     */
    private Activity activity;

    // views
    private MediaPlayer player;
    /**
     * Given this activity as its MediaPlayerControl in onPrepared; set to null in cleanup along
     * with the player.
     */
    private VideoControllerView controller;
    /**
     * Its holder's callbacks connect each new surface to the player in surfaceCreated.
     */
    private SurfaceView videoSurface;
    private LinearLayout loadingFrame;
    /**
     * Updated by onBufferingUpdate and reported to the controller by getBufferPercentage.
     */
    private int bufferPercentage;
    /**
     * Remains INVALID_APPWIDGET_ID unless the intent carries a widget id, and goes with the
     * tracking event.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
    }

    @Override
    protected void onDestroy() {
        cleanup();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        cleanup();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        activity = this;
        // Inflated here rather than in onCreate, so every resume gets new views and a new surface,
        // and the callback below is added to that new surface's holder.
        setContentView(R.layout.video_player);

        loadingFrame = (LinearLayout) findViewById(R.id.videoLoadingFrame);
        videoSurface = (SurfaceView) findViewById(R.id.videoSurface);
        SurfaceHolder videoHolder = videoSurface.getHolder();
        // The surface is created only after this method returns, so surfaceCreated finds player
        // already set by the line below.
        videoHolder.addCallback(this);

        // A fresh player on each resume, since cleanup released and dropped the previous one.
        player = new MediaPlayer();
        controller = new VideoControllerView(this);

        // get the stream
        new FetchData().execute(getIntent().getExtras());
    }

    /**
     * Runs from both onPause and onDestroy; after the first call player is null, so a second call
     * leaves it alone. Nulling player makes each MediaPlayerControl method that touches it fall
     * back to its default value.
     */
    private void cleanup() {
        stopSpinner();
        if (player != null) {
            if (player.isPlaying()) {
                // Stopped only while playing; reset and release below run either way.
                player.stop();
            }
            player.reset();
            player.release();
            player = null;
        }
        if (controller != null) {
            controller = null;
        }
    }
    
    // --- INTERFACE METHODS     SurfaceHolder.Callback ----------------------------------
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        log.debug("Surface changed with arguments: " + format + "," + width + "," + height);
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Hands the new surface to the player so its frames are drawn there.
        player.setDisplay(holder);
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        log.debug("Surface destroyed!");
    }

    // --- INTERFACE METHODS     MediaPlayer.OnCompletionListener ------------------------
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        log.debug("Completed playback! Ending activity");
        // Ending playback closes the screen, and the onPause that follows releases the player.
        finish();
    }

    // --- INTERFACE METHODS     MediaPlayer.OnInfoListener ----------------------------
    
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Between buffering start and end playback has stalled, and the loading frame is shown for
        // that span.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            startSpinner();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            stopSpinner();
        }
        return false;
    }
    
    // --- INTERFACE METHODS     MediaPlayer.OnPreparedListener ------------------------
    
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The controller is given this activity rather than the player, so its calls pass through
        // the null-checked methods below; it is anchored to the surface's container frame.
        controller.setMediaPlayer(this);
        controller.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));
        stopSpinner();
        // Drops any percentage from an earlier stream before this one's buffering updates arrive.
        bufferPercentage = 0;
        // Playback begins as soon as preparation ends, with no user action.
        player.start();
    }
    
    // --- INTERFACE METHODS     MediaPlayer.OnErrorListener -------------------------

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Two-part message joined by a space: what selects the first string and extra the second.
        // For example what = MEDIA_ERROR_UNKNOWN with extra = MEDIA_ERROR_TIMED_OUT gives the
        // unknown text followed by the timed-out text; unlisted codes give the default texts.
        String errorMessage;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                errorMessage = getString(R.string.freezone_video_error_what_unknown);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                errorMessage = getString(R.string.freezone_video_error_what_server_died);
                break;
            default:
                errorMessage = getString(R.string.freezone_video_error_what_default);
                break;
        }
        errorMessage = errorMessage + " ";
        switch (extra) {
            case MEDIA_ERROR_UNSUPPORTED:
                errorMessage = errorMessage + getString(R.string.freezone_video_error_extra_unsupported);
                break;
            case MEDIA_ERROR_MALFORMED:
                errorMessage = errorMessage + getString(R.string.freezone_video_error_extra_malformed);
                break;
            case MEDIA_ERROR_IO:
                errorMessage = errorMessage + getString(R.string.freezone_video_error_extra_io);
                break;
            case MEDIA_ERROR_TIMED_OUT:
                errorMessage = errorMessage + getString(R.string.freezone_video_error_extra_timed_out);
                break;
            default:
                errorMessage = errorMessage + getString(R.string.freezone_video_error_extra_default);
                break;
        }
        // Hidden so the loading frame does not remain behind the alert.
        stopSpinner();
        log.error("MediaPlayer error detected - what: " + what + ", extra: " + extra);
        showErrorAlert(errorMessage);
        // Handled: the alert's OK finishes the screen, so MediaPlayer must not call onCompletion.
        return true;
    }
    
    // --- INTERFACE METHODS     MediaPlayer.OnBufferingUpdateListener ---------------------------

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        log.debug("Media player is buffering at: " + percent + "%");
        bufferPercentage = percent;
        // Only 0 and 100 change the spinner; updates of 0, 60 and 100 show it, leave it, then hide
        // it.
        if (bufferPercentage == 0) {
            startSpinner();
        } else if (bufferPercentage == 100) {
            stopSpinner();
        }
    }
    
    // --- INTERFACE METHODS     VideoControllerView.MediaPlayerControl ---------------------------
    // Custom controller subscribes to these callbacks
    
    @Override
    public void start() {
        // stopSpinner runs whether or not player is set, so a play press from the controller hides
        // the loading frame.
        if (player != null) {
            player.start();
        }
        stopSpinner();
    }
    
    @Override
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public int getDuration() {
        // -1 tells the controller there is no player, which is the case after cleanup.
        return player != null ? player.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        // Like getDuration, -1 stands for no player after cleanup.
        return player != null ? player.getCurrentPosition() : -1;
    }

    @Override
    public void seekTo(int pos) {
        if (player != null) {
            player.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        return player != null ? player.isPlaying() : false;
    }

    @Override
    public int getBufferPercentage() {
        // The last value from onBufferingUpdate while a player exists, and 0 after cleanup.
        return player != null ? bufferPercentage : 0;
    }

    @Override
    public boolean canPause() {
        // Fixed answers: pausing and seeking in both directions are always offered, and full
        // screen is never reported.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void toggleFullScreen() {
        // empty
    }
    
    // ---METHODS     Activity -------------------------------------------------------------
    
    /**
     * Override on touch event to display the media controller.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity shows the controller; returning false leaves the
        // event marked as not consumed.
        controller.show();
        return false;
    }

    // --- HELPER METHODS ------------------------------------------------

    public void playMedia(Uri mediaUri) {
        try {
            // reset returns a used player to its idle state so a new data source can be set.
            player.reset();
            // Sound plays on the music audio stream.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(this, mediaUri);

            player.setOnInfoListener(this);
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setOnBufferingUpdateListener(this);
            player.setOnCompletionListener(this);

            // prepareAsync returns at once; onPrepared or onError follows later, and the loading
            // frame shown by FetchData stays up until then.
            player.prepareAsync();
        } catch (IllegalArgumentException e) {
            // Failures in this block are reported through onError with what = 0 and extra = 0,
            // which hides the spinner and shows the default messages.
            log.error("IllegalArgumentException: " + e.getMessage());
            e.printStackTrace();
            this.onError(null, 0, 0);
        } catch (SecurityException e) {
            log.error("SecurityException: " + e.getMessage());
            e.printStackTrace();
            this.onError(null, 0, 0);
        } catch (IllegalStateException e) {
            log.error("IllegalStateException: " + e.getMessage());
            e.printStackTrace();
            this.onError(null, 0, 0);
        } catch (IOException e) {
            log.error("IOException: " + e.getMessage());
            e.printStackTrace();
            this.onError(null, 0, 0);
        }
    }

    private final void startSpinner() {
        // Both spinner helpers need loadingFrame to have been looked up in onResume.
        loadingFrame.setVisibility(View.VISIBLE);
    }

    private final void stopSpinner() {
        loadingFrame.setVisibility(View.GONE);
    }

    private void showErrorAlert(String message) {
        // A final local so the OK listener can dismiss it before finishing; the title comes from
        // not_available and the message from the caller.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getText(R.string.not_available).toString());
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                VideoPlayerView.this.finish();
            }
        });
        alertDialog.show();
    }

    // --- INNER CLASSES ------------------------------------------------

    /**
     * Fetches metadata required to play an A/V Node from the freezone
     */
    private class FetchData extends AsyncTask<Bundle, Void, ParseAV> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread inside execute, so the loading frame is visible while the
            // details load.
            startSpinner();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            stopSpinner();
        }

        @Override
        protected void onPostExecute(ParseAV parseAV) {
            if (player == null) {
                // The screen was left while the details loaded; its next onResume fetches again.
                return;
            }
            // A null result means reading the bundle or building ParseAV failed; it shows the
            // metadata download message rather than the two-part text from onError.
            if (parseAV != null) {
                String streamURL = parseAV.getMediaUrl();
                log.debug(VideoPlayerView.class.getCanonicalName() + " Stream URL: " + streamURL);
                Uri uri = Uri.parse(streamURL);  
                playMedia(uri);
            } else {
                showErrorAlert(VideoPlayerView.this.getString(R.string.freezone_video_error_download_metadata));
            }
        }

        @Override
        protected ParseAV doInBackground(Bundle... params) {
            ParseAV parseAV = null;
            // getExtras is wrapped as a single argument even when it is null, so the length is
            // one; a null Bundle throws at getString and is caught below.
            if (params.length == 1) {
                try {
                    // Absent media_type or media_quality keys read as 0 from the Bundle; an absent
                    // media_id reads as null and is passed to ParseAV.
                    String mediaId = params[0].getString("media_id");
                    int type = params[0].getInt("media_type");
                    int quality = params[0].getInt("media_quality");
                    // Built on the background thread; it supplies the stream URL used in
                    // onPostExecute and the details sent for tracking.
                    parseAV = new ParseAV(type, quality, mediaId);
                    MeterApplication application = (MeterApplication) getApplication();
                    Omniture omnObj = new Omniture(activity, Omniture.PAGE_VIDEO, appWidgetId);
                    omnObj.setMedia(parseAV.getMediaTitle(), parseAV.getMediaType(), parseAV.getMediaDuration(),
                            parseAV.getMediaQuality(), parseAV.getMediaRef(), parseAV.getMediaId());
                    application.trackOmniture(omnObj);
                } catch (Exception e) {
                    // If tracking throws after ParseAV was built, the error is only logged and the
                    // object is still returned, so playback continues.
                    log.error(e.getMessage(), e);
                }
            }
            return parseAV;
        }
    }

    /**
     * Bit-stream is conforming to the related coding standard or file spec,
     * but the media framework does not support the feature.
     */
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    /**
     * File or network related operation errors.
     */
    public static final int MEDIA_ERROR_IO = -1004;
    /**
     * Bit-stream is not conforming to the related coding standard or file spec.
     */
    public static final int MEDIA_ERROR_MALFORMED = -1007;

    /**
     * Some operation takes too long to complete.
     */
    public static final int MEDIA_ERROR_TIMED_OUT = -110;

}
