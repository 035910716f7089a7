/*
 * Supplies canned usage data for a widget. The username stored in that widget's preferences picks
 * a bundled XML sample, which is parsed by the same ParseIINETXMLData used for server replies, so
 * callers get a map built by the same parser as for live data. DataSource uses this class when
 * local assets or testing mode are on, and DSRemoteExternal calls getRawData directly.
 */
package au.net.jalrimex.data;

import android.content.Context;

import au.net.jalrimex.data.jalrimex.ParseIINETXMLData;
import au.net.jalrimex.util.FileLoadSave;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;
import java.util.Map;

/**
 * Loads data from local assets for testing purposes only
 */
class DSAssets implements IDataSource {
	private static final Logger log = LoggerFactory.getLogger(DSAssets.class);

	@Override
	public Map<String, Object> getData(Context context, int appWidgetId)
			throws IOException {
		log.debug("Serviced appWidgetId: " + appWidgetId);

		// Get the username from the widget's preferences
		String user = context.getSharedPreferences(
				String.format("jalrimex-meterwidget-preferences-%d", appWidgetId),
				Context.MODE_PRIVATE).getString("user", "");
		log.debug("Serviced Username: " + user);
		// A widget with no stored user reads as an empty name, which matches no test name and so
		// gets the failed-authentication sample.
		String rawData = getRawData(context, user);
		ParseIINETXMLData parser = new ParseIINETXMLData();
		try {
			return parser.parseData(rawData);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Gets the data from the assets (already in XML-friendly format) based on a
	 * given username
	 * 
	 * @param context
	 * @param user
	 * @return
	 */
	public String getRawData(Context context, String user) {
		String rawData = null;
		// Names are compared exactly and case-sensitively. "failtester" and any unlisted name,
		// including "", both load the failed-authentication file, so "MBB", for example, does not
		// load the mobile broadband sample.
		if (user.equals("bbsterm")) {
			rawData = FileLoadSave.readFile(context, "xml/samples/sampleDataBusiness.xml");
		} else if (user.equals("mbb")) {
			rawData = FileLoadSave.readFile(context, "xml/samples/sampleDataMobileBroadband.xml");
		} else if (user.equals("adsltester")) {
			rawData = FileLoadSave.readFile(context, "xml/samples/sampleDataADSL2+.xml");
		} else if (user.equals("nakedtester")) {
			rawData = FileLoadSave.readFile(context, "xml/samples/sampleDataNakedDSL.xml");
		} else if (user.equals("fibretester")) {
			rawData = FileLoadSave.readFile(context, "xml/samples/sampleDataFiberFTTH.xml");
		} else if (user.equals("netspacetestper1")) {
			rawData = FileLoadSave.readFile(context, "xml/samples/sampleDataDialupUnlimitedNetspace.xml");
		} else if (user.equals("failtester")) {
			rawData = FileLoadSave.readFile(context, "xml/authenticationFailed.xml");
		} else if (user.equals("broad")) {
			rawData = FileLoadSave.readFile(context, "xml/samples/sampleDataBusinessAnytime.xml");
		} else if (user.equals("usagetester")) {
			rawData = FileLoadSave.readFile(context, "xml/samples/sampleDataUsage.xml");
		} else if (user.equals("boq")) {
			rawData = FileLoadSave.readFile(context, "xml/samples/sampleDataBusinessOverQuota.xml");
		} else if (user.equals("i")) {
			rawData = FileLoadSave.readFile(context, "xml/samples/sampleDataTesterI.xml");
		} else if (user.equals("quirktester")) {
			rawData = FileLoadSave.readFile(context, "xml/samples/sampleDataQuirkTester.xml");
		} else {
			rawData = FileLoadSave.readFile(context, "xml/authenticationFailed.xml");
		}
		// Whatever FileLoadSave returns for the chosen path is passed on as it is.
		return rawData;
	}

}
