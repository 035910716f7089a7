package au.net.jalrimex;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import au.net.jalrimex.service.OnAlarmReceiver;
import au.net.jalrimex.util.Font;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Static helpers for the widget: progress values, reset dates, per-widget and master preferences,
 * intents and display checks.
 */
public class MeterUtil {

	// All activities will log under the MeterUtil tag
	private static final Logger log = LoggerFactory.getLogger(MeterUtil.class);

	/**
	 * Private constructor - we should not need to instantiate MeterUtil
	 */
	private MeterUtil() {

	}

	/**
	 * Hides the usage, credentials and service mode frames of the widget and
	 * shows the notice frame instead.
	 * 
	 * @param remoteView the widget's remote view
	 */
	public static void resetWidget(RemoteViews remoteView) {
		remoteView.setViewVisibility(R.id.frameDisplayAnytime, View.GONE);
		remoteView
				.setViewVisibility(R.id.frameDisplayPeakOffPeak, View.GONE);
		remoteView.setViewVisibility(R.id.frameDisplayUsage, View.GONE);
		remoteView.setViewVisibility(R.id.frameDisplayCredentials, View.GONE);
		remoteView.setViewVisibility(R.id.frameDisplayServiceMode, View.GONE);
		remoteView.setViewVisibility(R.id.frameDisplayNotice, View.VISIBLE);
	}

	/**
	 * Sets the given remote view's pending intent for widget
	 * @param remoteView the remote view to set
	 * @param appWidgetId the app widget id
	 * @param context the context
	 * @param target the activity class
	 */
	public static void setWidgetPendingIntent(RemoteViews remoteView, int appWidgetId, Context context, Class<?> target) {

		// Intent that opens the target activity
		Intent configIntent = new Intent(context, target);

		// Clear out any existing activities
		configIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Start a new task
		configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Add in the meta data

		configIntent = putMetadataInIntent(appWidgetId, configIntent);

		// All widgets share request code 0, so only the data URI set in putMetadataInIntent keeps
		// their PendingIntents apart. Without it they would compare equal, and FLAG_UPDATE_CURRENT
		// would overwrite one widget's extras with another's.
		PendingIntent pendIntent = PendingIntent.getActivity(context, 0,
				configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.topLayout, pendIntent);
	}
	
	/**
	 * Both values must be numeric Strings; a missing key makes Long.parseLong throw
	 * NumberFormatException. The same holds for calculatePeak and calculateOffpeak.
	 */
	public static int calculateAnytime(Map<String, Object> values) {
		long anytimeUsed = Long.parseLong((String) values.get("used_anytime"));
		long anytimeQuota = Long
				.parseLong((String) values.get("quota_anytime"));

		return getProgressBarValue(anytimeUsed, anytimeQuota);
	}

	public static int calculateIdealUsageAnytime(Map<String, Object> values) {
		return calculateIdealUsage(values, "quota_anytime");
	}

	public static int calculatePeak(Map<String, Object> values) {
		long peakUsed = Long.parseLong((String) values.get("used_peak"));
		long peakQuota = Long.parseLong((String) values.get("quota_peak"));

		return getProgressBarValue(peakUsed, peakQuota);
	}

	public static int calculateOffpeak(Map<String, Object> values) {
		long offpeakUsed = Long.parseLong((String) values.get("used_offpeak"));
		long offpeakQuota = Long
				.parseLong((String) values.get("quota_offpeak"));

		return getProgressBarValue(offpeakUsed, offpeakQuota);
	}

	public static int calculateIdealUsageOffPeak(Map<String, Object> values) {
		return calculateIdealUsage(values, "quota_offpeak");
	}

	public static int calculateIdealUsagePeak(Map<String, Object> values) {
		return calculateIdealUsage(values, "quota_peak");
	}

