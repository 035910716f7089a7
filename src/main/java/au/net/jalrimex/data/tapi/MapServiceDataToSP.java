/*
 * Copies one ParseServiceDetail into a widget's preferences. The usage goes first, through
 * MapToSP's own write. One editor then stores the service type, and each call cap and each data
 * usage under numbered keys. Data keys also carry PREFIX_DATA so the two lists cannot collide.
 * Calls run one at a time, because the method is static synchronized.
 */
package au.net.jalrimex.data.tapi;

import android.content.Context;
import android.content.SharedPreferences;

import au.net.jalrimex.MeterUtil;
import au.net.jalrimex.data.jalrimex.MapToSP;
import au.net.jalrimex.data.jalrimex.ParseConstants;
import au.net.jalrimex.data.tapi.parse.CapSummaryItem;
import au.net.jalrimex.data.tapi.parse.DataSummaryItem;
import au.net.jalrimex.data.tapi.parse.ParseServiceDetail;
import au.net.jalrimex.data.tapi.parse.TAPIConstants;

import java.util.ArrayList;

/**
 * Writes a parsed service detail into the widget's preferences: the plan's usage through
 * MapToSP, the service type, and the call caps and data usages of service mode.
 */
public class MapServiceDataToSP {

	private MapServiceDataToSP() {
	}

	public static synchronized void mapToSharedPreferences(Context context, int appWidgetId,
			ParseServiceDetail parser) {
		// Runs before and apart from the editor below.
		MapToSP.transferToSharedPreferences(context, parser.getADSLUsage(), appWidgetId);

		SharedPreferences.Editor editor = MeterUtil.getPreferencesForAppWidgetId(context,
				appWidgetId).edit();
		editor.putInt(ParseConstants.JALRIMEX_SERVICE_TYPE, parser.getType());

		ArrayList<CapSummaryItem> callCaps = parser.getCallCaps();
		if (callCaps != null) {
			// Entries are keyed by list index; the second cap goes under KEY_USED plus 1. A null
			// list writes nothing.
			for (int i = 0; i < callCaps.size(); i++) {
				CapSummaryItem cap = callCaps.get(i);
				editor.putLong(TAPIConstants.KEY_USED + i, cap.used);
				editor.putLong(TAPIConstants.KEY_ALLOCATION + i, cap.allocation);
				editor.putString(TAPIConstants.KEY_NAME + i, cap.name);
			}
		}

		ArrayList<DataSummaryItem> dataUsages = parser.getDataUsages();
		if (dataUsages != null) {
			for (int i = 0; i < dataUsages.size(); i++) {
				DataSummaryItem data = dataUsages.get(i);
				editor.putLong(TAPIConstants.PREFIX_DATA + TAPIConstants.KEY_USED + i, data.used);
				editor.putLong(TAPIConstants.PREFIX_DATA + TAPIConstants.KEY_ALLOCATION + i,
						data.allocation);
				editor.putString(TAPIConstants.PREFIX_DATA + TAPIConstants.KEY_NAME + i, data.name);
			}
		}
		// commit writes synchronously, so the values are stored by the time this method returns.
		editor.commit();
	}
}
