package au.net.jalrimex.service.tasks;

import android.content.Context;

import au.net.jalrimex.MeterUtil;
import au.net.jalrimex.alert.AlertManager;
import au.net.jalrimex.alert.tapi.parse.Alert;
import au.net.jalrimex.alert.tapi.parse.AlertList;
import au.net.jalrimex.data.tapi.TokenManager;
import au.net.jalrimex.notification.NotificationHelper;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * AlertChecker is used by the alarm service for automatically
 * showing alert notifications to the user. 
 * 
 * It runs every 6 hours (approximately) and shows any alerts 
 * obtained from the alerts service.
 *
 */
public class AlertChecker {

    private static final Logger log = LoggerFactory.getLogger(AlertChecker.class);	
	
	// the Service context (pass it in when creating an instance)
	private Context mContext;
	
	/**
	 * The standard and only constructor for AlertChecker.
	 * @param context
	 */
	public AlertChecker(Context context) {
		mContext = context;
	}
	
	/**
	 * This method is called to show alerts notifications for all
	 * accounts listed in the preferences.
	 * 
	 * IOException is thrown if there is an error with Customer
	 * Alerts.
	 */
	public void showAndUpdateAllAlertNotifications() throws IOException {
			List<String> userNamesList;
			userNamesList = MeterUtil.getUserNamesFromMasterSharedPreferences(mContext);
			
			TokenManager tm = new TokenManager(mContext);
			
			// Accounts with no stored token are skipped without a request.
			for (String userName : userNamesList) {
				String authToken = tm.retrieveToken(userName);
				if (authToken != null) {
					showAndUpdateAlertNotification(authToken, userName);
				}
			}
	}
	
	/**
	 * Shows at most one notification for the account and records the alerts only when something
	 * was shown.
	 */
	public void showAndUpdateAlertNotification(String authToken, String userName) throws IOException {
		
		try {
			log.debug("Retrieving alerts for account " + userName);
			
			AlertList result;
			result = AlertManager.getAlerts(mContext, "Alert", authToken);
			
			AlertList notifies = AlertManager.getNotifiableAlerts(mContext, result);
			
			// Two or more alerts become one grouped notification with every message lowercased;
			// zero alerts or null show nothing and leave preferences unchanged.
			if (notifies != null && notifies.getNumAlerts() > 1) {
				String[] message = new String[notifies.getNumAlerts()];
				for (int i = 0; i < notifies.getNumAlerts(); ++i) {
					message[i] = 
							notifies.getAlerts().get(i).getMessage()
							.toLowerCase(Locale.getDefault());
				}
				
				// pop up an Android status bar notification
				log.debug("Creating multiple notifications for " + userName + " with message " + message);
				NotificationHelper h = new NotificationHelper(mContext);
				h.triggerMultiple(
						notifies.getNumAlerts() + " Netco alerts (" + userName + ")",
						message,
						notifies.getNumAlerts() + " account alerts for " + userName,
						"https://toolbox.example",
						false
				);
				
				// update the SharedPreferences in order to reflect the fact that new alerts (or any alerts) have been shown
				log.debug("Updating alert messages in SharedPreferences.");
				// Stores the full fetched result, not just the notifiable subset, and only after a
				// notification is shown.
				AlertManager.updateAlertsInSharedPreferences(mContext, result);				
				return;
			}
			if (notifies != null && notifies.getNumAlerts() == 1) {
				Alert firstAlert = notifies.getAlerts().get(0);

				// pop up an Android status bar notification
				log.debug("Creating new notification for " + userName + " with message " + firstAlert.getMessage());
				NotificationHelper h = new NotificationHelper(mContext);
				// A single alert links to its own action URL, while the grouped notification uses
				// a fixed URL.
				h.trigger(
						"Netco " + firstAlert.getType() + " (" + userName + ")",
						(firstAlert.getMessage()).toLowerCase(Locale.getDefault()),
						"Netco account alert for " + userName,
						firstAlert.getActionURL(),
						false
				);
				
				// update the SharedPreferences in order to reflect the fact that new alerts (or any alerts) have been shown
				log.debug("Updating alert messages in SharedPreferences.");
				AlertManager.updateAlertsInSharedPreferences(mContext, result);				
				return;
			}
		} catch (IOException e) {
			log.error("IOException in refresh() from GetAlerts: " + e.getMessage());
			e.printStackTrace();
			return;
		}
		
		
	}
}
