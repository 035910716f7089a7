package au.net.jalrimex.alert;

import android.content.Context;
import android.content.SharedPreferences;

import au.net.jalrimex.alert.tapi.AlertDataSPMap;
import au.net.jalrimex.alert.tapi.datasource.AlertSource;
import au.net.jalrimex.alert.tapi.parse.AlertList;
import au.net.jalrimex.alert.tapi.parse.ParseAlertList;
import au.net.jalrimex.notification.NotificationHelper;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;

public class AlertManager
{
	private static final Logger log = LoggerFactory.getLogger(AlertManager.class);

	/**
	 * The shared id for settings not tied to one widget; it gives the file name
	 * "jalrimex-meterwidget-preferences--1". AlertDataSPMap uses the same value.
	 */
	private final static int COMMON_APP_WIDGET_ID = -1;

	// lock for synchronization
	protected static Object alertSourceLock = new Object();
	protected static Object alertMapperLock = new Object();

	public static void setAlertNotificationStatus(Context context, boolean enabledFlag)
	{
		// commit writes synchronously. Turning notifications off also clears any already shown;
		// turning them on restores nothing.
		SharedPreferences sp = context.getSharedPreferences(String.format("jalrimex-meterwidget-preferences-%d", COMMON_APP_WIDGET_ID), Context.MODE_PRIVATE);
		sp.edit().putBoolean("alert_notification_state", enabledFlag).commit();
		if (!enabledFlag) {
			NotificationHelper notificationHelper = new NotificationHelper(context);
			notificationHelper.clearNotifications();
		}

	}
	public static boolean isAlertNotificationEnabled(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences(String.format("jalrimex-meterwidget-preferences-%d", COMMON_APP_WIDGET_ID), Context.MODE_PRIVATE);
		// Notifications count as on until they are explicitly turned off.
		return sp.getBoolean("alert_notification_state", true);
	}

	public static void clearAlerts(Context context)
	{
		AlertDataSPMap.mapToSharedPreferences(context, null);
	}


	/**
	 * Update alert list to shared preferences
	 */
	public static void updateAlertsInSharedPreferences(Context context, AlertList alertList)
	{
		//Should only one thread running getAlerts to update the alert list
		// to the shared preferences
		synchronized (alertMapperLock)
		{
			log.debug("Locked for mapping alert data to shared preferences.");

			// A null list leaves the stored alerts untouched. Use clearAlerts to remove them.
			if(alertList != null)
				AlertDataSPMap.mapToSharedPreferences(context, alertList);
		}
	}

    /**
     * Request the latest alerts
     */
    public static AlertList getAlerts(Context context, String action, String token) throws IOException
	{
		// Returns null when notifications are off, when action or token is missing, when the
		// response has an error message, or when fetching or parsing throws.
		AlertList alertList = null;

		if(!isAlertNotificationEnabled(context))
		{
			return null;
		}
		// Retrieve the Alert object formed with latest alerts.
		// Only one source instance is created at a time
		AlertSource source = null;
		if(token != null && action != null)
		{
			//Should only one Alert Source instance created at a time to retrieve the latest alerts
			synchronized (alertSourceLock)
			{
				// Only construction is serialized. getJSONData below runs outside the lock, so
				// fetches can overlap.
				source = new AlertSource(context);

			}
			log.debug("Got alert source. Parsing alert list.");

			try{
				String alertJSON = source.getJSONData(action, token);
				ParseAlertList parseAlertList = new ParseAlertList(alertJSON);

				if(parseAlertList.getErrorMessage() != null)
				{
					log.error(parseAlertList.getErrorMessage());

				}else
				{
					// New Alert List
					alertList = parseAlertList.getAlertList();
				}
				log.debug("Alert list parsed.");

			}catch(Exception ex)
			{
				log.error("Exception in parsing alert list ", ex);
			}
		}


		return alertList;
	}

	/**
	 * Check the alert list and find out the alerts which are not flagged in share preference.
	 */
	public static AlertList getNotifiableAlerts(Context context, AlertList currentAlertList)
	{
		log.debug("Retrieve notifiable alerts.");

		return AlertDataSPMap.buildNotifiableAlerts(context, currentAlertList);

	}

	/**
	 * Should be used only if there is no any newly requested list is available.
	 */
	public static AlertList getAlertsFromSharedPreferences(Context context, String token)
	{
		log.debug("Retrieve alerts from SharedPreferences.");

		return AlertDataSPMap.getFromSharedPreference(context, token);
	}

}
