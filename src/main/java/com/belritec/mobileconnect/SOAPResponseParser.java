package com.belritec.mobileconnect;

import com.belritec.mobileconnect.helpers.Formatter;
import com.belritec.mobileconnect.types.entities.Interaction;
import com.belritec.mobileconnect.types.entities.Segment;
import com.belritec.mobileconnect.types.entities.Status;
import com.belritec.mobileconnect.types.entities.Tenant;
import com.belritec.mobileconnect.types.enums.InteractionType;
import com.belritec.mobileconnect.types.enums.PlatformResult;
import com.belritec.mobileconnect.types.responses.AppointmentTimeResponse;
import com.belritec.mobileconnect.types.responses.InteractionResponse;
import com.belritec.mobileconnect.types.responses.SegmentResponse;
import com.belritec.mobileconnect.types.responses.SimpleInteractionResponse;
import com.belritec.mobileconnect.types.responses.SimpleResponse;
import com.belritec.mobileconnect.types.responses.SimpleVariablesResponse;
import com.belritec.mobileconnect.types.responses.StatusResponse;
import com.belritec.mobileconnect.types.responses.TenantResponse;
import com.belritec.mobileconnect.types.responses.VersionResponse;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class parses the XML responses returned by the Mobile Connect Platform server. 
 * The implementation simply parses incoming XMLStrings and builds the required Response objects.
 * This class works closely with the {@linkplain SOAPRequestProxy} to perform the requested actions on the MobileConnect Platform server.
 */
public class SOAPResponseParser
{

