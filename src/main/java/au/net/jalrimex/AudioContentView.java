/*
 * Shows a playback screen for an audio stream run by AudioService and passes the user's play and
 * pause taps to it. When started with extras, a background task builds a ParseAV from the media
 * id, type and quality and reports the media to Omniture. It then saves the title, icon URL and
 * stream URL in a per-widget SharedPreferences file and starts and binds the service with the
 * stream URL; without extras it only starts and binds the service. Once bound, the connection
 * reads the title and icon back from that file, attaches the MediaPlayer listeners that keep the
 * status text and progress bar current, and calls playStream.
 */
package au.net.jalrimex;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.net.jalrimex.data.freezone.ParseAV;
import au.net.jalrimex.data.freezone.ParseAVException;
import au.net.jalrimex.main.MeterApplication;
import au.net.jalrimex.util.ImageLoader;
import au.net.jalrimex.util.Omniture;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;

/**
 * The views and the bound service are held in fields; audioService is non-null only between
 * onServiceConnected and onServiceDisconnected, and the play button checks it before each use.
 */
public class AudioContentView extends Activity
{
    private static final Logger log = LoggerFactory .getLogger(AudioContentView.class);
    private Activity activity;
    
    private AudioService audioService = null;
    private ImageView streamButton;
    private TextView streamText;
    private ImageView streamImage;
    /**
     * Static, so every instance of this activity shares it; it is refilled from SharedPreferences
     * on each connection and used in all status texts.
     */
    private static String mTitle = null;
    private static String mImageUrl = null;
    
    private ProgressBar loadingProgress;
    /**
     * onCreate overwrites this with the "media_id" extra, which is null when the extras lack that
     * key.
     */
    private String mediaId = "";

    /**
     * type and quality stay 0 unless the extras carry "media_type" and "media_quality"; all three
     * go to ParseAV unchanged.
     */
    private int type = 0;
    private int quality = 0;
    /**
     * Selects the SharedPreferences file. Without an "appWidgetId" extra it stays 0, so the file
     * is "jalrimex-meterwidget-preferences-0".
     */
    private int appWidgetId = 0;

    /**
     * Written by FetchData on its background thread and read in onPostExecute on the UI thread; it
     * stays null if the ParseAV constructor throws.
     */
    private ParseAV parseAV;
    private FetchData fetchData;

    /**
     * Codes for showErrorDialog. DIALOG_TYPE_CONTACT_SUPPORT has no case there, so it and any
     * unlisted value, such as the initial -1, get the generic message.
     */
    public static final int DIALOG_TYPE_NETWORK_ERROR        = 0;
    public static final int DIALOG_TYPE_INCOMPATIBLE_MEDIA   = 1;
    public static final int DIALOG_TYPE_CONTACT_SUPPORT      = 2;
    public static final int DIALOG_TYPE_DATA_PARSING         = 3;
    public static final int DIALOG_TYPE_CONNECTION_ERROR     = 4;
    public static final int DIALOG_TYPE_JSON_ERROR             = 5;
    public static final int DIALOG_TYPE_UNSUPPORTED_ENCODING  = 6;
    public static final int DIALOG_TYPE_STREAMING_ERROR       = 7;

    /**
     * Static and shared across instances: each fetch resets it to -1, a failed fetch sets one of
     * the codes above, and onPostExecute reads it.
     */
    public static int errorNum = -1;

    /**
     * Set by the first player error and never cleared here, so later errors for this activity
     * instance are neither logged nor shown.
     */
    public boolean isError = false;

    /**
     * Keys inside the per-widget preferences file: FetchData writes all three, and
     * onServiceConnected reads the title and icon back.
     */
    private static final String SP_KEY_IMAGEURL = "current_audio_media_image_url";
    private static final String SP_KEY_TITLE    = "current_audio_media_title";
    private static final String SP_KEY_URL      = "current_audio_media_url";


