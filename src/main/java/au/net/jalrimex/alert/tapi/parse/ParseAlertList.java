/*
 * Wraps one parsed JSON reply and turns it into an AlertList. The constructor parses the text once
 * and throws on malformed input; isSuccessful checks the success flag and records the server's
 * error text; getAlertList calls isSuccessful first and then walks response.alerts. Later problems
 * are logged and reported as null or false.
 */
package au.net.jalrimex.alert.tapi.parse;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses JSON sourced from the TAPI
 */

public class ParseAlertList {
	private static final Logger log = LoggerFactory.getLogger(ParseAlertList.class);
	private JSONObject jsonObject;
	/**
	 * Set only by isSuccessful when success is not 1; stays null until that check runs, or if the
	 * reading of the "success" or "error" entry throws.
	 */
	private String errorMessage = null;
	
	public ParseAlertList(String rawJSON) throws JSONException {
		try {
			jsonObject = new JSONObject(rawJSON);
		}
		catch(JSONException je){
			log.error(je.getMessage(), je);
			throw je;
		}
	}
	
	/**
	 * Requires rawJSON at construction, processes data here
	 */
	public AlertList getAlertList() {
		AlertList list = null;
		
		
		if (isSuccessful()) {
			try {
				String token = jsonObject.getString("token");
				
				if (token!=null && !token.equals("")) {
					list = new AlertList(token);
					
					JSONObject alerts = jsonObject.getJSONObject("response").getJSONObject("alerts");
					
					Iterator<?> keys = alerts.keys();
					
					while (keys.hasNext()) {
						// Each key becomes the alert type: a string value gives one Alert, and an
						// array gives one Alert per element, so {"billing":["a","b"]} yields two
						// billing alerts; other value kinds are skipped.
						String key = (String)keys.next();						
						
						if (alerts.get(key) instanceof String) {
							String message = alerts.getString(key);
							Alert alertObj = new Alert(message, key);
							list.addAlert(alertObj);
						}
						else if (alerts.get(key) instanceof JSONArray) {
							JSONArray messages = alerts.getJSONArray(key);
							
							for (int i=0; i<messages.length(); i++) {
								String message = messages.getString(i);
								Alert alertObj = new Alert(message, key);
								list.addAlert(alertObj);
							}
						}						
					}					
				}
			} catch (JSONException e) {
				// The list exists before the loop, so a failure part way through returns the
				// alerts added so far rather than null.
				log.error(e.getMessage(), e);
			}
			catch(Exception e){
				log.error(e.getMessage(), e);
			}
		}		
		
		return list;
	}
	
	
	/**
	 * Returns status of TAPI API call
	 * @return
	 */
	public boolean isSuccessful(){
		boolean result = false;
		try {
			if (jsonObject.getInt("success") == 1){
				result = true;
				log.trace("Successfully obtained data");
			}
			else {
				errorMessage = jsonObject.getString("error");
				log.error(errorMessage);
			}
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
		}

		return result;
	}
	
	
	/**
	 * Returns error message
	 * @return
	 */
	public String getErrorMessage(){
		// Calls isSuccessful again, which re-reads the success flag and error text from the same
		// parsed object.
		return (isSuccessful()?null:errorMessage);
	}
	

}