	/**
	 * Calculates where the usage should be at, given the current day of the
	 * month Used as an indicator for the user to know if they are under or over
	 * the number of days
	 * 
	 * @param values the usage data
	 * @param type the key of the quota to use
	 * @return the ideal usage as a progress bar value
	 */
	private static int calculateIdealUsage(Map<String, Object> values, String type) {
		// Missing keys fall back to 0 days so far and 31 remaining. Day values are read through
		// toString, so either Integer or String works, but the quota must be a String.
		int days_so_far = 0;
		if (values.containsKey("days_so_far"))
			days_so_far = Integer.parseInt(values.get("days_so_far")
					.toString());

		int days_remaining = 31;
		if (values.containsKey("days_remaining"))
			days_remaining = Integer.parseInt(values.get("days_remaining")
					.toString());

		long max = 0;
		// The quota is scaled up by KILOBYTE twice before dividing by the day count, so the
		// integer division loses less to truncation. The ratio in getProgressBarValue is unchanged
		// by the scale.
		if (values.containsKey(type))
			max = Long.parseLong((String) values.get(type)) * MeterConstants.KILOBYTE
					* MeterConstants.KILOBYTE;

		return calculateIdealUsage(days_so_far, days_remaining, max);
	}

	/**
	 * Expected usage after daysSoFar days, as a progress value. Example: 10 days so far and 21
	 * remaining give 30 total days. A max of 30000 gives 1000 a day and 10000 expected, which is
	 * 33. daysSoFar + daysRemaining must be more than 1, or the long division throws
	 * ArithmeticException.
	 */
	public static int calculateIdealUsage(int daysSoFar, int daysRemaining, long max) {

		int totalDays;
		int result;
		// A missing or non-positive quota gives 0 here, not the -1 that getProgressBarValue
		// returns.
		if (max <= 0) {
			result = 0;
		} else {

			// Calculate the total number of days in month
			// minus 1 day since days so far includes today
			totalDays = daysSoFar + daysRemaining - 1;
			log.debug("Days so far: " + daysSoFar + " Days remaining: "
					+ daysRemaining + " Total days in month: " + totalDays);

			// Work out what amount of usage should be after a certain number
			// of days
			long dailyQuota = max / totalDays;

			long usage = daysSoFar * dailyQuota;
			log.debug("Usage: " + usage + " Daily quota: " + dailyQuota);
			result = getProgressBarValue(usage, max);
		}
		return result;
	}

	/**
	 * Returns the percentage used, clamped to 0..100 and truncated. Example: 750 of 1000 gives 75,
	 * and 1500 of 1000 gives 100. A quota of zero or less gives -1. The double division keeps
	 * small ratios from truncating to 0 before scaling.
	 */
	public static int getProgressBarValue(long used, long quota) {
		double result;
		int value;
		log.debug("Used: " + used + " Quota: " + quota);
		/*
		 * A missing or invalid quota gives -1
		 */
		if (quota <= 0) {
			value = -1;
		} else {
			result = ((double) used / quota) * 100;

			if (result > 100)
				result = 100;
			else if (result < 0)
				result = 0;
			log.debug("Result: " + (int) result);
			value = (int) result;
		}
		return value;
	}
	
	/**
	 * A helper function to append the appropriate prefix to a 
	 * date so that we produce the correct starting text (eg. 12th, 21st, etc.)
	 * @param resetDate the date - just the numeric part will be used
	 * @return the final string that should be returned
	 */
	public static String addEnglishNumberPrefix(String resetDate) {
		// Adds the ordinal suffix. Only exact strings match, so "11", "12" and "13" correctly get
		// "th", while a padded "01" gets "01th".
		String su;
		if (resetDate.equals("1") || resetDate.equals("21")
				|| resetDate.equals("31")) {
			su = "st";
		} else if (resetDate.equals("2") || resetDate.equals("22")) {
			su = "nd";
		} else if (resetDate.equals("3") || resetDate.equals("23")) {
			su = "rd";
		} else {
			su = "th";
		}
		return resetDate + "" + su;
	}

	public static int getOSApiLevel() {
		int api = 0;
		try {
			// Build.VERSION.SDK is a String; if it can't be parsed, 0 is returned.
			api = Integer.valueOf(Build.VERSION.SDK);
		} catch (Exception e) {
			log.error("Exception retrieving API version", e);
		}
		return api;
	}

