/*
 * Manages named clients for a callback web service. Static loaders read a JSON object whose keys
 * name clients, turn each entry into a config map, and pass it to addConfig, which builds the
 * client and registers it for clientForName. Each client wraps a web service for segment state,
 * segment variables and interaction calls. It keeps short-lived caches of state and parameters,
 * plus a local store of the interaction IDs it created. A status refresh, started by the timer
 * thread, updateStatus or cancelCallWithID, works out availability, then wait time, then pending
 * callbacks, in that order. Listeners learn of results only through numbered messages sent via the
 * static messaging provider.
 */
package com.belritec.mobileconnect;

import android.util.Log;

import com.belritec.mobileconnect.helpers.Formatter;
import com.belritec.mobileconnect.internal.InteractionStore;
import com.belritec.mobileconnect.internal.SegmentParameters;
import com.belritec.mobileconnect.providers.background.BackgroundProcess;
import com.belritec.mobileconnect.providers.background.BackgroundProvider;
import com.belritec.mobileconnect.providers.interactionStore.InteractionStoreProviderFactory;
import com.belritec.mobileconnect.providers.messaging.MessagingProvider;
import com.belritec.mobileconnect.types.entities.Interaction;
import com.belritec.mobileconnect.types.entities.InteractionCallTimeComparator;
import com.belritec.mobileconnect.types.entities.Segment;
import com.belritec.mobileconnect.types.enums.MobileConnectUpdateStatusMode;
import com.belritec.mobileconnect.types.enums.ModifyInteractionType;
import com.belritec.mobileconnect.types.enums.PlatformResult;
import com.belritec.mobileconnect.types.enums.UpdateInteractionDataElementName;
import com.belritec.mobileconnect.types.exceptions.MobileConnectException;
import com.belritec.mobileconnect.types.exceptions.MobileConnectResponseException;
import com.belritec.mobileconnect.types.options.AddInteractionOptions;
import com.belritec.mobileconnect.types.options.AssociateInteractionWithExternalTrackingIDOptions;
import com.belritec.mobileconnect.types.options.FindInteractionOptions;
import com.belritec.mobileconnect.types.options.GetInteractionDataOptions;
import com.belritec.mobileconnect.types.options.GetNextAvailableAppointmentTimesOptions;
import com.belritec.mobileconnect.types.options.GetSegmentStateOptions;
import com.belritec.mobileconnect.types.options.GetSegmentVariablesOptions;
import com.belritec.mobileconnect.types.options.ModifyInteractionOptions;
import com.belritec.mobileconnect.types.options.RemoveInteractionOptions;
import com.belritec.mobileconnect.types.options.UpdateInteractionDataOptions;
import com.belritec.mobileconnect.types.options.UpdateUserDataOptions;
import com.belritec.mobileconnect.types.options.ValidateContactOptions;
import com.belritec.mobileconnect.types.responses.AppointmentTimeResponse;
import com.belritec.mobileconnect.types.responses.InteractionResponse;
import com.belritec.mobileconnect.types.responses.SegmentResponse;
import com.belritec.mobileconnect.types.responses.VersionResponse;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One client per configuration name, held in a static registry. Each instance owns a background
 * thread that checks every 60 s, until the client is released, whether a status update is due. The
 * three static providers must be set before any client is built.
 */
public class MobileConnectClient implements IMobileConnectClient
{
    protected String name;
    protected String endpoint;
    protected URL endpointURL;
    protected String tenant;
    protected String segment;
    protected Map<String, String> userData;
    protected String clientID;
    protected MobileConnectWebservice mobileConnectWebservice;
    protected InteractionStore interactionStore;
    /**
     * The polling thread started by the constructor; it keeps running until released becomes true.
     */
    protected Thread updateThread;
    /**
     * When the last status refresh finished; isUpdateNeeded measures elapsed time from it, and
     * null means a refresh has never run.
     */
    protected Date updateLastPerformed;
    /**
     * Volatile because resetConfig writes it on the caller's thread while the update thread reads
     * it in its loop condition.
     */
    protected volatile boolean released;
    protected MobileConnectUpdateStatusMode updateStatusMode;
    /**
     * Seconds between timer-driven refreshes; isUpdateNeeded multiplies it by 1000, so the
     * constructor's 300 means 300000 ms.
     */
    protected int updateStatusInterval;
    protected boolean platformAvailable;
    protected boolean callbackEnabled;
    /**
     * Last wait time read from the segment's "EWT" state; -1 means not yet known, or the last read
     * failed.
     */
    protected int callbackEWT;
    protected SegmentParameters cachedParameters;
    protected Date cachedParametersAge;
    protected SegmentResponse cachedSegmentState;
    protected Date cachedSegmentStateAge;
    /**
     * Latest result of currentInteractions as read by updatePendingCallbacks; it is null when the
     * platform is unavailable or nothing is stored locally.
     */
    protected List<Interaction> cachedCallbacks;
    /**
     * Set after a request, reschedule or cancel so that the next timer tick runs a refresh
     * whatever the update mode; updatePendingCallbacks clears it.
     */
    protected boolean cachedCallbacksInvalid;
    /**
     * Estimated call time of the first cached callback; once this moment passes, isUpdateNeeded
     * asks for a refresh before the interval elapses.
     */
    protected Date soonestPendingCallbackTime;

    /**
     * Milliseconds a cached segment state stays valid (3 s); isSegmentCacheValid compares the
     * cache age against it.
     */
    public static long SegmentStateCacheTTL = 3000;
    /**
     * Milliseconds cached segment parameters stay valid (300000 ms = 5 minutes).
     */
    public static long SegmentParametersCacheTTL = 300000;
    public static String ConfigEndpoint = "endpoint";
    public static String ConfigTenant = "tenant";
    public static String ConfigSegment = "segment";
    public static String ConfigUserData = "userData";
    protected static String LOGGING_TAG = "MobileConnectClient";

    /**
     * Message IDs passed to the messaging provider. Each "WithError" variant carries an
     * "exception" entry in its data. The network-activity pair carries an "identifier" entry
     * naming the operation. The plain update notices carry null data.
     */
    public static int NotificationEWTUpdated = 1000;
    public static int NotificationEWTUpdatedWithError = 1001;
    public static int NotificationIncreaseNetworkActivity = 1010;
    public static int NotificationDecreaseNetworkActivity = 1011;
    public static int NotificationPendingCallbacksUpdated = 1020;
    public static int NotificationPendingCallbacksUpdatedWithError = 1021;
    public static int NotificationUpdateClientAvailability = 1030;
    public static int NotificationUpdateClientAvailabilityWithError = 1031;

    /**
     * Registry of live clients keyed by configuration name; the TreeMap keeps keys in sorted
     * order, and resetConfig replaces the whole map.
     */
    protected static Map<String, MobileConnectClient> mobileConnectClients = new TreeMap<String, MobileConnectClient>();

