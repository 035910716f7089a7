/*
 * Fills a service-usage widget from that widget's SharedPreferences: voice used and allocated,
 * data used and allocated in bytes, and a service number. render works out remaining amounts, bar
 * percentages, an ideal-usage mark and a month-end reset label. It then calls reset to hide every
 * frame before changeProgressBarStyle shows one voice frame and one data frame. Swapping those two
 * calls would leave both bar frames hidden. The text views are written last.
 */
package au.net.jalrimex.render.widget.tapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import au.net.jalrimex.MeterConstants;
import au.net.jalrimex.MeterUtil;
import au.net.jalrimex.R;
import au.net.jalrimex.render.widget.IWidgetRenderer;
import au.net.jalrimex.util.DateUtil;
import au.net.jalrimex.util.StringConverter;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.text.DecimalFormat;
import java.util.Calendar;

public class RenderServiceCommon extends IWidgetRenderer {

	private static final Logger log = LoggerFactory.getLogger(RenderServiceCommon.class);
	
	/**
	 * Reads the keys used0, allocation0, dataused0, dataallocation0 and pk_v from this widget's
	 * preferences. Missing keys fall back to 0 used, 1 allocated and "0" for the service number.
	 */
	protected void render(Context context, RemoteViews remoteView, int appWidgetId) {
		log.debug("RenderPeakOffPeak::render(context, remoteView, appWidgetId)");

		int progress;
		int prgsData;
		int idealUsage;

		// usage = used up quota, quota = allocated quota
		long voiceleft, displayLeftDataInBytes;
		double shortenDataLeft;
		long used, quota;
		long usedData, quotaData;
		String user, resetDate, dollarLeft, dataLeft ;

		// This is used to determine when the plan is going to expire
		int date, month, daysLeftDuration;

		String numberValue;

		String unlimited = context.getString(R.string.unlimited);
		String left      = context.getString(R.string.left);
		String mbLeft    = context.getString(R.string.mb_left);
		String gbLeft    = context.getString(R.string.gb_left);
		String kbLeft    = context.getString(R.string.kb_left);

		// initialize date and time
		dollarLeft = dataLeft = "";
		// Day of month and zero-based month come from one Calendar snapshot, so the days-left
		// figure, the ideal usage and the reset label all refer to the same day.
		Calendar cal = Calendar.getInstance();
		date = cal.get(Calendar.DAY_OF_MONTH);
		month = cal.get(Calendar.MONTH);
		voiceleft = 0;
		displayLeftDataInBytes = 0;

		SharedPreferences preferences = getSharedPreferences(context, appWidgetId);
		used  = preferences.getLong("used0", 0);
		quota = preferences.getLong("allocation0", 1);
		usedData  = preferences.getLong("dataused0", 0);
		quotaData = preferences.getLong("dataallocation0",1);

		// Calculate days left
		daysLeftDuration = DateUtil.getNumOfDays(month,true) - date;

		// calculate ideal usage
		idealUsage = MeterUtil.calculateIdealUsage(date, daysLeftDuration, quota);  
		// Both bars use the same percentage helper; a value of 100 or more later switches that bar
		// to its full-style frame.
		progress = MeterUtil.getProgressBarValue(used , quota);
		prgsData = MeterUtil.getProgressBarValue(usedData , quotaData);

		// formats values for display
		DecimalFormat displayFormat = new DecimalFormat("0.00");

		//calculate voice left
		if(quota > used)
			voiceleft = quota - used;
		else
			voiceleft = 0;
		//update the plan service label
		numberValue = preferences.getString("pk_v", "0");

		//Add a space ie. Service 1234
		user = context.getString(R.string.label_service) + " " + numberValue;

		//display dates and usage
		dollarLeft = StringConverter.centsToDollars(voiceleft) + " " + left;
		// An allocation below -1 marks unlimited voice and replaces the dollar text. With used at
		// zero or above, quota is then not greater than used, so voiceleft was already clamped to
		// 0; for example, quota -2 and used 500 shows the unlimited string.
		if (quota < -1)
			dollarLeft = unlimited;

		//plan anniversary date (read but not used)
		preferences.getString("anniversary" , " ");
		// The reset day is the figure getNumOfDays returns for the current month, the same one
		// used for daysLeftDuration, turned into an ordinal such as 31st.
		String NumOfResetDays = Integer.toString(DateUtil.getNumOfDays(month,true));
		//Add suffix of English (ie 1st, 2nd, 3rd, 21st)
		NumOfResetDays = MeterUtil.addEnglishNumberPrefix(NumOfResetDays);

		// Calendar.MONTH runs from 0 for January, so the months array must list names in that
		// order from index 0.
		resetDate =  NumOfResetDays + " " + context.getResources().getStringArray(R.array.months)[month];
		 resetDate =  context.getString(R.string.month_ending) + " " + resetDate;

		//display datas
		if(quotaData > usedData)
			displayLeftDataInBytes = quotaData - usedData;
		else
			displayLeftDataInBytes = 0;

		// Picks the largest unit the remainder reaches: below MEGABYTE it shows KB, below GIGABYTE
		// MB, otherwise GB. The last test is always true when reached. The "0.00" pattern gives
		// two decimals, so one and a half of a unit prints as 1.50 plus the suffix.
		if (displayLeftDataInBytes < MeterConstants.MEGABYTE){
			shortenDataLeft = (double) displayLeftDataInBytes / MeterConstants.KILOBYTE;
			dataLeft = displayFormat.format(shortenDataLeft) + kbLeft;
		}    
		else if (displayLeftDataInBytes < MeterConstants.GIGABYTE){
			shortenDataLeft = (double) displayLeftDataInBytes / MeterConstants.MEGABYTE;
			dataLeft = displayFormat.format(shortenDataLeft) + mbLeft;
		}
		else if (displayLeftDataInBytes >= MeterConstants.GIGABYTE){
			shortenDataLeft = (double) displayLeftDataInBytes / MeterConstants.GIGABYTE;
			dataLeft = displayFormat.format(shortenDataLeft) + gbLeft;
		}

		// initialise views
		reset(remoteView);

		// Must run after reset, which hides all four bar frames that this call makes visible
		// again.
		changeProgressBarStyle(remoteView, progress, prgsData);

		//change widget text

		//Set ideal usage bar
		remoteView.setProgressBar(R.id.widgetProgressServiceIdealUsage, 100, idealUsage, false);

		//Set text values
		remoteView.setTextViewText(R.id.widgetResetDate, resetDate);
		remoteView.setTextViewText(R.id.widgetUserNameValue, user);
		remoteView.setTextViewText(R.id.widgetLabelVoiceLeft, dollarLeft);
		remoteView.setTextViewText(R.id.widgetLabelDataLeft, dataLeft);

	}

