/*
 * Parses a JSON response into ServiceOutage objects that hold their OutageEvents. The constructor
 * parses the text once. getOutages first calls isSuccessful, which checks the success flag and
 * records any error text, then walks response.outage_list, keeping only outages, events and
 * locations that are present. getErrorMessage is filled only as a side effect of those calls.
 */
package au.net.jalrimex.outage.tapi.parse;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseOutageList
{
    private final static Logger log = LoggerFactory.getLogger(ParseOutageList.class);

	private JSONObject jsonObject;
	private String errorMessage = null;
	
	public ParseOutageList(String rawJSON)
		throws JSONException
	{
		try {
			// Malformed text is logged and rethrown, so no object is created for input that cannot
			// be parsed.
			this.jsonObject = new JSONObject(rawJSON);
		} catch (JSONException je) {
			log.error(je.getMessage(), je);
			throw je;
		}
	}
	
	public ArrayList<ServiceOutage> getOutages()
	{
		ArrayList<ServiceOutage> list = new ArrayList<ServiceOutage>();
		
		// A failed response yields an empty list rather than an exception; the error text is then
		// available from getErrorMessage.
		boolean successful = this.isSuccessful();
		
		try
		{
			if (successful)
			{
				// Navigate to outage list in jsonObject
		        JSONObject response = this.jsonObject.getJSONObject("response");
		        JSONArray outageList = response.getJSONArray("outage_list");
		        
		        // Iterate outages
		        for (int i = 0; i < outageList.length(); i++) 
		        {
		        	JSONObject thisOutage = outageList.getJSONObject(i);
		        	JSONArray events = thisOutage.getJSONArray("events");
		        	
		        	// Outages with no events are dropped before their location fields are read.
		        	if (events.length() == 0) 
		        		continue;
		        	
		        	JSONObject location = thisOutage.getJSONObject("outage_location");
		        	String outageState = location.getString("state");
		        	String outageLocality = location.getString("locality");
		        	String pkV = thisOutage.getString("pk_v");
		        	String sToken = thisOutage.getString("s_token");
		        	
		        	ServiceOutage serviceOutage = new ServiceOutage(pkV, sToken);
		        	serviceOutage.setState(outageState);
		        	serviceOutage.setLocality(outageLocality);
		        	
			        for (int j = 0; j < events.length(); j++)
			        {
			        	JSONObject thisEvent = events.getJSONObject(j);
			        	
			        	String faultId = thisEvent.getString("faultid");
			        	String eventType = thisEvent.getString("eventtype");
			        	String service = thisEvent.getString("service");
			        	// A missing level or status defaults to an empty string, while missing
			        	// times stay null so that OutageEvent leaves them unset.
			        	String level = "";
			        	
			        	if (thisEvent.has("level"))
			        		level = thisEvent.getString("level");
			        	
			        	String status = "";
			        	
			        	if (thisEvent.has(("status")))
			        		status = thisEvent.getString("status");
			        	
			        	String startTime = null; 
			        	String endTime = null;
			        	
			        	if (thisEvent.has(("starttime")))
			        		startTime = thisEvent.getString("starttime");
			        	
			        	if (thisEvent.has(("endtime")))
			        		endTime = thisEvent.getString("endtime");
			        	
			        	JSONArray locations = thisEvent.getJSONArray("locations");
			        	
			        	// An event with no locations is skipped; if every event is skipped, the
			        	// outage is dropped at the size check below.
			        	if (locations.length() == 0)
			        		continue;
			        	
			        	OutageEvent outageEvent = new OutageEvent();
			        	// faultid arrives as text, so a non-numeric value throws
			        	// NumberFormatException, which the general handler below catches.
			        	outageEvent.setFaultId( Long.parseLong(faultId) );
			        	outageEvent.setEventType( eventType );
			        	outageEvent.setService( service );
			        	outageEvent.setLevel( level );
			        	outageEvent.setStatus( status );
			        	outageEvent.setStartTime( startTime );
			        	outageEvent.setEndTime( endTime );
			        	
			        	for (int k = 0; k < locations.length(); k++)
			        	{
			        		outageEvent.addLocation(locations.getString(k));
			        	}

			        	serviceOutage.addEvent(outageEvent);
			        }
			        
			        if (serviceOutage.getEvents().size() != 0)
			        	list.add(serviceOutage);
		        }			        
			}
		} catch (JSONException je) {
			// Any error stops the whole walk. Outages already added are kept, but the failing
			// outage and all later ones are lost.
			log.error(je.getMessage(), je);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return list;
	}
	
	public boolean isSuccessful()
	{
		boolean result = false;
    	
    	try {
			// A missing success key, or a failed response with no error key, throws JSONException;
			// it is logged, the result stays false and errorMessage stays null.
			if (this.jsonObject.getInt("success") == 1) {
		 		result = true;
			    log.trace( "Successfully obtained data" );
			} else {
				errorMessage = jsonObject.getString("error");
				log.error( errorMessage );			
			}
		} catch (JSONException e) {
			log.error( e.getMessage(), e );
		}
    	
    	return result;
	}
	
	public String getErrorMessage()
	{
		return this.errorMessage;
	}
}
