/*
 * Fills the widget's peak/off-peak view from the values stored for this widget id. It reads
 * progress and remaining quota for each period, plus an ideal-usage figure for peak only, and
 * turns each quota into an MB or GB label. It then hides the notice, usage and anytime frames,
 * shows the peak/off-peak frame, and sets three bars and two labels.
 */
package au.net.jalrimex.render.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import au.net.jalrimex.MeterConstants;
import au.net.jalrimex.R;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

public class RenderPeakOffPeak extends IWidgetRenderer {
	
	private static final Logger log = LoggerFactory.getLogger(RenderPeakOffPeak.class);

	
	@Override
	protected void render(Context context, RemoteViews remoteView, int appWidgetId) {
		log.debug("RenderPeakOffPeak::render(context, remoteView, appWidgetId)");
		
		String mbLeft = context.getString(R.string.mb_left);
		String gbLeft = context.getString(R.string.gb_left);

		// The preference file is the per-widget one, named by appWidgetId in IWidgetRenderer, so
		// widgets with different ids read separate keys.
		SharedPreferences prefs = getSharedPreferences(context, appWidgetId);
		int progressPeak;
		int usagePeak;
		int progressOffPeak;
		long displayLeftPeakInMB;
		long displayLeftOffPeakInMB;

		// Each missing key reads as 0, which gives empty bars and 0 plus the MB suffix for both
		// labels.
		progressPeak = prefs.getInt("progress_peak", 0);
		usagePeak = prefs.getInt("progress_ideal_usage_peak", 0);
		displayLeftPeakInMB = prefs.getLong("display_peak", 0);
		String peakQuotaLeft;
		// Both periods follow the same rule: below KILOBYTE the value shows as MB, otherwise it is
		// divided and truncated to whole GB.
		if ( displayLeftPeakInMB < MeterConstants.KILOBYTE ) {
			peakQuotaLeft = displayLeftPeakInMB + mbLeft;
		} else {
			// For example, a stored value of 2.5 times KILOBYTE prints as 2 followed by the GB
			// suffix.
			peakQuotaLeft = (displayLeftPeakInMB / MeterConstants.KILOBYTE) + gbLeft;
		}
		displayLeftOffPeakInMB = prefs.getLong("display_offpeak", 0);
		String offPeakQuotaLeft;
		if ( displayLeftOffPeakInMB < MeterConstants.KILOBYTE ) {
			offPeakQuotaLeft = displayLeftOffPeakInMB + mbLeft;
		} else {
			offPeakQuotaLeft = (displayLeftOffPeakInMB / MeterConstants.KILOBYTE) + gbLeft;
		}
		progressOffPeak = prefs.getInt("progress_offpeak", 0);

		remoteView.setViewVisibility(R.id.frameDisplayNotice, View.GONE);
		remoteView.setViewVisibility(R.id.frameDisplayUsage, View.GONE);
		remoteView.setViewVisibility(R.id.frameDisplayAnytime, View.GONE);
		remoteView.setViewVisibility(R.id.frameDisplayPeakOffPeak, View.VISIBLE);
		
		remoteView.setProgressBar(R.id.widgetProgressPeak, 100, progressPeak, false);
		// The ideal-usage bar sits beside the peak bar only, because off-peak has no ideal-usage
		// value.
		remoteView.setProgressBar(R.id.widgetProgressIdealUsage, 100, usagePeak, false);
		remoteView.setProgressBar(R.id.widgetProgressOffPeak, 100, progressOffPeak, false);
		remoteView.setTextViewText(R.id.widgetLabelQuotaPeak, peakQuotaLeft);
		remoteView.setTextViewText(R.id.widgetLabelQuotaOffPeak, offPeakQuotaLeft);
	}


}
