/*
 * Exercises the VHT call-back screen under Robolectric against a CallbackServer started before
 * each test and stopped after it. Setup resets VHTManager's shared instance and builds VHT for
 * widget id 0, then waits until the request button is enabled. Tests type a number, click request
 * and poll the main looper while the screen's requests complete. The lodged interaction id is read
 * from the screen's preferences and looked up on the server to check what the screen sent.
 * Teardown destroys the activity before resetting MobileConnectClient's config and stopping the
 * server, so no client state reaches the next test.
 */
package au.net.jalrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import au.net.jalrimex.render.util.AppointmentTimeSelectDialog;
import au.net.jalrimex.stubs.callback.CallbackServer;
import au.net.jalrimex.vht.VHTManager;
import au.net.jalrimex.vht.object.AppointmentTime;

import com.belritec.mobileconnect.MobileConnectClient;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The support tab's call-back screen, started as the tab host starts it, against the call-back
 * replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class VHTTest {
    /**
     * The contact number lodged by the request tests; server lookups compare the stored contact
     * with it.
     */
    static final String NUMBER = "0412345678";
    /**
     * JUnit creates a new test instance for each test, so each test gets its own server object.
     */
    CallbackServer server = new CallbackServer("Normal", 420);
    ActivityController<VHT> controller;
    VHT vht;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The reset comes before the activity is built, so VHT obtains a new manager while this
        // test's server is running.
        VHTTest.resetVHTManager();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VHT.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        controller = Robolectric.buildActivity(VHT.class, intent).setup();
        vht = controller.get();
        // Tests click the request button, so setup waits until it is enabled before any test
        // starts.
        waitFor(() -> vht.findViewById(R.id.vhtRequestCallbackBtn).isEnabled());
    }

    @After
    public void tearDown() {
        // The activity is taken through pause, stop and destroy before the client config is reset
        // and the server stops.
        controller.pause().stop().destroy();
        MobileConnectClient.resetConfig();
        server.stop();
    }

    /** VHTManager is built once per process; each test starts it anew, as a new process would. */
    public static void resetVHTManager() throws Exception {
        // getDeclaredField reaches the private static field; set(null, null) clears it, with null
        // as the target because the field is static.
        java.lang.reflect.Field instance = VHTManager.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds (the screen's requests run on background threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep each, about 10 seconds of sleeping plus idle time;
        // if the condition still fails, the final assert fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    String text(int id) {
        return ((TextView) vht.findViewById(id)).getText().toString();
    }

    boolean waiting() {
        return vht.findViewById(R.id.vhtSectionWaiting).getVisibility() == View.VISIBLE;
    }

    String lodgedID() {
        // Mode 0 is MODE_PRIVATE; the result is null while no call-back is stored, as the cancel
        // test expects.
        return vht.getSharedPreferences("jalrimex-meter-vht", 0).getString("vht_interaction_id", null);
    }

    void request(String number) {
        ((EditText) vht.findViewById(R.id.vhtContactNumber)).setText(number);
        // performClick runs the click handler at once, but the lodging that follows completes
        // asynchronously, so callers wait afterwards.
        vht.findViewById(R.id.vhtRequestCallbackBtn).performClick();
    }

    @Test
    public void waitShows() throws Exception {
        // The expected wait text comes from the server's reply and is compared exactly, including
        // its "minutes(s)" wording.
        waitFor(() -> text(R.id.vhtTextCurrentEWT).equals("7 minutes(s)"));
    }

    @Test
    public void callBackNowIsLodgedAndShownPending() throws Exception {
        request(NUMBER);
        waitFor(this::waiting);

        // The server records each interaction by id, so the stored id must match a request the
        // screen actually sent.
        assertEquals(NUMBER, server.interaction(lodgedID()).contact);
        assertTrue(text(R.id.vhtTextExpectedCallbackTime).startsWith("between "));
        assertTrue(!vht.findViewById(R.id.vhtCallSupportBtn).isEnabled());
    }

    @Test
    public void callBackAtAChosenSlotIsLodgedAtThatTime() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Clicking the checker and then the date text opens the DatePickerDialog taken below.
        vht.findViewById(R.id.vhtCallbackAnytimeChecker).performClick();
        vht.findViewById(R.id.vhtDateSelectedText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH and the picker's month are both zero-based, so the value passes through
        // unchanged.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        request(NUMBER);
        // The request with a chosen date starts AppointmentTimeSelectDialog for a result; peek
        // leaves the intent queued for the get below.
        waitFor(() -> shadowOf(vht).peekNextStartedActivityForResult() != null);

        Intent slots = shadowOf(vht).getNextStartedActivityForResult().intent;
        AppointmentTimeSelectDialog list = Robolectric.buildActivity(AppointmentTimeSelectDialog.class, slots).setup().get();
        ListView listView = list.getListView();
        // Picks the third slot (position 2, id 2) using a view taken from the adapter.
        listView.performItemClick(listView.getAdapter().getView(2, null, listView), 2, 2);
        AppointmentTime chosen = shadowOf(list).getResultIntent().getParcelableExtra("VHTService");
        // The result is delivered as the answer to the slots request, which leads the screen to
        // lodge the chosen slot.
        shadowOf(vht).receiveResult(slots, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        waitFor(this::waiting);

        assertEquals(chosen.getAppointmentDate(), server.interaction(lodgedID()).appointmentTime);
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), chosen.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void rescheduledCallBackShowsItsNewTime() throws Exception {
        request(NUMBER);
        waitFor(this::waiting);
        // The manager's own client reschedules the call to tomorrow's first slot, a change the
        // screen has not yet seen.
        MobileConnectClient client = VHTManager.getInstance(vht).belriTecClient;
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        client.rescheduleCallWithID(lodgedID(), client.appointmentTimesForDate(tomorrow.getTime()).get(0));
        // Pause then resume makes the screen show the changed time, which now starts with "on "
        // instead of "between ".
        controller.pause().resume();

        waitFor(() -> text(R.id.vhtTextExpectedCallbackTime).startsWith("on "));
    }

    @Test
    public void cancelRemovesTheCallBack() throws Exception {
        request(NUMBER);
        waitFor(this::waiting);
        String id = lodgedID();
        vht.findViewById(R.id.vhtCancelCallbackBtn).performClick();
        // Cancelling asks for confirmation; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !waiting());

        // Both the server's record and the stored id are gone after the cancel.
        assertNull(server.interaction(id));
        assertNull(lodgedID());
    }

    @Test
    public void emptyNumberIsRefused() throws Exception {
        // No wait follows, so an empty number is refused synchronously within the click.
        request("");

        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(vht.getString(R.string.input_error), alert.getTitle().toString());
        assertEquals(vht.getString(R.string.vht_error_message_empty_contact), alert.getMessage().toString());
    }

    @Test
    public void invalidNumberShowsTheInvalidContactMessage() throws Exception {
        // The dialog shown before the request is kept so the wait can detect a new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        request("12345");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);

        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The title is checked as the literal "InvalidContact" and the message is formatted with
        // the rejected number; the screen does not enter the waiting state.
        assertEquals("InvalidContact", alert.getTitle().toString());
        assertEquals(vht.getString(R.string.vht_error_message_invalid_contact, "12345"), alert.getMessage().toString());
        assertTrue(!waiting());
    }
}
