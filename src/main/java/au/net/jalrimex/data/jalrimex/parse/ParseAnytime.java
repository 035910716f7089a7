/*
 * Reads the quota and shaping flag from a node whose type name is anytime, stores them under
 * quota_anytime and is_shaped_anytime, and returns the same map. Nodes of any other type leave the
 * map unchanged.
 */
package au.net.jalrimex.data.jalrimex.parse;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParseAnytime implements IParseData {

	private static final Logger log = LoggerFactory.getLogger(ParseAnytime.class);

	@Override
	public Map<String, Object> extract(Node typeNode, String typeName, Map<String, Object> attributes) {
		if (typeName.equals("anytime")) {
			log.debug("Anytime detected");
			
			// This stays empty when there is no quota_allocation child, and the empty string is
			// then stored as the quota.
			String quota = "";
	    	
	    	NodeList typeData = typeNode.getChildNodes();
	    	for(int j = 0; j < typeData.getLength(); j++) {
	    		log.debug("Type data? "+typeData.item(j).getNodeName());
	    		
	    		if(typeData.item(j).getNodeName().equals("quota_allocation")) {
					log.debug("Type data? "+typeData.item(j).getNodeName()+" "+typeData.item(j).getFirstChild().getNodeValue());
					quota = typeData.item(j).getFirstChild().getNodeValue();
					// Only the first quota_allocation child is used. The second loop scans the
					// children again for is_shaped.
					break;
				}
			}
	    	
	    	boolean shaped = false;
	    	for(int j = 0; j < typeData.getLength(); j++) {
				if(typeData.item(j).getNodeName().equals("is_shaped")) {
					// Boolean.parseBoolean is true only for the text "true", ignoring case; any
					// other text gives false.
					shaped = Boolean.parseBoolean(typeData.item(j).getFirstChild().getNodeValue());
					break;
				}
			}

			attributes.put("quota_anytime", quota);
			// The flag is stored as a Boolean, while the quota is stored as a String.
			attributes.put("is_shaped_anytime", shaped);
		}
		
		return attributes;
	}
}
