package au.net.jalrimex.data;

import android.content.Context;

import au.net.jalrimex.data.jalrimex.ParseIINETXMLData;
import au.net.jalrimex.util.Properties;

import java.io.IOException;
import java.util.Map;

/**
 * Loads data from the remote servers (via HTTPS) using explicitly given
 * credentials
 */
public class DSRemoteExternal extends DSRemote {
	private String user = "";
	private String pass = "";

	/**
	 * 
	 * @param user
	 * @param password
	 */
	public DSRemoteExternal(String user, String password) {
		setUser(user);
		setPassword(password);
	}

	/**
	 * Gets data from the remote source
	 * 
	 * @return
	 * @throws IOException
	 */
	public Map<String, Object> getData() throws IOException {
		return getData(null, 0);
	}

	/**
	 * Gets data from the remote source
	 * 
	 * @param context
	 * @param appWidgetId
	 * @return
	 * @throws IOException
	 */
	@Override
	public Map<String, Object> getData(Context context, int appWidgetId)
			throws IOException {
		if (Properties.getProperties("useLocalAssets").equalsIgnoreCase("true")) {
			String rawData = new DSAssets().getRawData(context, user);
			ParseIINETXMLData parser = new ParseIINETXMLData();
			return parser.parseData(rawData);
		} else {
			return authenticate(user, pass);
		}
	}

	/**
	 * Sets username
	 * 
	 * @param user
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Sets password
	 * 
	 * @param pass
	 */
	public void setPassword(String pass) {
		this.pass = pass;
	}

}
