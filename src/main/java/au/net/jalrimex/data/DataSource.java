package au.net.jalrimex.data;

import android.content.Context;
import android.content.SharedPreferences;

import au.net.jalrimex.util.Properties;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;
import java.util.Map;

/**
 * Facade for the meter data source itself to various sources, such as Assets
 * (local) or Remote (remote servers)
 */
public class DataSource {

	private static final Logger log = LoggerFactory
			.getLogger(DataSource.class);

	/**
	 * Synchronously retrieves data from the data source and returns it as a
	 * Map. Autoselects the most appropriate data source.
	 * 
	 * @param context
	 * @param appWidgetId
	 * @return
	 * @throws IOException
	 */
	public static synchronized Map<String, Object> getData(Context context,
			int appWidgetId) throws IOException {
		boolean useLocal = false;

		// Assets
		if (Properties.getProperties("useLocalAssets").equalsIgnoreCase("true")) {
			useLocal = true;
		}

		SharedPreferences sp = context.getSharedPreferences(
				String.format("jalrimex-meterwidget-preferences-%d", 0),
				Context.MODE_PRIVATE);

		// See if we're in testing mode
		if (sp.contains("testing_mode")) {
			if (sp.getBoolean("testing_mode", false)) {
				useLocal = true;
			}
		}

		IDataSource dataSource = null;

		if (useLocal) {
			dataSource = new DSAssets();
		} else {
			dataSource = new DSRemote();
		}

		try {
			return dataSource.getData(context, appWidgetId);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}

}
