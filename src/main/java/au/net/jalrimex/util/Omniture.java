/*
 * Builds a fixed array of tracking property strings for one page view, indexed by the PROP_
 * constants. The constructor fills the slots it can derive at once: hour of day, day name, weekday
 * or weekend, the app's version name, an outage count of 0, and, when the widget's preferences
 * hold a "pk_v" value, a tisp label and an encrypted form of that value. Callers then fill the
 * media, search, URL and section slots through the setters and read the result with getProperties,
 * getPageName and getChannel. Slots that are never set stay null.
 */
package au.net.jalrimex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import au.net.jalrimex.MeterUtil;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.Calendar;

public class Omniture {

    private static final Logger log = LoggerFactory.getLogger(Omniture.class);

    /**
     * These constants are array positions in properties; the largest is 16, so numProperties must
     * stay above it.
     */
    public static int PROP_SECTION = 0;
    public static int PROP_HOUR_OF_DAY = 1;
    public static int PROP_DAY_OF_WEEK = 2;
    public static int PROP_WEEKDAY_WEEKEND = 3;
    public static int PROP_SEARCH_WORD = 4;
    public static int PROP_NUM_SEARCH_RESULTS = 5;
    public static int PROP_MEDIA_TITLE = 6;
    public static int PROP_MEDIA_TYPE = 7;
    public static int PROP_MEDIA_LENGTH = 8;
    public static int PROP_MEDIA_QUALITY = 9;
    public static int PROP_MEDIA_REF = 10;
    public static int PROP_MEDIA_ID = 11;
    public static int PROP_NUM_OUTAGES = 12;
    public static int PROP_VERSION = 13;
    public static int PROP_TISP = 14;
    public static int PROP_USER = 15;
    public static int PROP_URL = 16;
    

    /**
     * These are page-name strings for callers to pass as pageName; this class stores whichever
     * name it receives without checking it against this list.
     */
    public static String PAGE_USAGE = "Usage View";
    public static String PAGE_VIDEO = "Video View";
    public static String PAGE_RADIO = "Radio View";
    public static String PAGE_OUTAGE = "Outage View";
    public static String PAGE_WEB = "Mobile Web";
    public static String PAGE_LOAD = "Loaded";
    public static String PAGE_VIDEO_NAV = "Video Navigation";
    public static String PAGE_RADIO_NAV = "Radio Navigation";
    public static String PAGE_USAGE_NAV = "Usage Navigation";
    public static String PAGE_SEARCH = "Search";
    public static String PAGE_SETTINGS = "Settings View";
    public static String PAGE_SERVICES = "Select Services";
    public static String PAGE_ACCOUNTS = "Select Accounts";
    public static String PAGE_LOGIN = "Account Setup";
    public static String PAGE_SUPPORT_MAIN = "Callback View";
    public static String PAGE_SUPPORT_PENDING = "Pending Callback View";
    public static String PAGE_CALL_SUPPORT = "Call Support View";
    public static String PAGE_ALERT_NOTIFICATION = "Alert Notification";

    private String[] properties;

    private String pageName;
    private String channel;

    /**
     * 17 is PROP_URL plus one, which gives one slot for each index from 0 to 16.
     */
    private int numProperties = 17;

    private Context context;

    public Omniture(Context context, String pageName, String channel, int appWidgetId) {
        this.pageName = pageName;
        this.channel = channel;
        this.context = context;
        
        // The appWidgetId selects which widget's preferences supply the "pk_v" value.
        SharedPreferences sp = MeterUtil.getPreferencesForAppWidgetId(context, appWidgetId);

        // A missing key returns null, which skips both the tisp and the user slots in initCommon.
        String pkV = sp.getString("pk_v", null);
        
        initCommon(pkV);

    }

    public Omniture(Context context, String pageName, int appWidgetId) {
        // Without a channel argument, getChannel returns null.
        this(context, pageName, null, appWidgetId);
    }

    public String[] getProperties() {
        // The live array is returned, so writes made through it change this object's properties.
        return properties;
    }

    public String getPageName() {
        return pageName;
    }

    public String getChannel() {
        return channel;
    }

