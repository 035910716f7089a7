/*
 * Handles nodes typed peak or offpeak. It reads the quota_allocation and is_shaped children in one
 * pass and stores them under keys for that period, then returns the same map. Nodes of any other
 * type pass through unchanged.
 */
package au.net.jalrimex.data.jalrimex.parse;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParsePeakOffPeak implements IParseData {
	
	private static final Logger log = LoggerFactory.getLogger(ParsePeakOffPeak.class);
	
	@Override
	public Map<String, Object> extract(Node typeNode, String typeName, Map<String, Object> attributes) {
        if(typeName.equals("offpeak") || typeName.equals("peak"))
        {
        	log.debug("Offpeak or peak detected");
        	
        	String quota = "";
	    	// These defaults stay when a child is missing: an empty quota and not shaped.
	    	boolean shaped = false;
	    	
	    	NodeList typeData = typeNode.getChildNodes();
	    	// The loop does not stop at a match, so a later duplicate child overwrites an earlier
	    	// one.
	    	for(int j = 0; j < typeData.getLength(); j++)
	    	{
	    		log.debug("Type data? "+typeData.item(j).getNodeName());
	    		   		
	    		if(typeData.item(j).getNodeName().equals("quota_allocation"))
				{
					log.debug("Type data? "+typeData.item(j).getNodeName()+" "+typeData.item(j).getFirstChild().getNodeValue());
					quota = typeData.item(j).getFirstChild().getNodeValue();
				}
	    		else if(typeData.item(j).getNodeName().equals("is_shaped"))
				{
					shaped = Boolean.parseBoolean(typeData.item(j).getFirstChild().getNodeValue());
				}
			}
	    	
	    	// The type name picks the key pair: peak writes quota_peak and is_shaped_peak, and
	    	// offpeak writes quota_offpeak and is_shaped_offpeak.
	    	if(typeName.equals("peak"))
	    	{
		    	attributes.put("quota_peak", quota);
				attributes.put("is_shaped_peak", shaped);
				log.debug("Peak data inserted: "+quota+" - shaped?"+shaped);
	    	}
	    	else if(typeName.equals("offpeak"))
	    	{
		    	attributes.put("quota_offpeak", quota);
				attributes.put("is_shaped_offpeak", shaped);
				log.debug("Off-Peak data inserted: "+quota+" - shaped?"+shaped);
	    	}
        }

		return attributes;
	}
}
