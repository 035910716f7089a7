package au.net.jalrimex.data.jalrimex.map;

import android.content.Context;
import android.content.SharedPreferences;

import au.net.jalrimex.MeterConstants;
import au.net.jalrimex.R;

import java.util.Map;

public class TransferUsage implements ITransferData {

	@Override
	public void transfer(Context context, Map<String, Object> attributes, SharedPreferences.Editor edit) {
		// Bytes to whole MB, as the other transfers do. There is no quota to subtract here.
		long usageInMB = (Long.parseLong((String)attributes.get("used_anytime"))) / MeterConstants.KILOBYTE / MeterConstants.KILOBYTE;

		edit.putLong("display_usage", usageInMB);
		// Usage plans get fixed values: not shaped, a free zone of "0" and no off-peak period.
		edit.putString("is_shaped_anytime", context.getString(R.string.no));
		edit.putString("used_freezone", "0");
		edit.putString(context.getText(R.string.label_off_peak_period).toString(), context.getText(R.string.not_applicable).toString());
	}
}
