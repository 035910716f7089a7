/*
 * Writes the billing reset line and the service name into the widget's credentials frame, and
 * hides the service mode frame. The reset line uses the stored days remaining and anniversary when
 * an "anniversary" key exists, and a not-available text otherwise. The service line puts a label
 * in front of the stored pk_v value.
 */
package au.net.jalrimex.render.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import au.net.jalrimex.R;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

public class RenderResetDate extends IWidgetRenderer {

	private static final Logger log = LoggerFactory.getLogger(RenderResetDate.class);

	
	@Override
	protected void render(Context context, RemoteViews remoteView, int appWidgetId) {
		remoteView.setViewVisibility(R.id.frameDisplayServiceMode, View.GONE);

		SharedPreferences prefs = getSharedPreferences(context, appWidgetId);
		String resetDate;
		String daysRemaining;

		remoteView.setViewVisibility(R.id.frameDisplayCredentials, View.VISIBLE);

		// Only the anniversary key is checked, so if days_remaining is missing the line still
		// shows 0 days.
		if ( prefs.contains("anniversary") ) {
			daysRemaining = prefs.getString("days_remaining", "0");
			resetDate = prefs.getString("anniversary", "");
			remoteView.setTextViewText(R.id.widgetResetDate, 
					context.getText(R.string.label_reset_date_text) + " "  +
					daysRemaining + " " + context.getText(R.string.label_reset_date_text_days) +
					" (" + resetDate + ")");
		} else {
			remoteView.setTextViewText(R.id.widgetResetDate, context.getText(R.string.label_reset_date_text).toString() + " " + context.getText(R.string.not_available).toString());
		}

		// Defaults to "0" when no value is stored.
		String userNameValue = prefs.getString("pk_v", "0");
		log.debug("Rendering username: "+ userNameValue);

		String user = context.getString(R.string.label_service) + " " + userNameValue; 
		remoteView.setTextViewText(R.id.widgetUserNameValue, user);
		
	}

}
