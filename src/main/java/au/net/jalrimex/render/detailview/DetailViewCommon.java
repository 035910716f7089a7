/*
 * Fills the parts of the detail view that do not depend on the plan type: IP address, connection
 * start, free-zone usage, plan, user name and off-peak period. At the end it hands over to
 * DetailViewResetDate for the reset text and back bars. reset runs first to hide the subsection
 * titles and the bottom text and progress rows while showing the bottom frame. This gives the
 * plan-specific renderers a known starting state. Missing string values fall back to the
 * disconnected or unknown texts.
 */
package au.net.jalrimex.render.detailview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import au.net.jalrimex.MeterConstants;
import au.net.jalrimex.R;
import au.net.jalrimex.util.StringBreaker;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

public class DetailViewCommon implements IDetailViewRenderer {
	private static final Logger log = LoggerFactory.getLogger(DetailViewCommon.class);
	private void reset(Activity activity) {
		activity.findViewById(R.id.detailViewTopSubsectionTitle).setVisibility(View.GONE);
		activity.findViewById(R.id.detailViewCentreSubsectionTitle).setVisibility(View.GONE);
		activity.findViewById(R.id.detailViewBottomSubsectionTitle).setVisibility(View.GONE);
		activity.findViewById(R.id.detailViewBottomFrame).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.detailViewTextLayoutBottom).setVisibility(View.GONE);
		activity.findViewById(R.id.detailViewProgressBarBottomRelativeLayout).setVisibility(View.GONE);
	}

	@Override
	public void render(Activity context, int windowIndex, SharedPreferences config) {
		View view = context.findViewById(R.id.contentFrame);
		reset(context);
		String kb = context.getString(R.string.kb);
		String mb = context.getString(R.string.mb);
		String gb = context.getString(R.string.gb);

		TextView txtViewIpAddress = (TextView)view.findViewById(R.id.detailViewTextIpAddress);				
		txtViewIpAddress.setText(config.getString("ip", context.getText(R.string.disconnected).toString()));

		TextView txtViewOnSince = (TextView)view.findViewById(R.id.detailViewTextOnSince);				
		txtViewOnSince.setText(StringBreaker.breakStringByRow(config.getString("on_since", 
				context.getText(R.string.disconnected).toString()), MeterConstants.DETAILVIEW_MAX_NUM_OF_ROWS));

		TextView txtViewFreezone = (TextView)view.findViewById(R.id.detailViewTextFreezone);	
		String freezoneUse = config.getString("used_freezone", "0");
		String unit = "";
		// parseFloat throws NumberFormatException on a stored value that is not a number, which
		// ends the render before any later field is set.
		float displayFreezoneUsage = Float.parseFloat(freezoneUse);
		float result = 0;
		
		log.debug("What is freezoneUse: "+freezoneUse);
	    // The value is shown in kb whenever it is below MEGABYTE, even when that gives less than
	    // one: half of KILOBYTE shows as 0.5 kb. A NaN value fails all three tests, leaving result
	    // 0 and an empty unit.
	    if (displayFreezoneUsage < MeterConstants.MEGABYTE) {
	    	result = displayFreezoneUsage / MeterConstants.KILOBYTE;
	        unit = kb;
	    } else if (displayFreezoneUsage < MeterConstants.GIGABYTE) {
	        result = displayFreezoneUsage / MeterConstants.MEGABYTE;
	        unit = mb;
	    } else if (displayFreezoneUsage >= MeterConstants.GIGABYTE) {
	    	result = displayFreezoneUsage / MeterConstants.GIGABYTE;
	        unit = gb;
	    }
	    
	    // Keep at most two decimal places
	    String sResult = Float.toString(result);
	    // This truncates rather than rounds, so 1.23456 becomes 1.23. The min with the length
	    // keeps a short value such as 2.5 whole instead of cutting past its end.
	    sResult = sResult.substring(0, Math.min(sResult.indexOf(".") + 3, sResult.length()));
	    freezoneUse = sResult + unit;
		txtViewFreezone.setText(freezoneUse);

		TextView txtViewPlan = (TextView)view.findViewById(R.id.detailViewTextPlan);
		String planV = config.getString("plan", context.getText(R.string.unknown).toString());
		log.debug("The plan: "+planV);
		txtViewPlan.setText(StringBreaker.breakStringByRow(planV, MeterConstants.DETAILVIEW_MAX_NUM_OF_ROWS));

		String userName = config.getString("pk_v", "0");
		log.debug("Rendering username: "+userName);
		// Looked up on the activity rather than inside the content frame, so the view may sit
		// anywhere in the activity's layout.
		TextView txtViewUserName = (TextView)context.findViewById(R.id.detailViewUserNameValue);
		txtViewUserName.setText(userName);	

		TextView txtViewOffPeak = (TextView)view.findViewById(R.id.detailViewTextOffPeak);
		// The preference key is the localized text of the off-peak label resource, so the stored
		// entry is found only under that same text.
		txtViewOffPeak.setText(config.getString(context.getText(R.string.label_off_peak_period).toString(), 
				 context.getText(R.string.unknown).toString()));

		
		log.debug("Rendering reset date.");
		// DetailViewResetDate sets the progress on both back bars and makes only its text visible.
		// Whether those bars show is left to the plan-specific renderers.
		IDetailViewRenderer renderResetDate = new DetailViewResetDate();
		renderResetDate.render(context, windowIndex, config);
	}
}
