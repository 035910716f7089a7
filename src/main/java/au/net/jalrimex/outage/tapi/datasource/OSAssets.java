/*
 * Reads sample outage JSON from files packaged with the app and ignores the action and token
 * arguments. OutageSource picks this source when local assets or testing mode are switched on.
 */
package au.net.jalrimex.outage.tapi.datasource;

import android.content.Context;

import au.net.jalrimex.util.FileLoadSave;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;

class OSAssets implements IOutageSource
{
    private final static Logger log = LoggerFactory.getLogger(OSAssets.class);

	/**
	 * Used only by the two-argument lookup, to locate the sample file.
	 */
	private Context context = null;

	OSAssets(Context context)
	{
		this.context = context;
	}
	
	@Override
	public String getJSONData(String action, String token)
		throws IOException 
	{
		String localOutageListPath = "xml/samplesTAPIOutage/netstatus.json";
		log.debug("Reading outage list from "+localOutageListPath);
		return FileLoadSave.readFile(this.context, localOutageListPath);
	}
	
	@Override
	public String getJSONData(String action, String token, String service)
		throws IOException 
	{
		String localOutageListPath = "xml/samplesTAPIOutage/netstatus_single_service.json";
		log.debug("Reading outage list from "+localOutageListPath);
		return null;
	}
}