    /**
     * Receives the result of bindService, whether that call came from onCreate or from
     * onPostExecute.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            audioService = ((AudioService.LocalBinder)service).getService();
            // The file name is per widget, e.g. appWidgetId 7 gives
            // "jalrimex-meterwidget-preferences-7". It must match the name written in onPostExecute.
            SharedPreferences settings = getSharedPreferences(String.format("jalrimex-meterwidget-preferences-%d", appWidgetId), Context.MODE_PRIVATE);
            mImageUrl = settings.getString(SP_KEY_IMAGEURL, null);
            mTitle = settings.getString(SP_KEY_TITLE, null);
            if(mImageUrl != null)
            {
                streamImage.setTag(mImageUrl);
                ImageLoader imLoader = new ImageLoader(getApplicationContext());
                imLoader.displayImage(mImageUrl, streamImage);
            }
            // The listeners are attached before playStream so that callbacks from starting
            // playback already update this screen.
            audioService.setOnInfoListener(mOnInfoListener);
            audioService.setOnPreparedListener(mOnPreparedListener);
            audioService.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
            audioService.setOnErrorListener(mOnErrorListener);
            try
            {
                // Play audio
                if (audioService != null && audioService.isPlaying())
                {
                    streamText.setText("Currently playing " + mTitle);
                    loadingProgress.setVisibility(View.GONE);
                }
                audioService.playStream();
                streamButton.setImageResource( R.drawable.media_playback_pause );
            }
            catch( IllegalStateException e )
            {
                showErrorDialog(DIALOG_TYPE_CONTACT_SUPPORT);
                streamButton.setImageResource( R.drawable.media_playback_play );
            }
            catch( UnsupportedEncodingException e )
            {
                showErrorDialog(DIALOG_TYPE_UNSUPPORTED_ENCODING);
                streamButton.setImageResource( R.drawable.media_playback_play );
            }
            catch( IOException e )
            {
                showErrorDialog(DIALOG_TYPE_NETWORK_ERROR);
                streamButton.setImageResource( R.drawable.media_playback_play );
            }
            catch( RuntimeException e )
            {
                showErrorDialog(DIALOG_TYPE_INCOMPATIBLE_MEDIA);
                streamButton.setImageResource( R.drawable.media_playback_play );
            }
            catch( Exception e )
            {
                showErrorDialog(DIALOG_TYPE_INCOMPATIBLE_MEDIA);
                streamButton.setImageResource( R.drawable.media_playback_play );
            }
        }

        // With audioService null, the next tap on the button shows criticalErrorAlert instead of
        // calling the service.
        public void onServiceDisconnected(ComponentName className) 
        {
            // unintentionally disconnected
            streamButton.setImageResource( R.drawable.media_playback_play );
            audioService = null;
        }
    };

    /**
     * Resolves the media in the background, then hands the stream URL to AudioService. A true
     * result from doInBackground means failure, with the cause kept in errorNum.
     */
    private class FetchData extends AsyncTask<Void, Void, Boolean> 
    {
        /**
         * Runs on the UI thread before doInBackground, so the loading state is visible while the
         * lookup runs.
         */
        protected void onPreExecute() 
        {
            // Set views in loading mode
            streamButton.setImageResource( R.drawable.loading);
            streamText.setText(R.string.freezone_audio_loading);
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Showing the dialog does not stop the steps below; its OK button finishes the
            // activity later.
            if ( result )
                showErrorDialog( errorNum );

            try
            {
	            // This name must match the one onServiceConnected reads, so both are built from
	            // the same appWidgetId.
	            SharedPreferences settings = getSharedPreferences(String.format("jalrimex-meterwidget-preferences-%d", appWidgetId), Context.MODE_PRIVATE );
	            SharedPreferences.Editor edit = settings.edit();

	            String streamURL = parseAV.getMediaUrl();

	            // A missing icon URL leaves the previously saved one in place, while the title and
	            // stream URL are always overwritten.
	            if ( parseAV.getMediaIconUrl() != null )
	            {
	            	edit.putString(SP_KEY_IMAGEURL, parseAV.getMediaIconUrl());
	            }
	            
	            log.debug("Image URL is : " + parseAV.getMediaIconUrl());
	
	            edit.putString(SP_KEY_TITLE, parseAV.getMediaTitle());
	            edit.putString(SP_KEY_URL, parseAV.getMediaUrl());
	            // commit writes synchronously, so the values are stored before the service is
	            // started and bound and onServiceConnected can read them.
	            edit.commit();
	            
	            // startService keeps the service running on its own, while bindService gives this
	            // screen the connection; the stream URL travels as the "URL" extra.
	            Intent i = new Intent(getApplicationContext(), AudioService.class);
	            i.putExtra("URL", streamURL);
	            startService(i);
	            bindService(i, mConnection, Context.BIND_AUTO_CREATE);
	
	            log.debug(AudioContentView.class.getCanonicalName() + " Stream URL: " + streamURL);
            }
            catch ( Exception ex )
            {
            	log.error(ex.getMessage(), ex);
            }
        }
        
