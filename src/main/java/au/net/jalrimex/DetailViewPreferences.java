/*
 * Shows the settings screen for one meter widget, or for the widgetless view when no valid widget
 * id arrives, built from a preference XML resource. onCreate reads the widget id from the
 * launching intent and binds the click handlers for clearing the outage ignore list, clearing
 * ringtones and the image cache, and showing the about dialog. onResume reopens the per-widget
 * SharedPreferences file named from that id, refreshes each preference's checked state, summary
 * and change listener, and then records a settings page view through the application. Several
 * handlers write to that same file, set "refresh_ui_only" and send the widget's control pending
 * intent so the widget redraws.
 */
package au.net.jalrimex;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import au.net.jalrimex.alert.AlertManager;
import au.net.jalrimex.main.MeterApplication;
import au.net.jalrimex.outage.OutageManager;
import au.net.jalrimex.util.Alert;
import au.net.jalrimex.util.ImageLoader;
import au.net.jalrimex.util.Omniture;
import au.net.jalrimex.util.Properties;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

public class DetailViewPreferences extends PreferenceActivity {
	private static final Logger log = LoggerFactory.getLogger(DetailViewPreferences.class);
	
	/**
	 * Stays 0 when the intent has no "appWidgetId" extra. 0 equals
	 * AppWidgetManager.INVALID_APPWIDGET_ID, so the screen then acts as the widgetless version.
	 */
	private int appWidgetId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getIntent() != null) {
		    Intent intent = getIntent();
	        appWidgetId = intent.getIntExtra("appWidgetId", 0);
		} else { 
		    log.error("Intent is null");
		}

		// Opens the file for this widget, e.g. id 42 gives "jalrimex-meterwidget-preferences-42".
		// onResume builds the same name, so the two format strings must stay identical. The
		// variable is final so the click listener below can capture it.
		final SharedPreferences sp = getSharedPreferences(String.format("jalrimex-meterwidget-preferences-%d", appWidgetId), MODE_PRIVATE);
					
		// Must run before any findPreference call, because every key looked up here and in
		// onResume comes from this resource.
		addPreferencesFromResource(R.xml.detailview_prefs_credentials);
		
		Preference aboutPref = findPreference("about");
		Preference clearNotificationPref = findPreference("outage_notification_clear");
		// formatWidgetString appends the widget-only note when a real widget id is present.
		clearNotificationPref.setSummary(formatWidgetString(getText(R.string.acct_pref_outage_notification_clear_summary).toString()));
		clearNotificationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		        OutageManager.clearFaultIgnoreList(DetailViewPreferences.this, appWidgetId);
		        
		        // Show a toast to notify user
		        Toast.makeText(DetailViewPreferences.this, R.string.acct_pref_outage_notification_cleared_text, Toast.LENGTH_LONG).show();
		        
		        // Make app widget update for changes to be reflected
		        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
		            // commit() writes synchronously, so the flag is stored before the update
		            // intent below is sent.
		            sp.edit().putBoolean("refresh_ui_only", true).commit();
		            
		            PendingIntent updatepending = MeterWidget.makeControlPendingIntentService(DetailViewPreferences.this, appWidgetId);
		            try {
		                updatepending.send();
		            } catch (PendingIntent.CanceledException e) {
		                log.error(e.getMessage(), e);
		            }
		        }
		        return true;
		    }
		});
		
		
		Preference clearSystemPref = findPreference("system_preferences_clear");
		clearSystemPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Attempt to clear the default ringtones and the image cache
				try {
					// Any failure, including a SecurityException, produces the same "function
					// disabled" toast. Nothing is rethrown, and the handler still reports the
					// click as handled.
					MobileWebInterface.clearDefaultRingtones(DetailViewPreferences.this);
					ImageLoader imageLoader = new ImageLoader(DetailViewPreferences.this);
					imageLoader.clearCache();
				} catch (SecurityException e) {
					Toast.makeText(DetailViewPreferences.this, DetailViewPreferences.this.getText(R.string.function_disabled), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(DetailViewPreferences.this, DetailViewPreferences.this.getText(R.string.function_disabled), Toast.LENGTH_LONG).show();					
				}
				
				return true;
			}
		});
		
		aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The value stays "unknown" if the package lookup fails. That string is then put
				// into the about text.
				String version = "unknown";
				try {
					version = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					// Do nothing
				}
				
		        Alert.alert(DetailViewPreferences.this, getString(R.string.acct_pref_about_title), String.format(getString(R.string.about_text), version));

		        return true;
			}
		});
		
	}

	/**
	 * Rebuilds every preference each time the screen returns, so values changed elsewhere are
	 * shown again. One example is the user name after "login as another user". Each edit* call
	 * binds its own listener, and none depends on another.
	 */
	@Override public void onResume() {
		super.onResume();
		
		SharedPreferences sp = getSharedPreferences(String.format("jalrimex-meterwidget-preferences-%d", appWidgetId), MODE_PRIVATE);
		editPasswordPref(sp);
		editPeriodPref(sp);
		editLoginAsAnotherUserPref(sp);
		editOutageNotificationStatePref(sp);
		editEnableFreezoneStatePref(sp);
		editEnableAlertStatePref(sp);
		editEnableOpenInBrowserPref(sp);
		
		MeterApplication application = (MeterApplication) getApplication();
		Omniture omnObj = new Omniture(this, Omniture.PAGE_SETTINGS,appWidgetId);
				
		application.trackOmniture(omnObj);
	}

	/**
	 * Ignores the per-widget file. The checked state comes from AlertManager, so this setting
	 * applies across widgets. When the "enableNotifications" property is anything but "true" (in
	 * any case), the box is unchecked and greyed out, and no listener is attached.
	 */
	private void editEnableAlertStatePref(final SharedPreferences sp) {
		CheckBoxPreference alertStatePref = (CheckBoxPreference) findPreference("system_preferences_enable_alert");
		
		if (!Properties.getProperties("enableNotifications").equalsIgnoreCase("true")) {
			alertStatePref.setChecked(false);
			// Not supported
			alertStatePref.setEnabled(false);
		} else {
			boolean isAlertEnabled = AlertManager.isAlertNotificationEnabled(this);
			alertStatePref.setChecked(isAlertEnabled);	
			alertStatePref.setSummary(formatWidgetString(String.format(getText(R.string.acct_pref_system_settings_alert_state_summary).toString(), isAlertEnabled ? "enabled" : "disabled")));
	
			alertStatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// A CheckBoxPreference passes a Boolean, and toString plus parseBoolean turns
					// it back into a primitive.
					boolean isAlertEnabled = Boolean.parseBoolean(newValue.toString());
					// Set state
					AlertManager.setAlertNotificationStatus(DetailViewPreferences.this, isAlertEnabled);				
					preference.setSummary(formatWidgetString(String.format(getText(R.string.acct_pref_system_settings_alert_state_summary).toString(), isAlertEnabled ? "enabled" : "disabled")));
					// Turning alerts off also clears any alerts already raised, not just future
					// ones.
					if (!isAlertEnabled) {
						// If it is disabled, clear all alerts
						AlertManager.clearAlerts(DetailViewPreferences.this);
					}
					// Returning true lets the checkbox keep its new value.
					return true;
				}
			});
		}
	}

	private void editEnableOpenInBrowserPref(final SharedPreferences sp) {
		CheckBoxPreference openInBrowserStatePref = (CheckBoxPreference) findPreference("system_preferences_enable_open_in_browser");
		
		// Reads and writes through MeterUtil against this widget's file, so each widget keeps its
		// own open-in-browser choice.
		boolean isOpenInBrowserEnabled = MeterUtil.isOpenInBrowserEnabled(this, sp);
		openInBrowserStatePref.setChecked(isOpenInBrowserEnabled);	
		openInBrowserStatePref.setSummary(formatWidgetString(String.format(getText(R.string.acct_pref_system_settings_open_in_browser_summary).toString(), isOpenInBrowserEnabled ? "enabled" : "disabled")));

		openInBrowserStatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean isOpenInBrowserEnabled = Boolean.parseBoolean(newValue.toString());
				// Set state
				MeterUtil.setOpenInBrowser(sp, isOpenInBrowserEnabled);
				preference.setSummary(formatWidgetString(String.format(getText(R.string.acct_pref_system_settings_open_in_browser_summary).toString(), isOpenInBrowserEnabled ? "enabled" : "disabled")));
				
				return true;
			}
		});
	}
		
	private void editEnableFreezoneStatePref(final SharedPreferences sp) {
		
		final CheckBoxPreference freezoneVideoStatePref = (CheckBoxPreference) findPreference("system_preferences_enable_freezone");
		
		boolean isFreezoneVideoEnabled = MeterUtil.isFreezoneVideoEnabled(this, sp);
		freezoneVideoStatePref.setChecked(isFreezoneVideoEnabled);	
		freezoneVideoStatePref.setSummary(formatWidgetString(String.format(getText(R.string.acct_pref_system_settings_freezone_video_state_summary).toString(), isFreezoneVideoEnabled ? "enabled" : "disabled")));
		
		// The box is greyed out whenever isMinimumResolutionForFreezoneVideo returns true and
		// enabled otherwise. Its checked state is still shown either way.
		if (MeterUtil.isMinimumResolutionForFreezoneVideo(this)) {
			freezoneVideoStatePref.setEnabled(false);
		} else {
			freezoneVideoStatePref.setEnabled(true);
		}
		
		freezoneVideoStatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(final Preference preference, Object newValue) {
				boolean isFreezoneVideoEnabled = Boolean.parseBoolean(newValue.toString());
				
				// Enabling needs confirmation. The listener returns true at once, so the box shows
				// checked while the dialog is open. Enable stores true and closes the screen,
				// while Cancel unchecks the box again. Disabling skips the dialog, stores false
				// and closes the screen straight away.
				if (isFreezoneVideoEnabled) {
					final AlertDialog alertDialog = new AlertDialog.Builder(DetailViewPreferences.this).create();
					alertDialog.setTitle(getText(R.string.acct_pref_system_settings_freezone_video_state_warning_title).toString());					
					final String message = getString(R.string.acct_pref_system_settings_freezone_video_state_warning);
					alertDialog.setMessage(message);
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Enable", new  DialogInterface.OnClickListener() {											
						public void onClick(DialogInterface dialog, int which) {
							setFreezoneStatus(sp, preference, true);
							alertDialog.dismiss();
							DetailViewPreferences.this.finish();
						}
					});
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new  DialogInterface.OnClickListener() {											
						public void onClick(DialogInterface dialog, int which) {
							// Undoes the checkmark the listener already accepted, because nothing
							// was written to the file on this path.
							freezoneVideoStatePref.setChecked(false);
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
				} else {
					setFreezoneStatus(sp, preference, false);
					DetailViewPreferences.this.finish();
				}
								
				return true;
			}
		});
	}
	
	/**
	 * Stores the freezone flag under "system_preferences_enable_freezone" in the per-widget file
	 * and rewrites the summary to match.
	 */
	private void setFreezoneStatus(SharedPreferences sp, Preference preference, boolean isFreezoneVideoEnabled) {
		log.debug("Enable freezone video is set to " + isFreezoneVideoEnabled);		
		sp.edit().putBoolean("system_preferences_enable_freezone", isFreezoneVideoEnabled).commit();
		preference.setSummary(formatWidgetString(String.format(getText(R.string.acct_pref_system_settings_freezone_video_state_summary).toString(), isFreezoneVideoEnabled ? "enabled" : "disabled")));
	}

	private void editOutageNotificationStatePref(final SharedPreferences sp) {
		CheckBoxPreference outageNotificationStatePref = (CheckBoxPreference) findPreference("outage_notification_state");
		boolean isOutageNotificationEnabled = true;
		// On the first visit no value is stored, so true is written through OutageManager for this
		// widget. Notifications therefore start enabled.
		if (sp.contains("outage_notification_state")) {		    
		    isOutageNotificationEnabled = sp.getBoolean("outage_notification_state", true);
		} else {
		    OutageManager.setOutageNotificationStatus(getBaseContext(), appWidgetId, isOutageNotificationEnabled);
		}
		outageNotificationStatePref.setChecked(isOutageNotificationEnabled);
		outageNotificationStatePref.setSummary(formatWidgetString(String.format(getText(R.string.acct_pref_outage_notification_state_summary).toString(), isOutageNotificationEnabled ? "enabled" : "disabled")));
		outageNotificationStatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		    // Taken once, when the listener is created, and reused on every change.
		    final Context context = getBaseContext();
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                log.debug("Notification state changed to: " + newValue);
                boolean isOutageNotificationEnabled = Boolean.parseBoolean(newValue.toString());
                OutageManager.setOutageNotificationStatus(context, appWidgetId, isOutageNotificationEnabled);
                // Turning notifications off also discards any outage data already stored for this
                // widget.
                if (!isOutageNotificationEnabled) {
                    OutageManager.clearOutageData(context, appWidgetId);
                }
                
                // Make app widget update for changes to be reflected
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    sp.edit().putBoolean("refresh_ui_only", true).commit();

                    PendingIntent updatepending = MeterWidget.makeControlPendingIntentService(DetailViewPreferences.this, appWidgetId);

                    try {
                        updatepending.send();
                    } catch (PendingIntent.CanceledException e) {
                        log.error(e.getMessage(), e);
                    }
                }
                // The summary reads the stored value instead of newValue, falling back to true
                // when the key is absent.
                preference.setSummary(formatWidgetString(String.format(getText(R.string.acct_pref_outage_notification_state_summary).toString(),sp.getBoolean("outage_notification_state", true) ? "enabled" : "disabled")));

                return true;
            }
        });
	}

	private void editLoginAsAnotherUserPref(SharedPreferences sp) {
		Preference loginAsAnotherUserPref = findPreference("user");
		// Shows the stored user name, or an empty string if none is saved yet.
		loginAsAnotherUserPref.setSummary(String.format(getText(R.string.acct_pref_change_login_summary).toString(), sp.getString("user", "")));
		loginAsAnotherUserPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent configIntent = null;
				// The target depends on whether this screen belongs to a real widget. Both intents
				// carry the same widget id.
				if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
					// Open widgetless version
					configIntent = MeterUtil.createIntentFromTargetClass(DetailViewPreferences.this, appWidgetId, AccountsListWidgetless.class);
				} else {
					// Open widget version
					configIntent = MeterUtil.createIntentFromTargetClass(DetailViewPreferences.this, appWidgetId, AccountsList.class);				
				}
	            // Passes false so the accounts list is told not to skip its login step.
	            configIntent.putExtra("acct_list_do_not_login", false);
	            startActivity(configIntent);
				return true;
			}
		});
	}
	
	/**
	 * With a valid widget id, e.g. 42, the result is "<original> <widget-only text>". With id 0
	 * the string comes back unchanged.
	 */
	private String formatWidgetString(String originalString) {
		return appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID ? originalString + " " + getText(R.string.acct_pref_widget_only).toString() : originalString;
	}

	/**
	 * The file stores the period in seconds, while the list and summary use the stored value
	 * divided by 60. For example, picking "30" stores 1800, and 1800 read back gives 30. Integer
	 * division drops remainders, so a stored 90 shows as 1.
	 */
	private void editPeriodPref(final SharedPreferences sp) {
		ListPreference periodPref = (ListPreference) findPreference("update");
		
		int updateRate = MeterConstants.DEFAULT_DATA_UPDATE_RATE;
		if (!sp.contains("update")) {
			// The first visit stores the default multiplied by 60. The list then shows the default
			// itself.
			sp.edit().putInt("update", (updateRate*60)).commit();
		} else {
			updateRate = (sp.getInt("update", updateRate)/60);
		}
		periodPref.setValue(String.valueOf(updateRate));
		
		periodPref.setSummary(formatWidgetString(String.format(getText(R.string.acct_pref_change_period_summary).toString(), updateRate)));
		// Captures the id at bind time for use inside the listener.
		final int appWidgetIdCopy = appWidgetId;
		periodPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				log.debug("What is newValue: " + newValue);
				sp.edit().putInt("update", (Integer.parseInt(newValue.toString())*60)).commit();
				// Reads back the value just committed, so the fallback of 20 is not used here.
				preference.setSummary(formatWidgetString(String.format(getText(R.string.acct_pref_change_period_summary).toString(), sp.getInt("update", 20)/60)));

				// Stop the running timer
				Intent broadcastStopTimer = new Intent("au.net.jalrimex.STOP_TIMER");
				broadcastStopTimer.putExtra("appWidgetId", appWidgetIdCopy);
				broadcastStopTimer.setData(Uri.withAppendedPath(Uri.parse("meterwidget://widget/id/"), String.valueOf(appWidgetIdCopy)));
				sendBroadcast(broadcastStopTimer);	

				// Only a real widget is told to restart through its control service. The
				// widgetless view just gets the stop broadcast.
				if (appWidgetIdCopy != AppWidgetManager.INVALID_APPWIDGET_ID) {
					PendingIntent updatepending = MeterWidget.makeControlPendingIntentService(DetailViewPreferences.this, appWidgetIdCopy);
					try {
						updatepending.send();
					} catch (PendingIntent.CanceledException e) {
						log.error(e.getMessage(), e);
					}
				}
				
				int debugUpdateRate = sp.getInt("update", 20);
				String debugString = "New Interval: " + debugUpdateRate + " seconds";
				log.debug(debugString);
				return true;
			}
		});
	}

	private void editPasswordPref(final SharedPreferences sp) {
		EditTextPreference passwordPref = (EditTextPreference) findPreference("pass");
		passwordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Stores the new text under "pass" in the per-widget file. DetailViewServiceDetail
				// reads it back from there when it has to log in again.
				sp.edit().putString("pass", (String) newValue).commit();
				return true;
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back is passed to the parent activity instead of closing this screen by itself.
		DetailViewPreferences.this.getParent().onBackPressed();
	}	
}
