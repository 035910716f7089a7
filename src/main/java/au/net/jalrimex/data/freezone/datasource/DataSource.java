/*
 * Picks a concrete data source on every call from the useLocalAssets property. The asset source is
 * used when the property equals true, ignoring case, and the remote one otherwise. IOExceptions
 * are logged with their message and rethrown unchanged to the caller.
 */
package au.net.jalrimex.data.freezone.datasource;

import au.net.jalrimex.util.Properties;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;

/**
 * Freezone data source
 * 
 */
public class DataSource implements IDataSource {
    private static final Logger log = LoggerFactory.getLogger(DataSource.class);

    @Override
    public String getJSONData(String endPoint) throws IOException {
        try {
            // A null API path makes the two-argument form call the chosen source's single-argument
            // lookup.
            return getJSONData(endPoint, null);
        }
        catch (IOException e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public String getJSONData(String endPoint, String apiPath) throws IOException {
        IDataSource dataSource;
        
        if (Properties.getProperties("useLocalAssets").equalsIgnoreCase("true")) {
            dataSource = new DSAssets();
        }
        else {
            dataSource = new DSRemote();            
        }
        
        try {
            // A null apiPath selects the source's default path; any other value is passed through.
            return (apiPath == null) ? dataSource.getJSONData(endPoint) : dataSource.getJSONData(endPoint, apiPath);
        }
        catch (IOException e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }
}
