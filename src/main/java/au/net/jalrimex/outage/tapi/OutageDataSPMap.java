/*
 * Stores a widget's outage list and its list of ignored fault ids as serialised strings in that
 * widget's preferences, and reads them back. Every public method is synchronized on the class, so
 * reads and writes here do not interleave within the process. Fault ids are kept as decimal
 * strings, so a lookup converts the long id the same way before comparing.
 */
package au.net.jalrimex.outage.tapi;

import android.content.Context;
import android.content.SharedPreferences;

import au.net.jalrimex.MeterUtil;
import au.net.jalrimex.outage.tapi.parse.ServiceOutage;
import au.net.jalrimex.util.ObjectSerializer;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class OutageDataSPMap {
	private static final Logger log = LoggerFactory.getLogger(OutageDataSPMap.class);

	public synchronized static void mapToSharedPreferences(Context context, int widgetId, ArrayList<ServiceOutage> serviceOutageList) {
		SharedPreferences settings = MeterUtil.getPreferencesForAppWidgetId(context,  widgetId);
		SharedPreferences.Editor editor = settings.edit();

		// Null or empty input removes the key instead of saving an empty list; readers then fall
		// back to their empty default. If serialising fails, commit still runs with nothing
		// changed, so the old value stays.
		if ( serviceOutageList != null && serviceOutageList.size() > 0 ) {
			try {
			    editor.putString("serialized_outage_list", ObjectSerializer.serialize(serviceOutageList));
			}
			catch (IOException ioe) {
			    log.error("Error storing service outage data to shared preferences: " + ioe.getMessage(), ioe);
			}
		} else {
			editor.remove("serialized_outage_list");
		}
		editor.commit();
	}

	public synchronized static ArrayList<ServiceOutage> getFromSharedPreference(Context context, int widgetId) {
		SharedPreferences sharedPref = MeterUtil.getPreferencesForAppWidgetId(context,  widgetId);
		ArrayList<ServiceOutage> serviceOutageList = null;
		
		try {
		    // A missing key deserialises the serialised empty default, giving an empty list. Null
		    // comes back only when an IOException is caught.
		    serviceOutageList = (ArrayList<ServiceOutage>) ObjectSerializer.deserialize(sharedPref.getString("serialized_outage_list", ObjectSerializer.serialize(new ArrayList<ServiceOutage>())));
		}
		catch (IOException ioe) {
		    log.error("Error retrieving service outage data from shared preferences: " + ioe.getMessage(), ioe);
		}
		
		return serviceOutageList;
	}

	public synchronized static void addIgnoredFaultToSharedPreference(Context context, int widgetId, long faultId) {
		ArrayList<String> ignoreFaultList = null;
		String faultIdValue = String.valueOf(faultId);
		SharedPreferences sharedPref = MeterUtil.getPreferencesForAppWidgetId(context,  widgetId);

		try {
		    ignoreFaultList = (ArrayList<String>) ObjectSerializer.deserialize(sharedPref.getString("outage_ignore_list", ObjectSerializer.serialize(new ArrayList<String>())));
		}
		catch (IOException ioe) {
		    log.error("Error retrieving outage ignore list from shared preferences: " + ioe.getMessage(), ioe);
		}

		// A read failure leaves the list null. Starting fresh means the write below replaces the
		// stored list with only this id.
		if (ignoreFaultList == null)
			ignoreFaultList = new ArrayList<String>();

		// Duplicates are skipped, so adding the same fault twice leaves one entry; for example, 42
		// is stored once as "42".
		if (!isInList(faultIdValue, ignoreFaultList))
	    	ignoreFaultList.add(faultIdValue);

		try {
		    sharedPref.edit().putString("outage_ignore_list", ObjectSerializer.serialize(ignoreFaultList)).commit();
		}
		catch (IOException ioe) {
		    log.error("Error storing outage ignore list into shared preferences: " + ioe.getMessage(), ioe);
		}
		log.debug("Added outage notification faultid " + faultId + " to ignore list.");
	}

	public synchronized static boolean isFaultIgnoredFromSharedPreference(Context context, int widgetId, long faultId) {
		ArrayList<String> ignoreFaultList = null;
		String faultIdValue = String.valueOf(faultId);
		SharedPreferences sharedPref = MeterUtil.getPreferencesForAppWidgetId(context,  widgetId);
		
		try {
		    ignoreFaultList = (ArrayList<String>) ObjectSerializer.deserialize(sharedPref.getString("outage_ignore_list", ObjectSerializer.serialize(new ArrayList<String>())));
		}
		catch (IOException ioe) {
		    log.error("Error retrieving outage ignore list from shared preferences: " + ioe.getMessage(), ioe);
		}
		// An absent key and a failed read both come out as not ignored.
		return isInList(faultIdValue, ignoreFaultList);
	}

	public synchronized static void clearFaultIgnoreListFromSharedPreference(Context context, int widgetId) {
		MeterUtil.getPreferencesForAppWidgetId(context,  widgetId).edit().remove("outage_ignore_list").commit();
		log.debug("Cleared outage notification ignore list.");
	}

	/**
	 * Linear scan in which a null list counts as empty. Ids are digit strings from String.valueOf,
	 * so the case-insensitive compare acts as an exact match.
	 */
	private static boolean isInList(String faultIdValue, ArrayList<String> ignoreFaultList) {
		boolean isIgnored = false;
		if (ignoreFaultList != null) {
			Iterator<String> fi = ignoreFaultList.iterator();
			while(fi.hasNext()) {
				if (fi.next().equalsIgnoreCase(faultIdValue)) {
					isIgnored = true;
					break;
				}
			}
		}
		return isIgnored;
	}
}
