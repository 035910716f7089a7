package au.net.jalrimex;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

public class MeterWidget extends AppWidgetProvider {
	
	private static Logger log = LoggerFactory.getLogger(MeterWidget.class);
	boolean doMakeActive = false;

	
	/**
	 * Description: Initialisation of the first instance the widget is added. 
	 * Android will call onUpdate anyway.
	 */

	@Override
	public void onEnabled(Context context){
		log.debug("onEnabled()");
		
		super.onEnabled(context);
		//Do initialisation
		MeterUtil.clearIdsFromMasterSharedPreferences(context);
	}
	
	/**
	 * Description: Called when the widgets need to be updated. Resets the per-widget
	 * flags and either starts the meter service for widgets with saved credentials
	 * or shows the login notice.
	 */
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        log.debug("onUpdate(): ");
        
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            log.debug("Updating preferences for appWidgetId: " + appWidgetId);
            // Get the shared preferences for this widget
            SharedPreferences pref = context.getSharedPreferences(
            		String.format("jalrimex-meterwidget-preferences-%d", appWidgetId), Context.MODE_PRIVATE);
        	
        	//Clear the flag recording a previous successful logon
            SharedPreferences.Editor prefEditor = pref.edit();
        	prefEditor.remove("hasLoggedOn");
        	//Clear the posted flag for each onUpdate refresh
        	prefEditor.remove("hasPosted");
        	prefEditor.commit();
            
    		// Create the remote object to manipulate the widget
            //Create a new remoteViews object
            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget);
            
            //Put this id into the master list of ids
            MeterUtil.putNewIdInMasterSharedPreferences(context, appWidgetId);
            
            //Does this widget have user prefs
            if(pref.contains("user") 
            		&& pref.contains("pass") 
            		&& !pref.getString("user", "").equals("")
            		&& !pref.getString("pass","").equals("")){

                PendingIntent updatepending = makeControlPendingIntentService(context, appWidgetId);
                try {
                	updatepending.send();
                } catch (PendingIntent.CanceledException e) {
                	log.error(e.getMessage(), e);
                }
            		
            }else
            {
            	//No saved credentials, display the login notice
            	Log.i("Acme Widget" , "Please Log In. Saved username: " 
            			+ pref.getString("user", "") 
            			+ "widgetId: " + appWidgetId );
            	MeterUtil.resetWidget(remoteView);
            	remoteView.setTextViewText(R.id.widgetNotice, context.getText(R.string.login));
            }
            
            //Update the display state
            updateDisplayState(context, remoteView, appWidgetId);
        }
        log.debug("Calling onUpdate() on super class.");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * Description: Delete remaining widget settings.
	 * Called when a widget is pulled off the screen.
	 */
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds){
		log.debug("onDelete()");

		//Remove the resources associated with each appWidgetId
		for (int appWidgetId: appWidgetIds){
			//Send a broadcast intent to stop timer
            Intent broadcastStopTimer = new Intent("au.net.jalrimex.STOP_TIMER");
            broadcastStopTimer.putExtra("appWidgetId", appWidgetId);
            //Use a custom URI scheme to specify this instance's information
            broadcastStopTimer.setData(Uri.withAppendedPath(Uri.parse("meterwidget://widget/id/"),
            		String.valueOf(appWidgetId)));
			context.sendBroadcast(broadcastStopTimer);
			
			// Delete specific widget preferences
			deleteSharedPreferencesForId(context, appWidgetId);
			
			//Remove the corresponding id entry in the master shared preferences
			MeterUtil.removeIdFromMasterSharedPreferences(context, appWidgetId);
		}

		super.onDeleted(context, appWidgetIds);
	}
	
	
	
	public void updateDisplayState(Context context, RemoteViews remoteView, int appWidgetId) {
		//Set the pending intent in order to start accounts list
		MeterUtil.setWidgetPendingIntent(remoteView, appWidgetId, context, AccountsList.class); 
        log.debug("Updating widget display state for widgetId: " + appWidgetId);
        // Push update for this widget to the home screen
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteView);
	}
	
	private void deleteSharedPreferencesForId(Context context, int appWidgetId){
		SharedPreferences config = context.getSharedPreferences(
				String.format("jalrimex-meterwidget-preferences-%d", appWidgetId), Context.MODE_PRIVATE);
		//Delete user related sharedpreferences for the corresponding widget, etc
		SharedPreferences.Editor edit = config.edit();
		edit.clear();
		edit.commit();
		Log.i("Acme Meter", "Deleted shared preferences for widgetID: " + appWidgetId);
	}
	
    public static PendingIntent makeControlPendingIntentService(Context context, int appWidgetId){
    	Log.i("Acme Meter", "makeControlPendingIntentService"); 
    	Intent active = new Intent(context, MeterService.class);
    	//Pass the appWidgetId to the PendingIntent so MeterService knows which widget to update
    	active.putExtra("appWidgetId" , appWidgetId);
    	
    			
		Uri data = Uri.withAppendedPath(Uri.parse("meterwidget://widget/id/" + appWidgetId),
				String.valueOf(appWidgetId));
		active.setData(data);
		//flag_update_current keeps an existing pending intent and replaces its extras
	    return PendingIntent.getService(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
    }


}
