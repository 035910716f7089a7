/*
 * Fills the usage-only layout: all four progress bars and the centre text block are hidden, and
 * the total used amount appears as large text in the top row, followed by the shaping status.
 * Usage is read as a long in MB. It is shown in MB below KILOBYTE and otherwise in GB with at most
 * two decimals. The unit text comes from the used-suffix strings.
 */
package au.net.jalrimex.render.detailview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.net.jalrimex.MeterConstants;
import au.net.jalrimex.R;

public class DetailViewUsage implements IDetailViewRenderer {

	@Override
	public void render(Activity context, int windowIndex, SharedPreferences config) {
		View view = context.findViewById(R.id.contentFrame);
		final String mbUsed = context.getString(R.string.mb_used);
		final String gbUsed = context.getString(R.string.gb_used);
		ProgressBar prgBrTopUnused = (ProgressBar)view.findViewById(R.id.detailViewProgressTopFront);
		ProgressBar prgBrCentreUnused = (ProgressBar)view.findViewById(R.id.detailViewProgressCentreFront);
		ProgressBar prgBrTopBackUnused = (ProgressBar)view.findViewById(R.id.detailViewProgressTopBack);
		ProgressBar prgBrCentreBackUnused = (ProgressBar)view.findViewById(R.id.detailViewProgressCentreBack);
		TextView txtViewService = (TextView)view.findViewById(R.id.detailViewTextTopLeft);
		TextView txtViewUsed = (TextView)view.findViewById(R.id.detailViewTextTopRight);
		View offPeakTextUnused = view.findViewById(R.id.detailViewTextLayoutCentre);
		prgBrTopUnused.setVisibility(View.GONE);
		prgBrCentreUnused.setVisibility(View.GONE);
		prgBrTopBackUnused.setVisibility(View.GONE);
		prgBrCentreBackUnused.setVisibility(View.GONE);
		offPeakTextUnused.setVisibility(View.GONE);
		txtViewService.setText(context.getText(R.string.service_usage));
		// DetailViewAnytime and DetailViewPeakOffPeak do not set the text size of these top views.
		txtViewService.setTextSize(30);
		long usageInMB = config.getLong("display_usage", 0);
		String usage;
		String unit;
		float result;
		if(usageInMB<MeterConstants.KILOBYTE) {
			// Below KILOBYTE the value is converted to float, so 500 becomes 500.0 and the label
			// reads 500.0 with the MB-used suffix.
			result = usageInMB;
			unit = mbUsed;
		}  else {
			// Casting before dividing keeps the fraction: one and a half KILOBYTE gives 1.5. This
			// differs from the whole-GB integer division in DetailViewAnytime.
			result = (float) usageInMB/MeterConstants.KILOBYTE;
			unit = gbUsed;
		}
		
	    // Keep at most two decimal places
	    String sResult = Float.toString(result);
	    sResult = sResult.substring(0, Math.min(sResult.indexOf(".") + 3, sResult.length()));
		usage = sResult+unit;
		
		txtViewUsed.setText(usage);
		txtViewUsed.setTextSize(30);

		renderIsShaped(view, context, config);
	}
	private void renderIsShaped(View view, Activity context, SharedPreferences config) {
		TextView txtViewIsShaped = (TextView)view.findViewById(R.id.detailViewTextShaped);
		// Uses the same is_shaped_anytime key as DetailViewAnytime, so both layouts show the same
		// shaping status.
		String isShaped = config.getString("is_shaped_anytime", context.getText(R.string.unknown).toString());
		txtViewIsShaped.setText(isShaped);
	}

}
