/*
 * Collects a username, password and refresh interval for one widget id, saves them in a
 * preferences file named after that id, and logs in on a background task. The login task fetches
 * the service list, picks a default service, fetches its usage and stores the results; the status
 * string it returns decides in onPostExecute whether to show an alert or carry on. On success
 * runAfterLoginSuccessful may offer to remember the credentials, then showDetailView returns
 * RESULT_OK, starts or restarts the MeterService timer and opens the tab activity. isLoggingIn is
 * set by startProgress and cleared by stopProgress, and blocks Enter and Back while a login runs.
 */
package au.net.jalrimex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.net.jalrimex.data.DataPoster;
import au.net.jalrimex.data.tapi.MapServiceDataToSP;
import au.net.jalrimex.data.tapi.TokenManager;
import au.net.jalrimex.data.tapi.datasource.DataSource;
import au.net.jalrimex.data.tapi.parse.ParseServiceDetail;
import au.net.jalrimex.data.tapi.parse.ParseServiceList;
import au.net.jalrimex.data.tapi.parse.ServiceItem;
import au.net.jalrimex.main.MeterApplication;
import au.net.jalrimex.outage.OutageManager;
import au.net.jalrimex.util.Alert;
import au.net.jalrimex.util.Font;
import au.net.jalrimex.util.Omniture;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.config.PropertyConfigurator;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Configuration Activity for the widget. Sets up both the widget and any
 * associated timers for updating the widget.
 * 
 */
public class MeterConfig extends Activity {

	private static final Logger log = LoggerFactory
			.getLogger(MeterConfig.class);

	protected TextView userTV = null;
	protected TextView passwordTV = null;
	protected Spinner updateIntervalSpinner = null;
	protected SharedPreferences config = null;
	protected Button cancel = null;
	protected Button ok = null;
	/**
	 * Widget id from the launching intent, or INVALID_APPWIDGET_ID when none was given;
	 * runAfterLoginSuccessful and showDetailView use it to decide whether to finish and which
	 * timer to control.
	 */
	protected int appWidgetId = 0;
	protected ProgressBar progress = null;

	/**
	 * True from startProgress until stopProgress; EnterListener and onBackPressed check it.
	 */
	private boolean isLoggingIn = false;
	/**
	 * Holds the result of bindService in showDetailView; onServiceConnected only schedules an
	 * unbind when it is true.
	 */
	boolean serviceBound;

	/**
	 * Binding lasts only until the service connects: onServiceConnected posts a DisconnectCallback
	 * that unbinds it again on the main thread.
	 */
	private final ServiceConnection conn = new ServiceConnection() {
		Handler disconnectHandler = new Handler();

		public void onServiceConnected(ComponentName className, IBinder service) {
			if (serviceBound) {
				this.disconnectHandler.post(new DisconnectCallback());
				log.debug("onServiceConnected: Service disconnected");
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			log.debug("onServiceDisconnected");
		}

	}; // end service connection

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		log.trace("MeterConfig::onCreate(savedInstanceState)");

        // Configures microlog4android from its properties before further logging, so later log
        // calls use those settings.
        PropertyConfigurator.getConfigurator(this).configure();

		// Read the widget id from the launching intent.
		appWidgetId = getIntent().getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);

		// Set the view layout resource to use.
		setContentView(R.layout.config);

		// Init the Progress var
		progress = (ProgressBar) findViewById(R.id.meterConfigWaitingProgressBar);

		TextView labelUser = (TextView) findViewById(R.id.userText);
		labelUser.setTypeface(Font.getFont(getApplicationContext(),
				Font.MEDIUM));
		TextView labelPassword = (TextView) findViewById(R.id.passwordText);
		labelPassword.setTypeface(Font.getFont(getApplicationContext(),
				Font.MEDIUM));
		TextView labelUpdateIntv = (TextView) findViewById(R.id.updateText);
		labelUpdateIntv.setTypeface(Font.getFont(getApplicationContext(),
				Font.MEDIUM));

		// Grab the username and password text fields.
		userTV = (TextView) findViewById(R.id.userNameField);
		userTV.setTypeface(Font.getFont(getApplicationContext(),
				Font.MEDIUM));
		passwordTV = (TextView) findViewById(R.id.passwordField);

		updateIntervalSpinner = (Spinner) findViewById(R.id.updateSpinner);
		// submit parses the selected entry as a whole number of minutes, so every entry in
		// minutes_array must be an integer string.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.minutes_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		if (updateIntervalSpinner != null)
			updateIntervalSpinner.setAdapter(adapter);

