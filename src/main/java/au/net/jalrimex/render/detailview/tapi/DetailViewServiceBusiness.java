/*
 * Fills the shared detail view with three usage panels for a business service: a voice-labelled
 * panel at the top, a second cents-based allocation in the untitled centre, and data at the
 * bottom. render first resets titles and the bottom layouts. Each panel method then reads its keys
 * from the SharedPreferences, sets a usage bar with an ideal-usage bar behind it, writes a name on
 * the left and an amount on the right, and makes the panel visible. Cent values are formatted
 * through centsToDollars and byte values through bytesToMBs. No state is kept between calls, and
 * every value is read fresh on each render.
 */
package au.net.jalrimex.render.detailview.tapi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.net.jalrimex.MeterConstants;
import au.net.jalrimex.MeterUtil;
import au.net.jalrimex.R;
import au.net.jalrimex.render.detailview.IDetailViewRenderer;
import au.net.jalrimex.util.DateUtil;
import au.net.jalrimex.util.StringBreaker;
import au.net.jalrimex.util.StringConverter;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.Calendar;

public class DetailViewServiceBusiness implements IDetailViewRenderer 
{
	private static final Logger log = LoggerFactory.getLogger(DetailViewServiceBusiness.class);

	@Override
	public void render(Activity context, int windowIndex, SharedPreferences config) 
	{
		log.debug("Rendering DetailViewServiceBusiness.");
		
		// reset must run before the panels are filled, because the residential renderer shares
		// these views and can leave the bottom layouts hidden and the centre title shown.
		this.reset(context);
        // Panel views are looked up under contentFrame, while reset searches the whole activity.
        final View view = context.findViewById(R.id.contentFrame);
		this.topProgress(view, config);
		this.midProgress(view, config);
		this.btmProgress(view, config);
		
		log.debug("Rendering complete.");
	}

	/**
	 * Deals with rendering the bottom progress element.
	 */
	private void btmProgress(View view, SharedPreferences config) 
	{
		ProgressBar prgBarData = (ProgressBar) view.findViewById(R.id.detailViewProgressBottomFront);
		ProgressBar prgBarDataIdealUsage = (ProgressBar) view.findViewById(R.id.detailViewProgressBottomBack);
		TextView prgDataLeft = (TextView) view.findViewById(R.id.detailViewTextBottomLeft);
		TextView prgDataRight = (TextView) view.findViewById(R.id.detailViewTextBottomRight);
		
		// Data values are kept in bytes. When dataallocation0 is absent the quota defaults to 1
		// rather than 0, so the bar call never gets a zero quota from a missing key.
		long used = config.getLong("dataused0", 0L);
		long quota = config.getLong("dataallocation0", 1L);
		
		prgBarData.setProgress(MeterUtil.getProgressBarValue(used, quota));
		
		Calendar cal = Calendar.getInstance();
		int today  = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);
		// The ideal bar gets today's date and the days left in the month: on day 10 of a 30-day
		// month it passes 10 and 20. Calendar.MONTH is zero-based and is passed to getNumOfDays as
		// it is.
		prgBarDataIdealUsage.setProgress(MeterUtil.calculateIdealUsage(today, DateUtil.getNumOfDays(month, true) - today, quota));
		prgDataLeft.setText(config.getString("dataname0", ""));
		// The preferences are read again here with the same defaults, so a missing allocation is
		// shown as the converted value of 1 byte.
		CharSequence text = StringConverter.bytesToMBs(config.getLong("dataused0", 0L)) + " of " + StringConverter.bytesToMBs(config.getLong("dataallocation0", 1L));
		prgDataRight.setText(text);
		