    private void initCommon(String pkV) {

        int dayOfWeek = 0;
        int hourOfDay;
        String weekdayOrWeekend;

        hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        // Calendar numbers days 1 to 7 starting from SUNDAY, so only these two values count as the
        // weekend.
        if (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY) {
            weekdayOrWeekend = "Weekend";
        } else {
            weekdayOrWeekend = "Weekday";
        }

        // The array must exist before setOutageResult runs below, because that call writes into
        // it.
        properties = new String[numProperties];

        properties[PROP_HOUR_OF_DAY] = String.valueOf(hourOfDay);
        properties[PROP_DAY_OF_WEEK] = getDayOfWeekText(dayOfWeek);
        properties[PROP_WEEKDAY_WEEKEND] = weekdayOrWeekend;
        try {
            // If the package lookup fails, the version slot stays null; the error is only logged.
            properties[PROP_VERSION] = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Package not found", e.getMessage());
        }

        // The outage count starts as "0" until a caller supplies a real count.
        setOutageResult(0);

        String tisp = "";

        if(pkV != null){
            // The label is the text after the first "@" up to the first dot: a domain part of
            // "alpha.beta" gives "alpha", and one with no dot, "alpha", is kept whole.
            if (pkV.contains("@")){
                int atIndex = pkV.indexOf("@");
                String domain = pkV.substring(atIndex + 1);
                // A domain without a dot is its own label.
                int dot = domain.indexOf(".");
                tisp = dot < 0 ? domain : domain.substring(0, dot);
            }

            // No "@" in the value, or an empty label, falls back to "jalrimex".
            if (tisp.trim().equals("")){
                tisp="jalrimex";
            }
            // The tisp slot is set only when pkV is non-null; otherwise it stays null.
            properties[PROP_TISP] = tisp;
            
            Crypto crypt = new Crypto();
    
            String encryptedUser = null;
    
            try {
                // If encryption throws, the error is logged and the user slot is set to null.
                encryptedUser = crypt.encrypt(pkV);
            } catch (Exception e) {
                log.error("Error encrypting username " + pkV, e);
                e.printStackTrace();
            }
            properties[PROP_USER] = encryptedUser;
        }

        log.debug("initCommon: tisp is " + tisp + " and user is " + pkV );
    }

    public void setMedia(String title, String type, String length, String quality, String ref, String id) {
        // Each argument goes straight into its own slot with no checks, so null values are stored
        // as given.
        properties[PROP_MEDIA_TITLE] = title;
        properties[PROP_MEDIA_TYPE] = type;
        properties[PROP_MEDIA_LENGTH] = length;
        properties[PROP_MEDIA_QUALITY] = quality;
        properties[PROP_MEDIA_REF] = ref;
        properties[PROP_MEDIA_ID] = id;
    }

    public void setSearch(String searchString, String numResults) {
        // numResults is taken as text and stored unchanged.
        properties[PROP_SEARCH_WORD] = searchString;
        properties[PROP_NUM_SEARCH_RESULTS] = numResults;
    }

    public void setOutageResult(int numResult) {
        properties[PROP_NUM_OUTAGES] = String.valueOf(numResult);
    }

    public void setMobileWebUrl(String url) {
        properties[PROP_URL] = url;
    }
    
    public void setSection(String section) {
        properties[PROP_SECTION] = section;
    }

    /**
     * Maps Calendar's day constants to English day names, and any other value to "Unknown".
     */
    private static String getDayOfWeekText(int dayOfWeek) {
        String day;
        switch (dayOfWeek) {
        case Calendar.SUNDAY:
            day = "Sunday";
            break;
        case Calendar.MONDAY:
            day = "Monday";
            break;
        case Calendar.TUESDAY:
            day = "Tuesday";
            break;
        case Calendar.WEDNESDAY:
            day = "Wednesday";
            break;
        case Calendar.THURSDAY:
            day = "Thursday";
            break;
        case Calendar.FRIDAY:
            day = "Friday";
            break;
        case Calendar.SATURDAY:
            day = "Saturday";
            break;
        default:
            day = "Unknown";
            break;
        }

        return day;

    }

}
