/*
 * Writes a parsed data map into a SharedPreferences file that belongs to one widget. The stored
 * traffic type picks one plan-specific ITransferData writer. The common and reset-date writers
 * then run against the same editor, and a single commit saves everything. The map is expected to
 * come from ParseIINETXMLData.parseData, which stores the traffic-type key that this class reads
 * first.
 */
package au.net.jalrimex.data.jalrimex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import au.net.jalrimex.data.jalrimex.map.ITransferData;
import au.net.jalrimex.data.jalrimex.map.TransferAnytime;
import au.net.jalrimex.data.jalrimex.map.TransferCommon;
import au.net.jalrimex.data.jalrimex.map.TransferPeakOffPeak;
import au.net.jalrimex.data.jalrimex.map.TransferResetDate;
import au.net.jalrimex.data.jalrimex.map.TransferUsage;

import java.util.Map;

public class MapToSP {
	/**
	 * Editor shared across calls. It is only touched inside the static synchronized method, so
	 * concurrent widget updates take turns using it.
	 */
	private static SharedPreferences.Editor spEdit = null;

	/**
	 * Private so the class is only used through its static method.
	 */
	private MapToSP() {
	}
	
	public static synchronized void transferToSharedPreferences(
			Context context, Map<String, Object> data , int appWidgetId) {
		// A null map leaves preferences untouched and commits nothing.
		if (data != null) {
			// There is one preferences file per widget, so id 7 gives
			// jalrimex-meterwidget-preferences-7.
			SharedPreferences sp = context.getSharedPreferences(String.format("jalrimex-meterwidget-preferences-%d", appWidgetId),
					Context.MODE_PRIVATE);
			spEdit = sp.edit();

			Log.i("jalriMex", "data mapped to SP: " + data.toString());

			// Going through toString accepts the Integer the parser stores, or any numeric string.
			// A missing key or a non-numeric value throws instead of writing.
			int type = Integer.parseInt(data.get(ParseConstants.JALRIMEX_TRAFFIC_TYPE).toString());
			
			spEdit.putInt(ParseConstants.JALRIMEX_TRAFFIC_TYPE, type);
			
			ITransferData dataTransfer;
			
			switch (type) {
			
			case ParseConstants.PLAN_PEAKDATA:
				dataTransfer = new TransferPeakOffPeak();
				break;
			case ParseConstants.PLAN_ANYTIME:
				dataTransfer = new TransferAnytime();
				break;
			case ParseConstants.PLAN_USAGE:
				dataTransfer = new TransferUsage();
				break;

			// Unknown types, including the parser's 0, get a writer that does nothing, so only the
			// common and reset-date values below are saved.
			default: dataTransfer = new ITransferData() {
				
				@Override
				public void transfer(Context context, Map<String, Object> data,
						SharedPreferences.Editor spEdit) {					
					
				}		
			}; 
			  break;
			}
			dataTransfer.transfer(context, data, spEdit);			
			
			// Common and reset-date values are written for every plan type, after the
			// plan-specific ones.
			ITransferData transferCommon = new TransferCommon();
			transferCommon.transfer(context, data, spEdit);
			
			ITransferData transferResetDate = new TransferResetDate();
			transferResetDate.transfer(context, data, spEdit);
			
			// Nothing reaches storage until this commit, which saves the puts from all three
			// writers together.
			spEdit.commit();
			System.gc();
		}
	}
}