    /**
     * Process-wide collaborators shared by every client; the constructor refuses to build a client
     * while any of them is null.
     */
    protected static MessagingProvider messagingProvider = null;
    protected static InteractionStoreProviderFactory interactionStoreProviderFactory = null;
    protected static BackgroundProvider backgroundProvider = null;

    /**
     * Every field gets a default before the provider checks, so nothing is left half-set when a
     * check throws. Only after the three checks and the parameter validation does it store the
     * config, build the web service and interaction store, and start the thread.
     */
    private MobileConnectClient(String name, String endpoint, String tenant, String segment, Map<String, String> userData) throws MalformedURLException, MobileConnectException
    {
        super();

        this.name = null;
        this.endpoint = null;
        this.endpointURL = null;
        this.tenant = null;
        this.segment = null;
        this.userData = null;
        this.clientID = null;
        this.mobileConnectWebservice = null;
        this.interactionStore = null;
        this.updateThread = null;
        this.updateLastPerformed = null;
        this.released = false;
        this.updateStatusMode = MobileConnectUpdateStatusMode.WhenCallbacksPending;
        this.updateStatusInterval = 0;
        this.platformAvailable = false;
        this.callbackEnabled = false;
        this.callbackEWT = -1;
        this.cachedParameters = null;
        this.cachedParametersAge = null;
        this.cachedSegmentState = null;
        this.cachedSegmentStateAge = null;
        this.cachedCallbacks = null;
        this.cachedCallbacksInvalid = false;
        this.soonestPendingCallbackTime = null;

        Log.v(LOGGING_TAG, "initializing: " + name);

        if (MobileConnectClient.messagingProvider == null)
        {
            throw new MobileConnectException(new Throwable("Must setMessagingProvider on MobileConnectClient prior to initialization!"));
        }

        if (MobileConnectClient.interactionStoreProviderFactory == null)
        {
            throw new MobileConnectException(new Throwable("Must setInteractionStoreProviderFactory on MobileConnectClient prior to initialization!"));
        }

        if (MobileConnectClient.backgroundProvider == null)
        {
            throw new MobileConnectException(new Throwable("Must setBackgroundProvider on MobileConnectClient prior to initialization!"));
        }

        // Rejects null or empty endpoint, tenant or segment before any of them is used.
        this.validateConstructorParams(endpoint, tenant, segment);

        this.name = name;
        this.endpoint = endpoint;
        // Throws MalformedURLException for an unparsable endpoint; addConfig wraps that in a
        // MobileConnectException.
        this.endpointURL = new URL(endpoint);
        this.tenant = tenant;
        this.segment = segment;
        this.userData = userData;
        this.updateLastPerformed = null;
        this.updateStatusInterval = 300;
        this.updateStatusMode = MobileConnectUpdateStatusMode.WhenCallbacksPending;
        // The web service is bound to the endpoint and tenant given here; the segment travels
        // separately in each options object.
        this.mobileConnectWebservice = new SOAPMobileConnectWebservice(this.endpoint, this.tenant);
        this.cachedParameters = null;
        this.cachedParametersAge = null;
        this.cachedSegmentState = null;
        this.cachedSegmentStateAge = null;
        this.cachedCallbacksInvalid = false;
        // The store is built by the factory from the client's name, so each configuration name
        // gets its own store of interaction IDs.
        this.interactionStore = new InteractionStore(interactionStoreProviderFactory.build(name));

        // Started last so the thread never sees a partly built client.
        this.createAndStartUpdateThread();
    }

    private boolean isReleased()
    {
        return this.released;
    }

    private void setReleased(boolean released)
    {
        this.released = released;
    }

    /**
     * Returns null for an unknown name, including names dropped by resetConfig.
     */
    public static MobileConnectClient clientForName(String name)
    {
        MobileConnectClient client = null;

        if (MobileConnectClient.mobileConnectClients != null)
        {
            client = MobileConnectClient.mobileConnectClients.get(name);
        }

        return client;
    }

    public static void setMessagingProvider(MessagingProvider provider)
    {
        MobileConnectClient.messagingProvider = provider;
    }

    public static MessagingProvider messagingProvider()
    {
        return MobileConnectClient.messagingProvider;
    }

    public static void setInteractionStoreProviderFactory(InteractionStoreProviderFactory factory)
    {
        MobileConnectClient.interactionStoreProviderFactory = factory;
    }

    public static void setBackgroundProvider(BackgroundProvider provider)
    {
        MobileConnectClient.backgroundProvider = provider;
    }

    /**
     * Returns null and builds nothing when the key is already registered, so the existing client
     * stays and a later config under the same name is ignored. The userData entry is cast
     * unchecked to a String map; createConfigFromJSON always supplies a TreeMap of strings there.
     */
    public static MobileConnectClient addConfig(String key, Map<String, Object> config) throws MobileConnectException
    {
        MobileConnectClient newMobileConnectClient = null;

        if (!MobileConnectClient.mobileConnectClients.containsKey(key))
        {
            try
            {
                Log.v(LOGGING_TAG, "endpoint: " + (String) config.get(ConfigEndpoint));

                // A MobileConnectException from the constructor (missing provider, empty field)
                // propagates and nothing is registered.
                MobileConnectClient newClient = new MobileConnectClient(key,
                                                                        (String) config.get(ConfigEndpoint),
                                                                        (String) config.get(ConfigTenant),
                                                                        (String) config.get(ConfigSegment),
                                                                        (Map<String, String>) config.get(ConfigUserData));

                MobileConnectClient.mobileConnectClients.put(key, newClient);

                newMobileConnectClient = newClient;
            }
            catch (MalformedURLException e)
            {
                throw new MobileConnectException(e);
            }
        }

        return newMobileConnectClient;
    }

    /**
     * Decodes the stream with the platform default charset, then reads it line by line through
     * loadConfigFromReader.
     */
    public static void loadConfigFromInputStream(InputStream inputStream) throws MobileConnectException
    {
        MobileConnectClient.loadConfigFromReader(new BufferedReader(new InputStreamReader(inputStream)));
    }

    /**
     * Wraps a JSON syntax error as a MobileConnectException. The accepted shape is an object whose
     * keys name clients, for example {"main":{"endpoint":"…","tenant":"t","segment":"s"}}.
     */
    public static void loadConfigFromJSONString(String jsonConfig) throws MobileConnectException
    {
        try
        {
            MobileConnectClient.loadConfigFromJSONObject(new JSONObject(jsonConfig));
        }
        catch (JSONException e)
        {
            throw new MobileConnectException(e);
        }
    }

    /**
     * Blocking HTTP GET; it must not be called on a thread that forbids network access.
     */
    public static void loadConfigFromURL(URI url) throws MobileConnectException
    {
        // Fetch the JSON configuration with a GET request
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(url);

        ResponseHandler<String> handler = new BasicResponseHandler();

        String json;

        try
        {
            // BasicResponseHandler returns the body as a string and throws HttpResponseException,
            // a ClientProtocolException, for a status of 300 or above.
            json = httpClient.execute(request, handler);
        }
        catch (ClientProtocolException e)
        {
            throw new MobileConnectException(e);
        }
        catch (IOException e)
        {
            throw new MobileConnectException(e);
        }

        // An empty or null body registers nothing and raises no error.
        if ((json != null) && (json.length() > 0))
        {
            MobileConnectClient.loadConfigFromJSONString(json);
        }
    }

