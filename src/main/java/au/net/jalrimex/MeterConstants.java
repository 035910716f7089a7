/*
 * Holds the preference keys, intent actions, URL pieces and numeric settings shared across the
 * widget app, as static finals in a class that cannot be instantiated. Most are literals.
 * widgetTestMode, MOBILE_WEB_INTERFACE_URL, KILOBYTE, TOOLBOX_URL and FREEZONE_CONTENT_URL are
 * instead read through Properties.getProperties when the class initialises, and the sizes and
 * TOOLBOX_URL_LOCATION are derived from them. Java inlines the literal constants, so only access
 * to a derived or property-backed field triggers that initialisation. If the kilobyte property is
 * not numeric, Integer.parseInt throws NumberFormatException, and initialisation fails with
 * ExceptionInInitializerError.
 */
package au.net.jalrimex;

import au.net.jalrimex.util.Properties;

public class MeterConstants {

	/**
	 * Private so the class only ever serves as a holder of static constants.
	 */
	private MeterConstants() {}
	
	public static final String STD_STRING_TOKENIZER = ";";
	
	//test harness
	public static final boolean widgetTestMode = Properties.getProperties("widgetTestMode").equalsIgnoreCase("true");
	
	/**
	 * Fixed once at class initialisation, like every property-backed field here, and never re-read
	 * afterwards.
	 */
	public static final String MOBILE_WEB_INTERFACE_URL = Properties.getProperties("mobileWebURL");

	/**
	 * The quoted text, not the field name, is the actual key, so code that stores or matches on
	 * these values relies on the text staying unchanged.
	 */
	public static final String MEDIA_ID = "media_id";
	public static final String MEDIA_TYPE = "media_type";
	public static final String MEDIA_QUALITY = "media_quality";
	public static final String DISPLAY_LEFT_USAGE = "display_usage";
	public static final String DISPLAY_LEFT_PEAK = "display_peak";
	public static final String DISPLAY_LEFT_OFFPEAK = "display_offpeak";
	public static final String DISPLAY_LEFT_ANYTIME = "display_anytime";
	public static final String PROGRESS_ANYTIME = "progress_anytime";
	public static final String PROGRESS_OFFPEAK = "progress_offpeak";
	public static final String PROGRESS_PEAK = "progress_peak";
	/**
	 * Unlike its offpeak and peak siblings, this key's text carries no suffix naming its period.
	 */
	public static final String PROGRESS_IDEAL_USAGE_ANYTIME = "progress_ideal_usage";
	public static final String PROGRESS_IDEAL_USAGE_OFFPEAK = "progress_ideal_usage_offpeak";
	public static final String PROGRESS_IDEAL_USAGE_PEAK = "progress_ideal_usage_peak";
	public static final String FREEZONE_SEARCH_TERM = "freezone_search_term";
	public static final String REFRESH_UI_ONLY = "refresh_ui_only";
	public static final String LAST_DATA_UPDATE = "last_data_update";
	public static final String VHT_SCHEDULED_CALLBACK_TIME = "vht_scheduled_callback_time";
	public static final String VHT_INTERACTIONID = "vht_interaction_id";
	public static final String CONTENT_LIST_TYPE = "content_list_type";
	
	/**
	 * Text forms of the two boolean values; TRUE_BIN and FALSE_BIN below give the digit forms of
	 * the same pair.
	 */
	public static final String TRUE = "true";
	public static final String FALSE = "false";

	public static final String TRUE_BIN = "1";
	public static final String FALSE_BIN = "0";

	/**
	 * Per-widget preference flags. MeterService sets hasLoggedOn after a successful token fetch
	 * and outage refresh, and sets hasPosted when it draws the login error on the widget.
	 */
	public static final String LOGGED_ON = "hasLoggedOn";
	public static final String POSTED = "hasPosted";

	public static final String METHOD_SET_SECONDARY_PROGRESS="setSecondaryProgress";
	
	/**
	 * Has the same value as REQ_APPOINTMENT_SELECT below, so the two request codes cannot be told
	 * apart by value alone.
	 */
	public static final int REQ_SWITCH_SERVICE = 1;
	
	public static final String EXIT = "exit";
	
	// widget amounts
	public static final int KILOBYTE = Integer.parseInt(Properties.getProperties("kilobyte"));

