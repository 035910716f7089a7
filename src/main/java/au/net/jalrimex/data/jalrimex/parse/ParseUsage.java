/*
 * Recognises a node typed usage and only logs it. The map is returned unchanged for every type, so
 * this parser adds no attributes.
 */
package au.net.jalrimex.data.jalrimex.parse;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.Map;

import org.w3c.dom.Node;

public class ParseUsage implements IParseData {
	
	private static final Logger log = LoggerFactory.getLogger(ParseUsage.class);
	
	@Override
	public Map<String, Object> extract(Node typeNode, String typeName, Map<String, Object> attributes) {
        if(typeName.equals("usage"))
        {
        	log.debug("Usage detected");
        }
		
		return attributes;
	}
}
