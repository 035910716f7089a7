/*
 * Fetches live usage data for a widget over HTTPS. The credentials stored in that widget's
 * preferences are URL-encoded into a login query on the volume API host, and the reply is
 * downloaded through Connection and parsed by ParseIINETXMLData into a map. DSRemoteExternal
 * reuses authenticate with credentials it holds itself.
 */
package au.net.jalrimex.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import au.net.jalrimex.data.jalrimex.ParseIINETXMLData;
import au.net.jalrimex.util.Connection;
import au.net.jalrimex.util.Properties;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Loads data from the remote servers (via HTTPS)
 */
class DSRemote implements IDataSource {
	/**
	 * Built once when the class loads, so the host comes from the volumeAPIAddress property as it
	 * stood then; the two placeholders are replaced on each call.
	 */
	private static final String httpsURL = "https://"
			+ Properties.getProperties("volumeAPIAddress")
			+ "/cgi-bin/new/volume_usage_xml.cgi?action=login&username=%USERNAME%&password=%PASSWORD%";

	private static final Logger log = LoggerFactory.getLogger(DSRemote.class);

	private String getRawData(String url) throws IOException {
		String rawData = null;

		try {
			Connection conn = new Connection();
			rawData = conn.DownloadDataSecure(url);
		}

		catch (IOException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
		log.debug("Got data: " + rawData);
		return rawData;

	}

	@Override
	public Map<String, Object> getData(Context context, int appWidgetId)
			throws IOException {
		SharedPreferences prefs = context.getSharedPreferences(
				String.format("jalrimex-meterwidget-preferences-%d", appWidgetId),
				Context.MODE_PRIVATE);
		// Missing credentials default to empty strings and are still sent.
		String user = prefs.getString("user", "");
		String pass = prefs.getString("pass", "");
		log.debug("Serviced Username: " + user);
		return authenticate(user, pass);
	}

	protected final Map<String, Object> authenticate(String user, String pass)
			throws UnsupportedEncodingException, IOException {

		Log.w("MeterWidget", "OLD XML API BEING USED");

		// Encoding keeps credential characters from altering the query: a password of "a&b c"
		// becomes "a%26b+c" before it replaces %PASSWORD%.
		String userEnc = URLEncoder.encode(user, "UTF-8");
		String passEnc = URLEncoder.encode(pass, "UTF-8");

		// Construct Valid URL
		String targetURL = httpsURL.replace("%USERNAME%", userEnc).replace(
				"%PASSWORD%", passEnc);
		String rawData;
		try {
			rawData = getRawData(targetURL);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
		ParseIINETXMLData parser = new ParseIINETXMLData();
		return parser.parseData(rawData);
	}

}
