/*
 * Parses a service-list JSON response and turns its service_list entries into ServiceItem objects,
 * keeping only services that offer the Usage action. isSuccessful checks the success flag and
 * records any error text. getListOfServices and getToken call it first and return an empty list or
 * null when it fails.
 */
package au.net.jalrimex.data.tapi.parse;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseServiceList {
	private static final Logger log = LoggerFactory.getLogger(ParseServiceList.class);
	private String errorMessage = null;
	private JSONObject jsonObject = null;
	
	/**
	 * @throws JSONException when there is a syntax error with the JSON data
	 */
	public ParseServiceList(String rawData) throws JSONException {
		try {
			jsonObject = new JSONObject(rawData);
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
			throw e; // for further prop.
		}
	}

	/**
	 * Returns a list of services for user interaction.
	 * @return list of services
	 */
	public ArrayList<ServiceItem> getListOfServices(){
		// Created outside the try, so a failed response returns an empty list, never null, and a
		// JSONException partway through returns the services collected so far.
		ArrayList<ServiceItem> list = new ArrayList<ServiceItem>();
		boolean successful = isSuccessful();
		try {
			if (successful) {
				JSONArray serviceList = jsonObject.getJSONObject(TAPIConstants.KEY_RESPONSE).getJSONArray(TAPIConstants.KEY_SERVICE_LIST);
				
				for (int i = 0; i < serviceList.length(); i++) {
					JSONObject thisService = serviceList.getJSONObject(i);
					JSONArray actions = thisService.getJSONArray(TAPIConstants.KEY_ACTIONS);
					// Reset for each service so one service's ConnectionHistory flag does not
					// carry over to the next.
					String connectionHistory = "0";
					
					// Ignore <service_list> + <actions/> empty
					if (actions.length() != 0) {
						boolean actionUsage = false;
						
						// Example: actions [Usage, ConnectionHistory] gives an item with
						// connectionHistory "1"; [Usage] gives "0"; [ConnectionHistory] alone is
						// skipped because no Usage action is present.
						for (int j = 0; j < actions.length(); j++) {
							if (actions.getString(j).equals(TAPIConstants.ACTION_USAGE)) {
								actionUsage = true;
							} else if (actions.getString(j).equals("ConnectionHistory")) {
								connectionHistory = "1";
							}
						}
						// Add service with type="Usage" only
						if (actionUsage) {
							ServiceItem newServiceItem = new ServiceItem(thisService.getString(
									TAPIConstants.KEY_PRIMARYSERVICENAME), 
									thisService.getString(TAPIConstants.KEY_SERVICE_TOKEN),
									connectionHistory);
							list.add(newServiceItem);
						}
					}
				}
			}
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
		}
		return list;
	}

	/**
	 * @return token of user
	 */
	public String getToken() {
		String token = null;
		// The token is read from the top level, not from response; the result is null when the
		// response failed or has no token.
		if (isSuccessful()) {
			try {
				token = jsonObject.getString(TAPIConstants.KEY_TOKEN);
			} catch (JSONException e) {
				log.error(e.getMessage(), e);
			}
		}
		
		return token;
	}
	
	/**
	 * @return true if JSON list of Services is retrieved successfully.
	 */
	public boolean isSuccessful() {
		// Only success equal to 1 passes; otherwise the error text goes into errorMessage, which
		// stays null until a failure has been seen.
		try {
			if (jsonObject.getInt(TAPIConstants.KEY_SUCCESS) == TAPIConstants.STATUS_SUCCESSFUL) {
				log.trace("Successfully obtained data");
				return true;
			} else {
				errorMessage = jsonObject.getString(TAPIConstants.KEY_ERROR);
				log.error(errorMessage);
				return false;
			}
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
}
