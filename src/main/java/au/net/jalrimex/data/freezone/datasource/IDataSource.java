/*
 * Declares JSON lookups by endpoint, with an optional API path, that may throw IOException.
 */
package au.net.jalrimex.data.freezone.datasource;

import java.io.IOException;

public interface IDataSource {
    public String getJSONData(String endPoint) throws IOException;
    public String getJSONData(String endPoint, String apiPath) throws IOException;
}
