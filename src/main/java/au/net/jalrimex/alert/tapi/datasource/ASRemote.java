/*
 * Fetches alert JSON from the toolbox server: the action and token are URL-encoded into a query on
 * a fixed base URL, and the reply is downloaded through Connection and returned as one string.
 */
package au.net.jalrimex.alert.tapi.datasource;

import au.net.jalrimex.MeterConstants;
import au.net.jalrimex.util.Connection;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Loads data from the TAPI server
 */
public class ASRemote implements IAlertSource {
	private static final Logger log = LoggerFactory
			.getLogger(ASRemote.class);

	/**
	 * Gets data from a given remote URL
	 * @param url
	 * @return
	 * @throws IOException
	 */
	private String getData(String url) throws IOException {
		String rawData = null;
		log.debug("Alert URL String: " + url);
		Connection conn = new Connection();
		rawData = conn.DownloadData(url);
		log.debug("Got data: " + rawData);
		return rawData;
	}

	@Override
	public String getJSONData(String action, String token) throws IOException {
		// The encoded action goes straight after the base URL, followed by &_TOKEN= and the
		// encoded token; encoding stops characters in either value from splitting the query, so an
		// action of "a b&c" becomes "a+b%26c".
		String urlString = MeterConstants.TOOLBOX_URL_LOCATION+
				URLEncoder.encode(action, "UTF-8")+"&_TOKEN="+URLEncoder.encode(token, "UTF-8");
		return getData(urlString);
	}
}
