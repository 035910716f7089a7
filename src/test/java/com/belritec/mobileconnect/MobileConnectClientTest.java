/*
 * Exercises the call-back client's public calls against a local call-back server that is started
 * before each test and stopped after it. Most tests use the client that VHTManager builds once it
 * has been reset. Where a test edits stored state or segment state directly, it uses a separately
 * configured "quiet" client for the same endpoint, tenant and segment instead. The calls covered
 * are lodging a call now or at a slot, finding, rescheduling, changing and cancelling call-backs,
 * slot capacity, reply parsing, handler messages, the version and number checks.
 */
package com.belritec.mobileconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.net.jalrimex.VHTTest;
import au.net.jalrimex.stubs.callback.CallbackServer;
import au.net.jalrimex.vht.VHTManager;

import android.os.Handler;
import android.os.Looper;

import com.belritec.mobileconnect.providers.messaging.AndroidMessagingProvider;
import com.belritec.mobileconnect.types.entities.Interaction;
import com.belritec.mobileconnect.types.entities.Segment;
import com.belritec.mobileconnect.types.enums.PlatformResult;
import com.belritec.mobileconnect.types.exceptions.MobileConnectResponseException;
import com.belritec.mobileconnect.types.responses.AppointmentTimeResponse;
import com.belritec.mobileconnect.types.responses.InteractionResponse;
import com.belritec.mobileconnect.types.responses.SegmentResponse;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The client's public calls against the call-back replacement, through the client VHTManager
 * sets up from vhtconfig.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileConnectClientTest {
    static final String NUMBER = "0412345678";
    /**
     * The 420 passed here is the wait the tests expect back from the server. callBackLeavesOnceDue
     * replaces this field with a server given 1.
     */
    CallbackServer server = new CallbackServer("Normal", 420);
    MobileConnectClient client;

    @Before
    public void setUp() throws Exception {
        server.start();
        VHTTest.resetVHTManager();
        // Taken after the reset and the server start, so that the client is obtained only once
        // both are in place.
        client = VHTManager.getInstance(RuntimeEnvironment.getApplication()).belriTecClient;
    }

    @After
    public void tearDown() {
        // Clears the client configs, including any "quiet" one added by a test, before the next
        // test runs.
        MobileConnectClient.resetConfig();
        server.stop();
    }

    /** The first free slot tomorrow. */
    Date slotTomorrow(int index) throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The date only picks the day. The index picks from the times listed for that day: 0 is
        // the first listed, and the tests treat 3 as a later slot.
        return client.appointmentTimesForDate(tomorrow.getTime()).get(index);
    }

    /** A client of its own for the same segment: it runs no background updates that could change its store under a test. */
    MobileConnectClient quietClient() throws Exception {
        Map<String, Object> config = new TreeMap<String, Object>();
        // Copies the shared client's endpoint, tenant and segment so that the new client talks to
        // the same server.
        config.put(MobileConnectClient.ConfigEndpoint, client.getEndpoint());
        config.put(MobileConnectClient.ConfigTenant, client.getTenant());
        config.put(MobileConnectClient.ConfigSegment, client.getSegment());
        return MobileConnectClient.addConfig("quiet", config);
    }

    @Test
    public void callBackNowIsLodgedAndFoundWithItsWait() throws Exception {
        assertTrue(client.isASAPCallbackEnabled());
        // A null time lodges a call now, as the isASAP check below requires, whereas a date lodges
        // a scheduled one. The user data carries a non-ASCII name to check that it comes back
        // unchanged.
        Interaction lodged = client.requestCallWithPhoneNumber(NUMBER, Collections.singletonMap("USER_NAME", "Łucja"), null);

        Interaction found = client.interactionWithID(lodged.getID());
        assertTrue(found.isASAP());
        assertEquals(NUMBER, found.getContact());
        // The wait is read back some time after lodging, so it may have fallen below 420, but by
        // less than 20.
        assertTrue(found.ewt() > 400 && found.ewt() <= 420);
        // SOURCE was not passed in the user data, so it is added on the way to the server.
        assertEquals("android", found.getUserData("SOURCE"));
        assertEquals("Łucja", found.getUserData("USER_NAME"));
        assertEquals(lodged.getID(), client.currentInteractions().get(0).getID());
        assertTrue(client.estimatedCallbackTimeForInteraction(found).startsWith("between "));
        // The client's overall wait is expected to be the server's 420 plus 60.
        assertEquals(420 + 60, client.estimatedWaitTime());
    }

    @Test
    public void callBacksKeptWhenTheStoredListIsSetBack() throws Exception {
        MobileConnectClient quiet = quietClient();
        quiet.requestCallWithPhoneNumber(NUMBER, null, null);
        quiet.requestCallWithPhoneNumber("0298765432", null, null);
        List<String> ids = quiet.interactionStore.storedInteractions();
        ids.remove(0);
        // One of the two stored ids is removed and the shortened list written back. Exactly one
        // call-back must then remain current.
        quiet.interactionStore.setInteractions(ids);

        assertEquals(1, quiet.currentInteractions().size());
    }

    @Test
    public void timerWaitsTheIntervalAfterAnUpdate() {
        client.updateStatusInternal(false);

        // Straight after an update, no further update may be reported as needed until the interval
        // has passed.
        assertFalse(client.isUpdateNeeded());
    }

    @Test
    public void segmentStateWithoutThisSegmentTurnsCallBacksOff() throws Exception {
        MobileConnectClient quiet = quietClient();
        SegmentResponse state = new SegmentResponse();
        Segment segment = new Segment();
        segment.setName("OTHER");
        state.addSegment(segment);
        // The cached state lists only a segment named OTHER, not the client's own segment, and
        // that must leave call-now disabled.
        quiet.createSegmentStateCache(state);

        assertFalse(quiet.isASAPCallbackEnabled());
    }

    @Test
    public void compactRepliesKeepTheirFirstItem() throws Exception {
        // Status header shared by all three replies; only the content of the Data element differs
        // between them.
        String head = "<R><Header><Status><Code>107000</Code><Result>RequestCompleted</Result><Description>ok</Description></Status></Header><Data>";
        SOAPResponseParser parser = new SOAPResponseParser();
        SegmentResponse segments = new SegmentResponse();
        // Each reply holds a single item written compactly, with attributes and self-closing
        // elements, and the parser must still yield that item.
        parser.parseWebServiceResponse(head + "<Segment Name=\"SEG1\"><StateData><P Name=\"EWT\" Value=\"420\"/></StateData></Segment></Data></R>", segments);
        InteractionResponse interactions = new InteractionResponse();
        parser.parseWebServiceResponse(head + "<Interaction Id=\"IX-1\" InteractionType=\"ASAP Callback\"/></Data></R>", interactions);
        AppointmentTimeResponse times = new AppointmentTimeResponse();
        parser.parseWebServiceResponse(head + "<string>2030-01-15T04:00:00Z</string></Data></R>", times);

        assertEquals("420", segments.getFirstSegment().getStateData("EWT"));
        assertEquals("IX-1", interactions.getFirstInteraction().getID());
        assertEquals(1, times.getAppointmentTimes().size());
    }

    @Test
    public void messageWithANullValueReachesTheHandlers() {
        Handler handler = new Handler(Looper.getMainLooper());
        AndroidMessagingProvider.getInstance().addHandler(handler);
        // A null value in the map must not stop the message from being posted to the added
        // handler.
        AndroidMessagingProvider.getInstance().sendMessageToHandlers(1, Collections.<String, Object>singletonMap("identifier", null));
        // The message must already be queued before the handler is removed. Removing it also keeps
        // the handler from receiving messages in later tests.
        AndroidMessagingProvider.getInstance().removeHandler(handler);

        assertTrue(handler.hasMessages(1));
    }

    @Test
    public void callBackAtASlotIsLodgedForThatTime() throws Exception {
        Date slot = slotTomorrow(0);
        Interaction lodged = client.requestCallWithPhoneNumber(NUMBER, null, slot);

        assertTrue(lodged.isScheduled());
        assertEquals(slot, client.interactionWithID(lodged.getID()).appointmentTime());
    }

    @Test
    public void fullSlotIsNoLongerOfferedNorTaken() throws Exception {
        Date slot = slotTomorrow(0);
        client.requestCallWithPhoneNumber(NUMBER, null, slot);
        // Two bookings fill the slot. After them the slot is no longer listed first, and a third
        // booking must be refused.
        client.requestCallWithPhoneNumber("0298765432", null, slot);

        assertFalse(slotTomorrow(0).equals(slot));
        try {
            client.requestCallWithPhoneNumber("0311112222", null, slot);
            // Reached only when no exception was thrown.
            fail();
        } catch (MobileConnectResponseException e) {
            assertEquals(PlatformResult.AppointmentTimeFull, e.getResponse().getPlatformResult());
        }
    }

    @Test
    public void callBackIsRescheduled() throws Exception {
        Interaction lodged = client.requestCallWithPhoneNumber(NUMBER, null, slotTomorrow(0));
        Date later = slotTomorrow(3);

        // The reschedule call returns the updated call-back, whose time must be the new slot.
        assertEquals(later, client.rescheduleCallWithID(lodged.getID(), later).appointmentTime());
    }

    @Test
    public void numberAndUserDataAreChanged() throws Exception {
        String id = client.requestCallWithPhoneNumber(NUMBER, null, null).getID();
        client.modifyCallPhoneNumber(id, "0298765432");
        client.modifyCallUserData(id, Collections.<String, Object>singletonMap("CLI", "61298765432"));

        Interaction changed = client.interactionDataWithID(id);
        assertEquals("0298765432", changed.getContact());
        assertEquals("61298765432", changed.getUserData("CLI"));
    }

    @Test
    public void cancelledCallBackIsGone() throws Exception {
        String id = client.requestCallWithPhoneNumber(NUMBER, null, null).getID();
        client.cancelCallWithID(id);

        // The call-back must be gone both from the server and from the client's current list.
        assertNull(server.interaction(id));
        assertTrue(client.currentInteractions().isEmpty());
    }

    @Test
    public void callBackLeavesOnceDue() throws Exception {
        server.stop();
        server = new CallbackServer("Normal", 1);
        // The server is held in the same field so that tearDown stops this one, not the server it
        // replaces.
        server.start();
        client.requestCallWithPhoneNumber(NUMBER, null, null);
        // Waits just past one second, after which the call-back must no longer be current.
        Thread.sleep(1100);

        assertTrue(client.currentInteractions().isEmpty());
    }

    @Test
    public void versionIsTheServers() throws Exception {
        assertEquals(CallbackServer.VERSION, client.getVersion());
    }

    @Test
    public void invalidNumberIsRefused() throws Exception {
        try {
            // An invalid number must be refused by throwing an exception, not by returning a
            // value, which would reach fail().
            client.isValidContact("12345");
            fail();
        } catch (MobileConnectResponseException e) {
            assertEquals(PlatformResult.InvalidContact, e.getResponse().getPlatformResult());
        }
    }
}