    /**
     * Marks every registered client released so its update thread leaves its loop after the
     * current sleep ends. Then it drops them all from the registry.
     */
    public static void resetConfig()
    {
        for (MobileConnectClient mobileConnectClient : MobileConnectClient.mobileConnectClients.values())
        {
            mobileConnectClient.setReleased(true);
        }

        // A new map rather than clear(), so callers still holding old client objects keep them,
        // but clientForName no longer finds them.
        MobileConnectClient.mobileConnectClients = new TreeMap<String, MobileConnectClient>();
    }

    // public Methods

    public List<Date> appointmentTimesForDate(Date targetDate) throws MobileConnectException
    {
        // Page size for each server request; a page shorter than this means the server has no more
        // times.
        final int chunkSize = 100;

        List<Date> appointmentTimes = new ArrayList<Date>();
        this.incrementNetworkActivityCounter("getAppointmentTimesForDate");

        GetNextAvailableAppointmentTimesOptions options = new GetNextAvailableAppointmentTimesOptions();
        options.setSegment(this.segment);
        options.setNumberOfAppointments(chunkSize);

        // Bounds use the default Calendar time zone, from 00:00:00.000 to 23:59:59.000 of the
        // target date.
        Date startOfDay = this.startOfDayForDate(targetDate);
        Date endOfDay = this.endOfDayForDate(targetDate);

        boolean done = false;
        Date startDate = startOfDay;

        // Pages through the day's free slots. For example, if a page returns 100 times all within
        // the day and the last is 14:00, the next request starts at 14:15. The loop ends when a
        // time falls outside the day, a page returns fewer than 100 times, or no response arrives.
        while (!done)
        {
            Date mostRecentDate = null;
            options.setAppointmentTime(startDate);

            AppointmentTimeResponse response = null;

            try
            {
                // The webservice call is also named getNextAvailableAppointmentTimes; here it is
                // given this client's segment, a 100-appointment page size and the current
                // startDate as its appointment time.
                response = this.mobileConnectWebservice.getNextAvailableAppointmentTimes(options);
            }
            catch (MobileConnectResponseException e)
            {
                // A partially completed request is tolerated: response stays null, so the loop
                // ends with the times gathered so far. Any other platform result is rethrown.
                if (e.getResponse().getPlatformResult() != PlatformResult.RequestPartiallyCompleted)
                {
                    throw e;
                }
            }

            if (response != null)
            {
                for (Date date : response.getAppointmentTimes())
                {
                    // Both bounds are inclusive; a time outside them sets done but the rest of the
                    // page is still scanned.
                    if ((date.compareTo(endOfDay) <= 0) && (date.compareTo(startOfDay) >= 0))
                    {
                        appointmentTimes.add(date);
                        mostRecentDate = date;
                    }
                    else
                    {
                        done = true;
                    }
                }
            }

            // Checked after the scan so that the times from a short final page are still kept.
            if ((response == null) || (response.getAppointmentTimes().size() < chunkSize))
            {
                done = true;
            }

            if (!done)
            {
                // Only reached after a full page with its last in-day time recorded; the 15-minute
                // step moves past that slot so the next page does not return it again.
                startDate = this.addMinutesToDate(mostRecentDate, 15);
            }
        }

        this.decrementNetworkActivityCounter("getAppointmentTimesForDate");

        return appointmentTimes;
    }

    public void associateInteractionWithExternalTrackingID(String interactionID, String externalID) throws MobileConnectException
    {
        AssociateInteractionWithExternalTrackingIDOptions options = new AssociateInteractionWithExternalTrackingIDOptions();
        options.setSegment(this.segment);
        options.setInteractionID(interactionID);
        options.setExternalTrackingID(externalID);

        this.mobileConnectWebservice.associateInteractionWithExternalTrackingID(options);
    }

    /**
     * Turns a wait time into an earliest and latest callback time around now. It uses the
     * segment's lower and upper range fractions (for example 0.8 and 1.2 from "80" and "120") and
     * writes the formatted results into the two buffers. Parameters may come from cache or trigger
     * a server fetch.
     */
    public void bracketEWTIntoStringBuffers(int ewt, StringBuffer earliestCallback, StringBuffer latestCallback) throws MobileConnectException
    {
        SegmentParameters parameters = this.parameters();

        double lowerEWTRange = parameters.getLowerEWTRange();
        double upperEWTRange = parameters.getUpperEWTRange();
        Date now = new Date();

        Formatter.bracketEWTAroundDate(ewt, now, lowerEWTRange, upperEWTRange, earliestCallback, latestCallback);
    }

    /**
     * Fetches a fresh wait time from the server, which also updates callbackEWT, and then brackets
     * it.
     */
    public void bracketEWTIntoStringBuffers(StringBuffer earliestCallback, StringBuffer latestCallback) throws MobileConnectException
    {
        this.bracketEWTIntoStringBuffers(this.estimatedWaitTime(), earliestCallback, latestCallback);
    }

    /**
     * The finally block runs whether or not the removal throws, so a status refresh and the
     * matching activity decrement always follow the attempt.
     */
    public void cancelCallWithID(String interactionID) throws MobileConnectException
    {
        RemoveInteractionOptions options = this.buildRemoveInteractionOptions(interactionID);

        this.incrementNetworkActivityCounter("cancelCallWithID");

        try
        {
            this.mobileConnectWebservice.removeInteraction(options);
        }
        finally
        {
            // On the main thread, as reported by the background provider, the refresh is handed to
            // the background via updateStatus. Otherwise it runs in line, with forced cache
            // clearing.
            if (MobileConnectClient.backgroundProvider.isOnMainThread())
            {
                this.updateStatus();
            }
            else
            {
                this.updateStatusInternal(true);
            }

            this.decrementNetworkActivityCounter("cancelCallWithID");
            // Set after the refresh, so the next timer tick is eligible to run again.
            this.cachedCallbacksInvalid = true;
        }
    }

    /**
     * Asks the server about every locally stored interaction ID and returns the ones still found,
     * sorted with InteractionCallTimeComparator. It also trims the local store to those IDs.
     */
    public List<Interaction> currentInteractions() throws MobileConnectException
    {
        this.incrementNetworkActivityCounter("currentInteractions");

        List<String> interactionIDs = this.interactionStore.storedInteractions();
        List<String> currentInteractionIDs = new ArrayList<String>();

        // IDs the server reports as interaction-not-found or contact-not-found are dropped here;
        // other errors abort the whole call.
        List<Interaction> interactions = this.statusOfInteractions(interactionIDs);

        for (Interaction interaction : interactions)
        {
            currentInteractionIDs.add(interaction.getID());
        }

        // Rewrites the store so that IDs no longer known to the server stop counting as pending
        // callbacks.
        this.interactionStore.setInteractions(currentInteractionIDs);

        // updatePendingCallbacks treats element 0 of this sorted list as the soonest callback.
        Collections.sort(interactions, new InteractionCallTimeComparator());

        this.decrementNetworkActivityCounter("currentInteractions");

        return interactions;
    }

