/*
 * Reads one bundled alert JSON asset in place of a server reply and ignores the action and token
 * it is given; AlertSource picks it when local alert assets or testing mode are enabled.
 */
package au.net.jalrimex.alert.tapi.datasource;

import android.content.Context;

import au.net.jalrimex.util.FileLoadSave;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;

/**
 * Loads data from local assets for testing purposes only
 */

public class ASAssets implements IAlertSource {
	private static final Logger log = LoggerFactory.getLogger(ASAssets.class);
	private Context context = null;
	
	ASAssets(Context context){
		this.context = context;
	}
	@Override
	public String getJSONData(String action, String token) throws IOException {
		String localAlertListPath = "xml/samplesTAPIAlert/alert.json";
		log.debug("Reading alert list from "+localAlertListPath);
		// The asset path is fixed, so every action gets the same sample alert list.
		return FileLoadSave.readFile(context, localAlertListPath);
		
	}
}
