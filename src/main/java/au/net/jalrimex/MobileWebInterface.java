/*
 * Shows the mobile site in a WebView for one widget and handles its links in app code. Each tapped
 * URL goes through shouldOverrideUrlLoading, which either hands it to another app, loads it in the
 * same view, or, for .mp3 links, starts DownloadFile. That task saves the file under the ringtone
 * directory; previewDownloadedMedia then plays it in a dialog and can register it as the default
 * ringtone through setRingtone. After each page load, appendOpenInBrowserFooter injects an "Open
 * In Browser" bubble. The bubble's links come back through the same URL handler, which can set the
 * per-widget opt-out preference that hides it on later pages.
 */
package au.net.jalrimex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import au.net.jalrimex.main.MeterApplication;
import au.net.jalrimex.util.Omniture;
import au.net.jalrimex.util.Properties;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The Mobile Web Interface contains a web browser for the mobile version
 * of the site.
 * TODO: 
 *  1. add back/forward buttons.
 *  2. support lists within the main UI for downloaded ringtones.
 *
 */
public class MobileWebInterface extends Activity {
	private static final Logger log = LoggerFactory.getLogger(MobileWebInterface.class);
	private WebView mobileWebInterface = null;
	/**
	 * Stays 0 when the starting intent has no "appWidgetId" extra; it picks the preferences file
	 * and is passed to every tracking call.
	 */
	private int appWidgetId = 0;
	/**
	 * Per-widget preferences, assigned in onCreate before the WebViewClient is installed, so the
	 * callbacks that read it always see a value.
	 */
	private SharedPreferences sp = null;
	/**
	 * Kept so the anonymous WebViewClient can pass the activity to the tracking object.
	 */
	private Activity activity;

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
        
        setContentView(R.layout.mobilewebinterface);
        if (getIntent().hasExtra("appWidgetId")){
			appWidgetId = getIntent().getIntExtra("appWidgetId", 0);
		}
        activity = this;
		// Same name format the widget provider uses, so id 42 opens
		// "jalrimex-meterwidget-preferences-42", the file that holds that widget's settings and
		// the open-in-browser opt-out.
		sp = getSharedPreferences(String.format("jalrimex-meterwidget-preferences-%d", 
				appWidgetId), MODE_PRIVATE);
        
        String url = getIntent().getStringExtra("URL");
        mobileWebInterface = (WebView)findViewById(R.id.mobileWebInterface);
        mobileWebInterface.getSettings().setJavaScriptEnabled(true);
        // Only http and https URLs are taken from the intent; null or any other scheme, for
        // example "file:...", falls back to the default mobile site.
        if (url == null || !(url.startsWith("http:") || url.startsWith("https:")))
        	url = MeterConstants.MOBILE_WEB_INTERFACE_URL;
        mobileWebInterface.loadUrl(url);
	    MeterApplication application = (MeterApplication)getApplication();
	    Omniture omnObj = new Omniture(activity, Omniture.PAGE_WEB, appWidgetId);
	    omnObj.setMobileWebUrl(url);
	    application.trackOmniture(omnObj);
	    