    /**
     * Scheduled interactions are described by their own estimated call time; others by a range
     * derived from their wait time.
     */
    public String estimatedCallbackTimeForInteraction(Interaction interaction) throws MobileConnectException
    {
        return interaction.isScheduled() ? this.estimatedCallbackTimeForScheduledInteraction(interaction) : this.estimatedCallbackTimeForASAPInteraction(interaction);
    }

    public List<Interaction> getCachedCallbacks()
    {
        return this.cachedCallbacks;
    }

    public int getCallbackEWT()
    {
        return this.callbackEWT;
    }

    public String getClientID()
    {
        return this.clientID;
    }

    public String getEndpoint()
    {
        return this.endpoint;
    }

    public MobileConnectWebservice getMobileConnectWebservice()
    {
        return this.mobileConnectWebservice;
    }

    public String getName()
    {
        return this.name;
    }

    public String getSegment()
    {
        return this.segment;
    }

    public String getTenant()
    {
        return this.tenant;
    }

    public int getUpdateStatusInterval()
    {
        return this.updateStatusInterval;
    }

    public MobileConnectUpdateStatusMode getUpdateStatusMode()
    {
        return this.updateStatusMode;
    }

    public Map<String, String> getUserData()
    {
        return this.userData;
    }

    /**
     * Asks the server for its version and returns the version string from the response.
     */
    public String getVersion() throws MobileConnectException
    {
        VersionResponse response = this.mobileConnectWebservice.getVersion();

        return response.getVersion();
    }

    /**
     * Looks the interaction up by ID alone, without the segment, and returns the first interaction
     * in the response.
     */
    public Interaction interactionDataWithID(String id) throws MobileConnectException
    {
        GetInteractionDataOptions options = new GetInteractionDataOptions();
        options.setInteractionID(id);

        InteractionResponse response = this.mobileConnectWebservice.getInteractionData(options);

        return (response.getFirstInteraction());
    }

    /**
     * Looks the interaction up within this client's segment; returns null only when the web
     * service returns no response.
     */
    public Interaction interactionWithID(String callbackID) throws MobileConnectException
    {
        Interaction interaction = null;

        FindInteractionOptions options = new FindInteractionOptions();
        options.setSegment(this.segment);
        options.setInteractionID(callbackID);

        InteractionResponse findResponse = this.mobileConnectWebservice.findInteraction(options);

        if (findResponse != null)
        {
            interaction = findResponse.getFirstInteraction();
        }

        return interaction;
    }

    /**
     * ASAP callbacks are allowed only in the "Normal" or "VirtualQ" operation mode; a null mode
     * (no state or no matching segment) gives false.
     */
    public boolean isASAPCallbackEnabled() throws MobileConnectException
    {
        boolean asapEnabled = false;

        String opMode = this.currentOperationMode();

        if (("Normal".equals(opMode)) || ("VirtualQ".equals(opMode)))
        {
            asapEnabled = true;
        }

        return asapEnabled;
    }

    /**
     * Read straight from the segment variable RESCHEDULEDCALLBACKON; the operation mode is not
     * consulted.
     */
    public boolean isRescheduleCallbackEnabled() throws MobileConnectException
    {
        SegmentParameters parameters = this.parameters();

        return parameters.isRescheduledCallbackEnabled();
    }

    /**
     * Parameters are read first, so a parameters failure throws even when the mode would deny
     * scheduling anyway.
     */
    public boolean isScheduledCallbackEnabled() throws MobileConnectException
    {
        boolean scheduledEnabled = false;

        SegmentParameters parameters = this.parameters();

        boolean rendezvousEnabled = parameters.isScheduledCallbackEnabled();
        boolean virtualQueueRendezvousEnabled = parameters.isVirtualQueueRendezvousEnabled();

        if (rendezvousEnabled)
        {
            String opMode = this.currentOperationMode();

            // Scheduling is allowed in "Normal", "AfterHours" or "DateBook" mode, and in
            // "VirtualQ" only when VIRTUALQMENUSCHEDULE is also true.
            if (("Normal".equals(opMode)) || ("AfterHours".equals(opMode)) || ("DateBook".equals(opMode)) || (("VirtualQ".equals(opMode)) && (virtualQueueRendezvousEnabled)))
            {
                scheduledEnabled = true;
            }
        }

        return scheduledEnabled;
    }

    /**
     * Returns true whenever validateContact returns without throwing; any exception it raises
     * reaches the caller.
     */
    public boolean isValidContact(String contactNumber) throws MobileConnectException
    {
        ValidateContactOptions options = new ValidateContactOptions();
        options.setSegment(this.segment);
        options.setContact(contactNumber);

        this.mobileConnectWebservice.validateContact(options);

        return true;
    }

    public Interaction requestCallWithPhoneNumber(String contactNumber, Map<String, String> userData, Date appointmentTime) throws MobileConnectException
    {
        Interaction newInteraction = null;

        // The merged user data layers per-call values over the client's configured values. For
        // example, config {a:1} with call data {a:2, b:3} sends {a:2, b:3}. A null appointment
        // time leaves the request unscheduled.
        AddInteractionOptions addInteractionOptions = this.buildAddInteractionOptions(contactNumber, userData, appointmentTime);

        this.incrementNetworkActivityCounter("requestCallForContact");
        InteractionResponse interactionResponse = this.mobileConnectWebservice.addInteraction(addInteractionOptions);

        Interaction interaction = interactionResponse.getFirstInteraction();

        if (interaction != null)
        {
            // Recording the ID locally is what makes WhenCallbacksPending mode start timer
            // refreshes for this client.
            this.interactionStore.addInteractionWithID(interaction.getID());
            // Re-fetched through findInteraction so that the caller gets the server's full view
            // rather than the bare add response.
            newInteraction = this.interactionWithID(interaction.getID());
        }

        this.decrementNetworkActivityCounter("requestCallForContact");
        // Marks the pending list stale, making the next timer tick eligible even in modes that
        // would otherwise skip it.
        this.cachedCallbacksInvalid = true;

        return newInteraction;
    }

    /**
     * Sends an appointment-time modification and returns the interaction as re-read from the
     * server afterwards.
     */
    public Interaction rescheduleCallWithID(String interactionID, Date appointmentTime) throws MobileConnectException
    {
        ModifyInteractionOptions options = this.buildRescheduleInteractionOptions(interactionID, appointmentTime);

        this.incrementNetworkActivityCounter("rescheduleCallWithID");

        this.mobileConnectWebservice.modifyInteraction(options);

        this.decrementNetworkActivityCounter("rescheduleCallWithID");
        this.cachedCallbacksInvalid = true;

        this.incrementNetworkActivityCounter("rescheduleCallWithID fetch updated interaction");

        Interaction interaction = interactionWithID(interactionID);

        this.decrementNetworkActivityCounter("rescheduleCallWithID fetch updated interaction");

        return interaction;
    }

