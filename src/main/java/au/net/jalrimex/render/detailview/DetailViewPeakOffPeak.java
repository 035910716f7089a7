/*
 * Fills the two-quota layout: the top bar and text row show peak usage, the centre bar pair and
 * text block show off-peak usage, and a two-line status shows shaping for each. render first
 * stores the activity, the preferences and both unit suffixes in fields, because the three private
 * steps read those fields instead of taking parameters. Each bar takes progress and an ideal-usage
 * secondary progress from ints. Its remaining label comes from a long in MB, shown whole below
 * KILOBYTE and as GB rounded down otherwise. Every view it uses is set visible, since the other
 * layouts hide some of them.
 */
package au.net.jalrimex.render.detailview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.net.jalrimex.MeterConstants;
import au.net.jalrimex.R;

public class DetailViewPeakOffPeak implements IDetailViewRenderer {
	/**
	 * These four fields are null until render runs and then hold the values of the latest call.
	 */
	private String mbLeft = null;
	private String gbLeft = null;
	private Activity activity = null;
	private SharedPreferences config = null;

	@Override
	public void render(Activity context, int windowIndex, SharedPreferences config) {
		// These assignments must precede peakBar, offPeakBar and renderIsShaped, which would
		// otherwise dereference null fields.
		this.activity = context;
		this.gbLeft = context.getString(R.string.gb_left);
		this.mbLeft = context.getString(R.string.mb_left);
		this.config = config;
		peakBar();
		offPeakBar();
		renderIsShaped();
	}
	
	private void renderIsShaped() {
		TextView txtViewIsShaped = (TextView)activity.findViewById(R.id.detailViewTextShaped);
		// Builds two lines, a peak label:value pair and an off-peak one joined by a newline; each
		// value falls back to the unknown text independently.
		String isShaped = activity.getText(R.string.service_peak) 
				+":"
				+ config.getString("is_shaped_peak", activity.getText(R.string.unknown).toString())
				+"\n";
		isShaped = isShaped + activity.getText(R.string.service_offpeak)
				+":"+config.getString("is_shaped_offpeak", activity.getText(R.string.unknown).toString());
		txtViewIsShaped.setText(isShaped);
	}
	
	private void offPeakBar() {
		View view = activity.findViewById(R.id.contentFrame);
		ProgressBar prgBrOffPeak = (ProgressBar)view.findViewById(R.id.detailViewProgressCentreFront);
		TextView txtViewQuotaLeftOffPeak = (TextView)view.findViewById(R.id.detailViewTextCentreRight);
		int progressOffPeak = config.getInt("progress_offpeak", 0);
		prgBrOffPeak.setProgress(progressOffPeak);
		int idealUsageOffPeak = config.getInt("progress_ideal_usage_offpeak", 0);
		prgBrOffPeak.setSecondaryProgress(idealUsageOffPeak);
		long displayLeftOffPeakInMB = config.getLong("display_offpeak", 0); 
		String offPeakQuotaLeft;
		// Same rule as the peak bar: under KILOBYTE shows in MB, otherwise whole GB rounded down.
		if(displayLeftOffPeakInMB<MeterConstants.KILOBYTE) {
			offPeakQuotaLeft = String.valueOf(displayLeftOffPeakInMB)+mbLeft;
		} else {
			offPeakQuotaLeft = String.valueOf(displayLeftOffPeakInMB/MeterConstants.KILOBYTE)+gbLeft;			
		}
		txtViewQuotaLeftOffPeak.setText(offPeakQuotaLeft);
		TextView txtViewLeftLabel = (TextView)view.findViewById(R.id.detailViewTextCentreLeft);
		txtViewLeftLabel.setText(activity.getText(R.string.service_offpeak));
		// DetailViewAnytime and DetailViewUsage hide these centre views in the shared content
		// frame, so setting them visible is required after switching from either layout.
		prgBrOffPeak.setVisibility(View.VISIBLE);
		// This back bar carries the reset-date progress that DetailViewResetDate sets on the same
		// view.
		ProgressBar prgBrReset2 = (ProgressBar)view.findViewById(R.id.detailViewProgressCentreBack);
		prgBrReset2.setVisibility(View.VISIBLE);
		txtViewQuotaLeftOffPeak.setVisibility(View.VISIBLE);
		View offPeakText = view.findViewById(R.id.detailViewTextLayoutCentre);
		offPeakText.setVisibility(View.VISIBLE);
	}
	
	private void peakBar() {
		View view = activity.findViewById(R.id.contentFrame);
		int progressPeak = config.getInt("progress_peak", 0);
		ProgressBar prgBrPeak = (ProgressBar)view.findViewById(R.id.detailViewProgressTopFront);
		TextView txtViewQuotaLeftPeak = (TextView)view.findViewById(R.id.detailViewTextTopRight);
		prgBrPeak.setProgress(progressPeak);
		int idealUsagePeak = config.getInt("progress_ideal_usage_peak", 0);
		prgBrPeak.setSecondaryProgress(idealUsagePeak);
		prgBrPeak.setVisibility(View.VISIBLE);
		long displayLeftPeakInMB = config.getLong("display_peak", 0); 
		String peakQuotaLeft;
		if(displayLeftPeakInMB<MeterConstants.KILOBYTE) {
			peakQuotaLeft = String.valueOf(displayLeftPeakInMB)+mbLeft;
		} else {
			// Example: three and a half times KILOBYTE prints 3 followed by the GB-left suffix,
			// because integer division drops the half.
			peakQuotaLeft = String.valueOf(displayLeftPeakInMB/MeterConstants.KILOBYTE)+gbLeft;
		}
		txtViewQuotaLeftPeak.setText(peakQuotaLeft);
		TextView txtViewLeftLabel = (TextView)view.findViewById(R.id.detailViewTextTopLeft);
		txtViewLeftLabel.setText(activity.getText(R.string.service_peak));
		prgBrPeak.setVisibility(View.VISIBLE);
		txtViewQuotaLeftPeak.setVisibility(View.VISIBLE);
		// DetailViewUsage hides this top back bar, which holds the reset-date progress, so it is
		// shown again here.
		ProgressBar prgBrReset = (ProgressBar)view.findViewById(R.id.detailViewProgressTopBack);
		prgBrReset.setVisibility(View.VISIBLE);
	}

}
