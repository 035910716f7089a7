package au.net.jalrimex.alert.tapi;

import android.content.Context;
import android.content.SharedPreferences;

import au.net.jalrimex.MeterUtil;
import au.net.jalrimex.alert.tapi.parse.Alert;
import au.net.jalrimex.alert.tapi.parse.AlertList;
import au.net.jalrimex.util.ObjectSerializer;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps one AlertList per token, all serialized together as one ArrayList under
 * "serialized_outage_list". The methods are synchronized on the class so that read-modify-write
 * cycles don't interleave.
 */
public class AlertDataSPMap
{

	private final static int COMMON_APP_WIDGET_ID = -1;

	private static final Logger log = LoggerFactory.getLogger(AlertDataSPMap.class);

	/**
	 * Add an {@link AlertList} object under corresponding token key.
	 */
	public static synchronized void mapToSharedPreferences(Context context, AlertList alertList)
	{


		SharedPreferences sharedPref = MeterUtil.getPreferencesForAppWidgetId(context, COMMON_APP_WIDGET_ID);
		SharedPreferences.Editor editor = sharedPref.edit();
		// A null list removes every stored list; an empty one replaces this token's list.
		if(alertList == null)
		{
			editor.remove("serialized_outage_list");
		}else
		{
			//First get currently stored alert list
			ArrayList<AlertList> alertLists = getFromSharedPreference(context);
            // If the stored lists can't be read, nothing is committed and the stored value stays
            // as it was.
            if(alertLists == null) return;

			// remove the currently outage list
			Iterator<AlertList> iterator = alertLists.iterator();
			while(iterator.hasNext())
			{
				AlertList alertObj = iterator.next();
				// Replacing by token keeps at most one list per token; for example, stored [A, B]
				// plus a new B gives [A, B].
				if(alertObj.getToken().equals(alertList.getToken()))
				{
					iterator.remove();
				}
			}

			// now add the newly alert list
			alertLists.add(alertList);

			try
			{
				//Now save the alert list
				editor.putString("serialized_outage_list", ObjectSerializer.serialize(alertLists));

			}catch (IOException ioe)
			{
				// The editor then holds no change, so commit leaves the stored value as it was.
				log.error("Error storing alert data to shared preferences: " + ioe.getMessage(), ioe);

			}
		}

		editor.commit();
	}

	public static synchronized ArrayList<AlertList> getFromSharedPreference(Context context)
	{
		//Restore the alert data from preferences

		SharedPreferences sharedPref = MeterUtil.getPreferencesForAppWidgetId(context, COMMON_APP_WIDGET_ID);
		ArrayList<AlertList> alertLists =  null;

		try{
			// With nothing stored, the default is a serialized empty list, so the result is empty
			// rather than null. It is null only when serialization throws IOException.
			alertLists = (ArrayList<AlertList>)ObjectSerializer.deserialize(sharedPref.getString("serialized_outage_list", ObjectSerializer.serialize( new ArrayList<AlertList>() ) ) );

		}catch(IOException ioe)
		{
			log.error("Error retrieving alert data from shared preferences: " + ioe.getMessage(), ioe);

		}

		return alertLists;

	}

	public static synchronized AlertList getFromSharedPreference(Context context, String token)
	{
		ArrayList<AlertList> alertLists  = getFromSharedPreference(context);

		if(alertLists != null)
		{
			for(AlertList al: alertLists)
			{
				if(al.getToken().equals(token))
					return al;
			}
		}

		return null;
	}

	/**
	 * Return alert list which not yet in share preference
	 */
	public static synchronized AlertList buildNotifiableAlerts(Context context, AlertList alertList)
	{
		if(alertList == null) return null;


		// Find out the older list with this token, if any
		AlertList oldAlertList = getFromSharedPreference(context, alertList.getToken());

		// An alert is new unless the stored list for the same token has an alert with equal type
		// and message.
		AlertList newAlertList  = new AlertList(alertList.getToken());

		 if(oldAlertList != null)
		 {
			 // Now compare the alert type and its message, if no match - it is considered
				// as new alert
			 for(Alert alertObj: alertList.getAlerts())
			 {
				 boolean isInList = false;

				 for(Alert oldAlertObj: oldAlertList.getAlerts())
				 {
					 if(alertObj.getType().equals(oldAlertObj.getType()))
					 {
						 if(alertObj.getMessage().equals(oldAlertObj.getMessage()))
						 {
							 isInList = true;
						 }
					 }

				 }

				 if(!isInList)
				 {
					 newAlertList.addAlert(alertObj);
				 }


			 }

			 return newAlertList;

		 }else
		 {
			 // With no stored list for this token, every alert counts as new.
			 return alertList;

		 }


	}


}