    /**
     * Updates only the phone number element of the interaction's data, addressed by interaction ID
     * and tenant.
     */
    public void modifyCallPhoneNumber(String interactionID, String phoneNumber) throws MobileConnectException
    {
        this.incrementNetworkActivityCounter("modifyCallPhoneNumber");

        UpdateInteractionDataOptions options = new UpdateInteractionDataOptions();
        options.setInteractionID(interactionID);
        options.setTenant(this.tenant);
        options.setDataValue(UpdateInteractionDataElementName.PhoneNumber, phoneNumber);

        this.mobileConnectWebservice.updateInteractionData(options);

        this.decrementNetworkActivityCounter("modifyCallPhoneNumber");
    }

    /**
     * Sends the given map as the interaction's user data, addressed by interaction ID and tenant.
     */
    public void modifyCallUserData(String interactionID, Map<String, Object> userData) throws MobileConnectException
    {
        this.incrementNetworkActivityCounter("modifyCallUserData");

        UpdateUserDataOptions options = new UpdateUserDataOptions();
        options.setInteractionID(interactionID);
        options.setTenant(this.tenant);
        options.setUserData(userData);

        this.mobileConnectWebservice.updateUserData(options);

        this.decrementNetworkActivityCounter("modifyCallUserData");
    }

    /**
     * Host part of the endpoint URL parsed in the constructor.
     */
    public String server()
    {
        return this.endpointURL.getHost();
    }

    /**
     * Also pushes the ID into the web service, so later requests can carry it.
     */
    public void setClientID(String clientID)
    {
        this.clientID = clientID;
        this.mobileConnectWebservice.setClientID(clientID);
    }

    public void setUpdateStatusInterval(int updateStatusInterval)
    {
        this.updateStatusInterval = updateStatusInterval;
    }

    public void setUpdateStatusMode(MobileConnectUpdateStatusMode updateStatusMode)
    {
        this.updateStatusMode = updateStatusMode;
    }

    /**
     * Runs a forced refresh through the background provider and returns without waiting for it.
     */
    public void updateStatus() throws MobileConnectException
    {
        final MobileConnectClient client = this;
        MobileConnectClient.backgroundProvider.runInBackground(new BackgroundProcess()
        {
            @Override
            public void execute()
            {
                client.updateStatusInternal(true);
            }
        });
    }

    // Protected Methods

    protected Date addMinutesToDate(Date date, int minutes)
    {
        // Calendar.add handles rollover; for example, 23:50 plus 15 minutes gives 00:05 on the
        // next day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, minutes);

        return cal.getTime();
    }

    protected AddInteractionOptions buildAddInteractionOptions(String contactNumber, Map<String, String> userData, Date appointmentTime)
    {
        AddInteractionOptions options = new AddInteractionOptions();
        options.setSegment(this.segment);
        options.setContact(contactNumber);

        // The TreeMap is a new map, so neither the client's userData nor the caller's map is
        // changed by merging.
        Map<String, String> newUserData = new TreeMap<String, String>();

        if (this.userData != null)
        {
            newUserData.putAll(this.userData);
        }

        if (userData != null)
        {
            newUserData.putAll(userData);
        }

        options.setUserData(newUserData);

        if (appointmentTime != null)
        {
            options.setAppointmentTime(appointmentTime);
        }

        return options;
    }

    protected RemoveInteractionOptions buildRemoveInteractionOptions(String interactionID)
    {
        RemoveInteractionOptions options = new RemoveInteractionOptions();
        options.setSegment(this.segment);
        options.setInteractionID(interactionID);

        return options;
    }

    protected ModifyInteractionOptions buildRescheduleInteractionOptions(String interactionID, Date appointmentTime)
    {
        ModifyInteractionOptions options = new ModifyInteractionOptions();
        options.setSegment(this.segment);
        // The ModifyInteractionType.AppointmentTime action tells the server which field the
        // modification changes.
        options.setAction(ModifyInteractionType.AppointmentTime);
        options.setInteractionID(interactionID);
        options.setAppointmentTime(appointmentTime);

        return options;
    }

    protected void clearParametersCacheIfExpired()
    {
        // Clears both the parameters and their timestamp together, so parameters() sees null and
        // fetches again.
        if (!this.isParametersCacheValid())
        {
            this.cachedParameters = null;
            this.cachedParametersAge = null;
        }
    }

    protected void clearSegmentStateCacheIfExpired()
    {
        if (!this.isSegmentCacheValid())
        {
            this.cachedSegmentState = null;
            this.cachedSegmentStateAge = null;
        }
    }

    protected void createAndStartUpdateThread()
    {
        // The anonymous thread reaches the client through MobileConnectClient.this. It refreshes
        // first and then sleeps, so the first check runs right after construction.
        this.updateThread = new Thread("updateThread")
        {
            public void run()
            {
                while (!MobileConnectClient.this.isReleased())
                {
                    Log.v(LOGGING_TAG, "timer is looping");

                    MobileConnectClient.this.updateStatusByTimer();

                    // An interrupt only cuts the 60 s sleep short; the loop then re-checks
                    // released and carries on if the client is still live.
                    try
                    {
                        Thread.sleep(60 * 1000);
                    }
                    catch (InterruptedException e)
                    {

                    }
                }

                Log.v(LOGGING_TAG, "client is released - terminating updateThread");
            }
        };

        this.updateThread.start();
    }

    /**
     * Turns one client's JSON object into the map addConfig expects. Endpoint, tenant and segment
     * are required, and a missing one raises a JSONException that is wrapped. userData is optional
     * and becomes an empty map when absent.
     */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> createConfigFromJSON(JSONObject config) throws MobileConnectException
    {
        Map<String, Object> newClientMap = new TreeMap<String, Object>();

        try
        {
            Map<String, String> userData = new TreeMap<String, String>();
            JSONObject jsonUserData = null;

            if (config.has(MobileConnectClient.ConfigUserData))
            {
                jsonUserData = config.getJSONObject(MobileConnectClient.ConfigUserData);
            }

            if (jsonUserData != null)
            {
                // Each userData key is copied with its value read as a string.
                Iterator<String> keys = jsonUserData.keys();

                while (keys.hasNext())
                {
                    String key = keys.next();
                    String value = jsonUserData.getString(key);

                    userData.put(key, value);
                }
            }

            newClientMap.put(MobileConnectClient.ConfigEndpoint, config.getString(MobileConnectClient.ConfigEndpoint));
            newClientMap.put(MobileConnectClient.ConfigTenant, config.getString(MobileConnectClient.ConfigTenant));
            newClientMap.put(MobileConnectClient.ConfigSegment, config.getString(MobileConnectClient.ConfigSegment));
            newClientMap.put(MobileConnectClient.ConfigUserData, userData);
        }
        catch (JSONException e)
        {
            throw new MobileConnectException(e);
        }

        return newClientMap;
    }

