/*
 * Plays an audio stream inside a bound Android service, trying MediaPlayer first and switching to
 * an AAC decoder when preparing fails with a particular IOException. onStartCommand stores the URL
 * from the start intent; clients bind, get the service through LocalBinder, register listeners,
 * and call playStream, pauseStream, resumeStream and stopStream. playStream compares streamURL
 * with dataSource, the URL the current player was built for, to choose between building a new
 * player and resuming the existing one. isAAC then tells the other methods which player to drive.
 * An ongoing notification is shown while playing and cancelled on stop, pause and destroy.
 */
package au.net.jalrimex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import au.net.jalrimex.util.Properties;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Background service that plays an audio stream. The start intent must contain the URL.
 */
public class AudioService extends Service {
    private static final Logger log = LoggerFactory.getLogger(AudioService.class);

    /**
     * Client listeners are kept here so that refreshListeners can apply them to each new
     * MediaPlayer, since playStream replaces the player whenever the URL changes.
     */
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;

    /*
     * Binder
     */
    private Binder mBinder = new LocalBinder();
    /**
     * Returns the service object itself, so a client in the same process calls its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        AudioService getService() {
            return AudioService.this;
        }
    }

    /*
     * Stream variables
     */
    private String streamURL = "";
    /**
     * The URL the current player was prepared for; null means no usable player, so the next
     * playStream builds one.
     */
    private String dataSource = null;
    /**
     * showNotification and hideNotification both use this id, so a cancel removes the notification
     * that was shown.
     */
    private int NOTIFICATION_ID = 10;
    private MediaPlayer mp = null;
    private AACPlayer aacPlayer = null;
    /**
     * isAAC picks the decoder path in resumeStream, pauseStream and isPlaying; isAACPlaying is set
     * by playerStarted and cleared by stopStream.
     */
    private boolean isAAC = false;
    private boolean isAACPlaying = false;
    private int appWidgetId = 0;

    /**
     * Callbacks from the AAC decoder, which reports through this handler rather than through the
     * MediaPlayer listeners.
     */
    PlayerCallback playerCallbackHandler = new PlayerCallback() {

        public void playerException(Throwable t) {
            // Report the error to the widget display
            Intent i = MeterUtil.createIntentFromActionName(appWidgetId, "au.net.jalrimex.DISPLAY");
			// The widget message is the generic error string, a space, then the throwable's
			// message.
			i.putExtra("au.net.jalrimex.DISPLAY", getString(R.string.freezone_audio_error_generic)+ " " + t.getMessage());
	        getApplicationContext().sendBroadcast(i);

            // Playback is only torn down when the decoder had already reported a start.
            if (isAACPlaying) {
            	playerStopped(0);
            }
        }

        public void playerMetadata(String key, String value) {
            log.debug("AACPlayer MetaData Key: " + key + " ; Value: " + value);
            if (key.equalsIgnoreCase("Content-Type")) {
            	// This is a substring test: "audio/aac" or "audio/aacp" keeps playing, while for
            	// example "audio/mpeg" stops the stream.
            	if (!value.contains("audio/aac")) {
            		log.warn("Audio is not AAC encoded. Stopping stream");
                	stopStream();
                }
            }
        }

        public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs, int bufCapacityMs) {
            log.debug("Player buffering! " + "playerPCMFeedBuffer: " + (isPlaying ? "true" : "false") + "; arg1: " + bufSizeMs + ";" +" arg2: " + bufCapacityMs);
        }

        public void playerStarted() {
            log.debug("AACPlayer started!");
            isAACPlaying = true;
            showNotification();
        }

