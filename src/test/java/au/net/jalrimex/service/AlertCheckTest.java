/*
 * Runs the app's scheduled alert check end to end against an account API process, started once for
 * the class, that serves accounts from a temporary JSON file. Before each test both accounts are
 * logged in and their tokens stored. Each test then runs the service intents the app starts and
 * fires the alarms it sets. The tests check five things: when the first alarm is set, the
 * notification for the first account's two alerts, that a repeated check adds nothing, that an
 * alert later written to the file for the second account shows up, and that each check sets the
 * next alarm six hours on.
 */
package au.net.jalrimex.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import au.net.jalrimex.AccountApi;
import au.net.jalrimex.MeterUtil;
import au.net.jalrimex.data.tapi.TokenManager;
import au.net.jalrimex.data.tapi.datasource.DataSource;
import au.net.jalrimex.data.tapi.parse.ParseServiceList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The scheduled alert check, against the account API replacement with two saved accounts: jo with
 * two alerts and sam with none.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertCheckTest {

	/** The data file, with sam's alerts (none, or a "," and an "alerts" member) filled in. */
	private static final String ACCOUNTS = "{\"accounts\":["
			+ "{\"user\":\"jo\",\"password\":\"secret\",\"services\":[],"
			+ "\"alerts\":{\"billing\":\"Your bill is due\",\"tasks\":[\"Confirm your address\"]}},"
			+ "{\"user\":\"sam\",\"password\":\"letmein\",\"services\":[]%s}]}";
	/**
	 * Shared by every test: its path is handed to the server, and writeData rewrites it between
	 * checks.
	 */
	private static File data;
	private static Process server;

	private Application app;
	private ShadowAlarmManager alarms;
	/**
	 * The manager itself is used to cancel what is shown; its shadow is used to count and read the
	 * notifications.
	 */
	private NotificationManager shown;
	private ShadowNotificationManager notifications;

	@BeforeClass
	public static void startServer() throws Exception {
		data = File.createTempFile("accounts", ".json");
		// The empty string fills the %s placeholder, so the second account starts with no alerts
		// member.
		writeData("");
		server = AccountApi.start(data.getPath());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		AccountApi.stop(server);
		data.delete();
	}

	private static void writeData(String samAlerts) throws Exception {
		// samAlerts must be empty or begin with a comma, so that the text placed after the
		// "services" member still leaves valid JSON.
		Files.write(data.toPath(), String.format(ACCOUNTS, samAlerts).getBytes(StandardCharsets.UTF_8));
	}

	/** Both accounts saved and logged in, as the login screen leaves them. */
	@Before
	public void saveTwoLoggedInAccounts() throws Exception {
		app = RuntimeEnvironment.getApplication();
		for (String[] login : new String[][] {{"jo", "secret"}, {"sam", "letmein"}}) {
			MeterUtil.putNewUserNameInMasterSharedPreferences(app, login[0]);
			String reply = new DataSource(app).getJSONData(login[0], login[1]);
			new TokenManager(app).addOrUpdateToken(login[0], new ParseServiceList(reply).getToken());
		}
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		shown = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(shown);
	}

	/** Runs the service on the intent that was started last (the app's own start first). */
	private Intent runStartedService() {
		// Takes the oldest started intent not yet taken, so the first call yields the app's own
		// start and later calls yield each following start in turn.
		Intent started = shadowOf(app).getNextStartedService();
		// handleIntent runs on the test thread, so the service's work is finished when this
		// returns.
		Robolectric.buildIntentService(ScheduledTaskService.class, started).create().handleIntent();
		return started;
	}

	/** The app's start, then the alarm that it sets goes off. */
	private void check() {
		runStartedService();
		fireAlarm();
	}

	private void fireAlarm() {
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Idling the main looper delivers the fired alarm's broadcast, which lets the receiver
		// start the service.
		shadowOf(Looper.getMainLooper()).idle();
		// A missing extra reads as -1, so an intent without a REQUEST_TYPE of 1 fails here.
		assertEquals(1, runStartedService().getIntExtra("REQUEST_TYPE", -1));
	}

	/** Milliseconds from now to the alert alarm, which must be the only one. */
	private long nextAlarmIn() {
		// A stale or duplicate alarm would make this size greater than 1.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Intent receiver = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(OnAlarmReceiver.class.getName(), receiver.getComponent().getClassName());
		assertEquals(ScheduledTaskService.REQUEST_GET_ALERT, receiver.getIntExtra("REQUEST_TYPE", -1));
		// The result is relative to the current clock. For example, an alarm set for one minute
		// ahead and read a few seconds later gives just under 60000.
		return alarm.triggerAtTime - System.currentTimeMillis();
	}

	@Test
	public void appStartSetsTheFirstCheckAMinuteLater() {
		Intent start = runStartedService();
		assertEquals(ScheduledTaskService.class.getName(), start.getComponent().getClassName());
		long in = nextAlarmIn();
		// This allows up to ten seconds between setting the alarm and reading it.
		assertTrue(String.valueOf(in), in > 50 * 1000 && in <= 60 * 1000);
	}

	@Test
	public void alarmShowsOneInboxNotificationWithBothAlerts() {
		check();
		assertEquals(1, notifications.size());
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("2 Netco alerts (jo)", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(Notification.InboxStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
		// The lines are the alert texts in lower case, with the billing alert first and then the
		// task.
		assertArrayEquals(new String[] {"your bill is due", "confirm your address"},
				notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
	}

	@Test
	public void secondCheckShowsNothingNew() {
		check();
		// Cancelling first means the next count sees only what the second check adds, so zero
		// shows that alerts already shown are not repeated.
		shown.cancelAll();
		fireAlarm();
		assertEquals(0, notifications.size());
	}

	@Test
	public void newAlertInTheDataShowsAtTheNextCheck() throws Exception {
		check();
		shown.cancelAll();
		// The leading comma adds an alerts member with a single provisioning alert to the second
		// account's object.
		writeData(",\"alerts\":{\"provisioning\":\"Your modem is on its way\"}");
		try {
			fireAlarm();
		} finally {
			writeData("");
		}
		assertEquals(1, notifications.size());
		Notification notification = notifications.getAllNotifications().get(0);
		// A single alert is titled by its kind and user, and its text is carried as plain text
		// rather than as inbox lines.
		assertEquals("Netco provisioning (sam)", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("your modem is on its way", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void checkSetsTheNextAlarmSixHoursLater() {
		check();
		long in = nextAlarmIn();
		// Six hours is 21600000 ms, less up to ten seconds for the time between setting the alarm
		// and this read.
		assertTrue(String.valueOf(in), in > 6 * 3600 * 1000 - 10 * 1000 && in <= 6 * 3600 * 1000);
	}
}