        /**
         * Runs off the UI thread, so it only sets fields and leaves dialogs to onPostExecute. Each
         * caught failure records its dialog code and returns true; success returns false.
         */
        @Override
        protected Boolean doInBackground(Void... params) 
        {
            try 
            {
                // Reset so that a code left over from an earlier fetch is not reported for this
                // one.
                errorNum = -1;
                Log.i("jalriMex", "Type: " + type + " Quality: " + quality + " mediaId: " + mediaId);
                parseAV = new ParseAV(type, quality, mediaId);

                MeterApplication application = (MeterApplication)getApplication();
                
                // The tracking call reads its media fields from parseAV, so it runs only after the
                // constructor has succeeded.
                Omniture omnObj = new Omniture(activity, Omniture.PAGE_RADIO, appWidgetId);
                
                omnObj.setMedia(parseAV.getMediaTitle(), parseAV.getMediaType(), parseAV.getMediaDuration(), parseAV.getMediaQuality(), parseAV.getMediaRef(), parseAV.getMediaId());
                
                application.trackOmniture(omnObj);
            } 
            catch (ParseAVException pave) 
            {
                errorNum = DIALOG_TYPE_DATA_PARSING;
                log.error( pave.getMessage(), pave );
                return true;
            }
            catch (IOException e) 
            {
            	errorNum = DIALOG_TYPE_CONNECTION_ERROR;
                log.error( e.getMessage(), e );
                return true;
            }
            catch( JSONException je )
            {
            	errorNum = DIALOG_TYPE_JSON_ERROR;
                log.error( je.getMessage(), je );
                return true;
            }
            return false;
        }

    }

