/*
 * Implements every web-service operation of the abstract client as a SOAP call to the platform, by
 * building an XML body, posting it and parsing the reply into a response object. Each public
 * operation creates its response object, hands an anonymous SOAPRequestBuilder (which writes that
 * operation's element tree) and the caller's options to callWebService, and then turns a reply
 * whose status is not valid into a MobileConnectResponseException. callWebService always runs the
 * same four steps in order: verify the arguments, generate the XML, send it through the lazily
 * created request proxy, and parse the reply into the response object. The proxy is created on the
 * first call and takes a copy of the keystore settings at that moment, which is why the keystore
 * setters refuse to run once it exists. Library exceptions from each step are wrapped in the
 * matching MobileConnect exception type, so callers only see MobileConnectException subclasses for
 * the checked failure paths.
 */
package com.belritec.mobileconnect;

import com.belritec.mobileconnect.helpers.Formatter;
import com.belritec.mobileconnect.types.enums.UpdateInteractionDataElementName;
import com.belritec.mobileconnect.types.exceptions.MobileConnectBuildRequestException;
import com.belritec.mobileconnect.types.exceptions.MobileConnectException;
import com.belritec.mobileconnect.types.exceptions.MobileConnectNetworkException;
import com.belritec.mobileconnect.types.exceptions.MobileConnectParseResponseException;
import com.belritec.mobileconnect.types.exceptions.MobileConnectResponseException;
import com.belritec.mobileconnect.types.options.AddInteractionOptions;
import com.belritec.mobileconnect.types.options.AssociateInteractionWithExternalTrackingIDOptions;
import com.belritec.mobileconnect.types.options.BaseOptions;
import com.belritec.mobileconnect.types.options.CreateInteractionOptions;
import com.belritec.mobileconnect.types.options.FindInteractionOptions;
import com.belritec.mobileconnect.types.options.GetInteractionDataOptions;
import com.belritec.mobileconnect.types.options.GetNextAvailableAppointmentTimesOptions;
import com.belritec.mobileconnect.types.options.GetSegmentStateOptions;
import com.belritec.mobileconnect.types.options.GetSegmentVariablesOptions;
import com.belritec.mobileconnect.types.options.GetSystemVariablesOptions;
import com.belritec.mobileconnect.types.options.InteractionCancelledOptions;
import com.belritec.mobileconnect.types.options.InteractionDequeuedOptions;
import com.belritec.mobileconnect.types.options.InteractionDisconnectedByApplicationOptions;
import com.belritec.mobileconnect.types.options.InteractionDisconnectedByCallerOptions;
import com.belritec.mobileconnect.types.options.InteractionOutboundAttemptFailedOptions;
import com.belritec.mobileconnect.types.options.InteractionOutboundConnectedOptions;
import com.belritec.mobileconnect.types.options.InteractionQueuedOptions;
import com.belritec.mobileconnect.types.options.InteractionRequestContactOptions;
import com.belritec.mobileconnect.types.options.InteractionSendToQueueOptions;
import com.belritec.mobileconnect.types.options.ModifyInteractionOptions;
import com.belritec.mobileconnect.types.options.RemoveInteractionOptions;
import com.belritec.mobileconnect.types.options.UpdateInteractionDataOptions;
import com.belritec.mobileconnect.types.options.UpdateUserDataOptions;
import com.belritec.mobileconnect.types.options.ValidateContactOptions;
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
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Concrete SOAP transport for the client: every operation shares the verify, build, send and parse
 * pipeline in callWebService and differs only in the XML body its builder writes and the response
 * type it fills. The operations written before createInteraction wrap their fields in a data
 * element and, apart from FindInteraction, send ClientId inside an Options element; the operations
 * from createInteraction onwards put their fields directly under the operation element and send no
 * ClientId.
 */
public class SOAPMobileConnectWebservice extends MobileConnectWebservice {
    /**
     * Element names reused by several operations; each is passed as the tag name of a text node or
     * of a start and end tag pair, so changing one changes the XML of every operation that uses
     * it.
     */
    private final static String CONTACT = "Contact";
    private final static String SEGMENT = "Segment";
    private final static String EXTERNAL_TRACKING_ID = "ExternalTrackingId";
    private final static String OPTIONS = "Options";
    private final static String CLIENT_ID = "ClientId";
    private final static String INTERACTION_ID = "InteractionId";
    private final static String TENANT = "Tenant";
    private final static String USER_DATA = "UserData";
    /**
     * Attribute name written on each operation's root element, always paired with the same
     * platform namespace URI, so the server can match the element to its operation.
     */
    private final static String XMLNS = "xmlns";
    /**
     * Wrapper element that encloses the tenant, the operation fields and the Options block in the
     * first group of operations; it is absent from createInteraction and the operations after it.
     */
    private final static String DATA = "data";

    /**
     * Both values go straight to the base class; no connection, proxy or parser is created here,
     * since those are built lazily on the first API call.
     */
    public SOAPMobileConnectWebservice(String serverURL, String tenant) {
        super(serverURL, tenant);
    }