	/**
	 * Names the month of the next reset. If the reset day is still ahead this month, that is the
	 * current month; otherwise it is the next one, and % 12 wraps December to January. Example: on
	 * 20 March with reset day 15 this gives April. R.array.months must hold 12 names in
	 * Calendar.MONTH order.
	 */
	public static String getCurrentMonth(Context context, int dayOfReset) {
		// pick up the string resources
		Resources res = context.getResources();
		String[] monthName = res.getStringArray(R.array.months);
		String month;
		Calendar cal = Calendar.getInstance();
		log.debug(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
		if (dayOfReset > cal.get(Calendar.DAY_OF_MONTH))
			month = monthName[cal.get(Calendar.MONTH)];
		else
			month = monthName[(cal.get(Calendar.MONTH) + 1) % 12];

		return month;
	}

	/**
	 * Draws the given text in white with the given font onto a new bitmap,
	 * then returns that bitmap
	 * 
	 * @param text the text to draw
	 * @return the bitmap holding the text
	 */
	public static Bitmap textViewToBitmap(String text, 
			Context context, int fontType, int canvasWidth, int canvasHeight, 
			int xpos, int ypos, Paint.Align textAlignment, int textSize) {

		// Create a bitmap with the specified bounds
		Bitmap bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight,
				Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);

		// Create objects that make up appearance of text
		Paint p = new Paint();
		Typeface font = Font.getFont(
				context, fontType);

		p.setAntiAlias(true);
		p.setSubpixelText(true);
		p.setTypeface(font);
		p.setStyle(Style.FILL);
		p.setColor(Color.WHITE);
		p.setTextSize(textSize);
		p.setTextAlign(textAlignment);
		
		canvas.drawText(text, xpos, ypos, p);

		return bitmap;
	}
	
