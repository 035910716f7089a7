/*
 * Implements both JSON lookups by returning null for any endpoint.
 */
package au.net.jalrimex.data.freezone.datasource;

import java.io.IOException;

/**
 * Data source from local assets files
 *
 */
class DSAssets implements IDataSource {

    @Override
    public String getJSONData(String url) throws IOException {
        return null;
    }

    @Override
    public String getJSONData(String url, String endPoint) throws IOException {
        return null;
    }    
}
