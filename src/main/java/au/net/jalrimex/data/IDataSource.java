package au.net.jalrimex.data;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

/**
 * Interface to abstract the data source
 */
interface IDataSource {
	/**
	 * Loads data from a data source for the given widget
	 * 
	 * @param context
	 * @param appWidgetId
	 * @return
	 */
	public Map<String, Object> getData(Context context, int appWidgetId)
			throws IOException;
}
