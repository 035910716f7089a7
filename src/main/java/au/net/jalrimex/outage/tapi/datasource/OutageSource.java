/*
 * Chooses between bundled sample files and the remote server on every call, then delegates the
 * request to that source. Any IOException is logged and then rethrown. Because the choice is made
 * again for each request, changing the property or the testing preference takes effect on the next
 * fetch without recreating this object.
 */
package au.net.jalrimex.outage.tapi.datasource;

import android.content.Context;
import android.content.SharedPreferences;

import au.net.jalrimex.util.Properties;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;

public class OutageSource implements IOutageSource 
{
    private final static Logger log = LoggerFactory.getLogger(OutageSource.class);	
	
	private Context context = null;
	
	public OutageSource(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Local files are used if the useLocalOutageAssets property equals "true" in any letter case,
	 * or if the testing_mode preference is true; otherwise a new remote source is built.
	 */
	private IOutageSource getDataSource()
	{
		boolean useLocal = false;

		if (Properties.getProperties("useLocalOutageAssets").equalsIgnoreCase("true")) {
			useLocal = true;
		}
		
		// The format produces the file name "jalrimex-meterwidget-preferences-0".
		SharedPreferences sp = this.context.getSharedPreferences(
				String.format("jalrimex-meterwidget-preferences-%d", 0),
				Context.MODE_PRIVATE);
            		
		if ((sp.contains("testing_mode")) &&
                    (sp.getBoolean("testing_mode", false))) {
			useLocal = true;
		}
		
		IOutageSource faultSource; 
		if (useLocal) {
			faultSource = new OSAssets(this.context);
		} else {
			faultSource = new OSRemote();
		}
		
		return faultSource;
	}	

	@Override
	public String getJSONData(String action, String token) 
		throws IOException
	{
		IOutageSource faultSource = getDataSource();
		
		try {
			return faultSource.getJSONData(action, token);
		} catch (IOException ioe) {
			// The exception is logged and then rethrown unchanged, so callers still see the
			// failure.
			log.error(ioe.getMessage(), ioe);
			throw ioe;
		}
	}
	
	@Override
	public String getJSONData(String action, String token, String service) 
		throws IOException
	{
		IOutageSource faultSource = getDataSource();
		
		try {
			return faultSource.getJSONData(action, token, service);
		} catch (IOException ioe) {
			log.error(ioe.getMessage(), ioe);
			throw ioe;
		}
	}
}