    /**
     * Called once the player is ready; it switches the status from loading to streaming.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mp) 
        {
            loadingProgress.setVisibility(View.GONE);
            streamText.setText("Streaming " + mTitle);
        }
    };
    
    /**
     * The text follows whether the player is playing when the event arrives. Returning false marks
     * the info event as not handled by this listener.
     */
    private MediaPlayer.OnInfoListener mOnInfoListener = new MediaPlayer.OnInfoListener()
    {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) 
        {
            if (mp.isPlaying())
            {
                streamText.setText("Currently playing " + mTitle);
            } else {
                streamText.setText("Paused " + mTitle);
            }
            loadingProgress.setVisibility(View.GONE);
            return false;
        }
    };
    
    /**
     * Fires repeatedly while the stream buffers. percent is unused; only the playing state is
     * shown and the progress bar hidden.
     */
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener()
    {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) 
        {
            if (mp.isPlaying())
            {
                streamText.setText("Currently playing " + mTitle);
            } else {
                streamText.setText("Paused " + mTitle);
            }
            loadingProgress.setVisibility(View.GONE);
        }
    };
    
    /**
     * Returning false tells MediaPlayer the error was not handled, so it goes on to call its
     * completion listener if one is set.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener()
    {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            if( isError==false )
            {
                isError = true;
                log.error("onError: what: " + what + ", extra: " + extra);
    
                // MEDIA_ERROR_SERVER_DIED gets the streaming message; any other what code gets the
                // incompatible-media message.
                if( what==MediaPlayer.MEDIA_ERROR_SERVER_DIED )
                    showErrorDialog(DIALOG_TYPE_STREAMING_ERROR);
                else
                    showErrorDialog(DIALOG_TYPE_INCOMPATIBLE_MEDIA);
    
                streamButton.setImageResource(R.drawable.media_playback_play);
                audioService.stopStream();
            }
            return false;
        }
    };
    
    /**
     * Maps a DIALOG_TYPE code to a message and shows it; the type parameter shadows the media type
     * field. The only button finishes the activity, so each call ends this screen once the user
     * confirms.
     */
    private void showErrorDialog( final int type )
    {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getText(R.string.not_available).toString());
        
        String message;
        
        // For example, errorNum 4 from an IOException in the fetch selects the connection message,
        // while 2 falls through to default.
        switch ( type )
        {
            case DIALOG_TYPE_INCOMPATIBLE_MEDIA:
                message = getString(R.string.freezone_audio_error_incompatible_media);
                
                break;

            case DIALOG_TYPE_CONNECTION_ERROR:
                message = getString(R.string.freezone_audio_error_connection);
                break;
                
            case DIALOG_TYPE_NETWORK_ERROR:
                message = getString(R.string.freezone_audio_error_network);
                
                break;
                
            case DIALOG_TYPE_DATA_PARSING:
                message = getString(R.string.freezone_audio_error_data_parsing);
                
                break;
                
            case DIALOG_TYPE_JSON_ERROR:
                message = getString(R.string.freezone_audio_error_json);
                
                break;
                
            case DIALOG_TYPE_UNSUPPORTED_ENCODING:
                message = getString(R.string.freezone_audio_encoding_disabled);
                
                break;
                
            case DIALOG_TYPE_STREAMING_ERROR:
                message = getString(R.string.freezone_audio_error_streaming_media);
                
                break;
                
            default:
                message = getString(R.string.freezone_audio_error_generic);
                
                break;
        }
        
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                alertDialog.dismiss();
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Reads the widget id, wires the views and the play/pause button, then either starts a fetch
     * or binds to the service directly.
     */
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // If the extra is absent, appWidgetId keeps its initial 0.
        if( getIntent().hasExtra("appWidgetId") )
            appWidgetId = getIntent().getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        
        // Kept for FetchData, which passes it to Omniture from its background thread.
        activity = this;
        
        setContentView(R.layout.audiocontrol);

        streamText      = (TextView)findViewById(R.id.streamText);
        streamButton    = (ImageView)findViewById(R.id.streamButton);
        streamImage     = (ImageView)findViewById(R.id.streamImage);
        
        loadingProgress = (ProgressBar)findViewById(R.id.audioLoadingProgress);

        // Pauses the bound service when it is playing and resumes it otherwise. With no service
        // bound, it shows criticalErrorAlert.
        streamButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                if (audioService != null)
                {
                    if (audioService.isPlaying())
                    {
                        // Pause audio
                        audioService.pauseStream();
                        streamButton.setImageResource( R.drawable.media_playback_play );
                        streamText.setText("Paused " + mTitle);
                        loadingProgress.setVisibility(View.GONE);
                    } else 
                    {
                        // Play audio
                        try 
                        {
                            audioService.resumeStream();
                            streamButton.setImageResource( R.drawable.media_playback_pause );
                            streamText.setText("Current playing " + mTitle);
                            loadingProgress.setVisibility(View.GONE);
                        } 
                        catch( IllegalStateException e )
                        {
                            showErrorDialog(DIALOG_TYPE_CONTACT_SUPPORT);
                            e.printStackTrace();
                        }
                        catch( RuntimeException e )
                        {
                            showErrorDialog(DIALOG_TYPE_INCOMPATIBLE_MEDIA);
                            e.printStackTrace();
                        }
                        catch( UnsupportedEncodingException e )
                        {
                            showErrorDialog(DIALOG_TYPE_UNSUPPORTED_ENCODING);
                            e.printStackTrace();
                        }
                        catch( IOException e )
                        {
                            showErrorDialog(DIALOG_TYPE_NETWORK_ERROR);
                            e.printStackTrace();
                        }
                        catch( Exception e )
                        {
                            showErrorDialog(DIALOG_TYPE_INCOMPATIBLE_MEDIA);
                            e.printStackTrace();
                        }
                    }
                } 
                else 
                {
                    criticalErrorAlert();
                }
            }
        });
        
        Bundle extras = getIntent().getExtras();

        // Any extras at all, even only appWidgetId, lead to a fetch; missing keys give a null
        // media id and 0 for type and quality.
        if (extras != null)
        {
            mediaId = extras.getString("media_id");
            type = extras.getInt("media_type");
            quality = extras.getInt("media_quality");
            
            fetchData = new FetchData();
            fetchData.execute();
        } 
        else 
        {
            // No URL is passed on this path. The service is started and bound as is, and the
            // screen shows the title and icon already saved in the preferences file.
            Intent i = new Intent(getApplicationContext(), AudioService.class);
            startService(i);
            bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        }
    }
    
    /**
     * Shown when the button is tapped with no bound service; as in showErrorDialog, its OK button
     * finishes the activity.
     */
    private void criticalErrorAlert()
    {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getText(R.string.not_available).toString());
        alertDialog.setMessage("There was an error instantiating the audio object.");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                alertDialog.dismiss();
                
                finish();
            }
        });
        
        alertDialog.show();
    }
    
    @Override
    public void onDestroy() 
    {
        super.onDestroy();

        Log.i("jalriMex", "AudioContentView destroyed");
        // A fetch still running would start and bind the service for a screen already gone.
        if (fetchData != null)
        {
            // cancel(false) lets doInBackground finish, but AsyncTask then skips onPostExecute, so
            // no service is started or bound.
            fetchData.cancel(false);
        }
        try
        {
            // unbindService throws IllegalArgumentException when this screen never bound, for
            // instance if it was destroyed before the fetch finished; the empty catch absorbs
            // that.
            unbindService(mConnection);
        } catch (Exception e) {}
    }
}
