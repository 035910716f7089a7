/*
 * Runs as an Android service that keeps one repeating timer task per widget id in a static map.
 * Each firing of a task starts a worker thread. That thread gets a token, from the TokenManager
 * cache or a login, fetches and parses "Usage" JSON, and maps it into the widget's shared
 * preferences. The thread then broadcasts a display message and posts a DataPoster through a
 * handler to redraw the widget. Failures become error broadcasts and, for a widget never logged
 * on, a login error drawn on it. Stop-timer broadcasts remove tasks, and the service stops itself
 * once no task is left.
 */
package au.net.jalrimex;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import au.net.jalrimex.data.DataPoster;
import au.net.jalrimex.data.tapi.MapServiceDataToSP;
import au.net.jalrimex.data.tapi.TokenManager;
import au.net.jalrimex.data.tapi.datasource.DataSource;
import au.net.jalrimex.data.tapi.parse.ParseServiceDetail;
import au.net.jalrimex.data.tapi.parse.ParseServiceList;
import au.net.jalrimex.data.tapi.parse.TAPIConstants;
import au.net.jalrimex.outage.OutageManager;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.config.PropertyConfigurator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class MeterService extends Service {

	static private Logger log = LoggerFactory.getLogger(MeterService.class);

	private static final String TIMERTASK_HEADER = "Updater";

	/**
	 * Holds only the period from the most recent setUpTimer call, in milliseconds. It keeps its -1
	 * start value until a timer is first set up, and it is used only in a log line.
	 */
	private int updatePeriod = -1;

	/**
	 * Guards only the DataSource constructor in updateDataServiceMode; all update threads of this
	 * service instance share it.
	 */
	protected Object dataSourceLock = new Object();
	// for ServiceDetailMapper
	protected Object serviceMapperLock = new Object();

	// for NormalMapper
	protected Object normalMapperLock = new Object();

	/**
	 * One repeating task per widget id. Being static, the map is shared by every instance of the
	 * service in the process. TimerStopReceiver removes entries and stops the service when the map
	 * becomes empty.
	 */
	static final Map<Integer, TimerTask> timers = new HashMap<Integer, TimerTask>();

	private static BroadcastReceiver timerStopReceiver = null;

	/**
	 * A single daemon Timer thread runs every widget's task in turn. Each task only starts a
	 * worker thread, so a slow update does not hold up the others.
	 */
	private Timer timer = new Timer(TIMERTASK_HEADER, true);

	private AppWidgetManager appWidgetManager = null;

	/**
	 * Created together with the service, so it posts to the looper of the constructing thread.
	 * executeUpdate uses it to run DataPoster off the worker thread.
	 */
	private Handler dataCallbackHandler = new Handler();

	/**
	 * Returned from onBind so that callers in the same process can reach this service instance
	 * directly.
	 */
	public class LocalBinder extends Binder {
		MeterService getService() {
			return MeterService.this;
		}
	}
	
	private Binder mBinder = new LocalBinder();

	@Override
	public void onStart(Intent intent, int startId) {
    	// Logging is reconfigured on every start, before anything is logged.
    	PropertyConfigurator.getConfigurator(this).configure();
		log.debug("What is package name? " + getApplicationContext().getPackageName());
		
		appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

		// A null intent skips everything below, including super.onStart.
		if(intent != null) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				//Record this widget id in the master preferences
				MeterUtil.putNewIdInMasterSharedPreferences(getApplicationContext(), appWidgetId);
			}

			// The first start for an id schedules its repeating task, which runs an update at
			// once. Later starts for an id that already has a task only run one extra update. An
			// intent lacking the extra reaches this point keyed by INVALID_APPWIDGET_ID.
			if (!timers.containsKey(appWidgetId))
				setUpTimer(appWidgetId);
			else
				executeUpdate(appWidgetId);

			// Static, so the receiver is registered once per service instance rather than once per
			// start; onDestroy clears it.
			if (timerStopReceiver == null)
			{
				timerStopReceiver = new TimerStopReceiver();
				IntentFilter stopTimerFilter = new IntentFilter(MeterConstants.INTENT_STOP_TIMER);
				stopTimerFilter.addDataScheme(MeterConstants.URI_SCHEME);
				registerReceiver(timerStopReceiver, stopTimerFilter);
			}

			super.onStart(intent, startId);
		}
		else
			log.error("Intent is null, service did not start properly");
	}

	/**
	 * Reads the period from the widget's own preferences in seconds: the default of 1200 becomes
	 * 1,200,000 ms. A delay of 0 runs the first update immediately. Timer.schedule rejects a
	 * period of 0 or less with IllegalArgumentException, so a stored rate of 0 aborts setup before
	 * the task is put in timers.
	 */
	public void setUpTimer(final int appWidgetId) {
		// Create the update task
		TimerTask updaterTask = new TimerTask() {  
			public void run() {
				executeUpdate(appWidgetId);  
			}
		};
		// PREFS_NAME holds %d, so widget 7 reads the preferences file
		// jalrimex-meterwidget-preferences-7.
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(String.format(MeterConstants.PREFS_NAME, appWidgetId), Context.MODE_PRIVATE);
		updatePeriod = prefs.getInt(MeterConstants.PREFS_UPDATE_RATE, 1200) * 1000;  
		log.debug("Setup time to trigger every "+updatePeriod+" milliseconds for appWidgetId "+appWidgetId);
		// Schedule the task
		timer.schedule(updaterTask, 0, updatePeriod);
		timers.put(appWidgetId, updaterTask);
	}

	/**
	 * Cancelling the shared Timer stops every widget's task at once. unregisterReceiver throws
	 * when the receiver is not registered, which the catch absorbs.
	 */
	public void onDestroy() {
		timer.cancel();
		timer.purge();
		if (timerStopReceiver != null)
		{
			try {
				unregisterReceiver(timerStopReceiver);
			}
			catch(Exception e) {
				Log.w("Meter","receiever already unregistered");
			}
			
			log.debug("onDestroy()" + timerStopReceiver.toString());
			timerStopReceiver = null;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		log.debug("onBind " + MeterService.class.getCanonicalName());
	    return mBinder;
	}	

	/**
	 * Registered in onStart for INTENT_STOP_TIMER with the meterwidget scheme; each broadcast it
	 * receives cancels one widget's task.
	 */
	private class TimerStopReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			// Bundle.getInt yields 0 when the extra is absent, so such a broadcast looks up id 0.
			Integer appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			log.debug("Received stop timer broadcast for id: "+appWidgetId);
			
			if(timers.containsKey(appWidgetId)) {
				timers.get(appWidgetId).cancel();
				timers.remove(appWidgetId);
				log.debug("Stopped timer for id: "+appWidgetId);
			} else {
				log.error("No timer exists: "+appWidgetId);
			}
			
			// Once the last task is removed the service stops itself, which leads to onDestroy
			// when no client is bound.
			if(timers.isEmpty()) {
				MeterService.this.stopSelf();
			}
		}
	}
	
	/**
	 * Runs one full refresh for a widget on a new thread and returns at once. The steps run in
	 * this order. A widget never logged on first gets a progress notice. Data is fetched and
	 * mapped unless a UI-only refresh was requested. A success message is broadcast. Last,
	 * DataPoster is always posted to redraw the widget.
	 */
	public void executeUpdate(final int appWidgetId) {
		// Views of its own, so that updates of several widgets at once don't draw on each other's.
		final RemoteViews remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget);

		Thread t = new Thread() {
			@Override
			public void run() {
				boolean error = false;
				Log.i("METER","SUBMIT: METER SERVICE EXECUTE UPDATE");
				SharedPreferences prefs = getApplicationContext().getSharedPreferences(String.format(MeterConstants.PREFS_NAME, appWidgetId), Context.MODE_PRIVATE);

				String username = "";

				// Needed when executeUpdate runs before onStart has set the manager.
				if (appWidgetManager == null) {
					appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
				}

				// Until a first successful login, the widget shows a progress notice while the
				// fetch runs.
				if (!prefs.getBoolean(MeterConstants.LOGGED_ON, false)) {
					if (remoteView != null) {						
						MeterUtil.resetWidget(remoteView);
						remoteView.setTextViewText(R.id.widgetNotice, getText(R.string.progress));
						appWidgetManager.updateAppWidget(appWidgetId, remoteView);
					}
				}

				try {
					// A set REFRESH_UI_ONLY flag skips all network work for one run only. The else
					// branch removes the flag, so the next run fetches again.
					boolean screenRefreshOnly = prefs.getBoolean(MeterConstants.REFRESH_UI_ONLY,false);
					if(!screenRefreshOnly) {
						int serviceType = prefs.getInt("service", TAPIConstants.TYPE_UNKNOWN);
						// Both branches make the same call, so the stored service type does not
						// change the path taken here.
						if (serviceType != TAPIConstants.TYPE_UNKNOWN && serviceType != TAPIConstants.TYPE_NOT_APPLICABLE) {
							updateDataServiceMode(appWidgetId, prefs);
						} else {
							updateDataServiceMode(appWidgetId, prefs);
						}
						// updateDataServiceMode caches a non-empty token, so this second lookup is
						// empty only if neither the cache nor a login produced a token.
						TokenManager tm = new TokenManager(MeterService.this);

						username = MeterUtil.getPreferencesForAppWidgetId(MeterService.this, appWidgetId).getString(MeterConstants.PREFS_USERNAME, "");

						String token = tm.retrieveToken(username);
						// No token: the login failed, which is shown and broadcast as an error.
						if (token.equals("")) {
							throw new IOException("Authentication failure");
						}
						
						//Trigger the retrieval of outage data
						OutageManager.refreshOutageData(MeterService.this, appWidgetId, MeterConstants.OUTAGE_URL_HANDLER, token, null);

						//Set flag so future attempts to display errors on the widget can be made if something goes wrong
						prefs.edit().putBoolean(MeterConstants.LOGGED_ON, true).commit();
						Log.i("Meter","MeterService DataPoster, remoteView: " + remoteView);
						
					} else {
						//Reset flag
						prefs.edit().remove(MeterConstants.REFRESH_UI_ONLY).commit();
					}

					// Reached only when no IOException was thrown, so the data_updated message
					// follows either a successful fetch or a UI-only refresh.
					Intent displayIntent = MeterUtil.createIntentFromActionName(appWidgetId, MeterConstants.INTENT_DISPLAY_MESSAGE);
					displayIntent.putExtra(MeterConstants.INTENT_DISPLAY_MESSAGE, getText(R.string.data_updated));
					getApplicationContext().sendBroadcast(displayIntent);
				} catch (IOException e) {
					log.error(e.getMessage(),e);

					Intent i = MeterUtil.createIntentFromActionName(appWidgetId, MeterConstants.INTENT_DISPLAY_MESSAGE);
					// Each compared text must match the thrown message exactly. 'Authentication
					// failure' and 'Parse error' are thrown in this class. Any other message is
					// shown with login_error appended.
					if("Connection error".equals(e.getMessage())) {
						i.putExtra(MeterConstants.INTENT_DISPLAY_MESSAGE, "Error connecting to server. Please check your internet connection.");
					} else if("Authentication failure".equals(e.getMessage())) {
						i.putExtra(MeterConstants.INTENT_DISPLAY_MESSAGE, "Invalid Username or Password.");
					} else if("Parse error".equals(e.getMessage())) {
						i.putExtra(MeterConstants.INTENT_DISPLAY_MESSAGE, "There was an error processing your usage data. Please try again later.");
					} else {
						i.putExtra(MeterConstants.INTENT_DISPLAY_MESSAGE, e.getMessage() + " " + getText(R.string.login_error));
					}
					getApplicationContext().sendBroadcast(i);
					error = true;
				} finally {
					// The finally runs on success, on IOException and on unchecked exceptions
					// alike, so the widget is redrawn from stored data every time. Unchecked
					// exceptions still reach the uncaught handler afterwards.
					DataPoster dataPoster = new DataPoster(appWidgetManager, remoteView, getApplicationContext(), appWidgetId);
					dataCallbackHandler.post(dataPoster);
					if (error) {
						displayErrorOnWidget(appWidgetId, remoteView);
					}
					System.gc();
				}
			}

			// A failed parse result becomes an IOException carrying the parser's message, and a
			// JSONException one with "Parse error". Data is mapped only after a successful parse,
			// once the update time is refreshed.
			private void updateDataServiceMode(final int appWidgetId, final SharedPreferences prefs) throws IOException {	
				DataSource ds = null;
				// Only construction is serialised; the DataSource is afterwards used without the
				// lock.
				synchronized (dataSourceLock ) {
					ds = new DataSource(MeterService.this);
				}
				
				TokenManager tm = new TokenManager(MeterService.this);

				final SharedPreferences sp = MeterUtil.getPreferencesForAppWidgetId(
						MeterService.this, appWidgetId);

				final String username = sp.getString(MeterConstants.PREFS_USERNAME,
						"");
				
				String token = getTokenData(sp, tm, username, ds);
				
				// An empty token returns without fetching; run() then sees the same empty token
				// and reports an authentication failure.
				if (!token.equals("")) {
					final String serviceToken = sp.getString("current_service_token", "");
					// The usage request sends the login token plus the service token stored in the
					// widget's preferences, which is empty when none is stored.
					String data = ds.getJSONData("Usage", token, serviceToken);

					ParseServiceDetail parseServiceDetail = null;
					try {
						parseServiceDetail = new ParseServiceDetail(data);
						if(!parseServiceDetail.isSuccessful()) {
							 throw new IOException(parseServiceDetail.getErrorMessage());
						}
						
						//Update the last updated time.
						MeterUtil.refreshDataUpdateTime(MeterService.this, appWidgetId);
					} catch (JSONException je) {
						log.error(je.getMessage(),je);
						throw new IOException("Parse error");
					}
					
					if(parseServiceDetail != null && parseServiceDetail.isSuccessful()) {
						// Mapping into preferences is serialised on this service instance, so
						// concurrent widget updates do not interleave their writes.
						synchronized (serviceMapperLock ) {
							MapServiceDataToSP.mapToSharedPreferences(MeterService.this, appWidgetId, parseServiceDetail);
						}
					}

				}
			}

			// Uses the cached token if there is one. Only when it is empty does it log in with the
			// stored credentials, caching a non-empty result. A refused login returns an empty
			// token; a connection or parse failure is thrown, so it is shown as such.
			private String getTokenData(final SharedPreferences sp, TokenManager tm, final String username, DataSource ds) throws IOException {
				String token = tm.retrieveToken(username);

				if (token.equals("")) {
					final String password = sp.getString(MeterConstants.PREFS_PASSWORD, "");
					try {
						final String data = ds.getJSONData(username, password);

						Log.i("Meter", "parse service list");

						ParseServiceList parseServiceList = new ParseServiceList(data);
						if(!parseServiceList.isSuccessful()) {
							token = "";
						} else {
							token = parseServiceList.getToken();
							
							// Only a non-empty token is cached, so a later call logs in again
							// instead of reusing an empty one.
							if (!token.equals("")) {
								tm.addOrUpdateToken(username, token);
							}
						}
					
					} catch (IOException e) {
						log.error(e.getMessage(),e);
						// Rethrown unchanged so that run() can match its message to a specific
						// user-facing text.
						throw e;
					} catch (JSONException je) {
						log.error(je.getMessage(),je);
						throw new IOException("Parse error");
					}
				}
				return token;
			}
		};

		// Receives exceptions that run() does not catch, after its finally has posted DataPoster.
		// It broadcasts the message with login_error appended and draws the error view.
		t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

					@Override
					public void uncaughtException(Thread t, Throwable th) {
						String logString = "UncaughtExceptionHandler.uncaughtException(t, th)";
						MeterService.log.error(logString);
						MeterService.log.error(th.getMessage() + " at thread " + t.getId() + " " + t.getName(), th);
						Intent i = new Intent(MeterConstants.INTENT_DISPLAY_MESSAGE);
						i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
						i.setData(Uri.withAppendedPath(Uri.parse(MeterConstants.URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
						i.putExtra(MeterConstants.INTENT_DISPLAY_MESSAGE, th.getMessage() + " " + getText(R.string.login_error));
						getApplicationContext().sendBroadcast(i);
						displayErrorOnWidget(appWidgetId, remoteView);
					}				
		});
		t.start();
	}

	/**
	 * Changes the widget only while LOGGED_ON is false, that is, before any successful login. It
	 * then shows the login error, makes a tap open AccountsList, sets POSTED and pushes the view.
	 * Once a widget has logged on, its failures are reported only through the display broadcast.
	 */
	private void displayErrorOnWidget(int appWidgetId, RemoteViews remoteView) {
		if (remoteView != null) {
			Context context = getApplicationContext();
			SharedPreferences prefs = getApplicationContext().getSharedPreferences(String.format(MeterConstants.PREFS_NAME, appWidgetId), Context.MODE_PRIVATE);	
			String logString = "Does LOGGED_ON exist? " + prefs.contains(MeterConstants.LOGGED_ON) + 
			" Value if exists (if not exist, will default to false): " + prefs.getBoolean(MeterConstants.LOGGED_ON, false);

			log.error(logString);

			logString = "Does POSTED exist? " + prefs.contains(MeterConstants.POSTED) + 
			" Value if exists (if not exist, will default to false): " + prefs.getBoolean(MeterConstants.POSTED, false) ;

			log.error(logString);

			// if never logged on set to error
			if(!prefs.getBoolean(MeterConstants.LOGGED_ON, false) ) {
				logString = "Not yet logged on; user/password error?";
				log.error(logString);
				MeterUtil.resetWidget(remoteView);
				
				remoteView.setTextViewText(R.id.widgetNotice, this.getText(R.string.login_error_widget));
				// setup click errors
				MeterUtil.setWidgetPendingIntent(remoteView, appWidgetId, context, AccountsList.class);

				prefs.edit().putBoolean(MeterConstants.POSTED, true).commit();
				appWidgetManager.updateAppWidget(appWidgetId, remoteView);
			}
		}
	}
}