	    mobileWebInterface.setWebViewClient(new WebViewClient() {
	        @Override
	        public void onPageFinished(WebView view, String url) {
	        	// Runs after every finished page, so the bubble is offered again after each
	        	// navigation unless the user opted out.
	        	appendOpenInBrowserFooter(view, url);
	            super.onPageFinished(view, url);
	        }
	        
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	if (url.endsWith(".openInStockBrowser")) {
            		//strip off appended nonsense
					String newUrl = url.replace(".openInStockBrowser", "");
            		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
	        		startActivity(intent);
                } else if (url.endsWith(".closeBubble")) {
                	// Only stores the opt-out; nothing is loaded, so the current page stays.
                	// appendOpenInBrowserFooter returns early on later pages.
                	MeterUtil.setOpenInBrowser(sp, false);
                } else if (url.contains("webmail.acme.example")) {
                	// Webmail links leave the WebView and go to whichever app handles ACTION_VIEW.
                	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        		startActivity(intent);
                } else if (url.startsWith("tel:")) {
	                try {
	                	// ACTION_DIAL only opens the dialer with the number filled in. Any
	                	// failure, including a SecurityException, is turned into the same toast.
	                	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	        			startActivity(intent);
	        		} catch (java.lang.SecurityException e) {
	        			Toast.makeText(MobileWebInterface.this, getText(R.string.function_disabled_call), Toast.LENGTH_LONG).show();
	        		} catch (Exception e) {
	        			Toast.makeText(MobileWebInterface.this, getText(R.string.function_disabled_call), Toast.LENGTH_LONG).show();
	        		}
                } else if (url.endsWith(".m4r") || url.endsWith(".aac")) {
                	// Tested before the .mp3 branch; these formats are refused outright rather
                	// than downloaded.
                	Toast.makeText(MobileWebInterface.this, 
                			getText(R.string.downloaded_ringtone_unsupported_format), 
                			Toast.LENGTH_LONG).show();
                } else if (url.endsWith(".mp3")) {
                	// Each tap starts a new background task; it returns at once if the file is
                	// already on disk.
                	new DownloadFile().execute(url);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                	// Plain web links are loaded explicitly. Any URL that matches no branch, such
                	// as an unknown scheme, is silently dropped.
                	view.loadUrl(url);
                } 
                
        	    //log the omnature for further clicks
        	    MeterApplication application = (MeterApplication)getApplication();
        	    // Every intercepted URL is tracked, including ones handed to other apps and ones
        	    // dropped.
        	    Omniture omnObj = new Omniture(activity, Omniture.PAGE_WEB, appWidgetId);
        	    omnObj.setMobileWebUrl(url);
        	    application.trackOmniture(omnObj);
        	    
                // Returning true stops the WebView's own navigation, so only the explicit loadUrl
                // above ever changes the page.
                return true;
            }
	    });
        
    }
    
    /**
     * Displays a small footer at the bottom of the page that allows a user to
     * open the current page in their stock native web browser.
     * 
     * @param view
     * @param params
     */
	private void appendOpenInBrowserFooter(WebView view, String params) {
		// Reads the opt-out stored from the bubble's close link.
		boolean showOpenInBrowserPref = MeterUtil.isOpenInBrowserEnabled(this, sp);
		//if they have decided to opt out then don't show the bubble
		if (!showOpenInBrowserPref)
			return;
		
		//encode characters that would break out of the generated script and markup
		if (params != null) {
			// The URL is placed inside single-quoted JavaScript strings and double-quoted HTML
			// attributes. For example, "a'b" becomes "a%27b", so the value cannot end either quote
			// early.
			params = params.replace("\\", "%5C").replace("'", "%27").replace("\"", "%22")
					.replace("<", "%3C").replace(">", "%3E");
		}
		
		// The script builds the style, the closeBubble script and the footer div as one string. It
		// writes them only when the page's HTML does not already contain that exact text, so a
		// repeated load finish for the same page does not add a second bubble. document.write
		// replaces the document with the original HTML followed by the footer.
		view.loadUrl("javascript:(function() {"
		 + " var html = document.documentElement.innerHTML;"
        //pre-generate all the html that is going to be displayed so we can check
        //whether it already exists within the page's original html
         + "var contents = '';"
         + "contents += '<style>';"
         + "contents += '\t#openInBrowser {';"
         + "contents += '\t\tposition:fixed;';"
         + "contents += '\t\tbottom:0;';"
         + "contents += '\t\ttext-align:center;';"
         + "contents += '\t\twidth:75%;';"
         + "contents += '\t\tleft:50%;';"
         + "contents += '\t\tmargin:0 0 0 -37.5%;';"
         + "contents += '\t\tbackground:#ffffff;';"
         + "contents += '\t\tpadding:15px 10px;';"
         + "contents += '\t\tborder-style:solid;';"
         + "contents += '\t\tborder-top-style:solid;';"
         + "contents += '\t\tborder-right-style:solid;';"
         + "contents += '\t\tborder-left-style:solid;';"
         + "contents += '\t\tborder-bottom-style:none;';"
         + "contents += '\t\tborder-top-color:#5c5c5c;';"
         + "contents += '\t\tborder-left-color:#5c5c5c;';"
         + "contents += '\t\tborder-right-color:#5c5c5c;';"
         + "contents += '\t\tborder-top-width:2px;';"
         + "contents += '\t\tborder-right-width:2px;';"
         + "contents += '\t\tborder-left-width:2px;';"
         + "contents += '\t\tborder-bottom-width:0px;';"
         + "contents += '\t}';"
         + "contents += '\t#leftSection {';"
         + "contents += '\t\tfloat:left;';"
         + "contents += '\t}';"
         + "contents += '\t#rightSection {';"
         + "contents += '\t\tfloat:right;';"
         + "contents += '\t}';"
         + "contents += '</style>';"
         
         + "contents += '<script type=\"text/javascript\">';"
         + "contents += '\t function closeBubble() {';"
         + "contents += '   \tvar bubbleBox = document.getElementById(\"openInBrowser\");';"
         + "contents += '   \tif (bubbleBox != null)';"
         + "contents += '   \t\tbubbleBox.style.display = \"none\";';"
         + "contents += '   \twindow.location.href = \"" + params + ".closeBubble\";';"
         + "contents += '   }';"
         + "contents += '</script>';"
         
         + "contents += '<div id=\"openInBrowser\"><span id=\"leftSection\"><a href=\"" 
						+ params + ".openInStockBrowser\">Open In Browser</a></span>"
         + "<span id=\"rightSection\"><a href=\"javascript:closeBubble();\">X</a></span></div>';"
         + "if (html.indexOf(contents) "
         + " < 0) {"
         + "\tcontents = html + contents;"
         + "\tdocument.write(contents);"
         + "}})()");
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
    	//needed to prevent back from button the application and to back the webview instead
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mobileWebInterface.canGoBack()) {
        	mobileWebInterface.goBack();
			ret = true;
        } else {
			ret = super.onKeyDown(keyCode, event);
		}
        
        return ret;
    }
    
    private static File getDefaultDirectory() {
    	// The configured "downloadMusicDir" property is appended directly to the external storage
    	// path. It therefore needs its own leading separator, as the "/Ringtones/" fallback has.
    	String downloadDir = Properties.getProperties("downloadMusicDir");
    	if (downloadDir.equals(null) || downloadDir.equals("")) {
    		downloadDir = "/Ringtones/";
    	}
        String path = Environment.getExternalStorageDirectory() + downloadDir;
	   	File file = new File(path);

        // make sure that the directory exists
        if(!file.exists()) {
           // The mkdirs result is not checked; a failure only shows up later when the file is
           // opened for writing.
           file.mkdirs();
        }
        
        return file;
    }
	
	/**
	 * Builds the local file name from the last URL path segment. For example, ".../tones/bell.mp3"
	 * becomes "bell", then "Bell", then the publisher string plus " Bell". The extension is
	 * dropped, and a one-character name is not capitalised. Returns null if the URL is malformed.
	 */
	private File getDefaultFile(String urlStr) {
		File file = getDefaultDirectory();
		File outputFile = null;
		
		try {
			URL url = new URL(urlStr);
			String[] absoluteURL = url.getPath().split("/");
	    	String fileName = absoluteURL[absoluteURL.length-1];
	    	//grab the filename without the extension for use in creating a new name
	    	fileName = fileName.substring(0, fileName.lastIndexOf('.'));
	    	//capitalise the first letter of the filename
	      	if (fileName.length() > 1) {
	      		char[] fileNameChar = fileName.toCharArray();
				fileNameChar[0] = Character.toUpperCase(fileNameChar[0]);
				fileName = new String(fileNameChar);
	      	}
	      	//prefix the file with the publisher name
	      	String ringtonePublisher = getString(R.string.downloaded_ringtone_publisher);
	    	fileName = ringtonePublisher + " " + fileName;

	    	outputFile = new File(file, fileName);
		} catch (MalformedURLException e) {
			log.debug("Error building URL " + urlStr);
		}
		return outputFile;
    }
	
	private boolean checkFileExist(String urlStr) {
		File outputFile = getDefaultFile(urlStr);
		// Both the download task and this check derive the name through getDefaultFile, so an
		// existing file is found under the same name it would be saved as.
		return ((outputFile != null) && outputFile.exists());
	}
	
	private void previewDownloadedMedia(final File file) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog has a play/pause image, the file name and a set-ringtone button, all sharing
		// one MediaPlayer.
		dialog.setContentView(R.layout.ringtone_download);
		final ImageView streamImage = (ImageView)dialog.findViewById(R.id.audioDownloadedStreamButton);
		final Button setRingtoneButton = (Button)dialog.findViewById(R.id.mobileInterfaceSetRingtoneBtn);
		TextView streamName = (TextView)dialog.findViewById(R.id.audioDownloadedText);
		final MediaPlayer mediaPlayer = new MediaPlayer();
		streamName.setText(file.getName());
		
		//assign data source of mediaplayer
		try {
			mediaPlayer.setDataSource(file.getAbsolutePath());
			// Preparation is asynchronous, and errors during setup are only logged, so the dialog
			// still opens.
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			log.error("Error playing media file " + file.getAbsolutePath(), e);
			e.printStackTrace();
		} catch (IllegalStateException e) {
			log.error("Error playing media file " + file.getAbsolutePath(), e);
			e.printStackTrace();
		} catch (IOException e) {
			log.error("Error playing media file " + file.getAbsolutePath(), e);
			e.printStackTrace();
		}
		
		streamImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon follows the player state: playing switches to pause, anything else
				// starts playback and shows the pause icon.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					streamImage.setImageResource(R.drawable.media_playback_play);
				} else {
					mediaPlayer.start();
					streamImage.setImageResource(R.drawable.media_playback_pause);
				}
			}
		});
		
		setRingtoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Any exception, including a SecurityException, becomes a toast, and the
					// dialog is dismissed either way.
					setRingtone(file);
				} catch (java.lang.SecurityException e) {
					Toast.makeText(MobileWebInterface.this, getText(R.string.function_disabled), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(MobileWebInterface.this, getText(R.string.function_disabled), Toast.LENGTH_LONG).show();
				} 
				dialog.dismiss();
			}
		});
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Back or an outside touch cancels the dialog; the player is stopped and reset
				// here, and the dismiss listener then runs as well.
				destroyMediaPlayer(mediaPlayer);
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				destroyMediaPlayer(mediaPlayer);
				// Dismissing comes last, after any cancel, so the player is freed here.
				mediaPlayer.release();
			}
			
		});
		dialog.setCancelable(true);
		
		Rect displayRectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

		// The dialog takes 80% of the visible width and 50% of the height; a 1080x1920 frame gives
		// 864x960.
		int minWidth = (int)(displayRectangle.width() * 0.80f);
		int minHeight = (int)(displayRectangle.height() * 0.50f);
		
		dialog.getWindow().setLayout(minWidth, minHeight);
		dialog.show();
	}

	/**
	 * Stops only when playing, then resets the player to its idle state. Release is left to the
	 * dismiss listener.
	 */
	public void destroyMediaPlayer(MediaPlayer mp) {
		if (mp.isPlaying())
			mp.stop();
		
		mp.reset();
		System.gc();
	}

	/**
	 * Registers the file as a ringtone only, not as notification, alarm or music. Any existing row
	 * with the same path and display name is deleted first, so the insert does not add a
	 * duplicate. The newly inserted row becomes the default ringtone.
	 */
	private void setRingtone(File file) {
		String ringtonePublisher = getString(R.string.downloaded_ringtone_publisher);

		ContentValues content = new ContentValues();
		content.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        content.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        content.put(MediaStore.MediaColumns.TITLE, file.getName());
        content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        content.put(MediaStore.Audio.Media.ARTIST, ringtonePublisher);
        content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        content.put(MediaStore.Audio.Media.IS_ALARM, false);
        content.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// The platform chooses the internal or external audio table from the file's path.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		//query the database to see if this ringtone already exists
		Cursor ringtoneList = getContentResolver().query(uri,
            new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME },
            MediaStore.MediaColumns.DATA + " = ? AND " + MediaStore.MediaColumns.DISPLAY_NAME + " = ?",
            new String[] { file.getAbsolutePath(), file.getName() }, null);
		//get the number of ringtones in the list already and log it
		log.debug("Number of existing ringtones in list: " + 
				((ringtoneList == null) ? "0" : ringtoneList.getCount()));
		
		//if the ringtone already exist in the list then remove to rebuild.
		if (ringtoneList != null && ringtoneList.getCount() > 0) {
			// Matching uses both path and display name, the same pair as the query above.
			int numRows = getContentResolver().delete(uri, 
					MediaStore.MediaColumns.DATA + " = ? AND " + MediaStore.MediaColumns.DISPLAY_NAME + " = ?", 
					new String[] { file.getAbsolutePath(), file.getName() });
			log.debug("Deleted " + numRows + " from content resolver.");
		}
		if (ringtoneList != null) {
			ringtoneList.close();
		}
		
		//insert ringtone into the content resolver
		Uri newUri = getContentResolver().insert(uri, content);
		// The default points at the row just inserted, not at any earlier entry for the same file.
		RingtoneManager.setActualDefaultRingtoneUri(this, 
				RingtoneManager.TYPE_RINGTONE, newUri);
	    Toast.makeText(this, 
	    		String.format(getString(R.string.downloaded_ringtone_set_default), file.getName()), 
	    		Toast.LENGTH_LONG).show();
	}	
	
	/**
	 * Static and shared with other screens. It removes MediaStore rows whose path contains the
	 * download directory, for example "%/storage/emulated/0/Ringtones%", but leaves the files on
	 * disk.
	 */
	public static void clearDefaultRingtones(Activity ctx) {
		File directory = getDefaultDirectory();
	    Uri uri = MediaStore.Audio.Media.getContentUriForPath(directory.getAbsolutePath());
	    //query the database for ringtones within the download directory
	    log.debug("Removing all downloaded ringtones from content resolver " 
	    		+ "for path " + directory.getAbsolutePath() + " and URI: " + uri);
	    Cursor allDownloadedRingtones = ctx.getContentResolver().query(uri,
	    		new String[] { MediaStore.MediaColumns.DATA },
	            MediaStore.MediaColumns.DATA + " like ?",
	            new String[] { "%" + directory.getAbsolutePath() + "%" }, null);
	    //get the number of ringtones in the list already and log it
		log.debug("Number of total downloaded ringtones in list: " + 
				((allDownloadedRingtones == null) ? "0" : allDownloadedRingtones.getCount()));
		//remove all downloaded ringtones from the content resolver
		if (allDownloadedRingtones != null && allDownloadedRingtones.getCount() > 0) {
			// Uses the same LIKE pattern as the query, so the deleted rows are the ones counted
			// above.
			int numRows = ctx.getContentResolver().delete(uri, 
					MediaStore.MediaColumns.DATA + " like ?", 
					new String[] { "%" + directory.getAbsolutePath() + "%" });
			log.debug("Deleted " + numRows + " from content resolver.");
		}
		if (allDownloadedRingtones != null) {
			allDownloadedRingtones.close();
		}
		// The toast is shown even when no rows were found.
		Toast.makeText(ctx, ctx.getString(R.string.downloaded_ringtone_clear_all), 
        		Toast.LENGTH_LONG).show();
	}

    /**
     * Downloads files from a given URL in a separate background thread.
     */
	private class DownloadFile extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Looked up when the task is created on the UI thread, inside the URL handler.
		 */
		ProgressBar mProgress = (ProgressBar)findViewById(R.id.downloadMediaProgress);
		/**
		 * Kept as a field so onPostExecute can hand the same file to the preview dialog.
		 */
		File outputFile = null;
		
		@Override
		protected Boolean doInBackground(String... urlStr) {
			try {
				//set global as need to retain reference to file that is downloaded
				String mediaUrl = urlStr[0];
				outputFile = getDefaultFile(mediaUrl);
				// An existing file counts as a successful download, so the preview opens without
				// touching the network.
				if (checkFileExist(mediaUrl)) {
					return true;
				}
				URL url = new URL(mediaUrl);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setRequestMethod("GET");
				// No request body: with output on, this platform sends the request as a POST.
				c.setDoOutput(false);
				c.connect();
				
				// Progress is bytes read divided by this length times 100; for example, 512000 of
				// 1024000 bytes gives 50.
				int lengthOfFile = c.getContentLength();
				if (outputFile != null) {
	        		log.debug("Downloading file from " + mediaUrl + " to " 
	        				+ outputFile.getAbsolutePath());
					FileOutputStream fos = new FileOutputStream(outputFile);
					InputStream is = null;
					byte[] buffer = new byte[1024];
					int len1 = 0;
					int lengthProgress = 0;
					try {
						is = c.getInputStream();
						while ((len1 = is.read(buffer)) != -1) {
							lengthProgress += len1;
							double progress = ((double)lengthProgress / (double)lengthOfFile) * 100;
							publishProgress((int)progress);
					    	fos.write(buffer, 0, len1);
						}
					} finally {
						// The stream, input and connection are closed whether the copy finishes or
						// throws.
						fos.close();
						if (is != null) {
							is.close();
						}
						c.disconnect();
					}
					return true;
				} else {
					log.error("Error generating file to output file. outputFile is null");
				}
				
			} catch (IOException e) {
				log.error("Exception while trying to download file", e);
				e.printStackTrace();
				// A partly written file would be taken as downloaded on the next tap.
				if (outputFile != null) {
					outputFile.delete();
				}
			}
			
			// Reached when the output file could not be named or when an IOException occurred.
			return false;
		}
		
	     @Override
	     protected void onProgressUpdate(Integer... progress) {
	         // Several updates can arrive in one batch, so only the newest value is shown.
	         mProgress.setProgress(progress[progress.length-1]);
	         super.onProgressUpdate(progress);
	     }
		
	     @Override
	     protected void onPreExecute() {
	    	 // The bar is reset and shown on the UI thread before the background work starts.
	    	 mProgress.setProgress(0);
	         mProgress.setVisibility(ProgressBar.VISIBLE);
	     }

	     @Override
	     protected void onPostExecute(Boolean fileDownloaded) {
	    	 // Runs on the UI thread. It opens the preview on success or shows a failure toast,
	    	 // and in both cases hides the progress bar.
	    	 if (fileDownloaded) {
	    	 	previewDownloadedMedia(outputFile);
	    	 } else {
	    		 log.error("Audio file was not downloaded successfully.");
	    		 Toast.makeText(MobileWebInterface.this, 
	    				 getString(R.string.downloaded_ringtone_failed), 
	    				 Toast.LENGTH_LONG).show();	    		 
	    	 }	
	    	 mProgress.setVisibility(ProgressBar.GONE);
	     }
		
	}    

}
