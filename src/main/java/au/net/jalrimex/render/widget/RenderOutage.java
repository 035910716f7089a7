/*
 * Shows or hides the widget's outage icon, based on the outage data that OutageManager keeps for
 * this widget id. It leaves every other view alone, so it can run alongside a mode renderer
 * through the two-renderer render in IWidgetRenderer.
 */
package au.net.jalrimex.render.widget;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import au.net.jalrimex.R;
import au.net.jalrimex.outage.OutageManager;
import au.net.jalrimex.outage.tapi.parse.ServiceOutage;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.ArrayList;

public class RenderOutage extends IWidgetRenderer {

	private static final Logger log = LoggerFactory.getLogger(RenderOutage.class);

	@Override
	protected void render(Context context, RemoteViews remoteView,
			int appWidgetId) {
		//retrieve last known values and render them.
		ArrayList<ServiceOutage> outage = OutageManager.getOutageData(context, appWidgetId, false);
   	    
		log.debug("Got outage. Rendering...");

   	    // The icon needs both the notification setting turned on and a non-empty list. The null
   	    // check comes before size(), so a null list falls through to the else branch.
   	    if ( OutageManager.isOutageNotificationEnabled(context, appWidgetId) 
   	    		&& outage != null 
   	    		&& outage.size() > 0 ) {
   	    	remoteView.setViewVisibility(R.id.widgetOutageNotificationIcon, View.VISIBLE);
   	    	log.debug("Outage found. Showing in widget.");   	    	
   	    } else {
   	    	remoteView.setViewVisibility(R.id.widgetOutageNotificationIcon, View.GONE);
   	    	log.debug("Outage not found.");   	    	
   	    }
        
	}
}