	/**
	 * Stores the current time as the last time the data was updated
	 * 
	 * @param context
	 * @param appWidgetId
	 */
	public static void refreshDataUpdateTime(Context context, int appWidgetId) {
		// This file name pattern must match getDataUpdateTime and getPreferencesForAppWidgetId, or
		// the stored time won't be found.
		SharedPreferences sp = context.getSharedPreferences(String.format(
				"jalrimex-meterwidget-preferences-%d", appWidgetId),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		
		Time timeNow = new Time(Time.getCurrentTimezone());		
		timeNow.setToNow();
		
		long millisNow = timeNow.toMillis(true);
		
		edit.putLong("last_data_update", millisNow);
		edit.commit();
		log.debug("Last update time set to: " + 
				timeNow.format("%d/%m/%Y %H:%M:%S"));
	}
	
	/**
	 * Takes the number of seconds in the future _from now_, and returns 
	 * a readable description of that wait time
	 * 
	 * @param seconds
	 * @return the bit of text that should be displayed
	 */
	public static String getReadableWaitTime(int seconds) {
		// Example: 3725 seconds gives "1 hour(s) and 2 minutes(s)". Zero gives "less than a
		// minute", and a negative result gives "Unknown".
		String resultText = "";
		
		long millis = (seconds * 1000);
		if (millis >= 0) {
			
			int days = (int) (millis/ (1000*60*60*24));
			int hours = (int) ((millis / (1000*60*60)) % 24);
			int minutes = (int) ((millis / (1000*60)) % 60);
			int secondsPart = (int) (millis / 1000) % 60 ;
			log.debug("getReadableFutureDateString is: " +
					days + " days; " +
					hours   + " hours; " + 
					minutes + " minutes; " + 
					secondsPart + " seconds;");
			
			if (days > 0) {
				resultText = days + " day(s) and " + hours + " hour(s)"; 
				
			} else if (hours > 0) {
				resultText = hours + " hour(s) and " + minutes + " minutes(s)";
			} else if (minutes > 0) {
				resultText = minutes + " minutes(s)";
			} else if (secondsPart >= 0) {
				resultText = "less than a minute";
			} else {
				resultText = "Unknown";
			}
		} else {
			resultText = "Unknown";
		}
		
		return resultText;		
	}
	
	/** The device's number as a local number to call back: digits only, a leading 61 becomes 0. */
	public static String stripPhoneNumber(String phoneNumber) {
		return phoneNumber.replaceAll("[^0-9]", "").replaceFirst("^61", "0");
	}

	/**
	 * Example: a difference of 5,400,000 ms gives "1 hour(s) and 30 minutes(s) ago". "N/A" is
	 * returned when no time is stored, when it is 0, or when the difference is under one second or
	 * negative, as when the clock moved back.
	 */
	public static String getDataUpdateTime(Context context, int appWidgetId) {
		String resultText = "";
		SharedPreferences sp = context.getSharedPreferences(String.format(
				"jalrimex-meterwidget-preferences-%d", appWidgetId),
				Context.MODE_PRIVATE);
		
		if (sp.contains("last_data_update")) {
			long lastTime = sp.getLong("last_data_update", 0);
			
			if (lastTime > 0) {
				Time timeNow = new Time(Time.getCurrentTimezone());		
				timeNow.setToNow();
				
				Time timeLastUpdated = new Time(Time.getCurrentTimezone());
				timeLastUpdated.set(lastTime);
				
				long difference = timeNow.toMillis(true) - lastTime;
				
				// Extract the relevant information from difference
				int days = (int) (difference/ (1000*60*60*24));
				int hours = (int) ((difference / (1000*60*60)) % 24);
				int minutes = (int) ((difference / (1000*60)) % 60);
				int seconds = (int) (difference / 1000) % 60 ;
				log.debug("Last updated time retrieved was: " +
						days + " days; " +
						hours   + " hours; " + 
						minutes + " minutes; " + 
						seconds + " seconds;");
				
				if (days > 0) {
					resultText = days + " day(s) and " + hours + " hour(s) ago.";
				} else if (hours > 0) {
					resultText = hours + " hour(s) and " + minutes + " minutes(s) ago.";
				} else if (minutes > 0) {
					resultText = minutes + " minutes(s) ago.";
				} else if (seconds > 0) {
					resultText = "less than a minute ago.";
				} else {
					// An error occurred retrieving the update time and so default it 
					// to NA
					resultText = "N/A";
				}				
			} else {
				// An error occurred retrieving the update time and so default it 
				// to NA
				resultText = "N/A";
			}
		} else {
			// An error occurred retrieving the update time and so default it 
			// to NA
			resultText = "N/A";
		}
		return resultText;
	}

	/**
	 * Master shared preferences holds information relevant to the various
	 * instances of widgets that we will be storing prefs for
	 */
	public static void putNewIdInMasterSharedPreferences(Context context,
			int appWidgetId) {
		MeterUtil.putNewTokenInMasterSharedPreferences(context,
				"meterwidget-ids",
				Integer.toString(appWidgetId));
	}

	public static void removeIdFromMasterSharedPreferences(Context context,
			int appWidgetId) {
		MeterUtil.removeTokenFromMasterSharedPreferences(context,
				"meterwidget-ids",
				Integer.toString(appWidgetId));
	}

	public static void clearIdsFromMasterSharedPreferences(Context context) {
		MeterUtil.clearTokensFromMasterSharedPreferences(context,
				"meterwidget-ids");
	}

	public static List<String> getIdsFromMasterSharedPreferences(Context context) {
		return MeterUtil.getTokensFromMasterSharedPreferences(context,
				"meterwidget-ids");
	}

	public static boolean isIdInMasterSharedPreferences(Context context,
			int appWidgetId) {
		boolean result = false;
		List<String> appWidgetIds = MeterUtil
				.getTokensFromMasterSharedPreferences(context,
						"meterwidget-ids");

		// Each stored id is compared as a whole token.
		for (String id : appWidgetIds) {
			if (id.equals(String.valueOf(appWidgetId))) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Entries in the master shared preferences for the list of saved
	 * user names
	 */
	public static void putNewUserNameInMasterSharedPreferences(Context context,
			String userName) {
		MeterUtil.putNewTokenInMasterSharedPreferences(context,
				"saved_usernames", userName);
	}

	public static void removeUserNameFromMasterSharedPreferences(
			Context context, String userName) {
		MeterUtil.removeTokenFromMasterSharedPreferences(context,
				"saved_usernames", userName);
	}

	public static void clearUserNamesFromMasterSharedPreferences(Context context) {
		MeterUtil.clearTokensFromMasterSharedPreferences(context,
				"saved_usernames");
	}

	public static List<String> getUserNamesFromMasterSharedPreferences(
			Context context) {
		return getTokensFromMasterSharedPreferences(context,
				"saved_usernames");
	}

	public static boolean swapUserNamesInMasterSharedPreferences(
			Context context, String oldUserName, String newUserName) {
		return MeterUtil.swapTokenInMasterSharedPreferences(context,
				"saved_usernames",
				oldUserName, newUserName);
	}

	public static boolean isUserNameInMasterSharedPreferences(Context context,
			String userName) {
		return MeterUtil.isTokenInMasterSharedPreferences(context,
				"saved_usernames", userName);
	}

	/**
	 * Takes in a given string and adds it to the end of the list, separated by
	 * semi-colons
	 * 
	 * @param newToken
	 *            the token
	 */
	private synchronized static void putNewTokenInMasterSharedPreferences(
			Context context, String sharedPreferencesIndex, String newToken) {

		log.debug("putNewTokenInMasterSharedPreferences(context, "
				+ sharedPreferencesIndex + ", " + newToken + ")");

		// All token lists share one master file, each under its own key. These methods are
		// synchronized on the class, so their read-modify-write steps don't interleave within the
		// process.
		SharedPreferences sp = context.getSharedPreferences(
				"jalrimex-meterwidget-preferences-master", Context.MODE_PRIVATE);

		Editor edit = sp.edit();
		
		// Loop through each of the tokens and filter then into a string buffer
		// that should reform the string
		StringTokenizer st = new StringTokenizer(sp.getString(
				sharedPreferencesIndex, ""), ";");
		StringBuffer stringBuffer = new StringBuffer();
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			// If we are already here, exit the function without adding a token
			if (newToken.equals(token)) {
				return;
			}
			if (!token.equals("")) {
				stringBuffer.append(token);
				stringBuffer.append(";");
			}
		}
		
		// Append the token to the end of the list
		stringBuffer.append(newToken);

		edit.putString(sharedPreferencesIndex, stringBuffer.toString());
		log.debug("List of tokens now: " + stringBuffer.toString());
		edit.commit();
	}

	/**
	 * Removes every matching token and rewrites the rest joined by ";". Example: "a;b;c" without
	 * "b" gives "a;c".
	 */
	private synchronized static void removeTokenFromMasterSharedPreferences(
			Context context, String sharedPreferencesIndex, String theToken) {

		log.trace("removeTokenFromMasterSharedPreferences(context, "
				+ sharedPreferencesIndex + ", " + theToken + ")");

		SharedPreferences sp = context.getSharedPreferences(
				"jalrimex-meterwidget-preferences-master", Context.MODE_PRIVATE);

		Editor edit = sp.edit();

		StringTokenizer st = new StringTokenizer(sp.getString(
				sharedPreferencesIndex, ""), ";");
		StringBuffer stringBuffer = new StringBuffer();
		String token;
		if (st.hasMoreTokens()) {
			token = st.nextToken();
			if (!token.equals(""))
				if (!token.equals(theToken))
					stringBuffer.append(token);
		}
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			if (!token.equals(""))
				if (!token.equals(theToken)) {
					stringBuffer.append(";");
					stringBuffer.append(token);
				}
		}

		edit.putString(sharedPreferencesIndex, stringBuffer.toString());
		log.debug("Tokens: " + stringBuffer.toString());
		edit.commit();
	}

	private synchronized static void clearTokensFromMasterSharedPreferences(
			Context context, String sharedPreferencesIndex) {
		log.debug("clearTokensFromMasterSharedPreferences: sharedPreferenceIndex="
				+ sharedPreferencesIndex);
		SharedPreferences sp = context.getSharedPreferences(
				"jalrimex-meterwidget-preferences-master", Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		// An empty string is written rather than removing the key; readers default to "" either
		// way.
		edit.putString(sharedPreferencesIndex, "");
		edit.commit();
		log.trace("Cleared user names");
	}

	private synchronized static List<String> getTokensFromMasterSharedPreferences(
			Context context, String sharedPreferencesIndex) {
		log.trace("getTokensFromMasterSharedPreferences(context)");
		SharedPreferences sp = context.getSharedPreferences(
				"jalrimex-meterwidget-preferences-master", Context.MODE_PRIVATE);
		String tokenList = sp.getString(sharedPreferencesIndex, "");
		log.debug("The string: " + tokenList);

		log.trace("Tokenizing and producing list");
		StringTokenizer st = new StringTokenizer(tokenList, ";");
		List<String> list = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (!token.equals(""))
				list.add(token);
		}
		return list;
	}

	private synchronized static boolean swapTokenInMasterSharedPreferences(
			Context context, String sharedPreferencesIndex, String oldToken,
			String newToken) {
		log.trace("swapTokenInMasterSharedPreferences(context, "
				+ sharedPreferencesIndex + ", " + oldToken + ", " + newToken
				+ ")");
		boolean result = false;
		SharedPreferences sp = context.getSharedPreferences(
				"jalrimex-meterwidget-preferences-master", Context.MODE_PRIVATE);
		String tokenList = sp.getString(sharedPreferencesIndex, "");
		List<String> tokens = getTokensFromMasterSharedPreferences(context, sharedPreferencesIndex);

		// If oldToken is absent, nothing is written and false is returned.
		if (tokens.contains(oldToken)) {
			tokens.set(tokens.indexOf(oldToken), newToken);
			tokenList = TextUtils.join(";", tokens);
			Editor edit = sp.edit();
			edit.putString(sharedPreferencesIndex, tokenList);
			edit.commit();
			log.debug("New token list: " + tokenList);
			result = true;
		} else {
			log.error("oldToken " + oldToken + " not found in list: "
					+ tokenList);
		}
		return result;
	}

	private synchronized static boolean isTokenInMasterSharedPreferences(
			Context context, String sharedPreferencesIndex, String theToken) {
		log.trace("isTokenInMasterSharedPreferences(context, "
				+ sharedPreferencesIndex + ", " + theToken);
		return getTokensFromMasterSharedPreferences(context, sharedPreferencesIndex).contains(theToken);
	}
	
	/**
	 * Applies the bold, medium and light fonts to the text views with
	 * the given ids
	 */
	public static void formatTexts(Activity activity, int[] idsBold, int[] idsMedium, int[] idsLight) {
		// Font types 3, 2 and 1 give bold, medium and light. Every id must resolve to a TextView
		// in the activity's current layout, or the cast or setTypeface call fails.
		int i;

		for (i = 0; i < idsBold.length; i++) {
			TextView tv = ((TextView) activity.findViewById(idsBold[i]));
			tv.setTypeface(Font.getFont(activity,
					Font.BOLD));
		}
			
		for (i = 0; i < idsMedium.length; i++) {
			TextView tv = ((TextView) activity.findViewById(idsMedium[i]));
			tv.setTypeface(Font.getFont(activity,
					Font.MEDIUM));
		}
		
		for (i = 0; i < idsLight.length; i++) {
			TextView tv = ((TextView) activity.findViewById(idsLight[i]));
			tv.setTypeface(Font.getFont(activity,
					Font.LIGHT));
		}		
	}

	public static Intent createIntentFromTargetClass(Context context, int appWidgetId, Class<?> targetClass) {
		Intent intent = new Intent(context, targetClass);
					  
		// Add the extras
		intent = putMetadataInIntent(appWidgetId, intent);
		
		return intent;
	}
	
	public static Intent createIntentFromActionName(int appWidgetId, String actionName) {
		Intent intent = new Intent(actionName);
					  
		// Add the extras
		intent = putMetadataInIntent(appWidgetId, intent);
		
		return intent;
	}
	
	/**
	 * Changes the given intent in place and returns that same instance.
	 */
	private static Intent putMetadataInIntent(int appWidgetId, Intent intent) {
		// Add data to allow us to identify the widget the intent is for
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		// Data unique to the widget, so intents for different widgets
		// are not treated as equal
		intent.setData(Uri.withAppendedPath(Uri.parse("meterwidget://widget/id/"), String.valueOf(appWidgetId)));	
		
		return intent;
	}
	
	public static SharedPreferences getPreferencesForAppWidgetId(Context context, int appWidgetId) {
		SharedPreferences sp = context.getSharedPreferences(String.format(
				"jalrimex-meterwidget-preferences-%d", appWidgetId),
				Context.MODE_PRIVATE);
		return sp;
	}
	
	public static boolean isMinimumResolutionForFreezoneVideo(Activity activity) {
		boolean result = true;
		Display display = activity.getWindowManager().getDefaultDisplay();
		
		// True when the screen is larger than 480x360 in either orientation, with both sides
		// strictly greater. Example: 800x480 passes, 480x320 fails.
		if (display.getHeight() > 360 && display.getWidth() > 480
				|| display.getHeight() > 480 && display.getWidth() > 360) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	public static boolean isFreezoneVideoEnabled(Activity activity,
			SharedPreferences sp) {
		boolean result;
		// A stored user choice wins; otherwise the default follows the screen resolution.
		if (sp.contains("system_preferences_enable_freezone"))
			result = sp.getBoolean("system_preferences_enable_freezone",
					true);
		else
			result = MeterUtil.isMinimumResolutionForFreezoneVideo(activity);

		return result;
	}

	public static boolean isOpenInBrowserEnabled(Activity activity,
			SharedPreferences sp) {
		boolean result;
		// Defaults to enabled when the user has never set it.
		if (sp.contains("system_preferences_enable_open_in_browser"))
			result = sp.getBoolean(
					"system_preferences_enable_open_in_browser", true);
		else
			result = true;

		return result;
	}
	
	public static void setOpenInBrowser(SharedPreferences sp, boolean isOpenInBrowserEnabled) {
		log.debug("Enable open in browser is set to " + isOpenInBrowserEnabled);
		sp.edit().putBoolean("system_preferences_enable_open_in_browser", 
				isOpenInBrowserEnabled).commit();
	}

	public static void setOrientationLock(Activity activity, boolean isLockOrientationChecked) {
		
		if (!isLockOrientationChecked) {
			// Remove the lock
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			
			// Locks to the orientation the activity is in now. Other values, such as undefined,
			// leave the requested orientation unchanged.
			switch(activity.getResources().getConfiguration().orientation)
			{
				case Configuration.ORIENTATION_PORTRAIT:
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
			}
		}
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager connectivityManager;
		NetworkInfo networkInfo;
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		networkInfo = connectivityManager.getActiveNetworkInfo();
		// A network that is still connecting counts as online.
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	public static void hideSoftKeyboard(Activity activity, EditText editTextInstance) {
		 // Hides only while an EditText has focus, but takes the window token from
		 // editTextInstance rather than from the focused view.
		 if (activity.getCurrentFocus() != null && activity.getCurrentFocus() instanceof EditText){
		        InputMethodManager imm = (InputMethodManager)activity.getSystemService( Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(editTextInstance.getWindowToken(), 0);			
		 }
	}

	/**
	 * Every call uses request code 0 and the same component with no data, so all calls return one
	 * shared PendingIntent. FLAG_UPDATE_CURRENT replaces its REQUEST_TYPE extra, and an alarm set
	 * earlier delivers whichever request type was passed last.
	 */
	public static PendingIntent getOnAlarmReceiverPendingIntent(Context context, int request) {
		Intent intent = new Intent(context, OnAlarmReceiver.class); 
		
		intent.putExtra("REQUEST_TYPE", request);

		return PendingIntent.getBroadcast(context, 0, 
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
