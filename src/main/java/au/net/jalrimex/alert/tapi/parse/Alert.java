package au.net.jalrimex.alert.tapi.parse;

import java.io.Serializable;

/**
 * Represents an alert from a TAPI call
 */
public class Alert implements Serializable {
	private static final long serialVersionUID = 1009L;
	public String message;	
	public String type;
	
	/**
	 * Requires a message and a type - use setters and getters to set/get
	 *
	 * @param message
	 * @param type
	 */
	public Alert(String message, String type) {
		this.message = message;
		this.type = type;
		
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Gets the message attached to the alert
	 *
	 * @return
	 */
	public String getMessage() {
		return message;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Returns the type of the alert
	 *
	 * @return
	 */
	public String getType() {
		return type;
	}
		
	/**
	 * Returns a suitable action URL based on the type
	 *
	 * @return
	 */
	public String getActionURL() {
		String defaultURL = "https://toolbox.isp.example/";
		
		if (type.equals("tasks")) {
			defaultURL += "#cgi-bin/tasks.cgi";
		} else if (type.equals("billing")) {
			defaultURL += "#cgi-bin/new/billpay.cgi";
		} else if (type.equals("provisioning")) {
			defaultURL += "#cgi-bin/new/bliinkstatus.cgi";
		}
		
		return defaultURL;
	}
}
