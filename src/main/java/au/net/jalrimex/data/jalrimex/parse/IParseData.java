/*
 * Defines one parser that reads a typed XML node into the shared attribute map.
 */
package au.net.jalrimex.data.jalrimex.parse;

import java.util.Map;

import org.w3c.dom.Node;

public interface IParseData {
	public Map<String, Object> extract(Node node, String nodeName, Map<String, Object> attributes);
}