	/**
	 * Voice and data are handled independently. At 100 or more, the value goes to the Full bar and
	 * its frame is shown while the normal frame is hidden; otherwise the reverse. For example,
	 * progress 120 and prgsData 40 show frameVoiceFull and frameData.
	 */
	private void changeProgressBarStyle(RemoteViews remoteView,
			int progress, int prgsData) {
		
		log.debug("Rendering progress bars for widgets with values progress: " + progress +
				", prgsData: " + prgsData);
		
		if (progress >= 100) {
			remoteView.setProgressBar(R.id.ProgressBarVoiceFull, 100, progress, false);
			remoteView.setViewVisibility(R.id.frameVoice, View.GONE);
			remoteView.setViewVisibility(R.id.frameVoiceFull, View.VISIBLE);
		} else {
			remoteView.setProgressBar(R.id.widgetProgressVoice, 100, progress, false);
			remoteView.setViewVisibility(R.id.frameVoiceFull, View.GONE);
			remoteView.setViewVisibility(R.id.frameVoice, View.VISIBLE);
		}
		
		if (prgsData >= 100){
			remoteView.setProgressBar(R.id.ProgressBarDataFull, 100, prgsData, false);
			remoteView.setViewVisibility(R.id.frameData, View.GONE);
			remoteView.setViewVisibility(R.id.frameDataFull, View.VISIBLE);

		} else {
			remoteView.setProgressBar(R.id.widgetProgressData, 100, prgsData, false);
			remoteView.setViewVisibility(R.id.frameDataFull, View.GONE);
			remoteView.setViewVisibility(R.id.frameData, View.VISIBLE);
		}
		
	}

	/**
	 * Hides the notice, usage, anytime and peak/off-peak frames and all bar frames, and shows the
	 * service-mode and credentials frames, so only this layout's own sections remain.
	 */
	private void reset(RemoteViews remoteView) {
		//reset the UI
		remoteView.setViewVisibility(R.id.frameDisplayNotice, View.GONE);
		remoteView.setViewVisibility(R.id.frameDisplayUsage, View.GONE);
		remoteView.setViewVisibility(R.id.frameDisplayAnytime, View.GONE);

		remoteView.setViewVisibility(R.id.frameDisplayPeakOffPeak, View.GONE);
		remoteView.setViewVisibility(R.id.frameDataFull, View.GONE);
		remoteView.setViewVisibility(R.id.frameData, View.GONE);
		remoteView.setViewVisibility(R.id.frameVoiceFull, View.GONE);
		remoteView.setViewVisibility(R.id.frameVoice, View.GONE);

		//make default views visible
		remoteView.setViewVisibility(R.id.frameDisplayServiceMode, View.VISIBLE);
		remoteView.setViewVisibility(R.id.frameDisplayCredentials, View.VISIBLE);
		
	}

}