	/**
	 * This method will iterate through the Header part of the response and set the found values on the provided responseData object.
	 * @param  			xpp - an instance of an XmlPullParser
	 * @param responseData - The StatusResponseData that will be set with the values found within the response header
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	protected void parseWebServiceResponseHeader(XmlPullParser xpp, StatusResponse responseData) throws IOException, XmlPullParserException
	{
		// Must be called on the <Header> start tag. It reads events until the matching </Header>
		// (names compared ignoring case). Unknown elements are passed over.
		boolean done = false;
		int eventType = xpp.next();
		while (true != done)
		{
			if (eventType == XmlPullParser.END_TAG && xpp.getName().equalsIgnoreCase("Header"))
			{
				done = true;
			}
			else if (eventType == XmlPullParser.START_TAG)
			{
				if (xpp.getName().equalsIgnoreCase("Status"))
				{
					responseData.setStatus( parseStatusNode(xpp) );
				}
				else if (xpp.getName().equalsIgnoreCase("Id"))
				{ // <Id> node
					// For an empty <Id/> the next event is the end tag, so the ID stays unset.
					if (xpp.next() == XmlPullParser.TEXT)
					{
						String value = xpp.getText();
						responseData.setID(value);
						xpp.next(); // skip the end tag
					}
				}
				else if (xpp.getName().equalsIgnoreCase("ClientId"))
				{ // <ClientId> node
					if (xpp.next() == XmlPullParser.TEXT)
					{
						String value = xpp.getText();
						responseData.setClientID(value);
						xpp.next(); // skip the end tag
					}
				}
			}
			// Stops on </Header>, so an element right after it is left for the caller.
			if (true != done)
			{
				eventType = xpp.next();
			}
		} // while
	}
	
	/**
	 * This method will iterate through the Status part of the response and build the Status object that represent the values of the Status node.
	 * @param  		xpp - an instance of an XmlPullParser
	 * @return the Status object from that part of the response
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected Status parseStatusNode(XmlPullParser xpp) throws XmlPullParserException, IOException
	{
		Status ret = new Status();
		// Must be called on the <Status> start tag, which counts as the first open tag. It returns
		// after the matching end tag. Child names are case-sensitive here, unlike in the header.
		int open_tags = 1;

		while (open_tags > 0)
		{
			int eventType = xpp.next();
			if (eventType == XmlPullParser.START_TAG)
			{
				open_tags++;
				if (open_tags > 1)
				{
					if (xpp.getName().equals("Code"))
					{
						xpp.next();
						// Code must be a decimal long, or a NumberFormatException propagates.
						ret.setCode(Long.parseLong(xpp.getText()));
					}
					else if (xpp.getName().equals("Result"))
					{
						xpp.next();
						// Result must match a PlatformResult constant name exactly, or valueOf
						// throws IllegalArgumentException.
						ret.setResult(PlatformResult.valueOf(xpp.getText()));
					}
					else if (xpp.getName().equals("Description"))
					{
						xpp.next();
						ret.setDescription(xpp.getText());
					}
				}
				
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				open_tags--;
			}
		}
		return ret;
	}

	/**
	 * This method will iterate through a PropertyArray part of the response and  build a map representing the array which can be returned to the MobileConnectWebservice caller. 
	 * @param  		xpp - an instance of an XmlPullParser
	 * @return the Map representation of the MobileConnect's PropertyArray type
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected Map<String,String> parsePropertyArray(XmlPullParser xpp) throws XmlPullParserException, IOException
	{
		// Must be called on the array's start tag. Each child element contributes its Name and
		// Value attributes. The TreeMap keeps keys sorted, and a repeated Name keeps the last
		// Value.
		Map<String,String> ret = new TreeMap<String, String>();
		int open_tags = 1;

		while (open_tags > 0)
		{
			int eventType = xpp.next();
			if (eventType == XmlPullParser.START_TAG)
			{
				open_tags++;
				if (open_tags > 1)
				{
					ret.put(xpp.getAttributeValue(null, "Name"), xpp.getAttributeValue(null, "Value"));
				}
				
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				open_tags--;
			}
		}
		return ret;
	}
	
	/**
	 * This method will iterate through a UserData part of the response and  build a map representing the array which can be returned to the MobileConnectWebservice caller. 
	 * @param  		xpp - an instance of an XmlPullParser
	 * @return the Map representation of the MobileConnect's UserData type
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected Map<String,Object> extractUserData(XmlPullParser xpp) throws XmlPullParserException, IOException
	{
		Map<String,Object> ret = new TreeMap<String, Object>();
		int open_tags = 1;
		// A value element is stored under the most recent <Key>, so each Key must come before its
		// value.
		String lastKeyName = null;

		while (open_tags > 0)
		{
			int eventType = xpp.next();
			if (eventType == XmlPullParser.START_TAG)
			{
				open_tags++;
				if (open_tags > 1)
				{
					if (xpp.getName().equals("Key"))
					{
						xpp.next();
						lastKeyName = xpp.getText();
					}
					else if (xpp.getName().equals("StringValue"))
					{
						xpp.next();
						ret.put(lastKeyName, xpp.getText());
					}
					else if (xpp.getName().equals("IntegerValue"))
					{
						xpp.next();
						ret.put(lastKeyName, Integer.parseInt(xpp.getText()));
					}
					else if (xpp.getName().equals("ListValue"))
					{
						// Unwind a list by calling this function recursively. We will compensate the pop on open_tags because ListValue is its own end tag.
						ret.put(lastKeyName, extractUserData(xpp));
						// At <ListValue> open_tags went from 1 to 2. The recursive call consumes
						// everything up to and including </ListValue>, which this loop never sees,
						// so it is brought back to 1 here.
						open_tags--;
					}
					else if (xpp.getName().equals("BinaryValue"))
					{
						// The binary value is sent as a hex string
						xpp.next();
						String byteString = xpp.getText();
						int byteStringLen = byteString.length();
					    // Two hex digits per byte, so the text must have an even length. For
					    // example "0AFF" has 4 characters and gives 2 bytes: 0x0A and 0xFF (stored
					    // as -1 in a signed byte).
					    byte[] bytes = new byte[byteStringLen / 2];
					    for (int ndx = 0; ndx < byteStringLen; ndx += 2) {
					        bytes[ndx / 2] = (byte) ((Character.digit(byteString.charAt(ndx), 16) << 4)
					                                 + Character.digit(byteString.charAt(ndx+1), 16));
					    }						
						ret.put(lastKeyName, bytes);
					}
				}
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				open_tags--;
			}
		}
		
		return ret;
	}
	
	/**
	 * Helper method. Detects the type of ResponseData object that needs to be parsed and calls the appropriate sub method to parse the XML as a ResponseData object. 
	 * @param  			xpp - an instance of an XmlPullParser
	 * @param responseData  - the StatusResponseData object implementing class that will be created with the strings found within the response-xml
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	protected void parseWebServiceResponseData(XmlPullParser xpp, StatusResponse responseData) throws IOException, XmlPullParserException
	{
		// All of these types are StatusResponse subclasses, so each subclass check must stay ahead
		// of the base-class branch below, which matches every remaining StatusResponse.
		if (responseData instanceof SegmentResponse)
		{
			parseWebServiceSegmentResponseData(xpp, (SegmentResponse)responseData);
		}
		else if (responseData instanceof TenantResponse)
		{
			parseWebServiceTenantResponseData(xpp, (TenantResponse)responseData);
		}
		else if (responseData instanceof InteractionResponse)
		{
			parseWebServiceInteractionResponseData(xpp, (InteractionResponse)responseData);
		}
		else if (responseData instanceof AppointmentTimeResponse)
		{
			parseWebServiceAppointmentTimeResponseData(xpp, (AppointmentTimeResponse)responseData);
		}
		else if (responseData instanceof VersionResponse)
		{
			parseWebServiceVersionResponseData(xpp, (VersionResponse)responseData);
		}
		else if (responseData instanceof StatusResponse)
		{ // Base class
			// Only the header is parsed; skip to the end of the Data node.
			int eventType = xpp.next();
			while (eventType != XmlPullParser.END_TAG || !xpp.getName().equalsIgnoreCase("Data"))
			{
				eventType = xpp.next();
			}
		}
		else
		{
			throw new RuntimeException("Unknown responseData type: " + responseData.getClass().getName()); 
		}
			
	}

	/**
	 * This method will iterate through the VersionResponse data part of the response and set the version string found in the PlatformToolkitVersion node.
	 * @param    		xpp - an instance of an XmlPullParser
	 * @param responseData - The VersionResponse object that will be filled with the found values 
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void parseWebServiceVersionResponseData(XmlPullParser xpp, VersionResponse responseData) throws XmlPullParserException, IOException
	{
		// The -1 start value makes the loop condition true without calling getName, which is only
		// read once a real event has been fetched.
		int eventType = -1;
		while (eventType != XmlPullParser.END_TAG || !xpp.getName().equalsIgnoreCase("Data"))
		{
			eventType = xpp.next();
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("PlatformToolkitVersion"))
			{
				eventType = xpp.next();
				// The text event right after <PlatformToolkitVersion> is taken as the version.
				responseData.setVersion(xpp.getText());
			}
		}
	}

	/**
	 * This method will iterate through the AppointmentTime(s)ResponseData part of the response, set the found dates as objects in the responseData
	 * @param    	 	        xpp - an instance of an XmlPullParser
	 * @param appointmentTimeResponseData - The AppointmentTimeResponseData object that will be filled with the found values 
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected void parseWebServiceAppointmentTimeResponseData(XmlPullParser xpp, AppointmentTimeResponse appointmentTimeResponseData) throws XmlPullParserException, IOException
	{
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_TAG || !xpp.getName().equalsIgnoreCase("Data"))
		{
			eventType = xpp.next();
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("string"))
			{
				eventType = xpp.next();
				try {
					// A date the Formatter cannot parse is printed and skipped, so the list can
					// hold fewer dates than there were <string> elements.
					Date appointmentAsDate = Formatter.parseAppointmentTime( xpp.getText() );
					appointmentTimeResponseData.getAppointmentTimes().add(appointmentAsDate);
				} catch(ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * This method will iterate through the Interaction(s)ResponseData part of the response and build the required Interaction object(s) and make them part of the InteractionResponse's Interactions attribute
	 * @param  				xpp - an instance of an XmlPullParser
	 * @param interactionResponseData - The InteractionResponseData object that will be filled in with the found values 
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected void parseWebServiceInteractionResponseData(XmlPullParser xpp, InteractionResponse interactionResponseData) throws XmlPullParserException, IOException
	{
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_TAG || !xpp.getName().equalsIgnoreCase("Data"))
		{
			eventType = xpp.next();
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("Interaction"))
			{
				Interaction interaction = new Interaction();
				// Attributes are read while the parser is still on the <Interaction> start tag,
				// before the inner loop advances it.
				interaction.setID( xpp.getAttributeValue(null, "Id") );
				interaction.setTenant( xpp.getAttributeValue(null, "Tenant") );
				interaction.setQueue( xpp.getAttributeValue(null, "Queue") );
				interaction.setSegment( xpp.getAttributeValue(null, "Segment") );
				interaction.setContact( xpp.getAttributeValue(null, "Contact") );
				
				// Determine the type
				String interactionType = xpp.getAttributeValue(null, "InteractionType");
				// Only these two exact strings set a type; any other value leaves the interaction
				// type unset.
				if (interactionType.equals("ASAP Callback"))
				{
					interaction.setInteractionType(InteractionType.ASAP);
				}
				else if (interactionType.equals("Scheduled Callback"))
				{
					interaction.setInteractionType(InteractionType.SCHEDULED);
				}
				
				
				// eventType is still START_TAG here, so this loop runs until the matching
				// </Interaction>. The nested parsers consume their own end tags, so those are
				// never mistaken for it.
				while (eventType != XmlPullParser.END_TAG || !xpp.getName().equalsIgnoreCase("Interaction"))
				{
					eventType = xpp.next();
					if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("Information"))
					{
						interaction.setInformation( parsePropertyArray(xpp) );
					}
					if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("UserData"))
					{
						interaction.setUserData( extractUserData(xpp) );
					}
				}
				interactionResponseData.getInteractions().add(interaction);
			}
		}
	}
	
	/**
	 * This method will iterate through the Tenant(s)ResponseData part of the response and  build the Tenants that are part of this object.
	 * @param  			xpp - an instance of an XmlPullParser
	 * @param tenantResponseData - The TenantResponseData object that will be filled in with the found values 
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected void parseWebServiceTenantResponseData(XmlPullParser xpp, TenantResponse tenantResponseData) throws XmlPullParserException, IOException
	{
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_TAG || !xpp.getName().equalsIgnoreCase("Data"))
		{
			eventType = xpp.next();
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("Tenant"))
			{
				Tenant tenant = new Tenant();
				// The tenant name is taken from the Tenant attribute of the <Tenant> element.
				tenant.setName( xpp.getAttributeValue(null, "Tenant") );
				
				while (eventType != XmlPullParser.END_TAG || !xpp.getName().equalsIgnoreCase("Tenant"))
				{
					eventType = xpp.next();
					if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("Status"))
					{
						// Each nested <Status> is parsed in full, so its end tag does not end the
						// tenant loop.
						tenant.setStatus( parseStatusNode(xpp) );
					}
				}
				tenantResponseData.addTenant(tenant);
			}
		}
	}
	
	/**
	 * This method will iterate through the Segment(s)ResponseData part of the response and  build the Segments that are part of this object.
	 * @param  				xpp - an instance of an XmlPullParser
	 * @param segmentResponseData - The SegmentResponseData object that will be filled in with the found values 
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected void parseWebServiceSegmentResponseData(XmlPullParser xpp, SegmentResponse segmentResponseData) throws XmlPullParserException, IOException
	{
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_TAG || !xpp.getName().equalsIgnoreCase("Data"))
		{
			eventType = xpp.next();
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("Segment"))
			{
				Segment segment = new Segment();
				segment.setTenant( xpp.getAttributeValue(null, "Tenant") );
				segment.setQueue( xpp.getAttributeValue(null, "Queue") );
				segment.setName( xpp.getAttributeValue(null, "Name") );
				
				while (eventType != XmlPullParser.END_TAG || !xpp.getName().equalsIgnoreCase("Segment"))
				{
					eventType = xpp.next();
					if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("StateData"))
					{
						// StateData and Variables are both PropertyArrays, and each one consumes
						// its own closing tag.
						segment.setStateData( parsePropertyArray(xpp) );
					}
					if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("Variables"))
					{
						segment.setVariables( parsePropertyArray(xpp) );
					}
				}
				segmentResponseData.addSegment(segment);
			}
		}
	}

	/**
	 * Parses the resultString and fills in the required responseData object.
	 * @param resultString - The XML string that is sent as a response. Usually as a result of an HTTP POST response-handler.
	 * @param  responseData - the StatusResponseData object
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public void parseWebServiceResponse(String resultString, StatusResponse responseData) throws XmlPullParserException, IOException
	{
		// The factory's parser is not namespace-aware by default, so names keep any prefix. That
		// is why the response elements below are matched by suffix.
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(resultString));

		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			if (eventType == XmlPullParser.START_TAG)
			{ // handle start tag
				if (parser.getName().equalsIgnoreCase("Header"))
				{
					parseWebServiceResponseHeader(parser, responseData);
				}
				else if (parser.getName().equalsIgnoreCase("Data"))
				{
					parseWebServiceResponseData(parser, responseData);
				}
				else if (parser.getName().endsWith("CreateInteractionResponse") || parser.getName().endsWith("InteractionQueuedResponse"))
				{
					// responseData must be of the subclass matching the element found, or the cast
					// throws ClassCastException.
					parseSimpleInteractionResponse(parser, (SimpleInteractionResponse) responseData );
				}
				else if (parser.getName().endsWith("GetSystemVariablesResponse"))
				{
					parseSimpleVariablesResponse(parser, (SimpleVariablesResponse) responseData );
				}
				else if (parser.getName().endsWith("InteractionCancelledResponse")
						|| parser.getName().endsWith("InteractionDisconnectedByApplicationResponse")
						|| parser.getName().endsWith("InteractionDisconnectedByCallerResponse")
						|| parser.getName().endsWith("InteractionOutboundAttemptFailedResponse")
						|| parser.getName().endsWith("InteractionOutboundConnectedResponse")
						|| parser.getName().endsWith("InteractionRequestContactResponse")
						|| parser.getName().endsWith("InteractionSendToQueueResponse")
						|| parser.getName().endsWith("UpdateInteractionDataResponse")
						|| parser.getName().endsWith("UpdateUserDataResponse")
						|| parser.getName().endsWith("InteractionDequeuedResponse")
						)
				{
					parseSimpleResponse(parser, (SimpleResponse) responseData );
				}
			} // is start tag
			eventType = parser.next();
		} // while

		// Every response must yield a Result, either from the header Status or from a
		// simple-response Result element. Without one, the whole XML is put in the exception
		// message.
		if (responseData.getStatus().getResult() == null)
		{
			throw new RuntimeException("Unable to parse response for: " + resultString);
		}

	}

	/**
	 * This method will parse an interaction response and extract the required data from the response
	 * @param xpp - The XmlPullParser
	 * @param response The (simple)InteractionResponse object implementation
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected void parseSimpleInteractionResponse(XmlPullParser xpp, SimpleInteractionResponse response) throws XmlPullParserException, IOException
	{
		// A fresh Status is attached before parsing. If no Result element follows, its result
		// stays null, which parseWebServiceResponse reports as a failure.
		Status status = new Status();
		response.setStatus(status);
		int open_tags = 1;

		while (open_tags > 0)
		{
			int eventType = xpp.next();
			if (eventType == XmlPullParser.START_TAG)
			{
				open_tags++;
				if (open_tags > 1)
				{
					// Simple responses name the code ResultCode rather than Code.
					if (xpp.getName().equals("ResultCode"))
					{
						xpp.next();
						status.setCode(Long.parseLong(xpp.getText()));
					}
					else if (xpp.getName().equals("Result"))
					{
						xpp.next();
						status.setResult(PlatformResult.valueOf(xpp.getText()));
					}
					else if (xpp.getName().equals("Description"))
					{
						xpp.next();
						status.setDescription(xpp.getText());
					}
					else if (xpp.getName().equals("Guid"))
					{
						xpp.next();
						response.setGuid(xpp.getText());
					}
					else if (xpp.getName().equals("InteractionId"))
					{
						xpp.next();
						response.setInteractionID(xpp.getText());
					}
				}
				
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				open_tags--;
			}
		}
	}

	/**
	 * This method will parse a variables-response and extract the required data from the response
	 * @param xpp - The XmlPullParser
	 * @param response The (simple)VariablesResponse object implementation
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected void parseSimpleVariablesResponse(XmlPullParser xpp, SimpleVariablesResponse response) throws XmlPullParserException, IOException
	{
		Status status = new Status();
		response.setStatus(status);
		int open_tags = 1;

		while (open_tags > 0)
		{
			int eventType = xpp.next();
			if (eventType == XmlPullParser.START_TAG)
			{
				open_tags++;
				if (open_tags > 1)
				{
					if (xpp.getName().equals("ResultCode"))
					{
						xpp.next();
						status.setCode(Long.parseLong(xpp.getText()));
					}
					else if (xpp.getName().equals("Result"))
					{
						xpp.next();
						status.setResult(PlatformResult.valueOf(xpp.getText()));
					}
					else if (xpp.getName().equals("Description"))
					{
						xpp.next();
						status.setDescription(xpp.getText());
					}
					else if (xpp.getName().equals("Guid"))
					{
						xpp.next();
						response.setGuid(xpp.getText());
					}
					else if (xpp.getName().equals("Variables"))
					{
						// parsePropertyArray consumes the </Variables> tag, which this loop never
						// sees, so open_tags is brought back here.
						response.setVariables( parsePropertyArray(xpp) );
						open_tags--;
					}
				}
				
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				open_tags--;
			}
		}
	}
	
	/**
	 * Helper method. Will parse a simple response and extract the required data
	 * @param xpp - The XmlPullParser
	 * @param response The (simple)Response object implementation
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected void parseSimpleResponse(XmlPullParser xpp, SimpleResponse response) throws XmlPullParserException, IOException
	{
		// Same as the interaction variant, without InteractionId or Variables.
		Status status = new Status();
		response.setStatus(status);
		int open_tags = 1;

		while (open_tags > 0)
		{
			int eventType = xpp.next();
			if (eventType == XmlPullParser.START_TAG)
			{
				open_tags++;
				if (open_tags > 1)
				{
					if (xpp.getName().equals("ResultCode"))
					{
						xpp.next();
						status.setCode(Long.parseLong(xpp.getText()));
					}
					else if (xpp.getName().equals("Result"))
					{
						xpp.next();
						status.setResult(PlatformResult.valueOf(xpp.getText()));
					}
					else if (xpp.getName().equals("Description"))
					{
						xpp.next();
						status.setDescription(xpp.getText());
					}
					else if (xpp.getName().equals("Guid"))
					{
						xpp.next();
						response.setGuid(xpp.getText());
					}
				}
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				open_tags--;
			}
		}
	}
}
