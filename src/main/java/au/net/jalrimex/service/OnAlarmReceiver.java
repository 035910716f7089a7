/*
 * Turns an alarm broadcast into a start of ScheduledTaskService, first taking
 * WakefulIntentService's static lock and copying the broadcast's extras so the request type
 * reaches the service.
 */
package au.net.jalrimex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// passes the job to the scheduled task service
		WakefulIntentService.acquireStaticLock(context);
		
		final Intent newScheduledIntent = new Intent(context, ScheduledTaskService.class);
		newScheduledIntent.putExtras(intent.getExtras());
		
		context.startService(newScheduledIntent);
	}

}
