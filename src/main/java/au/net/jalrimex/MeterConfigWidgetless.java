/*
 * Reuses the login form for a login that is not tied to a widget, emptying this id's preferences
 * file once the base class has filled the form. On success, showDetailView opens the tab activity
 * only when the id is INVALID_APPWIDGET_ID, then finishes without setting a result or starting the
 * service. removeAppWidgetId decides in onDestroy whether the id is removed from the master
 * preferences, and is cleared only once the tab activity has been opened. The two receivers react
 * to login-finished and login-failed broadcasts according to the id they carry.
 */
package au.net.jalrimex;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

public class MeterConfigWidgetless extends MeterConfig {

	private static final Logger log = LoggerFactory
			.getLogger(MeterConfigWidgetless.class);
	/**
	 * Stays true unless a login reaches the tab activity, so leaving earlier removes the id from
	 * the master preferences in onDestroy.
	 */
	private boolean removeAppWidgetId = true;
	
	private LoginWait loginWait = new LoginWait();
	private LoginFailed loginFailed = new LoginFailed();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.trace("MeterConfigWidgetless::onCreate(savedInstanceState)");

		SharedPreferences config = getSharedPreferences(String.format(
				"jalrimex-meterwidget-preferences-%d", appWidgetId), Context.MODE_PRIVATE);
		// The clear runs after super.onCreate has copied the stored values into the form, so only
		// the file is emptied, not the fields.
		config.edit().clear().commit();

	}

	@Override
	protected void submit() {

		log.trace("MeterConfig::submit() - appWidgetId is " + appWidgetId);

		String user = userTV.getText().toString();
		String pass = passwordTV.getText().toString();
		String updateIntervalMins = updateIntervalSpinner.getSelectedItem()
				.toString();
		int updateIntervalSeconds = Integer.parseInt(updateIntervalMins) * 60;

		log.debug("Update interval: " + updateIntervalSeconds);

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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws for a receiver that is not registered; the catch lets the
			// rest of onDestroy run in that case.
			unregisterReceiver(loginWait);
			unregisterReceiver(loginFailed);
		} catch (Exception e) {
			Log.e("jalrimex", "Unable to unregister receiver");
		}
		log.trace("MeterConfigWidgetless::onDestroy()");
		
		if (removeAppWidgetId) {
			MeterUtil.removeIdFromMasterSharedPreferences(this, appWidgetId);
		}
		finish();
		System.gc();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	public void showDetailView() {
		log.trace("MeterConfigWidgetless::LoginWait::onReceive(context, intent)");
		// With a real widget id nothing happens here, and runAfterLoginSuccessful finishes the
		// activity itself.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			log.debug("Logged in!");
			config.edit().remove("service").commit();
			Intent detailViewIntent = new Intent(this, JalriMexTabActivity.class);
			detailViewIntent.setData(Uri.withAppendedPath(
					Uri.parse("meterwidget://widget/id/"),
					String.valueOf(appWidgetId)));
			detailViewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			
			startActivity(detailViewIntent);
			
			removeAppWidgetId = false;
			finish();
		}
	}
	
	public class LoginFailed extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			int appWidgetId = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			
			// Only a broadcast for this activity's id re-enables the buttons and restores removal
			// of the id; all others are ignored.
			if (appWidgetId == MeterConfigWidgetless.this.appWidgetId) {
				
				log.debug(LoginFailed.class.getCanonicalName() + " displaying message");
				
				ok.setEnabled(true);
				cancel.setEnabled(true);
				removeAppWidgetId = true;
			}
		}

	}
	
	private class LoginWait extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			log.trace("MeterConfigWidgetless::LoginWait::onReceive(context, intent)");
			int appWidgetId = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			// Acts only on broadcasts that carry no valid id, and then does the same as
			// showDetailView.
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				log.debug("Logged in!");
				config.edit().remove("service").commit();
				Intent detailViewIntent = new Intent(context,
						JalriMexTabActivity.class);
				detailViewIntent.setData(Uri.withAppendedPath(
						Uri.parse("meterwidget://widget/id/"),
						String.valueOf(appWidgetId)));
				detailViewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				
				startActivity(detailViewIntent);
				
				removeAppWidgetId = false;
				finish();
			}
		}
	}

}
