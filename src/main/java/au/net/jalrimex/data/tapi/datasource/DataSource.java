package au.net.jalrimex.data.tapi.datasource;

import android.content.Context;

import au.net.jalrimex.MeterConstants;
import au.net.jalrimex.util.Connection;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Fetches the account API's JSON replies (service list and service detail) from
 * MeterConstants.TOOLBOX_URL_LOCATION. Any network failure is rethrown as
 * IOException("Connection error"), the message the callers turn into their connection alert.
 */
public class DataSource {

	private static final Logger log = LoggerFactory.getLogger(DataSource.class);

	public DataSource(Context context) {
	}

	/**
	 * Logs in with a user name and password.
	 * 
	 * @return the service list reply, with the new token
	 */
	public String getJSONData(String userName, String password) throws IOException {
		return getData(MeterConstants.TOOLBOX_URL_USERNAME + encode(userName)
				+ MeterConstants.TOOLBOX_URL_PARAM_SEPARATOR
				+ MeterConstants.TOOLBOX_URL_PASSWORD + encode(password));
	}

	/**
	 * @return the service list reply for the token's account
	 */
	public String getJSONData(String token) throws IOException {
		return getData(MeterConstants.TOOLBOX_URL_TOKEN + encode(token));
	}

	/**
	 * Runs an action (such as "Usage") on one service of the token's account.
	 */
	public String getJSONData(String action, String token, String serviceToken)
			throws IOException {
		return getData(encode(action) + MeterConstants.TOOLBOX_URL_PARAM_SEPARATOR
				+ MeterConstants.TOOLBOX_URL_TOKEN + encode(token)
				+ MeterConstants.TOOLBOX_URL_PARAM_SEPARATOR
				+ MeterConstants.TOOLBOX_URL_SERVICE_TOKEN + encode(serviceToken));
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	private String getData(String query) throws IOException {
		try {
			return new Connection().DownloadData(MeterConstants.TOOLBOX_URL_LOCATION + query);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new IOException("Connection error");
		}
	}
}
