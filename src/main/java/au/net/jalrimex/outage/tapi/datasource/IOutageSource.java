/*
 * Fetches outage data as a raw JSON string, either for all services or for one given service.
 */
package au.net.jalrimex.outage.tapi.datasource;

import java.io.IOException;

public interface IOutageSource 
{
	public String getJSONData(String action, String token) throws IOException;
	public String getJSONData(String action, String token, String service) throws IOException;
}