    @Override
    public void setTrustedRootKeystore(byte[] trustedRootKeystore) {
        // The proxy reads the keystore bytes only at the moment it is created in requestProxy, so
        // a change made after the first call would never reach it; refusing the change keeps the
        // stored value and the one in use the same.
        if (_requestProxy != null)
            throw new IllegalAccessError("Setting of trustedRootKeystore must take place prior to first API call.");
        super.setTrustedRootKeystore(trustedRootKeystore);
    }

    @Override
    public void setTrustedRootPassphrase(String trustedRootPassphrase) {
        // Same rule as for the keystore: the passphrase is copied into the proxy once, when
        // requestProxy first builds it, so later changes are refused with an error.
        if (_requestProxy != null)
            throw new IllegalAccessError("Setting of trustedRootPassphrase must take place prior to first API call.");
        super.setTrustedRootPassphrase(trustedRootPassphrase);
    }

    @Override
    public void setClientCertificateKeystore(byte[] clientCertificateKeystore) {
        // The client certificate keystore is also copied into the proxy only when it is created,
        // so this setter may only be used before the first API call.
        if (_requestProxy != null)
            throw new IllegalAccessError("Setting of clientCertificateKeystore must take place prior to first API call.");
        super.setClientCertificateKeystore(clientCertificateKeystore);
    }

    @Override
    public void setClientCertificatePassphrase(String clientCertificatePassphrase) {
        // Guarded like the other three security setters, since the proxy keeps the passphrase it
        // was given at creation.
        if (_requestProxy != null)
            throw new IllegalAccessError("Setting of clientCertificatePassphrase must take place prior to first API call.");
        super.setClientCertificatePassphrase(clientCertificatePassphrase);
    }

    /**
     * Lazily created by requestProxy and then reused for every later call; while it is null the
     * four keystore setters still accept changes.
     */
    SOAPRequestProxy _requestProxy = null;
    /**
     * Lazily created by responseParser and reused by every call that parses a reply.
     */
    SOAPResponseParser _responseParser = null;
    /**
     * Builds the proxy on first use from serverURL and the four stored keystore settings, then
     * returns that same instance on every later call without reading the settings again.
     */
    protected SOAPRequestProxy requestProxy() {
        if (_requestProxy == null) {
            _requestProxy = new SOAPRequestProxy(serverURL);

            // These four copies happen only inside the null branch, so whatever the keystore
            // fields hold at the first call is what every later request uses.
            _requestProxy.keystoreCABytes = this.trustedRootKeystore;
            _requestProxy.keystoreCAPassword = this.trustedRootPassphrase;
            _requestProxy.keystoreClientBytes = this.clientCertificateKeystore;
            _requestProxy.keystoreClientPassword = this.clientCertificatePassphrase;
        }
        return _requestProxy;
    }
    /**
     * Returns one shared parser, created on the first call and reused after that; unlike the proxy
     * it takes no configuration.
     */
    protected SOAPResponseParser responseParser() {
        if (_responseParser == null) {
            _responseParser = new SOAPResponseParser();
        }
        return _responseParser;
    }

    /**
     * Delegates to the builder, which calls back into the operation's build method, and wraps
     * either serializer failure in MobileConnectBuildRequestException so no network step runs
     * after a failed build.
     */
    protected String generateRequestXML(SOAPRequestBuilder requestBuilder, BaseOptions passedOptions) throws MobileConnectBuildRequestException {
        try {
            // Any other exception thrown while building, such as a NullPointerException from a
            // missing option, passes through unwrapped.
            return requestBuilder.generateRequestXML(passedOptions);
        } catch (IOException e) {
            throw new MobileConnectBuildRequestException(e);
        } catch (XmlPullParserException e) {
            throw new MobileConnectBuildRequestException(e);
        }
    }
    /**
     * Sends the finished XML through the shared proxy, creating the proxy first if needed, and
     * returns the raw reply text that parseWebServiceResponse reads next.
     */
    protected String performWebServiceRequest(String requestString) throws MobileConnectNetworkException {
        try {
            return requestProxy().performWebServiceRequest(requestString);
        } catch (ClientProtocolException e) {
            throw new MobileConnectNetworkException(e);
        } catch (IOException e) {
            throw new MobileConnectNetworkException(e);
        }
    }
    /**
     * Fills the given response object in place from the reply text instead of returning a new one,
     * so each operation keeps its own typed response instance and reads the status from it
     * afterwards.
     */
    protected void parseWebServiceResponse(String resultString, StatusResponse responseData) throws MobileConnectParseResponseException {
        try {
            responseParser().parseWebServiceResponse(resultString, responseData);
        } catch (XmlPullParserException e) {
            throw new MobileConnectParseResponseException(e);
        } catch (IOException e) {
            throw new MobileConnectParseResponseException(e);
        }

    }
    /**
     * Shared pipeline for every operation: each step uses the previous step's output, so the order
     * must stay as written. A failure at any step throws before the later steps run, so no request
     * is sent when verification or building fails, and no parsing happens when the network call
     * fails.
     */
    protected void callWebService(SOAPRequestBuilder requestBuilder,
                                  BaseOptions passedOptions,
                                  StatusResponse responseData) throws MobileConnectException {
        // Runs before any XML is written, so an override that throws stops the call without
        // touching the network; createInteraction and updateUserData override it to check user
        // data types.
        requestBuilder.verifyArguments(passedOptions);

        String requestString = generateRequestXML(requestBuilder, passedOptions);

        String resultString = performWebServiceRequest(requestString);

        // A parse that succeeds does not mean the operation succeeded; each caller still checks
        // the parsed status afterwards.
        parseWebServiceResponse(resultString, responseData);
    }

