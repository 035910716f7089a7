/*
 * Turns an XML usage feed into a flat map of strings plus an int plan code. parseData(String)
 * builds a DOM, takes the plan from the first type element with a recognised classification, and
 * stores it. It then hands off to parseData(int), which records each type element's usage, passes
 * the element to a plan-specific IParseData, and finally reads the plan name, quota-reset values
 * and connection details. The document and map are held in fields that every helper reads and
 * writes, so parseData(int) depends on parseData(String) having set them.
 */
package au.net.jalrimex.data.jalrimex;

import au.net.jalrimex.data.jalrimex.parse.IParseData;
import au.net.jalrimex.data.jalrimex.parse.ParseAnytime;
import au.net.jalrimex.data.jalrimex.parse.ParsePeakOffPeak;
import au.net.jalrimex.data.jalrimex.parse.ParseUsage;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParseIINETXMLData {

	private static final Logger log = LoggerFactory
			.getLogger(ParseIINETXMLData.class);
	/**
	 * Set by each parseData(String) call and read by every helper; null until then.
	 */
	private Document dom = null;
	private Map<String, Object> data = null;

	public ParseIINETXMLData() {

	}

	// Throws an IOException if the raw data is empty or can't be parsed
	public Map<String, Object> parseData(String rawData) throws IOException {
		// The returned map always holds JALRIMEX_TRAFFIC_TYPE. When that is 0, the error text is also
		// stored under JALRIMEX_ERROR.
		log.trace("parseData(rawData)");
		// Parsing happens before the length check. Empty input therefore first fails inside getDom
		// and is logged there, and only then does the length check throw.
		dom = getDom(rawData);

		log.debug("Data length: " + rawData.length());
		if(rawData.length() <= 0){
			throw new IOException("Data is null; istream is probably congested or offline");
		}
		if (dom == null) {
			throw new IOException("Parse error");
		}
		
		// A new map per call keeps keys from an earlier parse out of this result, and leaves
		// earlier returned maps unchanged.
		data = new HashMap<String, Object>();
		
		int accountType = getAccountType();
		
		// Stored before the plan-specific parse, so the type key is present even when that parse
		// adds nothing else.
		data.put(ParseConstants.JALRIMEX_TRAFFIC_TYPE, accountType);
		
		parseData(accountType);
		
		return data;

	}
	
	/**
	 * Returns null instead of throwing for any builder or parse failure, logging the exception.
	 * The caller turns that null into an IOException.
	 */
	private Document getDom(String rawData) throws FactoryConfigurationError {
		DocumentBuilder db = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse DOCTYPE declarations where the parser supports it
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			log.debug("DOCTYPE restriction not supported by parser");
		}
		Document dom = null;
		try {
			db = dbf.newDocumentBuilder();
			// getBytes encodes the string with the platform default charset before parsing.
			dom = db.parse(new ByteArrayInputStream(rawData.getBytes()));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return dom;
	}
	
	/**
	 * Stores the text of the first error element under JALRIMEX_ERROR, or a placeholder when it is
	 * absent or empty. Returns false only for the exact text "Authentication failure".
	 */
	private boolean isAuthenticated(){
		boolean result = false;
		
		Element root = dom.getDocumentElement();
	
		Node error = null;
		
		if (root.getElementsByTagName(ParseConstants.JALRIMEX_ERROR).getLength() > 0){
	        error = root.getElementsByTagName(ParseConstants.JALRIMEX_ERROR).item(0);
		}
		
        String errorBody = "";
        if(error != null) {
        	// Only the first error element's first child is read, so text split across several
        	// child nodes is cut short.
        	errorBody = error.getFirstChild().getNodeValue();
        }
        // A null child value, such as a nested element instead of text, falls back to the
        // placeholder, as does empty text.
        if(errorBody == null || errorBody.equals("")) {
        	errorBody = "Could not determine error";
        }
        data.put(ParseConstants.JALRIMEX_ERROR, errorBody);
        log.debug("Error: " + errorBody);
        
        if(!errorBody.equals("Authentication failure")) {
        	result = true;
        }
		
		return result;
	}

	/**
	 * Scans type elements in document order and returns the code for the first recognised
	 * classification. For example, elements classified freezone then peak give PLAN_PEAKDATA (1).
	 * Freezone and other values are skipped, and with no match the result stays 0.
	 */
	private int getAccountType() {
		// 0 is the no-match code that MapToSP handles with its do-nothing writer.
		int type = 0;

		Element root = dom.getDocumentElement();
		NodeList nl = root.getElementsByTagName(ParseConstants.JALRIMEX_TRAFFIC_TYPE);
		for (int i = 0; i < nl.getLength(); i++) {
			Node tmpNode = nl.item(i);

			String typeString = tmpNode.getAttributes().getNamedItem(
					ParseConstants.JALRIMEX_ATTR_TYPE_CLASSIFICATION)
					.getNodeValue();

			if (typeString.equals(ParseConstants.JALRIMEX_ACCOUNT_MAIN_TYPE_OFFPEAK) || typeString.equals(ParseConstants.JALRIMEX_ACCOUNT_MAIN_TYPE_PEAK)) {
				type = ParseConstants.PLAN_PEAKDATA;
				break;
			} else if (typeString.equals(ParseConstants.JALRIMEX_ACCOUNT_MAIN_TYPE_ANYTIME)) {
				type = ParseConstants.PLAN_ANYTIME;
				break;
			} else if (typeString.equals(ParseConstants.JALRIMEX_ACCOUNT_MAIN_TYPE_USAGE)) {
				type = ParseConstants.PLAN_USAGE;
				break;
			}
		}
		
		// No known traffic type: record the error message
		if(type==0){
			isAuthenticated();
		}
		return type;

	}

	/**
	 * Every type element goes through the parser chosen by the plan, so a peak plan sends both its
	 * peak and offpeak elements through ParsePeakOffPeak. Usage is stored before the switch, so
	 * for an unknown plan the first element's usage is still recorded and the method returns
	 * early, skipping the plan, reset and connection reads. With no type elements at all, those
	 * three reads still run.
	 */
	public void parseData(int plan) {
		Element root = dom.getDocumentElement();
		NodeList nl = root.getElementsByTagName(ParseConstants.JALRIMEX_TRAFFIC_TYPE);
		for (int i = 0; i < nl.getLength(); i++) {
			Node tmpNode = nl.item(i);

			String typeName = extractUsageAndQuota(tmpNode);
			IParseData parseData;
			switch (plan) {
			case ParseConstants.PLAN_PEAKDATA:
				parseData = new ParsePeakOffPeak();
				// Runs once per type element, rewriting the same two off-peak keys each time, and
				// expects both off-peak elements to exist.
				extractOffPeakPeriod(root);
				break;
			case ParseConstants.PLAN_ANYTIME:
				parseData = new ParseAnytime();
				break;
			case ParseConstants.PLAN_USAGE:
				parseData = new ParseUsage();
				break;

			default:
				return;
			}
			data = parseData.extract(tmpNode, typeName, data);
		}
		
		extractPlan(root);
		extractQuotaResetData(root);
		extractConnectionAttributes(root);
	}
	
	/**
	 * Stores the first plan element's text, or an empty string when there is none, so the plan key
	 * is present after every run that reaches this step.
	 */
	private void extractPlan(Element root) {
		NodeList planList = root.getElementsByTagName(ParseConstants.JALRIMEX_ACCOUNT_INFO_PLAN);
		Node planNode = null;
		if(planList.getLength() > 0){
			planNode = planList.item(0);
		}
		String plan = "";
		if(planNode != null) {
			plan = planNode.getFirstChild().getNodeValue();
		}
		log.debug("Plan: " + plan);
		data.put(ParseConstants.JALRIMEX_ACCOUNT_INFO_PLAN, plan);
	}

	/**
	 * Reads each quota_reset element's direct children. With several quota_reset elements, later
	 * ones overwrite earlier values under the same keys.
	 */
	private void extractQuotaResetData(Element root) {
        NodeList quotaReset = root.getElementsByTagName(ParseConstants.JALRIMEX_QUOTA_RESET);
        
        log.debug("QuotaReset count: " + quotaReset.getLength());
        for(int i = 0; i < quotaReset.getLength(); i++){
	        	Node quotaAttributes = quotaReset.item(i);
	        	log.debug("QuotaAttributes: "+quotaAttributes.getNodeName());
	        		NodeList quotaAttributeNodeList = quotaAttributes.getChildNodes();
	        		
	        		// Each call rescans the children for one name, so the three values are found
	        		// whatever order the children come in.
	        		parseAndPutQuotaResetAttributeValue(quotaAttributeNodeList, ParseConstants.JALRIMEX_QUOTA_RESET_ANNIVERSARY);
	        		parseAndPutQuotaResetAttributeValue(quotaAttributeNodeList, ParseConstants.JALRIMEX_QUOTA_RESET_DAYS_SO_FAR);
	        		parseAndPutQuotaResetAttributeValue(quotaAttributeNodeList, ParseConstants.JALRIMEX_QUOTA_RESET_DAYS_REMAINING);
        }
	}
	
	/**
	 * Uses only the first ip element. Its on_since attribute and its first child's text become
	 * separate map entries. The attribute is skipped, with a log entry, when the element has no
	 * attributes at all, and the address is skipped when it has no children.
	 */
	private void extractConnectionAttributes(Element root){
        NodeList connectionNL = root.getElementsByTagName(ParseConstants.JALRIMEX_IP_ADDRESS);
        log.debug("Getting "+connectionNL.getLength()+" IP elements!");
        if(connectionNL.getLength() > 0) {
        	Node ipAttributes = connectionNL.item(0);
        	
        	if(ipAttributes != null) {
	        	if(ipAttributes.hasAttributes()) {
	        		String onSinceDate = ipAttributes.getAttributes().getNamedItem(ParseConstants.JALRIMEX_ON_SINCE_DATE).getNodeValue();
	        		log.debug("On since: "+onSinceDate);
	        		data.put(ParseConstants.JALRIMEX_ON_SINCE_DATE, onSinceDate);
	        	} else {
	        		log.error("No IP attributes found.");
	        	}
	        	
	        	if(ipAttributes.getChildNodes().getLength() > 0) {
	        		String ipAddress = ipAttributes.getChildNodes().item(0).getNodeValue();
	        		log.debug("IP Address: " + ipAddress);
	        		data.put(ParseConstants.JALRIMEX_IP_ADDRESS, ipAddress);
	        	} else {
	        		//No IP address exists in the XML, problem!
	        		log.error("ipAttributes does not contain IP information");
	        	}
        	} else {
        		log.error("connectionNL.item(0) is null");
        	}
        }
	}

	/**
	 * Stores the text of the first direct child with the given name, using that same name as key.
	 * With no match nothing is written, and any earlier value stays.
	 */
	private void parseAndPutQuotaResetAttributeValue(NodeList quotaAttributeNodeList, String attribute) {
		for(int j = 0; j < quotaAttributeNodeList.getLength(); j++) {
    		Node quotaAttribute = quotaAttributeNodeList.item(j);
    		log.debug("QuotaAttribute: "+quotaAttribute.getNodeName());
    		if(quotaAttribute.getNodeName().equals(attribute)) {
    			log.debug("Quota "+attribute+"? "+quotaAttribute.getNodeName()+" "+quotaAttribute.getFirstChild().getNodeValue());
    			data.put(attribute, quotaAttribute.getFirstChild().getNodeValue());
    			break;
    		}
    	}
	}

	/**
	 * Copies the text of the first offpeak_start and offpeak_end elements under keys of the same
	 * names. Both are read before either is stored.
	 */
	private void extractOffPeakPeriod(Element root) {
		NodeList offPeakStartL = root
				.getElementsByTagName(ParseConstants.JALRIMEX_OFFPEAK_START);
		String offPeakStart = offPeakStartL.item(0).getFirstChild()
				.getNodeValue();
		log.debug("Off-Peak Start: " + offPeakStart);

		NodeList offPeakEndL = root
				.getElementsByTagName(ParseConstants.JALRIMEX_OFFPEAK_END);
		String offPeakEnd = offPeakEndL.item(0).getFirstChild().getNodeValue();
		log.debug("Off-Peak End: " + offPeakEnd);

		data.put(ParseConstants.JALRIMEX_OFFPEAK_START, offPeakStart);
		data.put(ParseConstants.JALRIMEX_OFFPEAK_END, offPeakEnd);
	}

	/**
	 * Stores the element's used_anytime attribute under a key chosen by its classification, then
	 * returns the classification for the caller's IParseData. For example, classification peak
	 * with used_anytime 1200 puts 1200 under used_peak. An unrecognised classification stores
	 * nothing.
	 */
	private String extractUsageAndQuota(Node tmpNode) {
		String used = tmpNode.getAttributes()
				.getNamedItem(ParseConstants.JALRIMEX_ATTR_BANDWIDTH_USED)
				.getNodeValue();

		String typeName = tmpNode.getAttributes()
				.getNamedItem(ParseConstants.JALRIMEX_ATTR_TYPE_CLASSIFICATION)
				.getNodeValue();
		
		log.debug("Type name: " + typeName + " Usage: " + used);

		if (typeName.equals(ParseConstants.JALRIMEX_ACCOUNT_MAIN_TYPE_PEAK)) {
			data.put(ParseConstants.JALRIMEX_ATTR_BANDWIDTH_USED_PEAK, used);
		} else if (typeName.equals(ParseConstants.JALRIMEX_ACCOUNT_MAIN_TYPE_OFFPEAK)) {
			data.put(ParseConstants.JALRIMEX_ATTR_BANDWIDTH_USED_OFFPEAK, used);
		} else if (typeName.equals(ParseConstants.JALRIMEX_ACCOUNT_MAIN_TYPE_USAGE)) {
			data.put(ParseConstants.JALRIMEX_ATTR_BANDWIDTH_USED, used);
		} else if (typeName.equals(ParseConstants.JALRIMEX_ACCOUNT_MAIN_TYPE_ANYTIME)) {
			data.put(ParseConstants.JALRIMEX_ATTR_BANDWIDTH_USED, used);
		} else if (typeName.equals(ParseConstants.JALRIMEX_ACCOUNT_MAIN_TYPE_FREEZONE)) {
			data.put(ParseConstants.JALRIMEX_ATTR_BANDWIDTH_USED_FREEZONE, used);
		}
		return typeName;
	}

}
