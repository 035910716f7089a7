/*
 * Fills the single-quota layout of the detail view: the top progress bar and top text row get
 * anytime usage from preferences, and the centre bar pair and centre text block for a second quota
 * are hidden. The bar takes its progress and its ideal-usage secondary progress from stored ints.
 * The remaining-quota label comes from a long in MB. The shaping status comes from a string, and
 * any missing key falls back to zero or the unknown text.
 */
package au.net.jalrimex.render.detailview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.net.jalrimex.MeterConstants;
import au.net.jalrimex.R;

public class DetailViewAnytime implements IDetailViewRenderer {

	@Override
	public void render(Activity context, int windowIndex, SharedPreferences config) {
		View view = context.findViewById(R.id.contentFrame);
		final String mbLeft = context.getString(R.string.mb_left);
		final String gbLeft = context.getString(R.string.gb_left);
		ProgressBar prgBrAnytime = (ProgressBar)view.findViewById(R.id.detailViewProgressTopFront);
		ProgressBar prgBrUnused = (ProgressBar)view.findViewById(R.id.detailViewProgressCentreFront);
		ProgressBar prgBrCentreBackUnused = (ProgressBar)view.findViewById(R.id.detailViewProgressCentreBack);
		TextView txtViewService = (TextView)view.findViewById(R.id.detailViewTextTopLeft);
		txtViewService.setText(context.getText(R.string.service_anytime));
		TextView txtViewQuota = (TextView)view.findViewById(R.id.detailViewTextTopRight);
		View offPeakText = view.findViewById(R.id.detailViewTextLayoutCentre);
		// DetailViewPeakOffPeak makes these same centre views visible in the shared content frame,
		// so they must be hidden again here or a previous peak/off-peak render would leave its
		// second bar on screen.
		prgBrUnused.setVisibility(View.GONE);
		prgBrCentreBackUnused.setVisibility(View.GONE);
		offPeakText.setVisibility(View.GONE);

		int progress = config.getInt("progress_anytime", 0);
		prgBrAnytime.setProgress(progress);
		int idealUsage = config.getInt("progress_ideal_usage", 0);
		// The secondary progress marks the ideal usage so far on the same bar as the actual
		// progress.
		prgBrAnytime.setSecondaryProgress(idealUsage);
		long displayLeftInMB = config.getLong("display_anytime", 0); 
		String quotaLeft;
		// Integer division drops the remainder, so GB values round down. A value just over
		// KILOBYTE shows as 1 GB.
		if(displayLeftInMB<MeterConstants.KILOBYTE) {
			quotaLeft = String.valueOf(displayLeftInMB)+mbLeft;
		} else {
			// Example: a value of two and a half times KILOBYTE prints 2 followed by the GB-left
			// suffix.
			quotaLeft = String.valueOf(displayLeftInMB/MeterConstants.KILOBYTE)+gbLeft;
		}
		txtViewQuota.setText(quotaLeft);
		
		renderIsShaped(view, context, config);
	}
	private void renderIsShaped(View view, Activity context, SharedPreferences config) {
		TextView txtViewIsShaped = (TextView)view.findViewById(R.id.detailViewTextShaped);
		String isShaped = config.getString("is_shaped_anytime", context.getText(R.string.unknown).toString());
		txtViewIsShaped.setText(isShaped);
	}

}
