/*
 * Fills the shared detail view for a residential service with two panels: voice usage at the top
 * and data usage in the centre, with the bottom panel and its title hidden. render calls reset for
 * the titles, then the top, centre and bottom methods in that order. Each visible panel finds its
 * views under contentFrame, reads used and allocation values from the SharedPreferences, and sets
 * a usage bar with an ideal-usage bar behind it, a name on the left and an amount on the right.
 * Voice amounts go through centsToDollars and data amounts through bytesToMBs. No state is kept
 * between calls.
 */
package au.net.jalrimex.render.detailview.tapi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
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

public class DetailViewServiceResidential implements IDetailViewRenderer 
{
	private static final Logger log = LoggerFactory.getLogger(DetailViewServiceResidential.class);
	
	@Override
	public void render(Activity context, int windowIndex, SharedPreferences config)
	{
		log.debug("Rendering DetailViewServiceResidential.");
		this.reset(context);
		
		Log.i("jalriMex", "Render Residential");
		this.topProgress(context, config);
		this.midProgress(context, config);
		this.btmProgress(context, config);

		log.debug("Rendering complete.");
	}

	/**
	 * Deals with resetting the piece to all the piece to proper state
	 * @param activity
	 */
	private void reset(Activity activity) {
		activity.findViewById(R.id.detailViewTopSubsectionTitle).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.detailViewCentreSubsectionTitle).setVisibility(View.VISIBLE);
		// The bottom title is hidden because only two panels are used here. The business
		// renderer's own reset shows it again.
		activity.findViewById(R.id.detailViewBottomSubsectionTitle).setVisibility(View.GONE);
		((TextView)activity.findViewById(R.id.detailViewTopSubsectionTitle)).setText(R.string.label_voice_cap);
		((TextView)activity.findViewById(R.id.detailViewCentreSubsectionTitle)).setText(R.string.label_data_cap);
		
	}

	/**
	 * Handles setting up the bottom progress bar.
	 */
	private void btmProgress(Activity context, SharedPreferences config) 
	{
		// Hides the bottom text and bar layouts, which the business renderer makes visible. The
		// config parameter is not read.
		RelativeLayout rlt = (RelativeLayout) context.findViewById(R.id.detailViewTextLayoutBottom);
		rlt.setVisibility(View.GONE);

		RelativeLayout rlpb = (RelativeLayout) context.findViewById(R.id.detailViewProgressBarBottomRelativeLayout);
		rlpb.setVisibility(View.GONE);
	}
	
	/**
	 * Handles setting up the top progress bar.
	 */
	private void topProgress(Activity context, SharedPreferences config) 
	{
        final View view = context.findViewById(R.id.contentFrame);
		ProgressBar prgBarPhoneAnytime = (ProgressBar) view.findViewById(R.id.detailViewProgressTopFront);
		ProgressBar prgBarPhoneAnytimeIdealUsage = (ProgressBar) view.findViewById(R.id.detailViewProgressTopBack);
		TextView phoneAnytimeLeftText = (TextView) view.findViewById(R.id.detailViewTextTopLeft);
		TextView phoneAnytimeRightText = (TextView) view.findViewById(R.id.detailViewTextTopRight);
        
		long used = config.getLong("used0", 0L);
		// When allocation0 is absent the quota defaults to 1, so the usage bar never gets a zero
		// quota from a missing key.
		long quota = config.getLong("allocation0", 1L);
		
		prgBarPhoneAnytime.setProgress(MeterUtil.getProgressBarValue(used, quota));
		
		Calendar cal = Calendar.getInstance();
		int today  = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);
		// Today's date and the days left in the month are passed with the quota: on day 10 of a
		// 30-day month these are 10 and 20.
		prgBarPhoneAnytimeIdealUsage.setProgress(MeterUtil.calculateIdealUsage(today, DateUtil.getNumOfDays(month, true) - today, quota));
		phoneAnytimeLeftText.setText(StringBreaker.breakStringByRow(config.getString("name0", ""), MeterConstants.DETAILVIEW_MAX_NUM_OF_ROWS));
		CharSequence anytimeRightText = StringConverter.centsToDollars(config.getLong("used0", -1));
		long allocatedAmount = config.getLong("allocation0", -1);
		
		// The " of " suffix with the allocation appears only when the allocation is positive. With
		// allocation0 missing (-1) or 0, only the used amount is shown; the business top panel
		// instead always appends it.
		if (allocatedAmount > 0)
			anytimeRightText = anytimeRightText + " of " + StringConverter.centsToDollars(allocatedAmount);
		
        phoneAnytimeRightText.setText(anytimeRightText);
        prgBarPhoneAnytime.setVisibility(View.VISIBLE);
        prgBarPhoneAnytimeIdealUsage.setVisibility(View.VISIBLE);
        phoneAnytimeLeftText.setVisibility(View.VISIBLE);
        phoneAnytimeRightText.setVisibility(View.VISIBLE);
        
        view.findViewById(R.id.detailViewTextLayoutTop).setVisibility(View.VISIBLE);
        view.findViewById(R.id.detailViewProgressBarTopRelativeLayout).setVisibility(View.VISIBLE);
	}

	/**
	 * Shows data usage in the centre slot. It uses the same keys that the business renderer puts
	 * in its bottom slot: dataused0 and dataallocation0 in bytes, with dataname0 as the label.
	 */
	private void midProgress(Activity context, SharedPreferences config)
	{
        final View view = context.findViewById(R.id.contentFrame);
		ProgressBar prgBarData = (ProgressBar) view.findViewById(R.id.detailViewProgressCentreFront);
		ProgressBar prgBarDataIdealUsage = (ProgressBar) view.findViewById(R.id.detailViewProgressCentreBack);
		TextView prgDataLeft = (TextView) view.findViewById(R.id.detailViewTextCentreLeft);
		TextView prgDataRight = (TextView) view.findViewById(R.id.detailViewTextCentreRight);
        
		long used = config.getLong("dataused0", 0L);
		long quota = config.getLong("dataallocation0", 1L);
	
		prgBarData.setProgress(MeterUtil.getProgressBarValue(used, quota));
		
		Calendar cal = Calendar.getInstance();
		int today  = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);
		prgBarDataIdealUsage.setProgress(MeterUtil.calculateIdealUsage(today, DateUtil.getNumOfDays(month, true) - today, quota));
		// The data name is set exactly as read, without the StringBreaker step applied to the
		// voice name.
		prgDataLeft.setText(config.getString("dataname0", ""));
		// The two amounts are always joined with " of ". A missing allocation defaults to 1 byte
		// here.
		CharSequence text = StringConverter.bytesToMBs(config.getLong("dataused0", 0L)) + " of " + StringConverter.bytesToMBs(config.getLong("dataallocation0", 1L));
		prgDataRight.setText(text);
		
		prgBarData.setVisibility(View.VISIBLE);
		prgBarDataIdealUsage.setVisibility(View.VISIBLE);
		prgDataLeft.setVisibility(View.VISIBLE);
		prgDataRight.setVisibility(View.VISIBLE);
        view.findViewById(R.id.detailViewTextLayoutCentre).setVisibility(View.VISIBLE);
        view.findViewById(R.id.detailViewProgressBarCentreRelativeLayout).setVisibility(View.VISIBLE);
	}
}