		prgBarData.setVisibility(View.VISIBLE);
		prgBarDataIdealUsage.setVisibility(View.VISIBLE);
		prgDataLeft.setVisibility(View.VISIBLE);
		prgDataRight.setVisibility(View.VISIBLE);
        view.findViewById(R.id.detailViewTextLayoutBottom).setVisibility(View.VISIBLE);
        view.findViewById(R.id.detailViewProgressBarBottomRelativeLayout).setVisibility(View.VISIBLE);
	}

	/**
	 * Deals with rendering the mid progress element.
	 */
	private void midProgress(View view, SharedPreferences config) 
	{
		// Chooses which numbered allocation fills the centre panel. It uses index 1 unless
		// allocation1 is 0 or missing (default 0), and then switches to index 2. For example, with
		// no allocation1 key the method reads used2, allocation2 and name2.
		int usageIndex = 1;
		if (config.getLong("allocation" + usageIndex, 0L) == 0L)
			usageIndex = 2;
		
		ProgressBar prgBarPhoneAnytime = (ProgressBar) view.findViewById(R.id.detailViewProgressCentreFront);
		ProgressBar prgBarPhoneAnytimeIdealUsage = (ProgressBar) view.findViewById(R.id.detailViewProgressCentreBack);
		TextView phoneAnytimeLeftText = (TextView) view.findViewById(R.id.detailViewTextCentreLeft);
		TextView phoneAnytimeRightText = (TextView) view.findViewById(R.id.detailViewTextCentreRight);
		
		long used = config.getLong("used" + usageIndex, 0L);
		// Unlike the check above, a missing key here defaults to 1. A stored value of 0 still
		// reaches the bar call as 0.
		long quota = config.getLong("allocation" + usageIndex, 1L);
		
		prgBarPhoneAnytime.setProgress(MeterUtil.getProgressBarValue(used, quota));
		
		Calendar cal = Calendar.getInstance();
        int today  = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH);
        prgBarPhoneAnytimeIdealUsage.setProgress(MeterUtil.calculateIdealUsage(today, DateUtil.getNumOfDays(month, true) - today, quota));
        // The name goes through StringBreaker with the detail view's row limit before it is
        // displayed.
        phoneAnytimeLeftText.setText(StringBreaker.breakStringByRow(config.getString("name" + usageIndex, ""), MeterConstants.DETAILVIEW_MAX_NUM_OF_ROWS));
        
        CharSequence anytimeRightText = StringConverter.centsToDollars(config.getLong("used" + usageIndex, -1));
        final long allocatedAmount = config.getLong("allocation" + usageIndex, -1);
        
        // The " of " suffix with the allocation is added only when the allocation is positive.
        // With the key missing (-1) or set to 0, only the used amount is shown.
        if (allocatedAmount > 0)
        	anytimeRightText = anytimeRightText + " of " + StringConverter.centsToDollars(allocatedAmount);
        	
        phoneAnytimeRightText.setText(anytimeRightText);
        prgBarPhoneAnytime.setVisibility(View.VISIBLE);
        prgBarPhoneAnytimeIdealUsage.setVisibility(View.VISIBLE);
        phoneAnytimeLeftText.setVisibility(View.VISIBLE);
        phoneAnytimeRightText.setVisibility(View.VISIBLE);
        
        view.findViewById(R.id.detailViewTextLayoutCentre).setVisibility(View.VISIBLE);
        view.findViewById(R.id.detailViewProgressBarCentreRelativeLayout).setVisibility(View.VISIBLE);
	}

	/**
	 * Deals with rendering the top progress element.
	 */
	private void topProgress(View view, SharedPreferences config) 
	{	
		ProgressBar prgBarPhoneAnytime = (ProgressBar) view.findViewById(R.id.detailViewProgressTopFront);
		ProgressBar prgBarPhoneAnytimeIdealUsage = (ProgressBar) view.findViewById(R.id.detailViewProgressTopBack);
		TextView phoneAnytimeLeftText = (TextView) view.findViewById(R.id.detailViewTextTopLeft);
		TextView phoneAnytimeRightText = (TextView) view.findViewById(R.id.detailViewTextTopRight);
        
		long used = config.getLong("used0", 0L);
		long quota = config.getLong("allocation0", 1L);
		
		prgBarPhoneAnytime.setProgress(MeterUtil.getProgressBarValue(used, quota));
		
		Calendar cal = Calendar.getInstance();
        int today  = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH);
        prgBarPhoneAnytimeIdealUsage.setProgress(MeterUtil.calculateIdealUsage(today, DateUtil.getNumOfDays(month, true) - today, quota));
        phoneAnytimeLeftText.setText(StringBreaker.breakStringByRow(config.getString("name0", ""), MeterConstants.DETAILVIEW_MAX_NUM_OF_ROWS));
        // Unlike midProgress, the suffix is always appended here, and both amounts default to -1
        // when their keys are missing.
        final CharSequence anytimeRightText = StringConverter.centsToDollars(config.getLong("used0", -1)) + " of " + StringConverter.centsToDollars(config.getLong("allocation0", -1));
        phoneAnytimeRightText.setText(anytimeRightText);
        
        prgBarPhoneAnytime.setVisibility(View.VISIBLE);
        prgBarPhoneAnytimeIdealUsage.setVisibility(View.VISIBLE);
        phoneAnytimeLeftText.setVisibility(View.VISIBLE);
        phoneAnytimeRightText.setVisibility(View.VISIBLE);
        
        view.findViewById(R.id.detailViewTextLayoutTop).setVisibility(View.VISIBLE);
        view.findViewById(R.id.detailViewProgressBarTopRelativeLayout).setVisibility(View.VISIBLE);
	}

	/**
	 * Resets and intializes each of the elements needed.
	 */
	private void reset(Activity context) 
	{
		// Makes the bottom text and bar layouts visible again after the residential renderer set
		// them GONE. btmProgress also sets them visible at its end.
		RelativeLayout rlt = (RelativeLayout) context.findViewById(R.id.detailViewTextLayoutBottom);
		rlt.setVisibility(View.VISIBLE);
		
		RelativeLayout rlpb = (RelativeLayout) context.findViewById(R.id.detailViewProgressBarBottomRelativeLayout);
		rlpb.setVisibility(View.VISIBLE);
		
		context.findViewById(R.id.detailViewTopSubsectionTitle).setVisibility(View.VISIBLE);
		// The centre title stays hidden for this service. The top and bottom titles get the voice
		// and data labels.
		context.findViewById(R.id.detailViewCentreSubsectionTitle).setVisibility(View.GONE);
		context.findViewById(R.id.detailViewBottomSubsectionTitle).setVisibility(View.VISIBLE);
		((TextView)context.findViewById(R.id.detailViewTopSubsectionTitle)).setText(R.string.label_voice_cap);
		((TextView)context.findViewById(R.id.detailViewBottomSubsectionTitle)).setText(R.string.label_data_cap);
	}

}
