/*
 * Fetches outage JSON over the network. Each method builds a query URL from the action, the
 * session token and, for the second form, the service, with each part URL-encoded as UTF-8. Both
 * public methods share getData, which logs the URL with the token masked, downloads it through
 * Connection and then logs the raw response.
 */
package au.net.jalrimex.outage.tapi.datasource;

import au.net.jalrimex.MeterConstants;
import au.net.jalrimex.util.Connection;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Implements a data source for the outages module. 
 *
 */
public class OSRemote implements IOutageSource
{
    private final static Logger log = LoggerFactory.getLogger(OSRemote.class);
    
    /**
     * Returns whatever Connection.DownloadData yields for the full URL; an IOException is not
     * caught here and reaches the caller.
     */
    private String getData(String outageURL)
    	throws IOException
    {
		// Keep the session token out of the log
		log.debug("Outage URL String: " + outageURL.replaceAll("_TOKEN=[^&]*", "_TOKEN=***"));
        
        Connection conn = new Connection();
        String result = conn.DownloadData( outageURL );
        
        log.debug( "Got data: " + result );
        
        return result;
    }
    
	@Override
	public String getJSONData(String action, String token)
	throws IOException
	{
		// Encoding stops characters such as & or = in the action or token from splitting into
		// extra query parameters.
		String OutageString = MeterConstants.TOOLBOX_URL_LOCATION + URLEncoder.encode( action, "UTF-8" ) +
		                      "&_TOKEN=" + URLEncoder.encode( token, "UTF-8" );
		return getData(OutageString);
	}
	
	@Override
	public String getJSONData(String action, String token, String service)
	throws IOException
	{
		String OutageString = MeterConstants.TOOLBOX_URL_LOCATION + URLEncoder.encode( action, "UTF-8" ) +
		                      "&_TOKEN=" + URLEncoder.encode( token, "UTF-8" ) + "&_SERVICE=" + URLEncoder.encode( service, "UTF-8" );
		return getData(OutageString);
	}
}
