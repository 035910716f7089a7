/*
 * Builds a content-server URL from the base constant, an optional API path and an endpoint. It
 * downloads that URL through Connection and returns the response body as a string, logging both
 * the URL and the data.
 */
package au.net.jalrimex.data.freezone.datasource;

import au.net.jalrimex.MeterConstants;
import au.net.jalrimex.util.Connection;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;

/**
 * Data source from remote content interface
 * 
 */
class DSRemote implements IDataSource {
    private static final Logger log = LoggerFactory.getLogger(DSRemote.class);

    @Override
    public String getJSONData(String endPoint) throws IOException {
        // Without an API path the browse path is used, so endPoint /music gives the base URL
        // followed by /async/content/browse/music.
        String url = MeterConstants.FREEZONE_CONTENT_URL + "/async/content/browse" + endPoint;
        return getData(url);
    }

    @Override
    public String getJSONData(String endPoint, String apiPath) throws IOException {        
        // The API path goes before the endpoint, so apiPath /a and endPoint /b give the base URL
        // followed by /a/b.
        String url = MeterConstants.FREEZONE_CONTENT_URL + apiPath + endPoint;
        return getData(url);
    }
    
    private String getData(String url) throws IOException {
        log.debug("URLString: " + url);
        Connection conn = new Connection();
        String data = conn.DownloadData(url);
        log.debug("Got data: " + data);
        return data;
    }
}
