/*
 * Writes peak and off-peak figures into preferences. For each period it stores MeterUtil's
 * progress and ideal-usage values and a remaining amount worked out from quota minus used, clamped
 * at zero. It then copies freezone usage with a default of 0, the two shaping flags, the plan and
 * the off-peak period text. transfer saves the context in a field before anything else because
 * isShaped reads its yes, no and unknown strings through that field.
 */
package au.net.jalrimex.data.jalrimex.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import au.net.jalrimex.MeterConstants;
import au.net.jalrimex.MeterUtil;
import au.net.jalrimex.R;

import java.util.Map;

public class TransferPeakOffPeak implements ITransferData {
	
	private Context context = null;
	
	@Override
	public void transfer(Context context, Map<String, Object> attributes, SharedPreferences.Editor edit) {
		this.context = context;
		int progressPeak = MeterUtil.calculatePeak(attributes);
		int idealUsagePeak = MeterUtil.calculateIdealUsagePeak(attributes);
		long quotaPeak = Long.parseLong((String)attributes.get("quota_peak"));
		// quota_peak and used_peak must be String whole numbers. Two divisions by KILOBYTE
		// truncate toward zero.
		long displayLeftPeakInMB = (quotaPeak - (Long.parseLong((String)attributes.get("used_peak")))) / MeterConstants.KILOBYTE / MeterConstants.KILOBYTE;
		
		// A period used past its quota gives a negative remainder, which is clamped so the stored
		// display value is 0.
		if (displayLeftPeakInMB < 0) {
			displayLeftPeakInMB = 0;
		}
		
		Log.i("jalriMex", "peak remaining in MB: " + displayLeftPeakInMB);
		Log.i("jalriMex", "used peak in MB: " + Long.parseLong((String)attributes.get("used_peak")));
		Log.i("jalriMex", "peak quota in MB: " + quotaPeak);

		edit.putInt("progress_peak", progressPeak);
		edit.putInt("progress_ideal_usage_peak", idealUsagePeak);
		edit.putLong("display_peak", displayLeftPeakInMB);
		
		int progressOffPeak = MeterUtil.calculateOffpeak(attributes);
		int idealUsageOffPeak = MeterUtil.calculateIdealUsageOffPeak(attributes);
		long quotaOffPeak = Long.parseLong((String)attributes.get("quota_offpeak"));
		// The same rule as the peak figure: quota_offpeak and used_offpeak must be whole-number
		// Strings, and the result is truncated to whole units.
		long displayLeftOffPeakInMB = (quotaOffPeak - (Long.parseLong((String)attributes.get("used_offpeak")))) / MeterConstants.KILOBYTE / MeterConstants.KILOBYTE;

		// This is the same clamp as for peak, so an overused off-peak period shows 0 remaining.
		if (displayLeftOffPeakInMB < 0) {
			displayLeftOffPeakInMB = 0;
		}

		edit.putInt("progress_offpeak", progressOffPeak);
		edit.putInt("progress_ideal_usage_offpeak", idealUsageOffPeak);
		edit.putLong("display_offpeak", displayLeftOffPeakInMB);
		
		if (attributes.containsKey("used_freezone")) {
			edit.putString("used_freezone", attributes.get("used_freezone").toString());
		} else {
			edit.putString("used_freezone", "0");
		}
		edit.putString("is_shaped_peak", isShaped(attributes, "is_shaped_peak"));
		edit.putString("is_shaped_offpeak", isShaped(attributes, "is_shaped_offpeak"));
		
		// plan has no default here, so the key must be present.
		edit.putString("plan", attributes.get("plan").toString());
		
		// Joins start and end with a dash, so start 00:00 and end 08:00 are stored as
		// "00:00-08:00". offpeak_start must be present because toString is called on it.
		String offPeakPeriod = attributes.get("offpeak_start").toString()
				+ "-" + attributes.get("offpeak_end");
		edit.putString(context.getText(R.string.label_off_peak_period).toString(), offPeakPeriod);
	}

	/**
	 * Gives yes for the text "true" or "1", no for any other text, and unknown when the key is
	 * absent; it relies on the context field set by transfer.
	 */
	private String isShaped(Map<String, Object> attributes, String key) {
		if(!attributes.containsKey(key))
			return context.getString(R.string.unknown).toString();
		else
			return (attributes.get(key).toString().equals("true") || attributes.get(key).toString().equals("1")) ? context.getString(R.string.yes).toString()
				: context.getString(R.string.no).toString();
	}
}
