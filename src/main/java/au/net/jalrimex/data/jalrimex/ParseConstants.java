/*
 * Holds the string keys and int plan codes shared by the parser and the preferences writer. Many
 * strings do double duty: the parser looks them up as XML element or attribute names and then
 * reuses them as keys in its result map. MapToSP stores the traffic type under the same key in
 * SharedPreferences. The plan codes are the int values stored under JALRIMEX_TRAFFIC_TYPE.
 */
package au.net.jalrimex.data.jalrimex;

public class ParseConstants {

	/**
	 * Private constructor: the class holds constants only and is never instantiated.
	 */
	private ParseConstants() {
	}

	//Attribute name from connections
	public static final String JALRIMEX_ERROR = "error";
	public static final String JALRIMEX_CONNECTION = "connections";
	
	public static final String JALRIMEX_SERVICE_TYPE = "service";
	public static final String JALRIMEX_SERIALIZED_OUTAGE_LIST = "serialized_outage_list";
	public static final String JALRIMEX_SERIALIZED_OUTAGE_IGNORE_LIST = "outage_ignore_list";
	
	public static final String JALRIMEX_SERIALIZED_ALERT_LIST = "serialized_outage_list";
	public static final String JALRIMEX_SERIALIZED_ALERT_IGNORE_LIST = "outage_ignore_list";
	
	//Attribute names from account
	public static final String JALRIMEX_IP_ADDRESS = "ip";
	/**
	 * Attribute on the ip element whose text the parser copies as-is under this same key.
	 */
	public static final String JALRIMEX_ON_SINCE_DATE = "on_since";
	public static final String JALRIMEX_IS_SHAPED = "is_shaped";
	public static final String JALRIMEX_QUOTA_ALLOCATION = "quota_allocation";
	/**
	 * Element whose child elements anniversary, days_so_far and days_remaining are read. Each
	 * child name doubles as the map key for its text.
	 */
	public static final String JALRIMEX_QUOTA_RESET = "quota_reset";
	public static final String JALRIMEX_QUOTA_RESET_ANNIVERSARY = "anniversary";
	public static final String JALRIMEX_QUOTA_RESET_DAYS_REMAINING = "days_remaining";
	public static final String JALRIMEX_QUOTA_RESET_DAYS_SO_FAR = "days_so_far";

	
	public static final String JALRIMEX_ACCOUNT_INFO_PLAN = "plan";
	/**
	 * Values of the classification attribute on type elements. Peak and offpeak both select
	 * PLAN_PEAKDATA, while freezone selects no plan and only records its usage.
	 */
	public static final String JALRIMEX_ACCOUNT_MAIN_TYPE_PEAK = "peak";
	public static final String JALRIMEX_ACCOUNT_MAIN_TYPE_OFFPEAK = "offpeak";
	public static final String JALRIMEX_ACCOUNT_MAIN_TYPE_ANYTIME = "anytime";
	public static final String JALRIMEX_ACCOUNT_MAIN_TYPE_USAGE = "usage";
	public static final String JALRIMEX_ACCOUNT_MAIN_TYPE_FREEZONE = "freezone";
	/**
	 * Used both as the XML element name for traffic entries and as the map and preferences key for
	 * the chosen plan code.
	 */
	public static final String JALRIMEX_TRAFFIC_TYPE = "type";

	public static final String JALRIMEX_ATTR_TYPE_CLASSIFICATION = "classification";
	
	public static final String JALRIMEX_ATTR_BANDWIDTH_QUOTA_PEAK = "quota_peak";
	public static final String JALRIMEX_ATTR_BANDWIDTH_IS_SHAPED_PEAK = "is_shaped_peak";
	public static final String JALRIMEX_ATTR_BANDWIDTH_QUOTA_OFFPEAK = "quota_offpeak";
	public static final String JALRIMEX_ATTR_BANDWIDTH_IS_SHAPED_OFFPEAK = "is_shaped_offpeak";
	public static final String JALRIMEX_ATTR_BANDWIDTH_QUOTA_ANYTIME = "quota_anytime";
	public static final String JALRIMEX_ATTR_BANDWIDTH_IS_SHAPED_ANYTIME = "is_shaped_anytime";

	/**
	 * Map keys for usage per classification, filled from the type elements.
	 */
	public static final String JALRIMEX_ATTR_BANDWIDTH_USED_PEAK = "used_peak";
	public static final String JALRIMEX_ATTR_BANDWIDTH_USED_OFFPEAK = "used_offpeak";
	/**
	 * Also the attribute name read from each type element. Both usage and anytime classifications
	 * store their figure under it.
	 */
	public static final String JALRIMEX_ATTR_BANDWIDTH_USED = "used_anytime";
	public static final String JALRIMEX_ATTR_BANDWIDTH_USED_FREEZONE = "used_freezone";
	
	public static final String JALRIMEX_EL_ROOT = "ii_feed";
	public static final String JALRIMEX_EL_EXPECTED_TRAFFIC_TYPES = "expected_traffic_types";
	public static final String JALRIMEX_EL_VOLUME_USAGE = "volume_usage";
	
	/**
	 * Plan codes stored under JALRIMEX_TRAFFIC_TYPE. The parser uses 0 when no known traffic type is
	 * found.
	 */
	public static final int PLAN_PEAKDATA = 1;
	public static final int PLAN_ANYTIME = 2;
	public static final int PLAN_USAGE = 3;

	/**
	 * Element names whose text is copied under the same keys, only for peak/off-peak plans.
	 */
	public static final String JALRIMEX_OFFPEAK_START = "offpeak_start";
	public static final String JALRIMEX_OFFPEAK_END = "offpeak_end";

}