	/**
	 * Static fields initialise in textual order, so KILOBYTE must stay declared above these. All
	 * three are int: with a kilobyte property of 1024, GIGABYTE is 1073741824, and any value above
	 * 1290 overflows GIGABYTE without error.
	 */
	public static final int MEGABYTE = KILOBYTE * KILOBYTE;

	public static final int GIGABYTE = MEGABYTE * KILOBYTE;

	public static final String URI_SCHEME = "meterwidget";	
	
	/**
	 * SharedPreferences
	 */
	public static final String PREFS_NAME = "jalrimex-meterwidget-preferences-%d";
	
	//Legacy preferences
	public static final String PREFS_MASTER_NAME = "jalrimex-meterwidget-preferences-master";
	public static final String PREFS_UPDATE_POSITION = "updatePos";
	
	public static final String PREFS_PASSWORDS = "jalrimex-meterwidget-passwords";
	
	/**
	 * Read from each widget's own preferences file. When no cached token exists, MeterService logs
	 * in with the username and password, using empty strings for absent keys.
	 */
	public static final String PREFS_USERNAME = "user";
	
	public static final String PREFS_PASSWORD = "pass";
	
	public static final String PREFS_PAUSED = "pause";
	
	/**
	 * Stored in seconds: MeterService multiplies it by 1000 for the timer period and uses 1200
	 * when the key is missing.
	 */
	public static final String PREFS_UPDATE_RATE = "update";
	
	public static final String PREFS_CONTROLS_ACTIVE = "active";
	
	public static final String PREF_ABOUT = "about";
	
	public static final String PREF_OUTAGE_NOTIFICATION_CLEAR = "outage_notification_clear";
	
	public static final String PREFS_OUTAGE_NOTIFICATION_STATE = "outage_notification_state";
	
	public static final String PREFS_ALERT_NOTIFICATION_STATE = "alert_notification_state";
	
	// SharedPreferences - VHT
	public static final String PREFS_VHT = "jalrimex-meter-vht";
	
	//System Preferences
	public static final String PREF_SYSTEM_ALERT_STATE = "system_preferences_enable_alert";
	public static final String PREF_SYSTEM_OPEN_IN_BROWSER_STATE = "system_preferences_enable_open_in_browser";
	public static final String PREF_SYSTEM_CLEAR = "system_preferences_clear";
	public static final String PREF_SYSTEM_FREEZONE_VIDEO_STATE = "system_preferences_enable_freezone";
	
	/**
	 * Intents
	 */
	public static final String INTENT_DISPLAY_MESSAGE = "au.net.jalrimex.DISPLAY";
	
	/**
	 * MeterService's TimerStopReceiver listens for this action, together with the meterwidget data
	 * scheme, to cancel one widget's repeating update.
	 */
	public static final String INTENT_STOP_TIMER = "au.net.jalrimex.STOP_TIMER";
	
	public static final String INTENT_READY_TO_RENDER = "au.net.jalrimex.RENDER";
	
	/**
	 * MeterWidget Keys
	 */
	public static final String METERWIDGET_IDS = "meterwidget-ids";
	
	public static final String DO_LOGIN_ON_ACCOUNTS_LIST_IF_ONLY_ONE = "acct_list_do_not_login";

	/**
	 * Values
	 */
	public static final String DEFAULT_PACKAGE_APP_NAME = "au.net.jalrimex.meter";
	
	public static final int DEFAULT_DATA_UPDATE_RATE = 20;
	
	public static final int DEFAULT_ALERT_UPDATE_RATE = 21600;
	
	/**
	 * Bundles
	 */
	public static final String URL = "URL";
	
	public static final String SAVED_USERNAMES = "saved_usernames";
	
	/**
	 * The number of seconds to timeout for a HTTP request.
	 */
	public static final int TIMEOUT = 15;
	
	/**
	 * URL locations
	 */
	public static final String TOOLBOX_URL = "https://" + Properties.getProperties("volumeAPIAddress");
	
	/**
	 * Built from TOOLBOX_URL, so that field has to stay declared above this one, or the forward
	 * reference does not compile. The trailing '?' leaves the query string to be appended
	 * directly.
	 */
	public static final String TOOLBOX_URL_LOCATION = TOOLBOX_URL+"/cgi-bin/api.cgi?";

