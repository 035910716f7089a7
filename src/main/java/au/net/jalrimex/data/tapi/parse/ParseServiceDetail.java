/*
 * Parses a usage-detail JSON response and exposes its parts as call-cap summaries, traffic-type
 * usages, an ADSL usage map and a user type. The constructor parses the text twice: into a Gson
 * map for getDataMap, and into an org.json object for everything else. It marks that object failed
 * when the usage data is empty or the call-cap type cannot be classified. Each getter except
 * getDataMap first calls isSuccessful, so a response marked failed yields null, -1 or
 * TYPE_NOT_APPLICABLE later.
 */
package au.net.jalrimex.data.tapi.parse;

import android.util.Log;

import au.net.jalrimex.data.jalrimex.ParseConstants;
import au.net.jalrimex.util.HashMap;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseServiceDetail {
	private static final Logger log = LoggerFactory.getLogger(ParseServiceDetail.class);
	private String errorMessage = null;
	private JSONObject jsonObject = null;
	/**
	 * Refilled by isApplies, getIneligibleCredit and getCallCaps each time they run; getType reads
	 * it right after isApplies has refreshed it.
	 */
	private JSONObject jsonCallCap = null;

	Gson gson = new Gson();
	/**
	 * Gson's parse of the whole response; nested JSON objects come back as maps, which the cast in
	 * getDataMap depends on.
	 */
	Map<String, Object> map = null;
	
	/**
	 * @throws JSONException When there is a syntax error with the JSON data
	 * @throws JsonSyntaxException 
	 */
	public ParseServiceDetail(String rawData) throws JSONException, JsonSyntaxException {
		Type mapType = new TypeToken<Map<String, Object>>(){}.getType();
		
		try {
			// fills response
			map = gson.fromJson(rawData, mapType);
			
			// Still need to use jsonObject to get cap summaries
			jsonObject = new JSONObject(rawData);
			
			// A missing response, usage or data key throws JSONException, which is rethrown below;
			// a present but empty array only marks the response failed.
			JSONArray jsonUsageData = jsonObject.getJSONObject(TAPIConstants.KEY_RESPONSE).getJSONObject(TAPIConstants.KEY_USAGE).getJSONArray(TAPIConstants.PREFIX_DATA);
			
			if (jsonUsageData.length() == 0) {
				jsonParseError();
			}

			// Call caps that apply but have a cap_summary of 0 or more than 3 entries make getType
			// return TYPE_UNKNOWN, and that is treated as a parse failure too.
			if (isApplies() && getType() == TAPIConstants.TYPE_UNKNOWN) {
				jsonParseError();
			}
			
		} catch (JsonSyntaxException jse) {
			log.error(jse.getMessage(), jse);
			
			jsonParseError();
			
			throw jse; // for further prop.
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
			
			jsonParseError();
			
			throw e; // for further prop.
		} catch (Exception e) {
			jsonParseError();
			
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Writes STATUS_FAILED into success and "Parse error" into error inside the parsed object, so
	 * later isSuccessful calls return false and set errorMessage to "Parse error".
	 */
	private void jsonParseError() {
		// nothing to mark when the raw data could not be parsed at all
		if (jsonObject == null) {
			return;
		}
		try {
			jsonObject.put(TAPIConstants.KEY_SUCCESS, TAPIConstants.STATUS_FAILED);
			jsonObject.put(TAPIConstants.KEY_ERROR, "Parse error");
		} catch (JSONException e) {
			log.error("There was an error in handling the JSON object.");
		}
	}
	
	/**
	 * Returns the value in the key cap_ineligible_total.
	 * @return the ineligible credits
	 */
	public long getIneligibleCredit() {
		// Returns -1 both when the response failed and when call_cap or cap_ineligible_total is
		// missing.
		if (isSuccessful()) {
			try {
				jsonCallCap = jsonObject.getJSONObject(TAPIConstants.KEY_RESPONSE).getJSONObject(TAPIConstants.KEY_USAGE).getJSONObject(TAPIConstants.KEY_CALL_CAP);
				return jsonCallCap.getLong(TAPIConstants.KEY_CAP_INELIGIBLE_TOTAL);
			} catch (JSONException e) {
				log.error(e.getMessage(), e);
			}
		}
		return -1;
	}

	/**
	 * Returns a list of cap summaries for display to the user. 
	 * @return list of cap summaries
	 */
	public ArrayList<CapSummaryItem> getCallCaps() {
		boolean successful = isSuccessful();
		try {
			if (successful) {
				jsonCallCap = jsonObject.getJSONObject(TAPIConstants.KEY_RESPONSE).getJSONObject(TAPIConstants.KEY_USAGE)
						.getJSONObject(TAPIConstants.KEY_CALL_CAP);
				JSONArray capSummaries = jsonCallCap.getJSONArray(TAPIConstants.KEY_CAP_SUMMARY);
				
				ArrayList<CapSummaryItem> list = new ArrayList<CapSummaryItem>();
				
				// A JSONException on any entry abandons the partly built list and the method
				// returns null; an empty cap_summary array gives an empty list.
				for (int i = 0; i < capSummaries.length(); i++) {
					JSONObject capSummary = capSummaries.getJSONObject(i);
					
					long remaining = capSummary.getLong(TAPIConstants.KEY_REMAINING);
					String name = capSummary.getString(TAPIConstants.KEY_NAME);
					long used = capSummary.getLong(TAPIConstants.KEY_USED);
					long allocation = capSummary.getLong(TAPIConstants.KEY_ALLOCATION);
					
					CapSummaryItem capSummaryItem = new CapSummaryItem(
							name, remaining, used, allocation);
					list.add(capSummaryItem);
				}
				return list;
			}
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Returns a list of data usages for display to the user. 
	 * @return list of data usages
	 */
	public ArrayList<DataSummaryItem> getDataUsages() {
		boolean successful = isSuccessful();
		try {
			if (successful) {
				JSONArray trafficTypes = jsonObject.getJSONObject(TAPIConstants.KEY_RESPONSE).getJSONObject(TAPIConstants.KEY_USAGE)
						.getJSONArray(TAPIConstants.KEY_TRAFFIC_TYPES);
				
				ArrayList<DataSummaryItem> list = new ArrayList<DataSummaryItem>();
				
				// Same all-or-nothing rule as getCallCaps: one entry missing classification, name,
				// used or allocation makes the method return null.
				for (int i = 0; i < trafficTypes.length(); i++) {
					JSONObject dataSummary = trafficTypes.getJSONObject(i);
					
					String classification = dataSummary.getString(TAPIConstants.KEY_CLASSIFICATION);
					String name = dataSummary.getString(TAPIConstants.KEY_NAME);
					long used = dataSummary.getLong(TAPIConstants.KEY_USED);
					long allocation = dataSummary.getLong(TAPIConstants.KEY_ALLOCATION);
					
					DataSummaryItem dsi = new DataSummaryItem(name, classification, used, allocation);
					list.add(dsi);
				}
				return list;
			}
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
		}

		return null;
	}

	/**
	 * @return usage summary for ADSL plan
	 */
	public Map<String, Object> getADSLUsage() {
		boolean successful = isSuccessful();
		try {
			if (successful) {
				Log.i("jalriMex","Start getADSLUsage()");
				// This local map shadows the Gson field map. Every value stored is a String from
				// getString or optString, numeric fields such as used and allocation included,
				// with "N/A" for absent optional keys.
				HashMap<String, Object> map = new HashMap<String, Object>();
				Log.i("jalriMex","New Hashmap for getADSLUsage()");
				JSONObject response = jsonObject.getJSONObject(TAPIConstants.KEY_RESPONSE);
				
				// plan, anniversary, days_remaining and days_so_far are required: a missing key
				// jumps to the catch and the method returns null.
				map.put("plan",response.getJSONObject("account_info").getString("plan"));
				map.put("anniversary",response.getJSONObject("quota_reset").getString("anniversary"));
				map.put("days_remaining", response.getJSONObject("quota_reset").getString("days_remaining"));
				map.put("days_so_far", response.getJSONObject("quota_reset").getString("days_so_far"));
				map.put("offpeak_end", response.optString("offpeak_end", "N/A"));
				map.put("offpeak_start", response.optString("offpeak_start", "N/A"));

				JSONArray connections = response.getJSONArray("connections");
				// Only the first connection is reported; with none, ip and on_since become "N/A".
				if (connections.length() > 0) {
					map.put("ip", connections.getJSONObject(0).getString("ip"));
					map.put("on_since",connections.getJSONObject(0).getString("on_since"));
				} else {
					map.put("ip","N/A");
					map.put("on_since","N/A");
				}
				
				JSONArray trafficTypes = jsonObject.getJSONObject(TAPIConstants.KEY_RESPONSE).getJSONObject(TAPIConstants.KEY_USAGE)
						.getJSONArray(TAPIConstants.KEY_TRAFFIC_TYPES);
				
				// Default plan type. Example: entries classified peak and offpeak keep
				// PLAN_PEAKDATA, while one entry classified usage switches it to PLAN_ANYTIME and
				// fills the quota_anytime keys.
				map.put("type", ParseConstants.PLAN_PEAKDATA);
				
				for (int i = 0; i < trafficTypes.length(); i++) {
					JSONObject dataSummary = trafficTypes.getJSONObject(i);
					Log.i("jalriMex","For trafficTypes in getADSLUsage()");
					String classification = dataSummary.getString(TAPIConstants.KEY_CLASSIFICATION);
					if (classification.equals("peak")) {
						map.put("quota_peak", dataSummary.getString(TAPIConstants.KEY_ALLOCATION));
						map.put("is_shaped_peak", dataSummary.optString("is_shaped", "N/A"));
						map.put("used_peak", dataSummary.getString(TAPIConstants.KEY_USED));
					} else if (classification.equals("offpeak")) {
						map.put("quota_offpeak", dataSummary.getString(TAPIConstants.KEY_ALLOCATION));
						map.put("is_shaped_offpeak", dataSummary.optString("is_shaped", "N/A"));
						map.put("used_offpeak", dataSummary.getString(TAPIConstants.KEY_USED));
					} else if (classification.equals("anytime")) {
						map.put("quota_anytime", dataSummary.getString(TAPIConstants.KEY_ALLOCATION));
						map.put("is_shaped_anytime", dataSummary.optString("is_shaped", "N/A"));
						map.put("used_anytime", dataSummary.getString(TAPIConstants.KEY_USED));
						map.put("type", ParseConstants.PLAN_ANYTIME);
					} else if (classification.equals("freezone")) {
						map.put("used_freezone", dataSummary.getString(TAPIConstants.KEY_USED));
					}else if (classification.equals("usage")) {
						map.put("quota_anytime", dataSummary.getString(TAPIConstants.KEY_ALLOCATION));
						map.put("is_shaped_anytime", dataSummary.optString("is_shaped", "N/A"));
						map.put("used_anytime", dataSummary.getString(TAPIConstants.KEY_USED));
						map.put("type", ParseConstants.PLAN_ANYTIME);
					}
				}
				return map;
			}
		} catch (JSONException e) {
			
			Log.e("jalriMex","Parsing ADSL Usage failed");
			log.error(e.getMessage(), e);
		}
		return null;
	}

	public Map<String, Object> getDataMap() {
		// Returns the response subtree of the Gson parse, or null when that key is absent.
		return (Map<String, Object>)map.get("response");
	}
	/**
	 * 
	 * @return type of user
	 */
	public int getType() {
		// Example: call cap applies and cap_summary has 3 entries, so the result is TYPE_BUSINESS;
		// 0 or 4 or more entries give TYPE_UNKNOWN. A failed response, a call cap that does not
		// apply, or a missing cap_summary all end in TYPE_NOT_APPLICABLE.
		if (isSuccessful() && isApplies()) {
			try {
				// jsonCallCap was just refreshed by isApplies in the condition above, which only
				// runs after isSuccessful returned true.
				JSONArray jsonCapSummary = jsonCallCap.getJSONArray(TAPIConstants.KEY_CAP_SUMMARY);
				Log.i("jalriMex", "jsonCapSummary: " + jsonCapSummary);
				if (jsonCapSummary.length() == 1) {
					return TAPIConstants.TYPE_RESIDENTIAL;
				} else if ((jsonCapSummary.length() == 2) || (jsonCapSummary.length() == 3)) {
					return TAPIConstants.TYPE_BUSINESS;
				} else {
					return TAPIConstants.TYPE_UNKNOWN;
				}
			} catch (JSONException e) {
				log.error(e.getMessage(), e);
			}
		}

		return TAPIConstants.TYPE_NOT_APPLICABLE;
	}

	public boolean isApplies() {
		boolean ret = false;
		try {
			// Caches call_cap for getType. A missing response, usage, call_cap or applies key is
			// logged and reported as false; only the value 1 counts as applying.
			jsonCallCap = jsonObject.getJSONObject(TAPIConstants.KEY_RESPONSE).getJSONObject(TAPIConstants.KEY_USAGE)
					.getJSONObject(TAPIConstants.KEY_CALL_CAP);

			int isApplies = jsonCallCap.getInt(TAPIConstants.KEY_APPLIES);

			if (isApplies == 1) {
				ret = true;
			} else {
				ret = false;
			}
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
		}
		
		return ret;
	}

	/**
	 * @return true if JSON list of Services is retrieved successfully.
	 */
	public boolean isSuccessful() {
		try {
			// Only success equal to STATUS_SUCCESSFUL passes; anything else, including the
			// STATUS_FAILED written by jsonParseError, records the error text.
			if (jsonObject.getInt(TAPIConstants.KEY_SUCCESS) == TAPIConstants.STATUS_SUCCESSFUL) {
				log.trace("Successfully obtained data");
				return true;
			} else {
				// errorMessage is only set here, so getErrorMessage returns null until
				// isSuccessful has seen a failed response; a missing error key leaves it unchanged
				// and still returns false via the catch.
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
