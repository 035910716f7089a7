/*
 * Shows the days left until the anniversary as text and puts the elapsed share of the billing
 * period on both back progress bars, top and centre. The day counts are stored as strings and
 * parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException.
 */
package au.net.jalrimex.render.detailview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.net.jalrimex.MeterUtil;
import au.net.jalrimex.R;

public class DetailViewResetDate implements IDetailViewRenderer {
	@Override
	public void render(Activity context, int windowIndex, SharedPreferences config) {
		View view = context.findViewById(R.id.contentFrame);
		ProgressBar prgBrReset = (ProgressBar)view.findViewById(R.id.detailViewProgressTopBack);
		ProgressBar prgBrReset2 = (ProgressBar)view.findViewById(R.id.detailViewProgressCentreBack);
		TextView prgBrResetText = (TextView)context.findViewById(R.id.detailViewResetDate);
		String resetDate = config.getString("anniversary", "0");
		String daysRemaining = config.getString("days_remaining", "0");
		prgBrResetText.setVisibility(View.VISIBLE);
		prgBrResetText.setText(context.getText(R.string.label_reset_date_text) + " " +
				  daysRemaining + " " +
				  context.getText(R.string.label_reset_date_text_days) + " ("+resetDate+")");
		int used = Integer.parseInt(config.getString("days_so_far", "1"));
		// The current day counts once, so the period length is days so far plus days remaining
		// minus one. With days_so_far 10 and days_remaining 21, quota is 30. If both keys are
		// missing, used is 1 and quota 2, while the text above shows 0 days remaining.
		int quota = Integer.parseInt(config.getString("days_remaining", "2"))+used-1;
		int resetDateProgress = MeterUtil.getProgressBarValue(used, quota);
		prgBrReset.setProgress(resetDateProgress);
		prgBrReset2.setProgress(resetDateProgress);	
	}
}
