/*
 * Checks account credentials by fetching the account's parsed usage data with DSRemoteExternal and
 * accepting them only if the data carries a known plan type. Fetch failures are logged and
 * rethrown, while unusable data yields false.
 */
package au.net.jalrimex.data;

import au.net.jalrimex.data.jalrimex.ParseConstants;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;
import java.util.Map;

/**
 * External authentication utility - authenticates using
 * traditional account credentials
 */
public class AuthenticateUtil {
	
	private static final Logger log = LoggerFactory
			.getLogger(AuthenticateUtil.class);
	
	/**
	 * Authenticates account credentials against the meter API
	 * @param user
	 * @param password
	 * @return
	 * @throws IOException
	 */
	public static boolean authenticate(String user, String password) throws IOException{
		DSRemoteExternal external = new DSRemoteExternal(user, password);
		
		try{
			Map<String, Object> data = external.getData();
			// A completed download is not enough on its own; the result depends on what the parsed
			// reply contains.
			return verify(data);
		}
		catch(IOException e){
			log.error(e.getMessage(), e);
			throw e;
		}
	}
	
	/**
	 * Returns true only when data is non-null, has a non-null "type" entry, and that entry's text
	 * parses to PLAN_PEAKDATA, PLAN_ANYTIME or PLAN_USAGE; the null, missing and unknown-type
	 * cases log the reason and return false.
	 */
	public static boolean verify(Map<String, Object> data){
		boolean valid = false;
		
		if (data == null) {
			log.error("Data is null");
		}
		else if (!(data.containsKey("type") && (data.get("type")!=null))){			
			log.error("Parsed data does not contain key named: type or no such key in data");
		}
		else {
			//Get account type for easy reading
			int acctType = Integer.parseInt(data.get("type").toString());
			if ((acctType == ParseConstants.PLAN_PEAKDATA) || (acctType == ParseConstants.PLAN_ANYTIME) || (acctType == ParseConstants.PLAN_USAGE)) {
				valid = true;				
			} 
			else {
				log.error("Account type embodied in parsed data is unknown: "+acctType);
			}
		}
		
		return valid;
		
	}

}