    protected void createParametersCache(SegmentParameters parameters)
    {
        // A null result is not cached, so the next parameters() call tries the server again.
        if (parameters != null)
        {
            this.cachedParameters = parameters;
            this.cachedParametersAge = new Date();
        }
    }

    protected SegmentParameters createSegmentParametersFromServer() throws MobileConnectException
    {
        SegmentParameters segmentParameters = null;

        // Returns null when the server response holds no segment; parameters() turns that null
        // into an exception.
        Segment variablesResponseSegment = this.getSegmentParametersFromServer();

        if (variablesResponseSegment != null)
        {
            segmentParameters = this.createSegmentParametersUsingSegment(variablesResponseSegment);
        }

        return segmentParameters;
    }

    /**
     * Maps segment variables to typed settings. Flags use Boolean.valueOf, so only "true" in any
     * case counts as enabled. The two EWT ranges are percentages divided by 100, so "80" becomes
     * 0.8.
     */
    protected SegmentParameters createSegmentParametersUsingSegment(Segment segment)
    {
        SegmentParameters segmentParameters = new SegmentParameters();
        segmentParameters.setScheduledCallbackEnabled(Boolean.valueOf(segment.getVariable("SCHEDULEDCALLBACKON")));
        segmentParameters.setRescheduledCallbackEnabled(Boolean.valueOf(segment.getVariable("RESCHEDULEDCALLBACKON")));
        segmentParameters.setVirtualQueueRendezvousEnabled(Boolean.valueOf(segment.getVariable("VIRTUALQMENUSCHEDULE")));
        segmentParameters.setLowerEWTRange(Double.valueOf(segment.getVariable("LOWEREWTRANGE")) / 100);
        segmentParameters.setUpperEWTRange(Double.valueOf(segment.getVariable("UPPEREWTRANGE")) / 100);
        segmentParameters.setSpeakMaxEWT(Boolean.valueOf(segment.getVariable("SPEAKMAXEWT")));
        segmentParameters.setSpeakMaxEWTTime(segment.getVariable("SPEAKMAXEWTTIME"));
        segmentParameters.setSpeakMinEWT(Boolean.valueOf(segment.getVariable("SPEAKMINEWT")));
        segmentParameters.setSpeakMinEWTTime(segment.getVariable("SPEAKMINEWTTIME"));

        return segmentParameters;
    }

    protected void createSegmentStateCache(SegmentResponse segmentState)
    {
        // The caller, segmentState(), only passes non-null states here.
        this.cachedSegmentState = segmentState;
        this.cachedSegmentStateAge = new Date();
    }

    /**
     * Returns the "OperationMode" state of the segment whose name matches this client's segment,
     * ignoring case. The result is null when there is no state, no segment list or no matching
     * segment.
     */
    protected String currentOperationMode() throws MobileConnectException
    {
        String opMode = null;

        // Goes through the 3-second cache, so the several mode checks in one refresh share one
        // server read.
        SegmentResponse response = this.segmentState();

        if ((response != null) && (response.getSegments() != null))
        {
            for (Segment fetchedSegment : response.getSegments())
            {
                if (fetchedSegment.getName().equalsIgnoreCase(this.segment))
                {
                    opMode = fetchedSegment.getStateData("OperationMode");
                    break;
                }
            }
        }
        else
        {
            return null;
        }

        return opMode;
    }

    protected Date endOfDayForDate(Date targetDate)
    {
        // Milliseconds are set to 0, so an instant after 23:59:59.000 on the same day falls
        // outside the range.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(targetDate);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);

        Date endOfDay = calendar.getTime();

        return endOfDay;
    }

    /**
     * Brackets the interaction's own wait time; when both ends format to the same text, it says
     * "around X" instead of "between X and Y".
     */
    protected String estimatedCallbackTimeForASAPInteraction(Interaction interaction) throws MobileConnectException
    {
        StringBuffer buffer = new StringBuffer();

        StringBuffer earliestCallback = new StringBuffer();
        StringBuffer latestCallback = new StringBuffer();

        this.bracketEWTIntoStringBuffers(interaction.ewt(), earliestCallback, latestCallback);

        if (!earliestCallback.toString().equals(latestCallback.toString()))
        {
            buffer.append("between ").append(earliestCallback).append(" and ").append(latestCallback);
        }
        else
        {
            buffer.append("around ").append(earliestCallback);
        }

        return buffer.toString();
    }

    /**
     * Uses the short formatter when the interaction says its callback is today, and prefixes "on "
     * to the full date format otherwise.
     */
    protected String estimatedCallbackTimeForScheduledInteraction(Interaction interaction)
    {
        StringBuffer buffer = new StringBuffer();

        Date estimatedCallTime = interaction.estimatedCallTime();

        if (interaction.isEstimatedCallbackToday())
        {
            buffer.append(Formatter.callbackShortDateFormatter().format(estimatedCallTime));
        }
        else
        {
            buffer.append("on ").append(Formatter.callbackDateFormatter().format(estimatedCallTime));
        }

        return buffer.toString();
    }

    /**
     * Always reads the server directly, bypassing the segment-state cache, and takes the "EWT"
     * value from the first segment. It returns -1 and leaves callbackEWT unchanged when there is
     * no segment or no EWT entry.
     */
    protected int estimatedWaitTime() throws MobileConnectException
    {
        int estimatedWaitTime = -1;

        Segment returnedSegment = this.segmentStateFromServer().getFirstSegment();

        if (returnedSegment != null)
        {
            String ewtString = returnedSegment.getStateData("EWT");

            if (ewtString != null)
            {
                estimatedWaitTime = Integer.valueOf(ewtString);
                this.callbackEWT = estimatedWaitTime;
            }
        }

        return estimatedWaitTime;
    }

    protected Segment getSegmentParametersFromServer() throws MobileConnectException
    {
        // The exact variables createSegmentParametersUsingSegment reads; a variable removed here
        // would reach that method as missing.
        List<String> variables = Arrays.asList(new String[]{"UPPEREWTRANGE",
                "LOWEREWTRANGE",
                "SPEAKMAXEWT",
                "SPEAKMAXEWTTIME",
                "SPEAKMINEWT",
                "SPEAKMINEWTTIME",
                "SCHEDULEDCALLBACKON",
                "RESCHEDULEDCALLBACKON",
                "VIRTUALQMENUSCHEDULE"});

        GetSegmentVariablesOptions options = new GetSegmentVariablesOptions();
        options.setSegment(this.segment);
        options.setVariables(variables);

        SegmentResponse response = this.mobileConnectWebservice.getSegmentVariables(options);
        Segment variablesResponseSegment = response.getFirstSegment();

        return variablesResponseSegment;
    }

    protected boolean hasPendingCallbacks()
    {
        // Based on the local store of interaction IDs, not on the server; currentInteractions
        // prunes it.
        return this.interactionStore.hasStoredInteractions();
    }

