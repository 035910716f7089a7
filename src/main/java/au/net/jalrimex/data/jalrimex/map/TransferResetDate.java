/*
 * Formats the plan's reset day into display text and stores it with the day counters, but only
 * when an anniversary key is present. The day number is parsed, passed through
 * MeterUtil.addEnglishNumberPrefix, and followed by a month string that MeterUtil.getCurrentMonth
 * gives for that day. The editor is then committed in this method.
 */
package au.net.jalrimex.data.jalrimex.map;

import android.content.Context;
import android.content.SharedPreferences;

import au.net.jalrimex.MeterUtil;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.Map;

public class TransferResetDate implements ITransferData {

	private static final Logger log = LoggerFactory.getLogger(TransferResetDate.class);
	
	@Override
	public void transfer(Context context, Map<String, Object> attributes, SharedPreferences.Editor edit) {
		if(attributes.containsKey("anniversary"))
		{
			String resetDate = attributes.get("anniversary").toString();
			// When anniversary is present, days_so_far and days_remaining must be present too,
			// because toString is called on each.
			edit.putString("days_so_far", attributes.get("days_so_far").toString());
			edit.putString("days_remaining", attributes.get("days_remaining").toString());
			
			// The day is parsed before the prefix is added, since the changed text can no longer
			// be parsed as a number.
			int resetDateInt = Integer.parseInt(resetDate);
			resetDate = MeterUtil.addEnglishNumberPrefix(resetDate);
			resetDate = resetDate + " " + MeterUtil.getCurrentMonth(context, resetDateInt);
			edit.putString("anniversary", resetDate);
			
			log.debug("Transferred => "+resetDate);
			edit.commit();
		}
	}
}