		updateIntervalSpinner
				.setPrompt(getText(R.string.update_interval_prompt));

		// Fetch a handle for the OK and Cancel buttons now
		cancel = (Button) findViewById(R.id.ButtonCancel);
		// Cancel sets RESULT_CANCELED with the widget id before finishing, so the widget host does
		// not add the widget.
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Cancel widget configuration
				cancel();
				finish();
			}
		});
		cancel.setTypeface(Font.getFont(getApplicationContext(),
				Font.MEDIUM));

		// Restore preferences stored from last time
		config = getSharedPreferences(String.format(
				"jalrimex-meterwidget-preferences-%d", appWidgetId),
				MODE_PRIVATE);

		ok = (Button) findViewById(R.id.ButtonOK);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("jalrimex", "Ok Button Pressed");
				// Submit changes and create widget
				submit();
			}
		});
		ok.setTypeface(Font.getFont(getApplicationContext(),
				Font.BOLD));
		passwordTV.setOnKeyListener(new EnterListener());

		// Each widget id has its own file, e.g. id 42 reads jalrimex-meterwidget-preferences-42;
		// missing keys give an empty form and the first spinner entry.
		userTV.setText(String.valueOf(config.getString(
				"user", "")));
		passwordTV.setText(String.valueOf(config.getString(
				"pass", "")));

		// Set up the Update Interval Spinner
		updateIntervalSpinner.setSelection(config.getInt(
				"updatePos", 0));
	
	}
	
	@Override
	public void onResume() {
		log.debug("MeterConfig::onResume()");
		// Another component can relaunch this activity with an exit extra of true to close it.
		boolean doExit = getIntent().getBooleanExtra("exit", false);
		if (doExit) {
			log.debug("Received signal to exit, exiting...");
			finish();
		}
		MeterApplication application = (MeterApplication) getApplication();

		// Each resume reports a login-page view for this widget id through the application object.
		Omniture omnObj = new Omniture(this, Omniture.PAGE_LOGIN,
				appWidgetId);
		application.trackOmniture(omnObj);
		super.onResume();
	}

	/**
	 * Call back for the onClick event of the OK button.
	 * 
	 * Saves the entered settings and starts the login task.
	 * 
	 */
	protected void submit() {

		log.trace("MeterConfig::submit() - appWidgetId is " + appWidgetId);

		String user = userTV.getText().toString();
		String pass = passwordTV.getText().toString();
		String updateIntervalMins = updateIntervalSpinner.getSelectedItem()
				.toString();
		// Spinner entries are minutes: "30" becomes 1800 seconds, stored under update. A
		// non-numeric entry would throw NumberFormatException here.
		int updateIntervalSeconds = Integer.parseInt(updateIntervalMins) * 60;

		log.debug("Update interval: " + updateIntervalSeconds);

		// Settings are committed before the login starts, so they stay saved even when the login
		// then fails; updatePos restores the spinner selection in the next onCreate.
		SharedPreferences.Editor edit = config.edit();
		edit.putString("user", user);
		edit.putString("pass", pass);
		edit.putInt("update",
				updateIntervalSeconds);
		edit.putInt("updatePos",
				updateIntervalSpinner.getSelectedItemPosition());
		edit.commit();

		executeLoginTask(user, pass);

	}

	/**
	 * Sets up the service pending intent to service in the widget process.
	 * 
	 * @param activity
	 *            Parent activity from which to get package.
	 */
	protected void setUpPendingIntent(Activity activity) {
		// Sends the control PendingIntent that MeterWidget builds for this id; a cancelled intent
		// is only logged.
		PendingIntent updatepending = MeterWidget.makeControlPendingIntentService(activity,
				appWidgetId);

		try {
			updatepending.send();
		} catch (PendingIntent.CanceledException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Sets a cancelled result for the widget.
	 * 
	 */
	protected void cancel() {

		Intent cancelResultValue = new Intent();

		// The id extra tells the widget host which pending widget the cancellation applies to.
		cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				appWidgetId);
		setResult(RESULT_CANCELED, cancelResultValue);
	}

	@Override
	protected void onDestroy() {
		log.debug("MeterConfig::onDestroy()");
		System.gc();
		super.onDestroy();
	}

	/**
	 * Each call builds a new LoginTask, because an AsyncTask instance can be executed only once.
	 */
	public void executeLoginTask(String userName, String password) {
		LoginTask loginTask = new LoginTask();
		loginTask.execute(userName, password);
	}

	/**
	 * Shows the progress UI and disables the login form.
	 */
	private void startProgress() {

		// Stop activity from rotating
		MeterUtil.setOrientationLock(this, true);

		isLoggingIn = true;
		
		// Hide keyboard
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Disabling every input keeps the buttons from starting another submit and stops the
		// credentials or interval changing during the login.
		ok.setEnabled(false);
		cancel.setEnabled(false);
		userTV.setEnabled(false);
		passwordTV.setEnabled(false);
		updateIntervalSpinner.setEnabled(false);
		progress.setVisibility(View.VISIBLE);
	}

	/**
	 * Enables the login form and hides the progress UI.
	 */
	private void stopProgress() {
		
		// Reverses each change made by startProgress; onPostExecute calls it before checking the
		// result, so the form is usable again whatever the outcome.
		isLoggingIn = false;
		ok.setEnabled(true);
		cancel.setEnabled(true);
		userTV.setEnabled(true);
		passwordTV.setEnabled(true);
		updateIntervalSpinner.setEnabled(true);
		progress.setVisibility(View.GONE);

		// Remove lock
		MeterUtil.setOrientationLock(this, false);
	}

	protected void runAfterLoginSuccessful() {
		log.debug("MeterConfig::runAfterLoginSuccessful()");

		// The dialog appears only when the username is not yet in the master preferences; a known
		// user goes straight to the detail view.
		if (!MeterUtil.isUserNameInMasterSharedPreferences(this,
				String.valueOf(config.getString(
						"user", "")))) {

			final AlertDialog alertDialog = new AlertDialog.Builder(this)
					.create();

			alertDialog.setTitle(R.string.save_credentials);

			alertDialog.setMessage(getText(R.string.save_credentials_message));

			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getText(R.string.yes), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();

							// Add associated username to master SharedPreferences
							MeterUtil.putNewUserNameInMasterSharedPreferences(
									MeterConfig.this, String
											.valueOf(config
													.getString(
															"user",
															"")));

							// Passwords are kept in one shared file keyed by username, so saving
							// again for the same user replaces the earlier entry.
							SharedPreferences.Editor passEdit = MeterConfig.this
									.getSharedPreferences("jalrimex-meterwidget-passwords",
											MODE_PRIVATE).edit();

							passEdit.putString(
									String.valueOf(config.getString(
											"user", "")),
									String.valueOf(config.getString(
											"pass",
											"")));

							passEdit.commit();
							showDetailView();

							log.trace("appWidgetId of this MeterConfig: "
									+ appWidgetId
									+ " default invalid app widget id: "
									+ AppWidgetManager.INVALID_APPWIDGET_ID);

							// Only a real widget configuration finishes here; with an invalid id,
							// finishing is left to showDetailView, as the widgetless subclass
							// does.
							if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
								log.debug("Matched appWidgetId! Finishing");
								finish();
							}

						}
					});

			// Declining skips saving but then continues exactly as Yes does.
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getText(R.string.no), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();

							showDetailView();

							if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
								log.debug("Matched appWidgetId! Finishing");
								finish();
							}

						}
					});

			alertDialog.show();

		} else {
			showDetailView();
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish();
			}
		}
	}

	/**
	 * Helper method to switch to the DetailActivity view.
	 */
	public void showDetailView() {

		log.trace("MeterConfig::showDetailView()");

		// RESULT_OK with the widget id tells the widget host to keep the widget; it has to be set
		// before the activity finishes.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(Activity.RESULT_OK, resultValue);

		RemoteViews remoteView = new RemoteViews(
				getApplicationContext().getPackageName(), R.layout.widget);

		// DataPoster goes through a main-thread Handler, so it runs after this method returns
		// rather than inline.
		Runnable dataPoster = new DataPoster(
				AppWidgetManager.getInstance(getApplicationContext()),
				remoteView, getApplicationContext(), appWidgetId);

		Handler dataCallbackHandler = new Handler();
		dataCallbackHandler.post(dataPoster);

		// Stop the timer for the new appWidgetId
		Intent broadcastStopTimer = new Intent("au.net.jalrimex.STOP_TIMER");
		// Stops any running timer for this id before the service is started or restarted below.
		broadcastStopTimer
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		broadcastStopTimer.setData(Uri.withAppendedPath(
				Uri.parse("meterwidget://widget/id/"),
				String.valueOf(appWidgetId)));
		sendBroadcast(broadcastStopTimer);

		// Start or restart the MeterService hosting the timer for this appWidgetId
		PendingIntent updatePendingService = MeterWidget
				.makeControlPendingIntentService(MeterConfig.this, appWidgetId);
		// When MeterWidget returns no PendingIntent, the service is bound and started directly;
		// conn drops the binding as soon as it connects.
		if (updatePendingService == null) {
			Intent serviceIntent = MeterUtil.createIntentFromTargetClass(MeterConfig.this, appWidgetId, MeterService.class);
			serviceBound = bindService(serviceIntent, conn, BIND_AUTO_CREATE);
			startService(serviceIntent);
			log.debug("Starting new MeterService for appWidgetId "
					+ appWidgetId + " to host timer.");
		} else {
			try {
				updatePendingService.send();
				log.debug("Restarting MeterService for appWidgetId "
						+ appWidgetId + " to host timer");
			} catch (PendingIntent.CanceledException ce) {
				log.error("CancelledException occured: " + ce.getMessage(), ce);
			}
		}

		// Now pass the tab view intent to be created.
		Intent detailViewIntent = new Intent(this, JalriMexTabActivity.class);
		detailViewIntent.setData(Uri.withAppendedPath(
				Uri.parse("meterwidget://widget/id/"),
				String.valueOf(appWidgetId)));
		detailViewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				appWidgetId);

		startActivity(detailViewIntent);

		log.trace("AccountsList::runAfterLoginSuccessful() completed");

		System.gc();

	}

	/**
	 * No active network gives null NetworkInfo and counts as offline; a network that is still
	 * connecting counts as online.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			Log.i("jalriMex", "isOnline");
			return true;
		}
		Log.i("jalriMex", "isOffline");
		return false;
	}

	/**
	 * Runs on the Handler created in conn and releases the binding made in showDetailView.
	 */
	private class DisconnectCallback implements Runnable {
		public void run() {
			log.debug("Unbinding service");
			unbindService(conn);
			log.debug("Service has been unbound from AccountsList");
		}
	}

	/**
	 * Returning true consumes the Enter key so the password field does not get it; every other key
	 * is passed on.
	 */
	private class EnterListener implements View.OnKeyListener {

		public boolean onKey(View v, int keyCode, KeyEvent event) {

			// submit on the enter key unless a login is already running
			if ((keyCode == KeyEvent.KEYCODE_ENTER) && (!isLoggingIn)) {
				Log.i("jalrimex", "Enter Key Pressed");
				submit();
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Takes the username and password as params[0] and params[1] and returns a status string:
	 * complete, Connection error, Authentication failure, Parse error, or other text that
	 * onPostExecute shows as it is.
	 */
	public class LoginTask extends AsyncTask<String, Void, String> {

		private String userName = null;
		private String password = null;

		@Override
		protected void onPreExecute() {
			log.trace("AccountsList::LoginTask::onPreExecute()");

			// When offline the task alerts and cancels itself; a cancelled task gets no
			// onPostExecute, and since startProgress never ran there is nothing to undo.
			if (!isOnline()) {
				Alert.alert(MeterConfig.this, "Connection Error",
						"Error connecting to server. Please check your internet connection.");
				cancel(true);
			} else {
				startProgress();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			log.trace("AccountsList::LoginTask::onPostExecute(" + result + ")");
			stopProgress();

			SharedPreferences prefs = MeterUtil
					.getPreferencesForAppWidgetId(MeterConfig.this, appWidgetId);

			// complete is the only success result; the credentials are then also written to the
			// preferences MeterUtil returns for this id.
			if (result.equals("complete")) {

				// Successful login! Save these credentials for next app startup
				prefs.edit().putString("user", userName)
						.putString("pass", password)
						.commit();

				runAfterLoginSuccessful();

			} else if (result.equals("Connection error")) {
				Alert.alert(MeterConfig.this, "Connection Error",
						"Error connecting to server. Please check your internet connection.");
			} else if (result.equals("Authentication failure")) {
				Alert.alert(MeterConfig.this, "Login Error",
						"Invalid Username or Password.");
			} else if (result.equals("Parse error")) {
				Alert.alert(
						MeterConfig.this,
						"Parse Error",
						"There was an error processing your usage data. Please try again later.");
			} else {
				// Other results, such as the detail parser's own message or Failed parsing data,
				// are shown word for word.
				Alert.alert(MeterConfig.this, "Error", result);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			Log.i("jalriMex", "start do in background");
			String returnString = "complete";
			userName = params[0];
			password = params[1];

			// Up to two login attempts; parse and connection errors retry
			for (int i = 0; i < 2; i++) {
				// Reset on each pass so a second attempt that succeeds is not reported with the
				// first attempt's error.
				returnString = "complete";
				DataSource ds = new DataSource(MeterConfig.this);
				TokenManager tm = new TokenManager(MeterConfig.this);

				try {
					// Get list of services.
					String token = "";
					String dataString = ds.getJSONData(userName, password);
					try {
						Log.i("jalriMex", "parse service list");
						ParseServiceList psl = new ParseServiceList(dataString);
						// An unsuccessful service list counts as bad credentials and returns at
						// once, with no second attempt.
						if (psl.isSuccessful()) {
							ArrayList<ServiceItem> services = psl
									.getListOfServices();
							// get token from psl, should have been assigned
							if (token.equals("")) {
								// token is set to empty just above, so this branch runs on every
								// attempt; an empty token from the list ends the login.
								token = psl.getToken();
								if (token.equals(""))
									return "Failed parsing data";
								// add token to tokenmanager
								tm.addOrUpdateToken(userName, token);
							}

							ServiceItem defaultService = null;

							String previousPkV = null;

							// A pk_v saved by an earlier successful login makes that service the
							// default, compared ignoring case; the loop does not break, so the
							// last match wins.
							if (config.contains("pk_v")) {
								previousPkV = config.getString(
										"pk_v",
										"");
							}
							if (previousPkV != null
									&& previousPkV.length() > 0) {
								for (int index = 0; index < services.size(); index++) {
									if (services.get(index).pk_v
											.equalsIgnoreCase(previousPkV)) {
										defaultService = services.get(index);
										log.debug("Previous service detected. Assigning to default service.");
									}
								}
							}
							// Otherwise the last service whose connectionHistory is "1" is used,
							// and failing that the first; e.g. services A(0), B(1), C(1) select C.
							if (defaultService == null) {
								for (int index = 0; index < services.size(); index++) {
									if (services.get(index).connectionHistory
											.equals("1")) {
										defaultService = services.get(index);
										log.debug("Connection history detected. Assigning to default service.");
									}
								}

								if (defaultService == null) {
									// An account without a usage service has no usage to show.
									if (services.isEmpty()) {
										return "Parse error";
									}
									defaultService = services.get(0);
									log.debug("No default service detected. Assigning first known service.");
								}
							}

							String serviceToken = defaultService.serviceToken;
							Log.i("jalriMex", "service pk_v: "
									+ defaultService.pk_v);
							Log.i("jalriMex", "service token received");
							Log.i("jalriMex", "services dataString received");

							// Get data details based on retrieved token
							dataString = ds.getJSONData("Usage", token,
									serviceToken);
							// The second request uses the session token together with the chosen
							// service's token to fetch its usage detail.
							ParseServiceDetail parser = new ParseServiceDetail(
									dataString);

							if (parser.isSuccessful()) {
								// The refresh time and the parsed usage are stored for this id
								// before the chosen service is recorded.
								MeterUtil.refreshDataUpdateTime(
										MeterConfig.this, appWidgetId);
								MapServiceDataToSP.mapToSharedPreferences(
										getApplicationContext(), appWidgetId,
										parser);
								log.debug(defaultService.toString());

								// This local config opens the same per-id file as the field, so
								// the pk_v written here is the one the next login prefers.
								SharedPreferences config = getSharedPreferences(
										String.format(
												"jalrimex-meterwidget-preferences-%d",
												appWidgetId), MODE_PRIVATE);
								config.edit()
										.putString(
												"pk_v",
												defaultService.pk_v).commit();
								config.edit()
										.putString(
												"current_service_token",
												defaultService.serviceToken)
										.commit();

								OutageManager.refreshOutageData(
										getApplicationContext(), appWidgetId,
										"Outage", token, null);

								return returnString;
							} else {
								// A failed detail parse returns the parser's message without a
								// second attempt.
								return parser.getErrorMessage();

							}
						} else {
							return "Authentication failure";
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Parse failures are the only errors besides IOException that let the loop
						// try again.
						returnString = "Parse error";
					}
					Log.i("jalriMex", "dataString could not be parsed");
				} catch (IOException ex) {
					log.error(ex.getMessage(), ex);
					Log.e("jalriMex", "BACKGROUND LOGIN EXCEPTION MESSAGE: "
							+ ex.getMessage() + " error: " + ex);
					returnString = "Connection error";
				}

			}
			// Reached only when both attempts ended in a JSONException or an IOException; the
			// second attempt's status is returned.
			return returnString;

		}

	} // end Async Class

	@Override
	public void onBackPressed() {
		
		// Back is swallowed while a login runs, with a toast instead, so the activity is not
		// closed mid-login.
		if (isLoggingIn) {
			Toast.makeText(this, getString(R.string.progress), Toast.LENGTH_LONG).show();
		} else {
			super.onBackPressed();
		}

	}

}
