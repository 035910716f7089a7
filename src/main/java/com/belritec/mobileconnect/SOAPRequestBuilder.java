/*
 * Builds SOAP request bodies as XML strings through a template method: generateRequestXML opens a
 * document with a SOAP 1.2 Envelope and Body, lets the subclass's build write the operation
 * elements, then closes both tags and returns the text. The helpers write a single text element,
 * check the value types allowed in a user-data map, and serialize such a map into nested
 * UserDataAssignment elements.
 */
package com.belritec.mobileconnect;

import com.belritec.mobileconnect.types.exceptions.MobileConnectException;
import com.belritec.mobileconnect.types.options.BaseOptions;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public abstract class SOAPRequestBuilder {
	
	static final String XMLNS_PTK_NAMESPACE = "http://www.belritec.com/Toolkit/Platform-v4";
	static final String XMLNS_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	static final String XMLNS_SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
	static final String XMLNS_ENVELOPE = "http://www.w3.org/2003/05/soap-envelope";

	protected void verifyArguments(BaseOptions passedOptions) throws MobileConnectException
	{
		// Does nothing by default; subclasses may override it to verify
		// they are provided with an object of the correct type.
	}

	protected XmlSerializer openSerializerForRemoteCall(Writer writer) 
					throws IllegalArgumentException, IllegalStateException, IOException, XmlPullParserException	  
	{		
		XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
		serializer.setOutput(writer);
		serializer.startDocument("utf-8", false);
		
		// The Envelope and Body tags are in the envelope namespace, while the xsi and xsd prefixes
		// are added as plain attributes.
		serializer.startTag(XMLNS_ENVELOPE, "Envelope");
		serializer.attribute(null, "xmlns:xsi", XMLNS_SCHEMA_INSTANCE);
		serializer.attribute(null, "xmlns:xsd", XMLNS_SCHEMA);
		
		// Create a body
		serializer.startTag(XMLNS_ENVELOPE, "Body");
		
		return serializer;
	}
	
	protected void addTextNodeToSerializer(XmlSerializer serializer, String tag, String text, Map<String, String> attributes) 
			throws IllegalArgumentException, IllegalStateException, IOException
	{
		serializer.startTag(null, tag);
		// A null text gives an empty element, and a null map adds no attributes.
		if (text != null) { serializer.text(text); }
		if (attributes != null) {
			for (Map.Entry<String, String> entry : attributes.entrySet()) {
				serializer.attribute(null, entry.getKey(), entry.getValue()); 
			}			
		}
		serializer.endTag(null, tag);
	}
	
	/**
	 * Must run after build, because it closes Body and then Envelope in reverse of the opening
	 * order; the flush ensures the StringWriter holds the whole document before toString reads it.
	 */
	protected void finishSerializerForRemoteCall(XmlSerializer serializer) 
			throws IllegalArgumentException, IllegalStateException, IOException
	{			
		// Close the body
		serializer.endTag(XMLNS_ENVELOPE, "Body");
		
		serializer.endTag(XMLNS_ENVELOPE, "Envelope");
		serializer.endDocument();	
		serializer.flush(); 		
	}
	
	protected abstract void build(XmlSerializer serializer, BaseOptions options) throws IOException;
	
	public String generateRequestXML(BaseOptions passedOptions) 
		throws IllegalArgumentException, IllegalStateException, IOException, XmlPullParserException
	{
		StringWriter xmlOutputWriter = new StringWriter();
		
		XmlSerializer serializer = openSerializerForRemoteCall(xmlOutputWriter);
		this.build(serializer, passedOptions);
		finishSerializerForRemoteCall(serializer);
		
		return xmlOutputWriter.toString();
	}
	
	/**
	 * Walks every key and throws on the first value whose type is not supported, naming that key;
	 * a null value also fails, because instanceof is false for null. Nested maps are checked
	 * recursively to any depth.
	 */
	public void verifyTypesForUserData(Map<String, Object> userData) 
			throws MobileConnectException
	{
			Iterator<String> iterator = userData.keySet().iterator();
			
			while (iterator.hasNext())
			{
				String key = iterator.next();
				Object dataValue = userData.get(key);
				
				if (!isTypeSupported(dataValue))
				{
					throw new MobileConnectException("Invalid type for key '" + key + "'");
				}
				
				if (dataValue instanceof Map) {
					verifyTypesForUserData((Map<String, Object>) dataValue);
				}
					
			}
	}

	/**
	 * Accepts only String, byte[], Integer and Map; for example Integer 5 passes, but Long 5 or a
	 * Boolean returns false.
	 */
	protected boolean isTypeSupported(Object dataValue) {
		if (dataValue instanceof String) {
			return true;
		}
		
		if (dataValue instanceof byte[]) {
			return true;
		}
		
		if (dataValue instanceof Integer) {
			return true;
		}
		
		if (dataValue instanceof Map) {
			return true;
		}
		
		return false;
	}
	
	public void addUserDataAssignments(XmlSerializer serializer, Map<String, Object> userData) throws IOException {
		
		// Add all the UserDataAssignments
		for (String key : userData.keySet()) {
			
			Object value = userData.get(key);
			
			// Unlike verifyTypesForUserData, null values are skipped here rather than rejected, so
			// no element is written for them.
			if (value == null) {
				continue;
			}

			serializer.startTag(null, "UserDataAssignment");

			addTextNodeToSerializer(serializer, "Key", key, null);

			serializer.startTag(null, "Value");
			// Add different values based on the value instance
			if (value instanceof String) {
				addTextNodeToSerializer(serializer, "StringValue", (String) userData.get(key), null);
			} else if (value instanceof Integer) {
				addTextNodeToSerializer(serializer, "IntegerValue", "" + userData.get(key), null);
			} else if (value instanceof Map) {
				// A nested map becomes a ListValue whose content is its own UserDataAssignment
				// elements, written recursively.
				serializer.startTag(null, "ListValue");
				addUserDataAssignments(serializer, (Map<String, Object>) value);
				serializer.endTag(null, "ListValue");
			} else if (value instanceof byte[]) {
				// Converting the binary value into a hex value 
				byte[] binValue = (byte[]) userData.get(key);
				StringBuffer hexRepresentationBuffer = new StringBuffer();					
				for (int i = 0; i < binValue.length; i++) {
					// Masking with 0xff turns a negative byte into a value from 0 to 255 before
					// formatting, so bytes 0x0A and -1 become "0aff", with two lowercase digits
					// each.
					hexRepresentationBuffer.append(String.format("%02x", binValue[i] & 0xff));
				}					
				String hexRepresentation = hexRepresentationBuffer.toString();
				addTextNodeToSerializer(serializer, "BinaryValue", hexRepresentation, null);
			}

			// A value of any other type still gets an empty Value element here.
			serializer.endTag(null, "Value");
			serializer.endTag(null, "UserDataAssignment");	
		}
	}
}