        public void playerStopped(int perf) {
        	log.debug("AACPlayer stopped!");
            stopStream();
            hideNotification();
        }
    };
    /*
     * Button methods
     */

     /**
     * Start playing the stream
     */
    public synchronized void playStream() throws IOException, IllegalStateException, RuntimeException, UnsupportedEncodingException, Exception {
        // getStringExtra gives null when the start intent had no "URL" extra. This branch only
        // copies dataSource back into streamURL and plays nothing, so a later call resumes the
        // last URL.
        if (streamURL == null) {
            refreshListeners();
            streamURL = dataSource;
        }
        else if (!streamURL.equals(dataSource)) {
            isAAC = false;
            isAACPlaying = false;
            if (mp != null) {
            	// stopStream runs before release so that playback stops and the notification is
            	// cancelled.
            	stopStream();
            	mp.release();
            	mp = null;
            }
            if (aacPlayer != null) {
            	stopStream();
            	aacPlayer = null;
            }
            mp = new MediaPlayer();
            try {
                // Recorded before prepare(), so the next call with the same URL takes the resume
                // branch even if preparing fell back to the AAC decoder. A failure clears it.
                dataSource = streamURL;
                refreshListeners();
                mp.setLooping(false);
                mp.setDataSource(streamURL);
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // prepare() blocks until the stream is ready or throws, which is why the fallback
                // decision happens in the catch below.
                mp.prepare();
            }
            catch (IllegalStateException ise) {
                log.error(ise.getMessage(), ise);
                ise.printStackTrace();
                throw ise;
            }
            catch (IOException ioe) {
                log.error(ioe.getMessage(), ioe);
                ioe.printStackTrace();
                // A message containing "status=0x1" means MediaPlayer can't play this stream; with
                // the enableCustomAACDecoder property set to "false", the caller gets an
                // UnsupportedEncodingException and no player is kept.
                if (ioe.getMessage().contains("status=0x1") && Properties.getProperties("enableCustomAACDecoder").equalsIgnoreCase("false") ) {
                	mp.release();
                	mp = null;
                	dataSource = null;
                	throw new UnsupportedEncodingException();
                }
                else if (ioe.getMessage().contains("status=0x1")) {
                	// MediaPlayer can't handle the stream; fall back to the AAC decoder
                	if (mp != null) {
                		mp.release();
                		mp = null;
                	}
                	// With mp null and aacPlayer set, the resumeStream call below takes the
                	// decoder branch.
                	isAAC = true;
                	aacPlayer = new AACPlayer(playerCallbackHandler);
                }
                else {
                	// The player was not prepared and can't start, so the next play or resume of
                	// this URL builds a new one.
                	mp.release();
                	mp = null;
                	dataSource = null;
                	throw ioe;
                }
            }

            // Start playback and rethrow any errors
            try {
            	// Starts whichever player was just set up: mp.start() or the decoder's playAsync.
            	resumeStream();
            }
            catch (RuntimeException rte) {
            	log.error(rte.getMessage(), rte);
                rte.printStackTrace();
                throw rte;
            }
            catch (Exception e) {
            	log.error(e.getMessage(), e);
                e.printStackTrace();
                throw e;
            }
        }
        else if (streamURL.equals(dataSource)) {
            // The URL is unchanged, but listeners may have been set since the player was built, so
            // they are applied again before resuming.
            refreshListeners();
            // Start playback and rethrow any errors
            try {
            	resumeStream();
            }
            catch (RuntimeException rte) {
            	log.error(rte.getMessage(), rte);
                rte.printStackTrace();
                throw rte;
            }
            catch (Exception e) {
            	log.error(e.getMessage(), e);
                e.printStackTrace();
                throw e;
            }
        }
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
        mOnInfoListener = onInfoListener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
        mOnBufferingUpdateListener = onBufferingUpdateListener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        mOnCompletionListener = onCompletionListener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        mOnPreparedListener = onPreparedListener;
    }

    /**
     * Only non-null listeners are applied, and only to the MediaPlayer. The AAC decoder reports
     * through playerCallbackHandler instead, so on its path there is nothing to apply.
     */
    public void refreshListeners() {
        // Nothing exists to apply listeners to yet; playStream calls this again once mp is built.
        if (mp == null) {
            return;
        }
        if (mOnPreparedListener != null) {
            mp.setOnPreparedListener(mOnPreparedListener);
        }
        if (mOnBufferingUpdateListener != null) {
            mp.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
        }
        if (mOnCompletionListener != null) {
            mp.setOnCompletionListener(mOnCompletionListener);
        }
        if (mOnErrorListener != null) {
            mp.setOnErrorListener(mOnErrorListener);
        }
        if (mOnInfoListener != null) {
            mp.setOnInfoListener(mOnInfoListener);
        }
    }

    /**
     * Stop playing the stream
     */
    public void stopStream() {
    	// The decoder is stopped but kept, so resumeStream can restart it with playAsync.
    	if (aacPlayer != null) {
			aacPlayer.stop();
			isAACPlaying = false;
        }
        // Only a playing MediaPlayer is stopped; a paused one is left as it is.
        if (mp != null && mp.isPlaying()) {
            mp.stop();
        }
        hideNotification();
    }

    /**
     * Pause playing the stream
     */
    public void pauseStream() {
    	// The decoder path has no pause here, so pausing stops and disconnects; resumeStream later
    	// reconnects to streamURL.
    	if (isAAC) {
    		stopStream(); // Closes the connection and stops the audio.
    	}
    	else {
    		// This branch relies on playStream having already built mp.
    		mp.pause();
    	}
    	hideNotification();
		
    }

    /**
     * Resume playing the stream
     */
    public void resumeStream() throws IOException, IllegalStateException, RuntimeException, UnsupportedEncodingException, Exception {
        // Neither player exists, either on first use or after a failed prepare cleared mp, so
        // playStream decides what to build. Its exceptions are rethrown unchanged.
        if (mp == null && aacPlayer == null) {
            try {
				playStream();
			} catch (UnsupportedEncodingException uee){
				throw uee;
			} catch (IllegalStateException ise) {
				throw ise;
			} catch (IOException ioe) {
				throw ioe;
			} catch (RuntimeException rte) {
	        	throw rte;
	        } catch (Exception e) {
	            throw e;
	        }
        }
        else if (isAAC) {
        	try {
        		// If the decoder can't start, the stream is stopped and the notification hidden
        		// before the error reaches the caller.
        		aacPlayer.playAsync(streamURL);
        	} catch(RuntimeException rte) {
            	log.error(rte.getMessage(), rte);
                rte.printStackTrace();
                stopStream();
                throw rte;
            } catch (Exception e) {
            	log.error(e.getMessage(), e);
                e.printStackTrace();
                stopStream();
                throw e;
            }
        }
        else {
        	// On the decoder path the notification comes from playerStarted instead.
        	mp.start();
	        showNotification();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_REDELIVER_INTENT, if the process is killed the system restarts the service
        // and delivers the same intent again, so streamURL is restored.
        streamURL = intent.getStringExtra("URL");
        return START_REDELIVER_INTENT;
    }

    public boolean isPlaying(){
    	// The decoder path reads the callback flag; the MediaPlayer path asks the player, and is
    	// false when mp is null.
    	return isAAC ? isAACPlaying : (mp != null && mp.isPlaying());
    }

    /*
     * Service implementation
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Cancelling is guarded so that a failure here doesn't stop the players from being
        // released below.
        try {
            hideNotification();
        }
        catch (Exception e) {
            Log.i("jalriMex", "Notification already cancelled");
        }
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
        }
        // The decoder is only stopped when it reported a start; the reference is dropped either
        // way.
        if (aacPlayer != null) {
        	if (isAACPlaying) {
        		aacPlayer.stop();
        	}
        	aacPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The service ends on unbind only when nothing is playing, so playback continues after
        // clients leave. Returning false means onRebind won't be called.
        if (!isPlaying()) {
            stopSelf();
        }
        return false;
    }

    /*
     * Notification
     */
    private NotificationManager notificationManager;
    public void showNotification() {
        // The manager is stored so hideNotification can cancel; before the first show it is null
        // and hide does nothing.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        long when = System.currentTimeMillis();

        int icon = R.drawable.icon;
        Intent notificationIntent = new Intent(this, AudioContentView.class);
        // Tapping the notification opens AudioContentView, reusing an existing instance at the top
        // of the task instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new Notification(icon, "Radio Playing", when);
        notification.flags |= Notification.FLAG_ONGOING_EVENT; // Set FLAG_ONGOING_EVENT so it can't clear by Clear All
        notification.flags |= Notification.FLAG_NO_CLEAR; // Set FLAG_NO_CLEAR in addition so it can't be cleared by the user.
        notification.setLatestEventInfo(this, "jalriMex", "Radio Playing", pendingIntent);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public void hideNotification() {
        // A null manager means nothing was shown yet, so there is nothing to cancel.
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
