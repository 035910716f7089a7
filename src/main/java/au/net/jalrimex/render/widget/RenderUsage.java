/*
 * Shows total usage in the widget's usage frame, read from the per-widget "display_usage" value in
 * MB. It hides the notice, anytime and peak/off-peak frames, shows the usage frame and sets one
 * label. Unlike the quota renderers, it sets no progress bar.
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

public class RenderUsage extends IWidgetRenderer {
	
	private static final Logger log = LoggerFactory.getLogger(RenderUsage.class);

	
	@Override
	protected void render(Context context, RemoteViews remoteView, int appWidgetId) {
		log.debug("RenderUsage::render(context, remoteView, appWidgetId)");
		
		SharedPreferences prefs = getSharedPreferences(context, appWidgetId);
		long usageInMB;
		String displayUsage;

		// With nothing stored this reads 0, and the label shows 0MB.
		usageInMB = prefs.getLong("display_usage", 0);
		// The units are fixed strings here, unlike the other renderers' resource suffixes. Values
		// of KILOBYTE or more are truncated to whole GB.
		if ( usageInMB < MeterConstants.KILOBYTE ) {
			displayUsage = usageInMB + "MB";
		} else {
			displayUsage = usageInMB / MeterConstants.KILOBYTE + "GB";
		}
		log.debug("Display usage: " + displayUsage);

		// The anytime and peak/off-peak renderers toggle the same four frame ids, each hiding the
		// others, so whichever renderer ran last decides which frame is visible.
		remoteView.setViewVisibility(R.id.frameDisplayNotice, View.GONE);
		remoteView.setViewVisibility(R.id.frameDisplayAnytime, View.GONE);
		remoteView.setViewVisibility(R.id.frameDisplayPeakOffPeak, View.GONE);
		remoteView.setViewVisibility(R.id.frameDisplayUsage, View.VISIBLE);
		
		remoteView.setTextViewText(R.id.widgetLabelUsageQuota, displayUsage);
	}

}
