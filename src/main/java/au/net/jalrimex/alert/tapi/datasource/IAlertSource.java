package au.net.jalrimex.alert.tapi.datasource;

import java.io.IOException;

/**
 * Interface to abstract the data source
 */

public interface IAlertSource {
	public String getJSONData(String action, String token) throws IOException;
}
