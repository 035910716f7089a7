/*
 * Fills the widget's anytime view from values stored in that widget's own preference file. It
 * reads two percentages and the remaining quota in MB, then formats the quota with the MB or GB
 * suffix from string resources. It then hides the notice, peak/off-peak and usage frames, shows
 * the anytime frame and sets its two bars and label.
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

public class RenderAnytime extends IWidgetRenderer {
	
	private static final Logger log = LoggerFactory.getLogger(RenderAnytime.class);

	
	@Override
	protected void render(Context context, RemoteViews remoteView, int appWidgetId) {
		log.debug("RenderAnytime::render(context, remoteView, appWidgetId)");
		
		String mbLeft = context.getString(R.string.mb_left);
		String gbLeft = context.getString(R.string.gb_left);
		
		SharedPreferences prefs = getSharedPreferences(context, appWidgetId);
		int progress;
		int usage;
		long displayLeftInMB;
		
		// Missing keys default to 0, so a widget with no stored data shows empty bars and a label
		// of 0 plus the MB suffix.
		progress = prefs.getInt("progress_anytime", 0);
		usage = prefs.getInt("progress_ideal_usage", 0);
		displayLeftInMB = prefs.getLong("display_anytime", 0);
		String displayQuotaLeft;
		if ( displayLeftInMB < MeterConstants.KILOBYTE ) {
			displayQuotaLeft = displayLeftInMB + mbLeft;
		} else {
			// Integer division truncates, so a value just under two KILOBYTE units shows as 1 with
			// the GB suffix.
			displayQuotaLeft = displayLeftInMB / MeterConstants.KILOBYTE + gbLeft;
		}
		
		remoteView.setViewVisibility(R.id.frameDisplayNotice, View.GONE);
		remoteView.setViewVisibility(R.id.frameDisplayPeakOffPeak, View.GONE);
		remoteView.setViewVisibility(R.id.frameDisplayUsage, View.GONE);
		remoteView.setViewVisibility(R.id.frameDisplayAnytime, View.VISIBLE);
		
		// Both bars use a maximum of 100, so the stored ints are read as percentages.
		remoteView.setProgressBar(R.id.widgetProgressAnytime, 100, progress, false);
		remoteView.setProgressBar(R.id.widgetProgressAnytimeIdealUsage, 100, usage, false);
		remoteView.setTextViewText(R.id.widgetLabelQuotaLeft, displayQuotaLeft);
	}

}
