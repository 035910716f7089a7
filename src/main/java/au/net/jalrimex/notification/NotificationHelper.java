/*
 * Builds and posts a status-bar notification that opens a URL when tapped, or cancels it. Both
 * trigger methods and clearNotifications use one notification id, so each post replaces whatever
 * this helper showed before, and a clear removes it.
 */
package au.net.jalrimex.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import au.net.jalrimex.R;

public class NotificationHelper {
	/**
	 * Fixed id used by every notify and cancel call here; it is what makes a new notification
	 * replace the old one rather than stack beside it.
	 */
	private final int NOTIFY_ID = 9095;
	private Context mContext;
	private NotificationManager mNotificationManager;

	public NotificationHelper(Context context) {
		mContext = context; 
	    mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void clearNotifications(){
	    mNotificationManager.cancel(NOTIFY_ID);
	}
	
	public void trigger(CharSequence title, 
			CharSequence message, 
			String tickerText,
			String actionURL, 
			boolean persistent) {
		
		Intent notifyIntent = new Intent(android.content.Intent.ACTION_VIEW,
			    Uri.parse(actionURL));
		// Tapping opens actionURL through whatever activity handles ACTION_VIEW for that URI.
		// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent made the same
		// way, so the tap target is replaced along with the notification.
		PendingIntent intent = PendingIntent.getActivity(mContext, 0,
			    notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
		    .setContentText(message)
		    .setContentTitle(title)
		    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		// Auto-cancel removes the notification once it is tapped, while persistent marks it
		// ongoing so the user cannot swipe it away.
		mBuilder.setSmallIcon(R.drawable.icon)
		  .setAutoCancel(true)
		  .setTicker(tickerText)
		  .setOngoing(persistent)
		  .setContentIntent(intent)
		  .setWhen(System.currentTimeMillis())
		  .setDefaults(Notification.DEFAULT_ALL);
		
		Notification builtNotification = mBuilder.build();
		mNotificationManager.notify(NOTIFY_ID, builtNotification);
	}
	
	public void triggerMultiple(CharSequence title, 
			String[] detailedLines,
			String tickerText,
			String actionURL, 
			boolean persistent) {
		
		Intent notifyIntent = new Intent(android.content.Intent.ACTION_VIEW,
			    Uri.parse(actionURL));
		PendingIntent intent = PendingIntent.getActivity(mContext, 0,
			    notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
		    .setContentTitle(title)
		    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		mBuilder.setSmallIcon(R.drawable.icon)
		  .setAutoCancel(true)
		  .setTicker(tickerText)
		  .setOngoing(persistent)
		  .setContentIntent(intent)
		  .setWhen(System.currentTimeMillis())
		  .setDefaults(Notification.DEFAULT_ALL);
						
		// Sets a title for the Inbox style big view
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();	    
		// The ticker text doubles as the expanded view's title, while title stays the collapsed
		// title. Each entry of detailedLines becomes one inbox line, in array order.
		inboxStyle.setBigContentTitle(tickerText);
		
		// Moves events into the big view
		for (int i=0; i < detailedLines.length; i++) {
			inboxStyle.addLine(detailedLines[i]);
		}

		mBuilder.setStyle(inboxStyle);
		Notification builtNotification = mBuilder.build();
		mNotificationManager.notify(NOTIFY_ID, builtNotification);
	}
   
}