    /**
     * Network-activity messages carry the operation name so that listeners can pair each increase
     * with its decrease.
     */
    private void sendNetworkActivityMessage(int msgID, String identifier)
    {
        Map<String, Object> data = new TreeMap<String, Object>();
        data.put("identifier", identifier);

        this.sendMessageToHandlers(msgID, data);
    }

    protected void incrementNetworkActivityCounter(String identifier)
    {
        this.sendNetworkActivityMessage(MobileConnectClient.NotificationIncreaseNetworkActivity, identifier);
    }

    protected void decrementNetworkActivityCounter(String identifier)
    {
        this.sendNetworkActivityMessage(MobileConnectClient.NotificationDecreaseNetworkActivity, identifier);
    }

    protected boolean isCachedPendingCallbackTimeInPast()
    {
        // True only once a pending callback's estimated time is strictly earlier than now.
        return ((this.soonestPendingCallbackTime != null) && (this.soonestPendingCallbackTime.getTime() < System.currentTimeMillis()));
    }

    /**
     * True when either ASAP or scheduled callbacks are allowed; it short-circuits, so parameters
     * are not fetched when ASAP already applies.
     */
    protected boolean isCallbackEnabled() throws MobileConnectException
    {
        return ((this.isASAPCallbackEnabled()) || (this.isScheduledCallbackEnabled()));
    }

    protected boolean isParametersCacheValid()
    {
        // Valid while younger than SegmentParametersCacheTTL; for example, an age of 299999 ms is
        // still valid, and 300000 ms is not.
        return (this.cachedParametersAge != null) && (System.currentTimeMillis() - this.cachedParametersAge.getTime() < SegmentParametersCacheTTL);
    }

    protected boolean isSegmentCacheValid()
    {
        // Same rule as the parameters cache, with the 3000 ms segment-state TTL.
        return (this.cachedSegmentStateAge != null) && (System.currentTimeMillis() - this.cachedSegmentStateAge.getTime() < SegmentStateCacheTTL);
    }

    protected boolean isStringNullOrEmpty(String string)
    {
        return ((string == null) || (string.equals("")));
    }

    /**
     * A refresh is due when more than updateStatusInterval seconds have passed since the last one,
     * or when the soonest pending callback time is already past.
     */
    protected boolean isUpdateNeeded()
    {
        long timeSinceLastUpdate;

        if (this.updateLastPerformed != null)
        {
            timeSinceLastUpdate = System.currentTimeMillis() - this.updateLastPerformed.getTime();
        }
        else
        {
            // Integer.MAX_VALUE milliseconds (about 24.8 days) stands for "never updated", so a
            // first refresh is due under any ordinary interval.
            timeSinceLastUpdate = Integer.MAX_VALUE;
        }

        return ((timeSinceLastUpdate > this.updateStatusInterval * 1000) || (this.isCachedPendingCallbackTimeInPast()));
    }

    protected static void loadConfigFromJSONObject(JSONObject jsonConfigs) throws MobileConnectException
    {
        try
        {
            // Each top-level key becomes a client name, and its value must itself be a JSON
            // object.
            Iterator<String> configKeyIter = jsonConfigs.keys();

            while (configKeyIter.hasNext())
            {
                String configKey = configKeyIter.next();
                Map<String, Object> config = MobileConnectClient.createConfigFromJSON(jsonConfigs.getJSONObject(configKey));
                // The result is ignored, so a name already registered is skipped without error.
                MobileConnectClient.addConfig(configKey, config);
            }
        }
        catch (JSONException e)
        {
            throw new MobileConnectException(e);
        }
    }

    protected static void loadConfigFromReader(BufferedReader reader) throws MobileConnectException
    {
        StringBuilder json = new StringBuilder();

        String input;

        try
        {
            // Lines are rejoined with '\n', which keeps the text valid JSON even when values span
            // lines.
            while ((input = reader.readLine()) != null)
            {
                json.append(input).append('\n');
            }
        }
        catch (FileNotFoundException e)
        {
            throw new MobileConnectException(e);
        }
        catch (IOException e)
        {
            throw new MobileConnectException(e);
        }

        // An empty stream registers nothing rather than failing JSON parsing.
        if ((json != null) && (json.length() > 0))
        {
            MobileConnectClient.loadConfigFromJSONString(json.toString());
        }
    }

    /**
     * Throws when the server yields no segment; nothing is cached then.
     */
    protected SegmentParameters parameters() throws MobileConnectException
    {
        // Expired parameters are dropped first, so the cache read below sees either fresh
        // parameters or null.
        this.clearParametersCacheIfExpired();
        SegmentParameters parameters = this.cachedParameters;

        if (parameters == null)
        {
            parameters = this.createSegmentParametersFromServer();
            this.createParametersCache(parameters);
        }

        if (parameters == null)
        {
            throw new MobileConnectException("No segment variables for segment " + this.segment);
        }

        return parameters;
    }

    /**
     * Returns cached state younger than 3 s, or fetches and caches a new one; a null server
     * response is returned but not cached.
     */
    protected SegmentResponse segmentState() throws MobileConnectException
    {
        this.clearSegmentStateCacheIfExpired();
        SegmentResponse segmentState = this.cachedSegmentState;

        if (segmentState == null)
        {
            segmentState = this.segmentStateFromServer();

            if (segmentState != null)
            {
                this.createSegmentStateCache(segmentState);
            }
        }

        return segmentState;
    }

    /**
     * Asks the server for the state of this client's segment, with no caching.
     */
    protected SegmentResponse segmentStateFromServer() throws MobileConnectException
    {
        GetSegmentStateOptions options = new GetSegmentStateOptions();
        options.setSegment(this.segment);

        SegmentResponse response = this.mobileConnectWebservice.getSegmentState(options);

        return response;
    }

    /**
     * Error notices carry the exception under the "exception" key so that listeners can inspect
     * the failure.
     */
    protected void sendErrorToHandlers(int msgID, MobileConnectException ex)
    {
        Map<String, Object> data = new TreeMap<String, Object>();
        data.put("exception", ex);

        this.sendMessageToHandlers(msgID, data);
    }

    /**
     * Every notification goes through the shared static provider, so it must stay set for the life
     * of the clients.
     */
    protected void sendMessageToHandlers(int msgID, Map<String, Object> data)
    {
        MobileConnectClient.messagingProvider.sendMessageToHandlers(msgID, data);
    }

    protected void setEndpoint(String endpoint)
    {
        this.endpoint = endpoint;
    }

    protected void setName(String name)
    {
        this.name = name;
    }

    protected void setSegment(String segment)
    {
        this.segment = segment;
    }

    protected void setTenant(String tenant)
    {
        this.tenant = tenant;
    }

    protected void setUserData(Map<String, String> userData)
    {
        this.userData = userData;
    }

    protected Date startOfDayForDate(Date targetDate)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(targetDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Date startOfDay = calendar.getTime();

        return startOfDay;
    }

