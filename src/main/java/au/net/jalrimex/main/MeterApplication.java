package au.net.jalrimex.main;

import android.app.Application;
import android.content.Intent;

import au.net.jalrimex.R;
import au.net.jalrimex.service.ScheduledTaskService;
import au.net.jalrimex.util.Omniture;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.omniture.AppMeasurement;

import java.lang.reflect.Field;

/**
 * Owns one AppMeasurement instance, set up once in onCreate and reused by every trackOmniture
 * call, so values set in one call stay set for the next.
 */
public class MeterApplication extends Application {
	private static final Logger log = LoggerFactory.getLogger(MeterApplication.class);
    private AppMeasurement omniture;
    
    @Override
    public void onCreate()  {
        super.onCreate();
       
        initOmniture();
        // Without REQUEST_TYPE the service resets the alarms: the first alert check follows a minute later.
        startService(new Intent(this, ScheduledTaskService.class));
    }
    
    private void initOmniture() {

        omniture = new AppMeasurement(this);
        omniture.account    = getString(R.string.omniture_account);
        omniture.ssl        = true;
        omniture.currencyCode = getString(R.string.omniture_currency_code);
        omniture.debugTracking = false; // can be useful during debugging -- set to true to enable verbose log.
        omniture.trackingServer = getString(R.string.omniture_tracking_server);
        omniture.trackingServerSecure = getString(R.string.omniture_tracking_server_secure);

        // Turn on offline mode and limit the number of stored requests to the configured value
        omniture.trackOffline = true;
        omniture.offlineThrottleDelay = 0;
        // The limit comes from a string resource; a non-numeric value throws NumberFormatException
        // while the application is being created.
        omniture.offlineLimit = Integer.parseInt(getString(R.string.omniture_offline_limit));
        
        log.debug("Complete omniture initialization");
    }
    
    /**
     * Method to send tracking data for a single page by name. 
     * @param data page name, channel and properties to track
     */
	public void trackOmniture(Omniture data) {
		// A null page name or channel leaves the value from the previous call in place.
		if ( data.getPageName() != null )
	        omniture.pageName = data.getPageName();
        if ( data.getChannel() != null )
        	omniture.channel = data.getChannel();

		log.debug("Tracking omniture page:" + data.getPageName() + ", channel:" + data.getChannel() + ". Properties: ");
        String[] properties = data.getProperties();
        for (int i=0; i < properties.length; i++) {
        	try {
				// Properties map by position: element 0 goes to field prop1, element 1 to prop2,
				// and so on. A missing field is logged and skipped, and the remaining properties
				// are still set.
				Field propertyName = omniture.getClass().getField("prop" + (i+1));
        		propertyName.setAccessible(true);
        		propertyName.set(omniture, properties[i]);
        		log.debug("prop" + (i+1) + ": " + properties[i]);
        	} catch ( SecurityException se ) {
        		log.error("SecurityException in omniture tracking: ", se); 
        	} catch (Exception e) {
        		log.error("Exception in omniture tracking: ", e);
			}
        }
        omniture.track();
	}
}
