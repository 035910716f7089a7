/*
 * Copies the connection and plan fields common to every plan type into preferences. ip and
 * on_since fall back to the disconnected string when absent. on_since is converted from UTC to the
 * device's time zone by convertToLocalTimezone, which returns its input unchanged if parsing
 * fails.
 */
package au.net.jalrimex.data.jalrimex.map;

import android.content.Context;
import android.content.SharedPreferences;

import au.net.jalrimex.R;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class TransferCommon implements ITransferData {

	private static final Logger log = LoggerFactory.getLogger(TransferCommon.class);
	
	@Override
	public void transfer(Context context, Map<String, Object> attributes, SharedPreferences.Editor edit) {
        if(attributes.containsKey("ip"))
        	edit.putString("ip", attributes.get("ip").toString());
        else
        	edit.putString("ip",  context.getString(R.string.disconnected));
        
        if(attributes.containsKey("on_since"))
        {
        	String onSince = convertToLocalTimezone(attributes.get("on_since").toString());
        	edit.putString("on_since", onSince);
        }
        else
            edit.putString("on_since",  context.getString(R.string.disconnected));
        
        // plan has no fallback, so the key must be present; its toString is first called in this
        // log line, before the put.
        log.debug("Putting into config: "+attributes.get("plan").toString());
        edit.putString("plan", attributes.get("plan").toString());
	}
	
	/**
	 * Parses the text as yyyy-MM-dd HH:mm:ss in UTC and formats the same instant in the default
	 * zone. For example, 00:00:00 becomes 10:00:00 on the same day when the default zone is UTC+10
	 * without daylight saving.
	 */
	public String convertToLocalTimezone(String utcTimeString)
	{
		// Two formatters are needed because each keeps its own time zone: one parses in UTC and
		// the other formats in the local zone.
		SimpleDateFormat dateFormatUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String localTimeString = "";
		
		try {
			log.debug("UTC time is "+utcTimeString);
			
			dateFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date  utcTime = dateFormatUtc.parse(utcTimeString);
			
			dateFormatLocal.setTimeZone(TimeZone.getDefault());
			localTimeString = dateFormatLocal.format(utcTime);
			log.debug("Local time is "+localTimeString);
		} catch (Exception e) {
			log.error("Exception in converting time to local time:", e);
			// Fall back to the unconverted value
			localTimeString = utcTimeString;
		}
		
		return localTimeString;
	}
}