    /**
     * Sends a GetStatus request that carries only ClientId and Tenant inside Options, and returns
     * the parsed TenantResponse when its status is valid.
     */
    @Override
    public TenantResponse getStatus() throws MobileConnectException {
        TenantResponse ret = new TenantResponse();
        // The anonymous builder reads clientID and tenant from the enclosing instance and ignores
        // passedOptions, which is why null is passed as the options argument.
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                serializer.startTag(null, "GetStatus");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");
                serializer.startTag(null, DATA);
                serializer.startTag(null, OPTIONS);
                addTextNodeToSerializer(serializer, CLIENT_ID, clientID, null);
                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                serializer.endTag(null, OPTIONS);
                serializer.endTag(null, DATA);
                serializer.endTag(null, "GetStatus");
            }
        }, null, ret);

        // The reply can parse cleanly yet report failure; in that case the filled response object
        // travels inside the exception so the caller can still inspect its status.
        if (!ret.getStatus().isValid())
            throw new MobileConnectResponseException(ret);

        return ret;
    }
    /**
     * Same body as getStatus except for the root element name: ClientId and Tenant inside Options,
     * with no per-call options, and null passed as the options argument.
     */
    @Override
    public SegmentResponse getSegments() throws MobileConnectException {
        final SegmentResponse ret = new SegmentResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                serializer.startTag(null, "GetSegments");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                serializer.startTag(null, DATA);

                serializer.startTag(null, OPTIONS);
                addTextNodeToSerializer(serializer, CLIENT_ID, clientID, null);
                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                serializer.endTag(null, OPTIONS);

                serializer.endTag(null, DATA);

                serializer.endTag(null, "GetSegments");
            }
        }, null, ret);

        if (!ret.getStatus().isValid())
            throw new MobileConnectResponseException(ret);

        return ret;

    }
    /**
     * Asks for the state of one segment; Tenant and Segment sit directly inside the data element
     * and only ClientId goes into Options.
     */
    @Override
    public SegmentResponse getSegmentState(final GetSegmentStateOptions options) throws MobileConnectException {
        final SegmentResponse ret = new SegmentResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                // The builder receives the options again as BaseOptions from callWebService and
                // casts them back; the cast holds because the same object passed below is the one
                // handed back here.
                final GetSegmentStateOptions options = (GetSegmentStateOptions) passedOptions;
                serializer.startTag(null, "GetSegmentState");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                serializer.startTag(null, DATA);

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, SEGMENT, options.getSegment(), null);


                serializer.startTag(null, OPTIONS);
                addTextNodeToSerializer(serializer, CLIENT_ID, clientID, null);
                serializer.endTag(null, OPTIONS);

                serializer.endTag(null, DATA);

                serializer.endTag(null, "GetSegmentState");
            }
        }, options, ret);

        if (!ret.getStatus().isValid())
            throw new MobileConnectResponseException(ret);

        return ret;

    }
    /**
     * Requests variables of one segment; when a variable list is given, each name becomes a
     * Variable element inside Options, and when the list is null the Variables element is left out
     * entirely.
     */
    @Override
    public SegmentResponse getSegmentVariables(final GetSegmentVariablesOptions options) throws MobileConnectException {
        final SegmentResponse ret = new SegmentResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final GetSegmentVariablesOptions options = (GetSegmentVariablesOptions) passedOptions;
                serializer.startTag(null, "GetSegmentVariables");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                serializer.startTag(null, DATA);

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, SEGMENT, options.getSegment(), null);

                serializer.startTag(null, OPTIONS);
                addTextNodeToSerializer(serializer, CLIENT_ID, clientID, null);
                // A null list omits the block, while an empty list still writes an empty Variables
                // element, because only null is tested here.
                if (options.getVariables() != null) {
                    serializer.startTag(null, "Variables");
                    for (final String variable : options.getVariables()) {
                        // Name and Value travel as attributes of an element with no text; the
                        // TreeMap keeps its keys sorted, so iterating it yields Name before Value.
                        final Map<String, String> variableAttributes = new TreeMap<String, String>();
                        variableAttributes.put("Name", variable);
                        // Value is sent empty because the request only names the variables; for
                        // names x and y the loop writes two Variable elements, each with Value set
                        // to the empty string.
                        variableAttributes.put("Value", "");

                        addTextNodeToSerializer(serializer, "Variable", null, variableAttributes);
                    }
                    serializer.endTag(null, "Variables");
                }
                serializer.endTag(null, OPTIONS);

                serializer.endTag(null, DATA);

                serializer.endTag(null, "GetSegmentVariables");
            }
        }, options, ret);

        if (!ret.getStatus().isValid())
            throw new MobileConnectResponseException(ret);

        return ret;

    }
    /**
     * Adds an interaction for a contact in a segment, sending the appointment time, an optional
     * source application and optional user data, and returns the parsed InteractionResponse.
     */
    @Override
    public InteractionResponse addInteraction(final AddInteractionOptions options) throws MobileConnectException {
        final InteractionResponse ret = new InteractionResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final AddInteractionOptions options = (AddInteractionOptions) passedOptions;
                serializer.startTag(null, "AddInteraction");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                serializer.startTag(null, DATA);

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, SEGMENT, options.getSegment(), null);
                addTextNodeToSerializer(serializer, CONTACT, options.getContact(), null);

                serializer.startTag(null, OPTIONS);
                addTextNodeToSerializer(serializer, CLIENT_ID, clientID, null);

                // AppointmentTime is always written, after being formatted by Formatter, whether
                // or not a time was set in the options.
                addTextNodeToSerializer(serializer, "AppointmentTime", Formatter.formatAppointmentTime(options.getAppointmentTime()), null);

                // SourceApplication is the only plain optional field here; when it is null the
                // element is left out instead of being written empty.
                if (options.getSourceApplication() != null)
                    addTextNodeToSerializer(serializer, "SourceApplication", options.getSourceApplication(), null);
                Map<String, String> userDataEntries = options.getUserData();
                // The UserData block is written only when the map holds at least one entry, so
                // both a null map and an empty map leave it out.
                if (userDataEntries != null && userDataEntries.size() > 0) {
                    serializer.startTag(null, USER_DATA);

                    for (String key : userDataEntries.keySet()) {
                        // Entries with a null value are skipped, so for the map a=1, b=null only
                        // one UserDataItem (Name a, Value 1) is written; every item is tagged
                        // DataType String whatever its contents.
                        if (userDataEntries.get(key) != null) {
                            serializer.startTag(null, "UserDataItem");
                            addTextNodeToSerializer(serializer, "Name", key, null);
                            addTextNodeToSerializer(serializer, "Value", userDataEntries.get(key), null);
                            addTextNodeToSerializer(serializer, "DataType", "String", null);
                            serializer.endTag(null, "UserDataItem");
                        }
                    }

                    serializer.endTag(null, USER_DATA);
                }
                serializer.endTag(null, OPTIONS);

                serializer.endTag(null, DATA);

                serializer.endTag(null, "AddInteraction");
            }
        }, options, ret);

        if (!ret.getStatus().isValid())
            throw new MobileConnectResponseException(ret);

        return ret;
    }
    /**
     * Looks up an interaction; unlike most operations here, Contact, Segment and InteractionId are
     * sent inside Options rather than directly under the data element.
     */
    @Override
    public InteractionResponse findInteraction(final FindInteractionOptions options) throws MobileConnectException {
        final InteractionResponse ret = new InteractionResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final FindInteractionOptions options = (FindInteractionOptions) passedOptions;
                serializer.startTag(null, "FindInteraction");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                serializer.startTag(null, DATA);

                addTextNodeToSerializer(serializer, TENANT, tenant, null);


                // Every field is written with no null check, so the server receives all three
                // selectors on each call and decides which of them to use.
                serializer.startTag(null, OPTIONS);
                addTextNodeToSerializer(serializer, CLIENT_ID, clientID, null);
                addTextNodeToSerializer(serializer, CONTACT, options.getContact(), null);
                addTextNodeToSerializer(serializer, SEGMENT, options.getSegment(), null);
                addTextNodeToSerializer(serializer, INTERACTION_ID, options.getInteractionID(), null);
                serializer.endTag(null, OPTIONS);


                serializer.endTag(null, DATA);

                serializer.endTag(null, "FindInteraction");
            }
        }, options, ret);

        if (!ret.getStatus().isValid())
            throw new MobileConnectResponseException(ret);

        return ret;
    }

    /**
     * Removes an interaction by ID, sending a fixed Reason text rather than one taken from the
     * options.
     */
    @Override
    public StatusResponse removeInteraction(final RemoveInteractionOptions options) throws MobileConnectException {
        final StatusResponse ret = new StatusResponse();

        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final RemoveInteractionOptions options = (RemoveInteractionOptions) passedOptions;
                serializer.startTag(null, "RemoveInteraction");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                serializer.startTag(null, DATA);

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, INTERACTION_ID, options.getInteractionID(), null);
                // Reason is a constant, so every removal made through this method reports the same
                // reason to the server.
                addTextNodeToSerializer(serializer, "Reason", "Web Canceled", null);


                serializer.startTag(null, OPTIONS);
                addTextNodeToSerializer(serializer, CLIENT_ID, clientID, null);
                serializer.endTag(null, OPTIONS);


                serializer.endTag(null, DATA);

                serializer.endTag(null, "RemoveInteraction");
            }
        }, options, ret);

        if (!ret.getStatus().isValid())
            throw new MobileConnectResponseException(ret);

        return ret;
    }

    /**
     * Applies an action to an interaction, with an appointment time in Options that Formatter
     * converts to the wire format.
     */
    @Override
    public StatusResponse modifyInteraction(final ModifyInteractionOptions options) throws MobileConnectException {
        final StatusResponse ret = new StatusResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final ModifyInteractionOptions options = (ModifyInteractionOptions) passedOptions;
                serializer.startTag(null, "ModifyInteraction");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                serializer.startTag(null, DATA);

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, INTERACTION_ID, options.getInteractionID(), null);
                // The action is dereferenced with no null check, so a null action ends the build
                // with a NullPointerException, which generateRequestXML does not catch or wrap.
                addTextNodeToSerializer(serializer, "Action", options.getAction().toString(), null);

                serializer.startTag(null, OPTIONS);
                addTextNodeToSerializer(serializer, CLIENT_ID, clientID, null);
                addTextNodeToSerializer(serializer, "AppointmentTime", Formatter.formatAppointmentTime(options.getAppointmentTime()), null);
                serializer.endTag(null, OPTIONS);

                serializer.endTag(null, DATA);

                serializer.endTag(null, "ModifyInteraction");
            }
        }, options, ret);

        if (!ret.getStatus().isValid())
            throw new MobileConnectResponseException(ret);
        return ret;
    }

    /**
     * Asks for upcoming free appointment slots in a segment, starting from the given appointment
     * time and limited to the requested count.
     */
    @Override
    public AppointmentTimeResponse getNextAvailableAppointmentTimes(final GetNextAvailableAppointmentTimesOptions options) throws MobileConnectException {
        final AppointmentTimeResponse ret = new AppointmentTimeResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final GetNextAvailableAppointmentTimesOptions options = (GetNextAvailableAppointmentTimesOptions) passedOptions;
                serializer.startTag(null, "GetNextAvailableAppointmentTimes");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                serializer.startTag(null, DATA);

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, SEGMENT, options.getSegment(), null);

                serializer.startTag(null, OPTIONS);
                addTextNodeToSerializer(serializer, CLIENT_ID, clientID, null);
                addTextNodeToSerializer(serializer, "AppointmentTime", Formatter.formatAppointmentTime(options.getAppointmentTime()), null);
                // The count is turned into text by string concatenation, so a count of 3 is sent
                // as the text "3".
                addTextNodeToSerializer(serializer, "NumberOfAppointments", "" + options.getNumberOfAppointments(), null);
                serializer.endTag(null, OPTIONS);

                serializer.endTag(null, DATA);

                serializer.endTag(null, "GetNextAvailableAppointmentTimes");
            }
        }, options, ret);

        if (!ret.getStatus().isValid())
            throw new MobileConnectResponseException(ret);
        return ret;
    }

    /**
     * Sends Tenant, Segment and Contact for server-side validation and returns only the parsed
     * status, thrown as an exception when that status is not valid.
     */
    @Override
    public StatusResponse validateContact(final ValidateContactOptions options) throws MobileConnectException {
        final StatusResponse ret = new StatusResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final ValidateContactOptions options = (ValidateContactOptions) passedOptions;
                serializer.startTag(null, "ValidateContact");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                serializer.startTag(null, DATA);

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, SEGMENT, options.getSegment(), null);
                addTextNodeToSerializer(serializer, CONTACT, options.getContact(), null);

                serializer.startTag(null, OPTIONS);
                addTextNodeToSerializer(serializer, CLIENT_ID, clientID, null);
                serializer.endTag(null, OPTIONS);

                serializer.endTag(null, DATA);

                serializer.endTag(null, "ValidateContact");
            }
        }, options, ret);

        if (!ret.getStatus().isValid())
            throw new MobileConnectResponseException(ret);
        return ret;
    }

    /**
     * Sends only ClientId inside Options, with no tenant and no per-call options, and returns the
     * parsed VersionResponse.
     */
    @Override
    public VersionResponse getVersion() throws MobileConnectException {
        final VersionResponse response = new VersionResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                serializer.startTag(null, "GetVersion");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                serializer.startTag(null, DATA);

                serializer.startTag(null, OPTIONS);
                addTextNodeToSerializer(serializer, CLIENT_ID, clientID, null);
                serializer.endTag(null, OPTIONS);

                serializer.endTag(null, DATA);

                serializer.endTag(null, "GetVersion");
            }
        }, null, response);

        if (!response.getStatus().isValid())
            throw new MobileConnectResponseException(response);
        return response;
    }

    /**
     * Fetches data for one interaction by ID and returns it as an InteractionResponse once its
     * status has been checked.
     */
    @Override
    public InteractionResponse getInteractionData(final GetInteractionDataOptions options) throws MobileConnectException {
        final InteractionResponse response = new InteractionResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final GetInteractionDataOptions options = (GetInteractionDataOptions) passedOptions;
                serializer.startTag(null, "GetInteractionData");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                serializer.startTag(null, DATA);

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, INTERACTION_ID, options.getInteractionID(), null);

                serializer.startTag(null, OPTIONS);
                addTextNodeToSerializer(serializer, CLIENT_ID, clientID, null);
                serializer.endTag(null, OPTIONS);

                serializer.endTag(null, DATA);

                serializer.endTag(null, "GetInteractionData");
            }
        }, options, response);

        if (!response.getStatus().isValid())
            throw new MobileConnectResponseException(response);
        return response;
    }

    /**
     * Links an interaction ID to an external tracking ID; the declared result type is
     * StatusResponse, so callers see only the status API of the returned object.
     */
    @Override
    public StatusResponse associateInteractionWithExternalTrackingID(final AssociateInteractionWithExternalTrackingIDOptions options) throws MobileConnectException {
        // The reply is parsed into an InteractionResponse, and that object is what gets returned
        // under the declared StatusResponse type.
        final InteractionResponse response = new InteractionResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final AssociateInteractionWithExternalTrackingIDOptions options = (AssociateInteractionWithExternalTrackingIDOptions) passedOptions;
                serializer.startTag(null, "AssociateInteractionWithExternalTrackingId");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                serializer.startTag(null, DATA);

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, INTERACTION_ID, options.getInteractionID(), null);
                addTextNodeToSerializer(serializer, EXTERNAL_TRACKING_ID, options.getExternalTrackingID(), null);

                serializer.startTag(null, OPTIONS);
                addTextNodeToSerializer(serializer, CLIENT_ID, clientID, null);
                serializer.endTag(null, OPTIONS);

                serializer.endTag(null, DATA);

                serializer.endTag(null, "AssociateInteractionWithExternalTrackingId");
            }
        }, options, response);

        if (!response.getStatus().isValid())
            throw new MobileConnectResponseException(response);
        return response;
    }

    /**
     * Creates an interaction in a segment, with optional external tracking ID, source application
     * and user data, and returns a SimpleInteractionResponse; this and the operations after it
     * write fields directly under the root element.
     */
    @Override
    public SimpleInteractionResponse createInteraction(final CreateInteractionOptions options) throws MobileConnectException {
        final SimpleInteractionResponse response = new SimpleInteractionResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void verifyArguments(BaseOptions passedOptions) throws MobileConnectException {
                CreateInteractionOptions options = (CreateInteractionOptions) passedOptions;
                if (options.getUserData() != null)
                    verifyTypesForUserData( options.getUserData() );
            }

            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final CreateInteractionOptions options = (CreateInteractionOptions) passedOptions;
                serializer.startTag(null, "CreateInteraction");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                // No data wrapper and no Options or ClientId here, unlike the earlier operations;
                // Tenant and Segment are always written, and the remaining fields only when
                // present.
                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, SEGMENT, options.getSegment(), null);
                if (options.getExternalTrackingID() != null)
                    addTextNodeToSerializer(serializer, EXTERNAL_TRACKING_ID, options.getExternalTrackingID(), null);
                if (options.getSourceApplication() != null)
                    addTextNodeToSerializer(serializer, "SourceApplication", options.getSourceApplication(), null);
                // As in addInteraction, the UserData block is left out for both a null and an
                // empty map; the entries inside it are written by addUserDataAssignments rather
                // than by the loop used in addInteraction.
                if (options.getUserData() != null && options.getUserData().size() > 0) {
                    serializer.startTag(null, USER_DATA);
                        addUserDataAssignments(serializer, options.getUserData());
                    serializer.endTag(null, USER_DATA);
                }

                serializer.endTag(null, "CreateInteraction");
            }
        }, options, response);

        if (!response.getStatus().isValid())
            throw new MobileConnectResponseException(response);
        return response;
    }

    /**
     * Reports that an interaction in a segment was cancelled; CancelledBy is optional and sent as
     * its toString form when present.
     */
    @Override
    public SimpleResponse interactionCancelled(final InteractionCancelledOptions options) throws MobileConnectException {
        final SimpleResponse response = new SimpleResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final InteractionCancelledOptions options = (InteractionCancelledOptions) passedOptions;
                serializer.startTag(null, "InteractionCancelled");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, SEGMENT, options.getSegment(), null);
                addTextNodeToSerializer(serializer, INTERACTION_ID, options.getInteractionID(), null);

                if (options.getCancelledBy() != null)
                    addTextNodeToSerializer(serializer, "CancelledBy", options.getCancelledBy().toString(), null);

                serializer.endTag(null, "InteractionCancelled");
            }
        }, options, response);

        if (!response.getStatus().isValid())
            throw new MobileConnectResponseException(response);
        return response;
    }

    /**
     * Reports that the application disconnected an interaction; the optional reason is sent as its
     * toString text and left out when null.
     */
    @Override
    public SimpleResponse interactionDisconnectedByApplication(final InteractionDisconnectedByApplicationOptions options) throws MobileConnectException {
        final SimpleResponse response = new SimpleResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final InteractionDisconnectedByApplicationOptions options = (InteractionDisconnectedByApplicationOptions) passedOptions;
                serializer.startTag(null, "InteractionDisconnectedByApplication");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, INTERACTION_ID, options.getInteractionID(), null);
                if (options.getReason() != null)
                    addTextNodeToSerializer(serializer, "Reason", options.getReason().toString(), null);

                serializer.endTag(null, "InteractionDisconnectedByApplication");
            }
        }, options, response);

        if (!response.getStatus().isValid())
            throw new MobileConnectResponseException(response);
        return response;
    }

    /**
     * Reports that the caller disconnected an interaction, with the same optional Reason handling
     * as the application variant.
     */
    @Override
    public SimpleResponse interactionDisconnectedByCaller(final InteractionDisconnectedByCallerOptions options) throws MobileConnectException {
        final SimpleResponse response = new SimpleResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final InteractionDisconnectedByCallerOptions options = (InteractionDisconnectedByCallerOptions) passedOptions;
                serializer.startTag(null, "InteractionDisconnectedByCaller");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, INTERACTION_ID, options.getInteractionID(), null);
                if (options.getReason() != null)
                    addTextNodeToSerializer(serializer, "Reason", options.getReason().toString(), null);

                serializer.endTag(null, "InteractionDisconnectedByCaller");
            }
        }, options, response);

        if (!response.getStatus().isValid())
            throw new MobileConnectResponseException(response);
        return response;
    }

    /**
     * Reports a failed outbound attempt for an interaction, with an optional Reason sent as its
     * toString text.
     */
    @Override
    public SimpleResponse interactionOutboundAttemptFailed(final InteractionOutboundAttemptFailedOptions options) throws MobileConnectException {
        final SimpleResponse response = new SimpleResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final InteractionOutboundAttemptFailedOptions options = (InteractionOutboundAttemptFailedOptions) passedOptions;
                serializer.startTag(null, "InteractionOutboundAttemptFailed");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, INTERACTION_ID, options.getInteractionID(), null);
                if (options.getReason() != null)
                    addTextNodeToSerializer(serializer, "Reason", options.getReason().toString(), null);

                serializer.endTag(null, "InteractionOutboundAttemptFailed");
            }
        }, options, response);

        if (!response.getStatus().isValid())
            throw new MobileConnectResponseException(response);
        return response;
    }

    /**
     * Reports that an outbound interaction connected; only Tenant and InteractionId are sent.
     */
    @Override
    public SimpleResponse interactionOutboundConnected(final InteractionOutboundConnectedOptions options) throws MobileConnectException {
        final SimpleResponse response = new SimpleResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final InteractionOutboundConnectedOptions options = (InteractionOutboundConnectedOptions) passedOptions;
                serializer.startTag(null, "InteractionOutboundConnected");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, INTERACTION_ID, options.getInteractionID(), null);

                serializer.endTag(null, "InteractionOutboundConnected");
            }
        }, options, response);

        if (!response.getStatus().isValid())
            throw new MobileConnectResponseException(response);
        return response;
    }

    /**
     * Sends a contact request for an interaction with the given contact URI; both fields are
     * written without a null check.
     */
    @Override
    public SimpleResponse interactionRequestContact(final InteractionRequestContactOptions options) throws MobileConnectException {
        final SimpleResponse response = new SimpleResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final InteractionRequestContactOptions options = (InteractionRequestContactOptions) passedOptions;
                serializer.startTag(null, "InteractionRequestContact");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, INTERACTION_ID, options.getInteractionID(), null);
                addTextNodeToSerializer(serializer, "ContactURI", options.getContactURI(), null);

                serializer.endTag(null, "InteractionRequestContact");
            }
        }, options, response);

        if (!response.getStatus().isValid())
            throw new MobileConnectResponseException(response);
        return response;
    }

    /**
     * Asks the server to put an interaction into a queue, with an optional Reason sent as its
     * toString text.
     */
    @Override
    public SimpleResponse interactionSendToQueue(final InteractionSendToQueueOptions options) throws MobileConnectException {
        final SimpleResponse response = new SimpleResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final InteractionSendToQueueOptions options = (InteractionSendToQueueOptions) passedOptions;
                serializer.startTag(null, "InteractionSendToQueue");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, INTERACTION_ID, options.getInteractionID(), null);
                if (options.getReason() != null)
                    addTextNodeToSerializer(serializer, "Reason", options.getReason().toString(), null);

                serializer.endTag(null, "InteractionSendToQueue");
            }
        }, options, response);

        if (!response.getStatus().isValid())
            throw new MobileConnectResponseException(response);
        return response;
    }

    /**
     * Updates named data fields of an interaction, writing one key and value pair per map entry,
     * each named by the enum constant's toString.
     */
    @Override
    public SimpleResponse updateInteractionData(final UpdateInteractionDataOptions options) throws MobileConnectException {
        final SimpleResponse response = new SimpleResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final UpdateInteractionDataOptions options = (UpdateInteractionDataOptions) passedOptions;
                serializer.startTag(null, "UpdateInteractionData");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, INTERACTION_ID, options.getInteractionID(), null);
                // When the map is null the pairs block is left out; an empty map still writes an
                // empty InteractionKeyValuePairs element.
                if (options.dataValues() != null) {
                    serializer.startTag(null, "InteractionKeyValuePairs");
                    // Unlike the user data loop in addInteraction, values are not filtered here,
                    // so every key in the map produces a pair, in the map's own iteration order.
                    for (UpdateInteractionDataElementName elementName : options.dataValues().keySet()) {
                        serializer.startTag(null, "InteractionKeyValuePair");
                        addTextNodeToSerializer(serializer, "DataName", elementName.toString(), null);
                        addTextNodeToSerializer(serializer, "DataValue", options.dataValues().get(elementName), null);
                        serializer.endTag(null, "InteractionKeyValuePair");
                    }
                    serializer.endTag(null, "InteractionKeyValuePairs");
                }
                serializer.endTag(null, "UpdateInteractionData");
            }
        }, options, response);

        if (!response.getStatus().isValid())
            throw new MobileConnectResponseException(response);
        return response;
    }

    /**
     * Replaces user data on an existing interaction; the types in the map are checked before
     * building, and the block is written only when the map is not empty.
     */
    @Override
    public SimpleResponse updateUserData(final UpdateUserDataOptions options) throws MobileConnectException {
        final SimpleResponse response = new SimpleResponse();
        callWebService(new SOAPRequestBuilder() {
            // Same pre-build type check as createInteraction, so an invalid map stops the call
            // before any request is sent.
            @Override
            protected void verifyArguments(BaseOptions passedOptions) throws MobileConnectException {
                UpdateUserDataOptions options = (UpdateUserDataOptions) passedOptions;
                if (options.getUserData() != null)
                    verifyTypesForUserData( options.getUserData() );
            }

            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final UpdateUserDataOptions options = (UpdateUserDataOptions) passedOptions;
                serializer.startTag(null, "UpdateUserData");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                addTextNodeToSerializer(serializer, INTERACTION_ID, options.getInteractionID(), null);

                if (options.getUserData() != null && options.getUserData().size() > 0) {
                    serializer.startTag(null, USER_DATA);
                    addUserDataAssignments(serializer, options.getUserData());
                    serializer.endTag(null, USER_DATA);
                }

                serializer.endTag(null, "UpdateUserData");
            }
        }, options, response);

        if (!response.getStatus().isValid())
            throw new MobileConnectResponseException(response);
        return response;
    }

    /**
     * Reports that an interaction was queued; every field except Tenant is optional, so the caller
     * chooses whether to identify it by interaction ID, by external tracking ID or by both.
     */
    @Override
    public SimpleInteractionResponse interactionQueued(final InteractionQueuedOptions options) throws MobileConnectException {
        final SimpleInteractionResponse response = new SimpleInteractionResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final InteractionQueuedOptions options = (InteractionQueuedOptions) passedOptions;
                serializer.startTag(null, "InteractionQueued");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                if (options.getSkillID() != null)
                    addTextNodeToSerializer(serializer, "SkillId", options.getSkillID(), null);
                if (options.getInteractionID() != null)
                    addTextNodeToSerializer(serializer, INTERACTION_ID, options.getInteractionID(), null);
                if (options.getExternalTrackingID() != null)
                    addTextNodeToSerializer(serializer, EXTERNAL_TRACKING_ID, options.getExternalTrackingID(), null);

                serializer.endTag(null, "InteractionQueued");
            }
        }, options, response);

        if (!response.getStatus().isValid())
            throw new MobileConnectResponseException(response);
        return response;
    }

    /**
     * Reports that an interaction left the queue; InteractionId, ExternalTrackingId and Reason are
     * each written only when not null.
     */
    @Override
    public SimpleResponse interactionDequeued(final InteractionDequeuedOptions options) throws MobileConnectException {
        final SimpleResponse response = new SimpleResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                final InteractionDequeuedOptions options = (InteractionDequeuedOptions) passedOptions;
                serializer.startTag(null, "InteractionDequeued");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                if (options.getInteractionID() != null)
                    addTextNodeToSerializer(serializer, INTERACTION_ID, options.getInteractionID(), null);
                if (options.getExternalTrackingID() != null)
                    addTextNodeToSerializer(serializer, EXTERNAL_TRACKING_ID, options.getExternalTrackingID(), null);
                if (options.getReason() != null)
                    addTextNodeToSerializer(serializer, "Reason", options.getReason().toString(), null);

                serializer.endTag(null, "InteractionDequeued");
            }
        }, options, response);

        if (!response.getStatus().isValid())
            throw new MobileConnectResponseException(response);
        return response;
    }

    /**
     * Requests system variables for the tenant; the options object is passed through for argument
     * verification but the body reads nothing from it.
     */
    @Override
    public SimpleVariablesResponse getSystemVariables(final GetSystemVariablesOptions options) throws MobileConnectException {
        final SimpleVariablesResponse response = new SimpleVariablesResponse();
        callWebService(new SOAPRequestBuilder() {
            @Override
            protected void build(XmlSerializer serializer, BaseOptions passedOptions) throws IOException {
                // Only the tenant is sent, so two calls with different options produce the same
                // request XML.
                serializer.startTag(null, "GetSystemVariables");
                serializer.attribute(null, XMLNS, "http://www.toolkit-platform.example/Toolkit/Platform-v4");

                addTextNodeToSerializer(serializer, TENANT, tenant, null);
                serializer.endTag(null, "GetSystemVariables");
            }
        }, options, response);

        if (!response.getStatus().isValid())
            throw new MobileConnectResponseException(response);
        return response;
    }
}
