/*
 * Plays one video, chosen by the launching intent, in a CustomVideoView after its details are
 * loaded off the main thread. Each onResume rebuilds the layout, hides the loading frame, creates
 * a fresh MediaController and starts a FetchData task. The task's result either hands a stream Uri
 * to playMedia or reports failure through onError. The video view then calls onPrepared, which
 * attaches the controller, subscribes to buffering and info events and starts playback; those
 * events show and hide the loading frame. Completion, or OK on the error alert, finishes the
 * activity, and onPause and onDestroy both run cleanup to stop the task and the player.
 */
package au.net.jalrimex;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;

import au.net.jalrimex.data.freezone.ParseAV;
import au.net.jalrimex.main.MeterApplication;
import au.net.jalrimex.ui.custom.CustomVideoView;
import au.net.jalrimex.util.Omniture;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

/**
 * Registers itself for the player events it implements and for the custom view's play/pause
 * callbacks, so all of them run on this activity and share its fields.
 */
public class VideoContentView extends Activity implements
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnInfoListener, CustomVideoView.PlayPauseListener {
    private static final Logger log = LoggerFactory.getLogger(VideoContentView.class);
    /**
     * Set to this in onResume and handed to the tracking object built on the background thread.
     */
    private Activity activity;

    // views
    private CustomVideoView videoView = null;
    /**
     * Recreated on every onResume and set to null in cleanup; onPrepared reads null as a sign that
     * the screen was paused during preparation.
     */
    private MediaController mMediaController = null;
    /**
     * The loading spinner container, changed only through startSpinner and stopSpinner, which both
     * need it looked up first.
     */
    private LinearLayout loadingFrame = null;
    /**
     * Last percentage reported to onBufferingUpdate; reset to 0 in onPrepared.
     */
    private int bufferPercentage = 0;
    /**
     * Kept so cleanup can cancel the task started by the latest onResume.
     */
    private FetchData fetchData = null;
    /**
     * Stays INVALID_APPWIDGET_ID unless the intent carries a widget id, and goes with each
     * tracking event.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(final Bundle savedStateInstance) {
        super.onCreate(savedStateInstance);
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
        // Inflated on each resume rather than in onCreate, so every view reference below is looked
        // up again and points at the new views.
        setContentView(R.layout.videoview);

        loadingFrame = (LinearLayout) findViewById(R.id.videoLoadingFrame);
        // Hidden first; execute below runs FetchData.onPreExecute at once on the main thread,
        // which shows it again while the details load.
        stopSpinner();

        // controller view for main content
        mMediaController = new MediaController(this);

        // get video surface
        videoView = (CustomVideoView) findViewById(R.id.video);
        // Undone in cleanup, so the screen may sleep again once the activity is paused.
        videoView.setKeepScreenOn(true);

        fetchData = new FetchData();
        // getExtras is passed as one argument even when it is null, so doInBackground always sees
        // one parameter; a null Bundle makes its first getString throw, which is caught and ends
        // in a null result.
        fetchData.execute(getIntent().getExtras());
    }

    /**
     * Called from both onPause and onDestroy, so it can run twice in a row. The null checks keep
     * the second call harmless. A fetch still running is cancelled; the next onResume starts
     * another.
     */
    private void cleanup() {
        stopSpinner();
        if (fetchData != null) {
            // With false the background work is not interrupted, so the tracking call may still
            // finish, but a cancelled AsyncTask does not deliver onPostExecute, so playMedia is
            // not reached for a paused screen.
            fetchData.cancel(false);
        }
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            videoView.setKeepScreenOn(false);
        }
        if (mMediaController != null) {
            // Clearing this is what onPrepared checks before starting playback.
            mMediaController = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopSpinner();
        finish();
    }

    /**
     * Error, completion, preparation and play/pause listeners are set before the URI, so the first
     * callback from that stream already reaches this activity; info and buffering listeners are
     * added later in onPrepared, on the MediaPlayer itself.
     */
    public void playMedia(Uri mediaUri) {
        try {
            videoView.setPlayPauseListener(this);
            videoView.setOnErrorListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnPreparedListener(this);
            videoView.setMediaController(mMediaController);
            videoView.setVideoURI(mediaUri);
            videoView.requestFocus();
        } catch (IllegalArgumentException e) {
            log.error("IllegalArgumentException: " + e.getMessage());
            e.printStackTrace();
            // An exception while wiring the view gives the same alert as a playback error; what
            // and extra of 0 match no named case in either switch of onError, so both default
            // texts are shown.
            this.onError(null, 0, 0);
        } catch (SecurityException e) {
            log.error("SecurityException: " + e.getMessage());
            e.printStackTrace();
            this.onError(null, 0, 0);
        } catch (IllegalStateException e) {
            log.error("IllegalStateException: " + e.getMessage());
            e.printStackTrace();
            this.onError(null, 0, 0);
        }
    }

    // --- MEMBER / METHOD CONSTANTS	 ---------------------------------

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

    // --- PUBLIC CALLBACK METHODS ------------------------------------------------

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The message has two parts joined by a space: what chooses the first string, extra the
        // second. For example what = MEDIA_ERROR_SERVER_DIED with extra = MEDIA_ERROR_IO gives the
        // server-died text then the I/O text; any unlisted code gives the matching default text.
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
        // Hidden so the loading frame does not stay visible behind the alert.
        stopSpinner();
        log.error("MediaPlayer error detected - what: " + what + ", extra: " + extra);
        showErrorAlert(errorMessage);
        // Handled: the alert's OK finishes the screen, so the video view shows no dialog of its
        // own and does not call onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        log.debug("Completed playback! Ending activity");
        // Ending playback closes the screen; the onPause that follows runs cleanup.
        finish();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Preparation is over, so the loading frame is hidden and any percentage left from an
        // earlier stream is dropped.
        stopSpinner();
        bufferPercentage = 0;

        if (mMediaController == null) {
            // The screen was paused while the player prepared; its next onResume plays again.
            return;
        }
        mMediaController.setAnchorView(videoView);
        mMediaController.setMediaPlayer(videoView);
        // Shows the controls for 10000 ms, ten seconds, after which the controller hides them
        // again.
        mMediaController.show(10000);

        // Set only now, so buffering and info events are received only once preparation has
        // finished.
        mp.setOnInfoListener(this);
        mp.setOnBufferingUpdateListener(this);

        videoView.start();
        log.debug("Media player onPrepared, duration of Video is: " + mp.getDuration());
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        log.debug("Media player info - what:" + what + ", extra:" + extra);
        // Between buffering start and end playback has stalled, and the loading frame is shown for
        // that span.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            startSpinner();
        }
        else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            stopSpinner();
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercentage = percent;
        log.debug("Media player is buffering at: " + percent + "%");
        // Only the two end values act: 0 shows the spinner, 100 hides it, and a value in between,
        // such as 45, leaves it as it is.
        if (bufferPercentage == 0) {
            startSpinner();
        } else if (bufferPercentage == 100) {
            stopSpinner();
        }
    }

    // --- HELPER METHODS ------------------------------------------------

    private void showErrorAlert(String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getText(R.string.not_available).toString());
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is a final local so this listener can dismiss it before finishing the
                // activity.
                alertDialog.dismiss();
                VideoContentView.this.finish();
            }
        });
        alertDialog.show();
    }

    private final void startSpinner() {
        loadingFrame.setVisibility(View.VISIBLE);
    }

    private final void stopSpinner() {
        loadingFrame.setVisibility(View.GONE);
    }

    /**
     * Fetches metadata
     */
    private class FetchData extends AsyncTask<Bundle, Void, ParseAV> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so the spinner is visible while
            // the details load.
            startSpinner();
        }

        @Override
        protected void onPostExecute(ParseAV parseAV) {
            // A null result means the bundle could not be read or ParseAV could not be built; both
            // end in the default two-part alert from onError.
            if (parseAV != null) {
                String streamURL = parseAV.getMediaUrl();
                log.debug(VideoContentView.class.getCanonicalName() + " Stream URL: " + streamURL);
                Uri uri = Uri.parse(streamURL);
                playMedia(uri);
            } else {
                // Show an error alert to user
                VideoContentView.this.onError(null, 0, 0);
            }
        }

        @Override
        protected ParseAV doInBackground(Bundle... params) {
            ParseAV parseAV = null;
            if (params.length == 1) {
                try {
                    // Absent media_type or media_quality keys read as 0 from the Bundle; an absent
                    // media_id reads as null and is passed on to ParseAV.
                    String mediaId = params[0].getString("media_id");
                    int type = params[0].getInt("media_type");
                    int quality = params[0].getInt("media_quality");
                    // Built on the background thread; it supplies both the stream URL used in
                    // onPostExecute and the details sent for tracking.
                    parseAV = new ParseAV(type, quality, mediaId);
                    MeterApplication application = (MeterApplication) getApplication();
                    Omniture omnObj = new Omniture(activity, Omniture.PAGE_VIDEO, appWidgetId);
                    omnObj.setMedia(parseAV.getMediaTitle(),
                            parseAV.getMediaType(), parseAV.getMediaDuration(), parseAV.getMediaQuality(),
                            parseAV.getMediaRef(), parseAV.getMediaId());
                    application.trackOmniture(omnObj);
                } catch (Exception e) {
                    // If the tracking step throws after ParseAV was built, the error is only
                    // logged and the built object is still returned, so playback goes ahead.
                    log.error(e.getMessage(), e);
                }
            }
            return parseAV;
        }
    }

    @Override
    public void onMediaPlay() {
        // Pressing play on the custom view hides the loading frame.
        stopSpinner();
    }

    @Override
    public void onMediaPause() {
        // empty
    }

}