    /**
     * Copies the ID list before looping, so changes to the caller's list during the network calls
     * do not affect the iteration.
     */
    protected List<Interaction> statusOfInteractions(List<String> interactionIDs) throws MobileConnectException
    {
        List<Interaction> interactions = new ArrayList<Interaction>();

        List<String> localInteractionIDs = new ArrayList<String>(interactionIDs);

        if ((localInteractionIDs != null) && (localInteractionIDs.size() > 0))
        {
            for (String interactionID : localInteractionIDs)
            {
                try
                {
                    Interaction interaction = this.interactionWithID(interactionID);

                    if (interaction != null)
                    {
                        interactions.add(interaction);
                    }
                }
                catch (MobileConnectResponseException ex)
                {
                    // Interactions the server no longer knows (interaction or contact not found)
                    // are skipped silently; any other platform result ends the whole lookup.
                    if ((ex.getResponse().getPlatformResult() != PlatformResult.InteractionNotFound) && (ex.getResponse().getPlatformResult() != PlatformResult.ContactNotFound))
                    {
                        throw ex;
                    }
                }
            }
        }

        return interactions;
    }

    /**
     * Marks the pending list stale so that the next timer tick runs regardless of update mode.
     */
    protected void testInvalidatePendingCallbacksCache()
    {
        this.cachedCallbacksInvalid = true;
    }

    /**
     * Availability means the segment state could be read. Any MobileConnectException, including
     * one from the callback checks, marks the platform unavailable and callbacks disabled, and
     * sends the error notice.
     */
    protected void updateMobileConnectClientAvailability()
    {
        this.incrementNetworkActivityCounter("updateMobileConnectClientAvailability");

        try
        {
            // Used only as a probe; the result goes into the segment cache, and the mode checks
            // below reuse it.
            this.segmentState();

            this.platformAvailable = true;
            // Can fetch segment parameters, which may throw after platformAvailable has already
            // been set true; the catch below then resets it.
            this.callbackEnabled = this.isCallbackEnabled();

            this.sendMessageToHandlers(MobileConnectClient.NotificationUpdateClientAvailability, null);
        }
        catch (MobileConnectException ex)
        {
            this.platformAvailable = false;
            this.callbackEnabled = false;

            this.sendErrorToHandlers(MobileConnectClient.NotificationUpdateClientAvailabilityWithError, ex);
        }

        this.decrementNetworkActivityCounter("updateMobileConnectClientAvailability");
    }

    protected void updateMobileConnectEWT()
    {
        // Skipped entirely, with no notification, while callbacks are disabled.
        if (this.callbackEnabled)
        {
            this.incrementNetworkActivityCounter("updateMobileConnectEWT");

            try
            {
                this.callbackEWT = this.estimatedWaitTime();
                this.callbackEnabled = true;

                this.sendMessageToHandlers(MobileConnectClient.NotificationEWTUpdated, null);
            }
            catch (MobileConnectException ex)
            {
                // On failure the wait time goes back to unknown (-1) and callbacks are disabled
                // until the next availability check.
                this.callbackEWT = -1;
                this.callbackEnabled = false;

                this.sendErrorToHandlers(MobileConnectClient.NotificationEWTUpdatedWithError, ex);
            }

            this.decrementNetworkActivityCounter("updateMobileConnectEWT");
        }
    }

    protected void updatePendingCallbacks()
    {
        // Cleared first, so a stale mark is consumed even when the lookup below fails.
        this.cachedCallbacksInvalid = false;

        if ((this.platformAvailable) && (this.interactionStore.hasStoredInteractions()))
        {
            try
            {
                this.cachedCallbacks = this.currentInteractions();
            }
            catch (MobileConnectException e)
            {
                this.sendErrorToHandlers(MobileConnectClient.NotificationPendingCallbacksUpdatedWithError, e);
                // On failure the previous cachedCallbacks and soonestPendingCallbackTime stay in
                // place, and no plain PendingCallbacksUpdated notice is sent.
                return;
            }

            this.soonestPendingCallbackTime = null;

            if (this.cachedCallbacks.size() > 0)
            {
                // Element 0 of the list sorted by currentInteractions.
                this.soonestPendingCallbackTime = this.cachedCallbacks.get(0).estimatedCallTime();
            }
        }
        else
        {
            // With no platform or no stored IDs, the pending state is reset, so isUpdateNeeded
            // cannot be triggered by an old callback time.
            this.soonestPendingCallbackTime = null;
            this.cachedCallbacks = null;
            this.cachedCallbacksInvalid = false;
        }

        this.sendMessageToHandlers(MobileConnectClient.NotificationPendingCallbacksUpdated, null);
    }

    protected void updateStatusByTimer()
    {
        Log.v(LOGGING_TAG, "triggering updateStatusByTimer()");

        // A tick is eligible in Automatic mode, in WhenCallbacksPending mode when IDs are stored,
        // or whenever the pending list is marked stale. A stale mark alone does not force a
        // refresh; the interval or callback-time test below must still pass.
        if ((this.updateStatusMode == MobileConnectUpdateStatusMode.Automatic) ||
                ((this.updateStatusMode == MobileConnectUpdateStatusMode.WhenCallbacksPending) && (this.hasPendingCallbacks())) ||
                (this.cachedCallbacksInvalid))
        {
            Log.v(LOGGING_TAG, "triggering updateStatusByTimer() - we're eligible to run");

            if (this.isUpdateNeeded())
            {
                Log.v(LOGGING_TAG, "triggering updateStatusByTimer() - we're running");

                // Not forced, so segment state and parameters within their TTLs are reused.
                this.updateStatusInternal(false);
            }
        }
    }

    protected void updateStatusInternal(boolean forceUpdate)
    {
        // A forced refresh empties both caches, so every read in this pass goes to the server.
        if (forceUpdate)
        {
            this.cachedParameters = null;
            this.cachedParametersAge = null;
            this.cachedSegmentState = null;
            this.cachedSegmentStateAge = null;
        }

        this.updateMobileConnectClientAvailability();

        // When the first check leaves callbacks disabled, availability is checked a second time
        // before moving on.
        if (!this.callbackEnabled)
        {
            this.updateMobileConnectClientAvailability();
        }

        // Order matters: EWT runs only if availability enabled callbacks, and pending callbacks
        // are read only if the platform was available.
        this.updateMobileConnectEWT();
        this.updatePendingCallbacks();
        // Stamped after the whole pass, whether or not its steps failed, so the interval counts
        // from the end of this refresh.
        this.updateLastPerformed = new Date();
    }

    /**
     * Null and "" are both rejected, and each field is checked in turn, so the message names the
     * first missing one.
     */
    protected void validateConstructorParams(String endpoint, String tenant, String segment) throws MobileConnectException
    {
        if (this.isStringNullOrEmpty(endpoint))
        {
            throw new MobileConnectException("Must supply an endpoint for the Acme Callback connection");
        }

        if (this.isStringNullOrEmpty(tenant))
        {
            throw new MobileConnectException("Must supply a tenant for the Acme Callback connection");
        }

        if (this.isStringNullOrEmpty(segment))
        {
            throw new MobileConnectException("Must supply a segment for the Acme Callback connection");
        }
    }
}
