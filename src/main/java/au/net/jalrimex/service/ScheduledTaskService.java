package au.net.jalrimex.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import au.net.jalrimex.MeterUtil;
import au.net.jalrimex.service.tasks.AlertChecker;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;
import java.util.Calendar;

/**
 * The task scheduler for periodic tasks required by the
 * Toolbox. So far this is only used for the Alert Checker
 * that is activated every 6 hours.
 *
 */
public class ScheduledTaskService extends WakefulIntentService {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTaskService.class);

    
    /**
     * REQUEST_GET_ALERT is used to identify the type of event
     * that caused the alarm.
     */
	public static final int REQUEST_GET_ALERT = 1;
    
	public ScheduledTaskService() {
		super("ScheduledTaskService");
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        log.debug("Service started: ScheduledTaskService ");
    }
	
	/**
     * A handler for all tasks that may be caused by broadcasts.
     * At the moment only an Alert Checker task is required.
     * Unknown requests cancel and set up the default alarms again.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
		log.debug("ScheduledTaskService: onHandleIntent() called.");
		
		Context context = getApplicationContext();
		
		// Stays -1 when the intent has no REQUEST_TYPE, which leads to the default branch.
		int RequestType = -1;
		
		final Bundle extras = intent.getExtras();
		
		if (extras != null) {
		    if (extras.containsKey("REQUEST_TYPE")) {
		        RequestType = extras.getInt("REQUEST_TYPE", -1);
		    }
		}
        
		switch(RequestType) {
		
		case REQUEST_GET_ALERT:
			log.debug("handling task service REQUEST_GET_ALERT");
			
			try {
				AlertChecker ac = new AlertChecker(context);
				ac.showAndUpdateAllAlertNotifications();
			} catch (IOException e) {
				log.error("AlertChecker error: " + e.getMessage());
				e.printStackTrace();
			}
			
			// Alarms are one-shot, so the next check depends on this call; it runs even after an
			// IOException. 6 * 60 * 60 * 1000 = 21,600,000 ms.
			setAlarm(context, 6 * 60 * 60 * 1000, REQUEST_GET_ALERT);
		
			break;
			
		default:			
			log.debug("handling unknown task service. Starting all default task services.");
			
			// Cancelling first leaves exactly one pending alert alarm.
			removeAllAlarms(context);
			setDefaultAlarms(context);
			
			break;
			
		}

        // Runs only after the task and the re-arming have finished.
        super.onHandleIntent(intent);
	}
	
	private void removeAllAlarms(Context context) {
		removeAlarm(context, REQUEST_GET_ALERT);
	}
	
	private void setDefaultAlarms(Context context) {
		// The first check fires 60,000 ms, one minute, after the defaults are set.
		setAlarm(context, 1 * 60 * 1000, REQUEST_GET_ALERT);
	}
	
	public void removeAlarm(Context context, int RequestId) {
        PendingIntent alarmIntent = 
        		MeterUtil.getOnAlarmReceiverPendingIntent(context, RequestId);
        AlarmManager alarms = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Cancels only a PendingIntent matching the one from setAlarm, so both must use the same
        // helper and request id.
        alarms.cancel(alarmIntent);
    }
    
    public void setAlarm(Context context, long msecDelay, int RequestId) {
        AlarmManager alarms = 
        		(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake a sleeping device; the alarm is delivered when it next wakes. Setting
        // again with a matching PendingIntent replaces the earlier alarm.
        alarms.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + msecDelay, 
        		MeterUtil.getOnAlarmReceiverPendingIntent(context, RequestId));
    }
}
