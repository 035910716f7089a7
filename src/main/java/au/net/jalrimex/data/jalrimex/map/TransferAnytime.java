/*
 * Writes anytime-plan figures from the parsed attribute map into preference keys. Progress and
 * ideal usage come from MeterUtil, the remaining amount is worked out here, and freezone usage and
 * shaping are copied with defaults. transfer stores the context in a field first because isShaped
 * reads its strings through that field, so isShaped works only after transfer has set it.
 */
package au.net.jalrimex.data.jalrimex.map;

import android.content.Context;
import android.content.SharedPreferences;

import au.net.jalrimex.MeterConstants;
import au.net.jalrimex.MeterUtil;
import au.net.jalrimex.R;

import java.util.Map;

public class TransferAnytime implements ITransferData {
	
	private Context context = null;
	
	@Override
	public void transfer(Context context, Map<String, Object> attributes, SharedPreferences.Editor edit) {
		this.context = context;
		int progress = MeterUtil.calculateAnytime(attributes);
		int idealUsage = MeterUtil.calculateIdealUsageAnytime(attributes);
		// quota_anytime and used_anytime must be String whole numbers; a value of another type
		// fails the cast, and a missing key makes parseLong throw.
		long quota = Long.parseLong((String)attributes.get("quota_anytime"));
		// Dividing twice by KILOBYTE gives whole units, and integer division truncates toward
		// zero.
		long displayLeftInMB = (quota - (Long.parseLong((String)attributes.get("used_anytime")))) / MeterConstants.KILOBYTE / MeterConstants.KILOBYTE;
		
		// Usage past the quota gives a negative difference, which is clamped so the stored
		// remainder is 0 rather than negative.
		if (displayLeftInMB < 0) {
			displayLeftInMB = 0;
		}

		edit.putInt("progress_anytime", progress);
		edit.putInt("progress_ideal_usage", idealUsage);
		edit.putLong("display_anytime", displayLeftInMB);
		if (attributes.containsKey("used_freezone")) {
			edit.putString("used_freezone", attributes.get("used_freezone").toString());
		} else {
			edit.putString("used_freezone", "0");
		}
		edit.putString("is_shaped_anytime", isShaped(attributes, "is_shaped_anytime"));
		// The key is the localized label text itself, so the stored key follows the device
		// language.
		edit.putString(context.getText(R.string.label_off_peak_period).toString(), context.getText(R.string.not_applicable).toString());
	}

	/**
	 * Returns the yes string when the value's text is exactly "true" or "1", the no string for any
	 * other text, and the unknown string when the key is absent.
	 */
	private String isShaped(Map<String, Object> attributes, String key) {
		if(!attributes.containsKey(key))
			return context.getString(R.string.unknown).toString();
		else
			return (attributes.get(key).toString().equals("true") || attributes.get(key).toString().equals("1")) ? context.getString(R.string.yes).toString()
				: context.getString(R.string.no).toString();
	}
}