	/**
	 * Query parameter prefixes, each ending in '='; TOOLBOX_URL_PARAM_SEPARATOR is the '&' that
	 * separates parameters in a query string.
	 */
	public static final String TOOLBOX_URL_USERNAME = "_USERNAME=";

	public static final String TOOLBOX_URL_PASSWORD = "_PASSWORD=";
	
	public static final String TOOLBOX_URL_SERVICE_TOKEN = "_SERVICE=";
	
	public static final String TOOLBOX_URL_TOKEN = "_TOKEN=";
	
	public static final String TOOLBOX_URL_PARAM_SEPARATOR = "&";
	
	
	public static final String FREEZONE_CONTENT_URL = Properties.getProperties("freezoneContentURL");
	
	/**
	 Freezone path attributes on contentQuery 
	 */
	public static final String FREEZONE_DIR = "freezone_dir";
	
	/**
	 * Path segments each start with '/' and have no trailing one, so they join by plain
	 * concatenation without extra separators.
	 */
	public static final String URL_FREEZONE_SEARCH_DIR = "/async/content/search";

	public static final String URL_FREEZONE_CONTENT_DIR = "/async/content/browse";
	
	public static final String URL_FREEZONE_PLAY_DIR = "/async/content/play";
	
	public static final String URL_FREEZONE_PLAY_HIGH_QUALITY_DIR = "/high";
	
	public static final String URL_FREEZONE_PLAY_LOW_QUALITY_DIR = "/low";
	
	public static final String URL_FREEZONE_AUDIO_DIR = "/audio";
	
	public static final String URL_FREEZONE_VIDEO_DIR = "/video";
	
	public static final String FREEZONE_DEFAULT_DIR = "/freezone";
	
	/**
	 * Starts with '?', so it can follow a path directly as the start of the query string.
	 */
	public static final String FREEZONE_SEARCH_PREFIX = "?fld-search=";
	
	public static final String FREEZONE_CONTENT_CACHE_PATH = "freezone-cache-path";
	
	public static final String FREEZONE_CONTENT_CACHE_CONTENT = "freezone-cache-content";
	
	public static final String FREEZONE_CONTENT_CACHE_EXPIRES = "freezone-cache-expires";

	/**
	 * Format string with %d: String.format with id 42 gives a URL ending in ?id=42.
	 */
	public static final String OUTAGE_URL_PUBLIC = "http://mobile.isp.example/status/status.php?id=%d";
	public static final String OUTAGE_URL_HANDLER = "Outage";
	
	public static final String APPOINTMENT_TIME_SELECT_LIST = "AppointmentTimeSelectList";
	
	public static final int REQ_APPOINTMENT_SELECT = 1;
	
	/**
	 * Digital constants
	 */
	public static final int CONTENT_LIST_GROUP_AUDIO = 1;
	
	public static final int CONTENT_LIST_GROUP_VIDEO = 2;
	
	/**
	 * EditText Fields, used in Bundle to pass stuff in and out
	 */
	public static final String TEXT_ENTRY_DATA_PASSWORD_OLD = "password_old";

	public static final String TEXT_ENTRY_DATA_PASSWORD = "password";

	public static final String TEXT_ENTRY_DATA_USER_OLD = "user_old";

	public static final String TEXT_ENTRY_DATA_USER = "username";
	
	/**
	 * Same text as DEFAULT_PACKAGE_APP_NAME, and AUTH_TOKEN_TYPE below shares it too.
	 */
	public static final String AUTH_ACCOUNT_TYPE = "au.net.jalrimex.meter";
	
	public static final String AUTH_TOKEN_TYPE = "au.net.jalrimex.meter";
	
	
	/**
	 * Graph
	 */
	public static final int DETAILVIEW_MAX_NUM_OF_ROWS = 2;

	/*
	 *VHT Service 
	 */
	public static final String VHT_SERVICE = "VHTService";
	public static final String ALERT_URL_HANDLER = "Alert";
	/**
	 * DetailView Service 
	 */
	public static final String  DETAILVIEW_SERVICE = "DetailViewService";
	public static final String  DETAILVIEW_SERVICES_LIST = "DetailViewServiceList";

	public static final String TESTING_MODE = "testing_mode";	
}
