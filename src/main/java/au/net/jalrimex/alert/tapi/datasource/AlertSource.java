package au.net.jalrimex.alert.tapi.datasource;

import android.content.Context;
import android.content.SharedPreferences;

import au.net.jalrimex.util.Properties;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;

/**
 * Selects the alert data source (local assets or remote server)
 */

public class AlertSource implements IAlertSource {
	private static final Logger log = LoggerFactory.getLogger(AlertSource.class);
	private Context context = null;
	
	/**
	 * Return an object that can attempt to retrieve alert data
	 */
	public AlertSource(Context context) {
		this.context = context;
	}

	/**
	 * Returns an implementation of the IAlertSource interface
	 * @return
	 */
	private IAlertSource getDataSource() {
		boolean useLocal = false;
		
		//Assets
		if (Properties.getProperties("useLocalAlertAssets").equalsIgnoreCase("true")) {
			useLocal = true;
		}
		
		
		SharedPreferences sp = context.getSharedPreferences(
				String.format("jalrimex-meterwidget-preferences-%d", 0),
				Context.MODE_PRIVATE);
		
		//See if we're in testing mode
		if (sp.contains("testing_mode")) {
			if (sp.getBoolean("testing_mode", false)) {
				useLocal = true;
			}
		}
		
		IAlertSource alertSource = null;
		
		if (useLocal) {
			alertSource = new ASAssets(context);
		}
		else {
			alertSource = new ASRemote();
		}

		return alertSource;
	}

	@Override
	public String getJSONData(String action, String token) throws IOException {
		IAlertSource alertSource = getDataSource();
		try {
			return alertSource.getJSONData(action, token);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}

}
