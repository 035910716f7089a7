package au.net.jalrimex.data.tapi.parse;

/**
 * Keys and values shared by the parsers and matched exactly, case included. Call caps live under
 * response.usage.call_cap.cap_summary, and traffic types under response.usage.traffic_types.
 * success is read with getInt and compared to 1 or 0. The TYPE codes 10–13 are returned by
 * ParseServiceDetail.getType and must stay distinct.
 */
public class TAPIConstants {
	/**
	 * Key 
	 */
	public static final String KEY_SUCCESS = "success";
	
	/**
	 * Key 
	 */
	public static final String KEY_ERROR = "error";

	/**
	 * Key 
	 */
	public static final String KEY_TOKEN = "token";

	/**
	 * Key 
	 */
	public static final String KEY_SERVICE_LIST = "service_list";

	/**
	 * Key for an array
	 */
	public static final String KEY_ACTIONS = "actions";

	/**
	 * Key 
	 */
	public static final String KEY_PRIMARYSERVICENAME = "pk_v";

	/**
	 * Key 
	 */
	public static final String KEY_SERVICE_TOKEN = "s_token";

	/**
	 * Key
	 */
	public static final String KEY_CURRENT_SERVICE_TOKEN = "current_service_token";

	/**
	 * Key
	 */
	public static final String KEY_RESPONSE = "response";

	/**
	 * Key 
	 */
	public static final String KEY_USAGE = "usage";

	/**
	 * Key
	 */
	public static final String KEY_TYPE = "type";

	/**
	 * Key
	 */
	public static final String PREFIX_DATA = "data";

	/**
	 * Value of KEY_SUCCESS for a failed request
	 */
	public static final int STATUS_FAILED = 0;

	/**
	 * Value of KEY_SUCCESS for a successful request
	 */
	public static final int STATUS_SUCCESSFUL = 1;

	/**
	 * Unknown call cap type
	 */
	public static final int TYPE_UNKNOWN = 11;

	/**
	 * For residential user only one cap
	 */
	public static final int TYPE_RESIDENTIAL = 12;

	/**
	 * For business user two or three caps
	 */
	public static final int TYPE_BUSINESS = 13;

	/**
	 * Call cap does not apply to the user
	 */
	public static final int TYPE_NOT_APPLICABLE = 10;

	/**
	 * Key
	 */
	public static final String KEY_CALL_CAP = "call_cap";

	/**
	 * Key
	 */
	public static final String KEY_APPLIES = "applies";

	/**
	 * Key
	 */
	public static final String KEY_CAP_LIST_SIZE = "cap_list_size";

	/** 
	 * Array 
	 */
	public static final String KEY_CAP_SUMMARY = "cap_summary";

	/**
	 * Key
	 */
	public static final String KEY_REMAINING = "remaining";

	/**
	 * Key
	 */
	public static final String KEY_NAME = "name";

	/**
	 * Key
	 */
	public static final String KEY_USED = "used";

	/**
	 * Key
	 */
	public static final String KEY_ALLOCATION = "allocation";

	/**
	 * Key
	 */
	public static final String KEY_CAP_INELIGIBLE_TOTAL = "cap_ineligible_total";

	/**
	 * Key
	 */
	public static final String KEY_DATA_LIST_SIZE = "data_list_size";

	/**
	 * Key
	 */
	public static final String KEY_TRAFFIC_TYPES = "traffic_types";

	/**
	 * Key
	 */
	public static final String KEY_CLASSIFICATION = "classification";

	/**
	 * Value
	 */
	public static final String ACTION_USAGE = "Usage"; // for KEY_ACTIONS

	/**
	 * Key
	 */
	public static final String KEY_ALERT_LIST = "alerts";

	/**
	 * For Outage Retrieval
	 */
	/**
	 * Outage List
	 */
	public static final String KEY_OUTAGE_LIST = "outage_list";
	
	/**
	 * Key
	 */
	public static final String KEY_OUTAGE_LOCATION = "outage_location";
	
	/**
	 * Key
	 */
	public static final String KEY_OUTAGE_LOCATION_STATE = "state";
	
	/**
	 * Key
	 */
	public static final String KEY_OUTAGE_LOCATION_LOCALITY = "locality";

	
	/**
	 * Event List
	 */
	public static final String KEY_OUTAGE_EVENTS = "events";
	
	/**
	 * Key
	 */
	public static final String KEY_OUTAGE_EVENT_SERVICE = "service";
	
	/**
	 * Key
	 */
	public static final String KEY_OUTAGE_EVENT_EVENTTYPE = "eventtype";
	
	/**
	 * Key
	 */
	public static final String KEY_OUTAGE_EVENT_FAULTID = "faultid";
	
	/**
	 * Key
	 */
	public static final String KEY_OUTAGE_EVENT_STARTTIME = "starttime";
	
	/**
	 * Key
	 */
	public static final String KEY_OUTAGE_EVENT_LEVEL = "level";
	
	/**
	 * Key
	 */
	public static final String KEY_OUTAGE_EVENT_STATUS = "status";
	
	/**
	 * Key
	 */
	public static final String KEY_OUTAGE_EVENT_ENDTIME = "endtime";
	
	/**
	 * Key
	 */
	public static final String KEY_OUTAGE_EVENT_LOCATIONS = "locations";
}
