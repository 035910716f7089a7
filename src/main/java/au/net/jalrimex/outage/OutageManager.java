/*
 * Keeps per-widget outage data: refreshOutageData fetches outage JSON, parses it and stores the
 * outage list, and getOutageData reads it back without faults the user chose to ignore. Fetching
 * happens only while the widget's outage notification flag is on, and it is on by default. Storage
 * and the ignore list are handled by OutageDataSPMap. The two locks here serialise source creation
 * and the store step among callers of this class.
 */
package au.net.jalrimex.outage;

import android.content.Context;
import android.content.SharedPreferences;

import au.net.jalrimex.outage.tapi.OutageDataSPMap;
import au.net.jalrimex.outage.tapi.datasource.OutageSource;
import au.net.jalrimex.outage.tapi.parse.OutageEvent;
import au.net.jalrimex.outage.tapi.parse.ParseOutageList;
import au.net.jalrimex.outage.tapi.parse.ServiceOutage;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;

public class OutageManager {
    private static final Logger log = LoggerFactory.getLogger(OutageManager.class);
    
    protected static Object outageSourceLock = new Object();
    protected static Object outageMapperLock = new Object();
    
    public static void setOutageNotificationStatus(Context context, int widgetId, boolean isEnabled) {
	// One preference file per widget; widget 7 uses "jalrimex-meterwidget-preferences-7".
	SharedPreferences sp = context.getSharedPreferences(String.format("jalrimex-meterwidget-preferences-%d", widgetId), Context.MODE_PRIVATE);
	sp.edit().putBoolean("outage_notification_state", isEnabled).commit();
    }
    
    public static boolean isOutageNotificationEnabled(Context context, int widgetId) {
	SharedPreferences sp = context.getSharedPreferences(String.format("jalrimex-meterwidget-preferences-%d", widgetId), Context.MODE_PRIVATE);
	// An unset flag reads as true, so a new widget fetches outages until the flag is switched off.
	return sp.getBoolean("outage_notification_state", true);
    }
    
    public static void clearOutageData(Context context, int widgetId) {
    	// A null list makes the mapper remove the stored outage list.
    	OutageDataSPMap.mapToSharedPreferences(context, widgetId, null);
    }
    
    public static void refreshOutageData(Context context, int widgetId, String action, String token, String service) throws IOException {
    	boolean isEnabled = isOutageNotificationEnabled(context, widgetId);
    	if (isEnabled) {
			ArrayList<ServiceOutage> serviceOutageList = null;
	
			OutageSource os = null;
			// The source is only created when both token and action are present. Otherwise os stays
			// null, the fetch below throws, the exception is logged, and nothing is stored.
			if (isEnabled && token != null && action != null) {
				synchronized (outageSourceLock) {
					os = new OutageSource(context);
				}
				log.debug("Got outage source. Parsing outage list.");
			}
	
			try {
				ParseOutageList parseOutageList;
	
				String outageJSON = null;
				if(service == null)
					outageJSON = os.getJSONData(action, token);
				else
					outageJSON = os.getJSONData(action, token, service);
	
				parseOutageList = new ParseOutageList(outageJSON);
				// A failed parse only logs. serviceOutageList stays null, so the finally block
				// leaves the previously stored outages in place.
				if (!parseOutageList.isSuccessful()) {
					log.error(parseOutageList.getErrorMessage());
				} else {
					serviceOutageList = parseOutageList.getOutages();
				}
				log.debug("Outage list parsed.");
			} catch (Exception e) {
				log.error("Exception in parsing outage list ", e);
			} finally {
				// Runs even after an exception, but stores only when a parse succeeded. If the
				// parsed list is empty, the mapper removes the stored entry instead of saving it.
				synchronized (outageMapperLock) {
					log.debug("Mapping outages to shared preferences.");
					if (serviceOutageList != null)
						OutageDataSPMap.mapToSharedPreferences(context, widgetId, serviceOutageList);
				}
			}
    	}
    }
    
    public static ArrayList<ServiceOutage> getOutageData(Context context, int widgetId, boolean includeSubsequentFaultEvents) {
    	log.debug("Retrieved outage data.");
    	ArrayList<ServiceOutage> serviceOutageList = OutageDataSPMap.getFromSharedPreference(context, widgetId);
    	ArrayList<ServiceOutage> filteredServiceOutageList = new ArrayList<ServiceOutage>();
    	ArrayList<Long> faultIdList = new ArrayList<Long>();
    	
    	// With the flag set, each outage's events are first replaced by its fault events. This
    	// changes only the objects just read; nothing here writes them back to preferences.
    	if (serviceOutageList !=null && includeSubsequentFaultEvents) {
        	for (int i=0; i < serviceOutageList.size(); i++) {
        		serviceOutageList.get(i).setEvents(serviceOutageList.get(i).getFaultEvents());
        	}
        }
    	// Keeps an event only if its fault id is not ignored and has not appeared in an earlier
    	// event, across all outages, so the first occurrence wins. Outages left with no events are
    	// dropped, and a null list from a failed read gives an empty result. Example: outage A has
    	// faults 5 and 6, outage B has 6 and 7, and 7 is ignored. A keeps 5 and 6, while B keeps
    	// nothing and is omitted.
    	for (int i=0; serviceOutageList != null && i < serviceOutageList.size(); i++) {
    		ArrayList<OutageEvent> eventList = serviceOutageList.get(i).getEvents();
    		ArrayList<OutageEvent> filteredEventList = new ArrayList<OutageEvent>();
    		for (int j=0; j < eventList.size(); j++) {
	    		long faultId = eventList.get(j).getFaultId();
	    		if (!isFaultIgnored(context, widgetId, faultId) && !faultIdList.contains(faultId)) {
	    			faultIdList.add(faultId);
	    			filteredEventList.add(eventList.get(j));
	    		}
    		}
    		if (filteredEventList.size() > 0) {
    			serviceOutageList.get(i).setEvents(filteredEventList);
    			filteredServiceOutageList.add(serviceOutageList.get(i));
    		}
    	}
    	return filteredServiceOutageList;
    }
    
    public static void addFaultToIgnoreList(Context context, int widgetId, long faultId) {
		OutageDataSPMap.addIgnoredFaultToSharedPreference(context, widgetId, faultId);
    }
    
    public static boolean isFaultIgnored(Context context, int widgetId, long faultId) {
    	return OutageDataSPMap.isFaultIgnoredFromSharedPreference(context, widgetId, faultId);
    }
    public static void clearFaultIgnoreList(Context context, int widgetId) {
    	OutageDataSPMap.clearFaultIgnoreListFromSharedPreference(context, widgetId);
    }
}
