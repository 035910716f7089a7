package au.net.jalrimex.alert.tapi.parse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Container for an ArrayList of Alerts
 */

public class AlertList implements Serializable {
private static final long serialVersionUID = 1010L;
	
	public String token;
	public ArrayList<Alert> alerts;
		
	/**
	 * Requires a token
	 * @param token
	 */
	public AlertList(String token) {
		this.token = token;
		alerts = new ArrayList<Alert>();		
	}
	
	
	/**
	 * Returns an ArrayList of Alert objects
	 *
	 * @return
	 */
	public ArrayList<Alert> getAlerts() {
		return alerts;
	}
	
	/**
	 * Removes all Alert objects
	 */
	public void removeAllAlerts() {
		alerts.clear();
	}
	
	/**
	 * Adds an Alert
	 * @param alert
	 */
	public void addAlert(Alert alert) {
		alerts.add(alert);
	}
	
	/**
	 * Removes an Alert based on type
	 * @param type
	 */
	public void removeAlertType(String type) {
		for (Iterator<Alert> it = alerts.iterator(); it.hasNext();) {
			Alert alertObj = it.next();
			if (alertObj.type.equals(type)) {
				it.remove();
			}
		}
	}
	
	/**
	 * Returns the number of Alert objects
	 * @return
	 */
	public int getNumAlerts() {
		return alerts.size();
	}
	
	/**
	 * Returns the TAPI token
	 * @return
	 */
	public String getToken() {
		return token;		
	}
	
	/**
	 * Sets the TAPI token
	 * @param token
	 */
	public void setToken(String token) {
		this.token = token;
	}
	
	
}
