/*
 * Drives the settings tab under Robolectric. Each test opens the tab host for an app widget id (0
 * for the app without a widget) and builds the settings activity from the tab's own content
 * intent, with the host as its parent. It then taps a preference by its key and checks stored
 * preferences, started activities, dialogs, toasts or the widget's rendered views. click and press
 * idle the main looper after each tap, so work the tap posts has run before anything is asserted.
 * Widget tests first create a widget, store a login and start MeterService through the widget's
 * control pending intent. They then poll the rendered widget view, because the service's results
 * arrive asynchronously from the account API replacement.
 */
package au.net.jalrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;

import au.net.jalrimex.alert.AlertManager;
import au.net.jalrimex.alert.tapi.AlertDataSPMap;
import au.net.jalrimex.alert.tapi.parse.Alert;
import au.net.jalrimex.alert.tapi.parse.AlertList;
import au.net.jalrimex.outage.OutageManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings tab, opened from the tab host for the app without a widget (id 0) or for a widget
 * whose MeterService runs against the account API replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * A JUnit class rule must be static; it starts the server before the first test of the class
	 * and stops it after the last, so every test here shares one running server.
	 */
	@ClassRule
	public static final ExternalResource SERVER = AccountApi.server();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by each openSettings call and replaced by the next, so assertions about tabs read the
	 * host built most recently.
	 */
	private JalriMexTabActivity host;

	/** MeterService's timers outlive a test; each widget test starts with none. */
	@Before
	public void noTimers() {
		MeterService.timers.clear();
	}

	/** Opens the tab host for the id and its settings tab inside it. */
	private DetailViewPreferences openSettings(int appWidgetId) {
		// setup() runs create, start and resume, so the host has built its tab specs before the
		// Settings spec is looked up below; the intent carries the widget id the tabs are built
		// for.
		host = Robolectric.buildActivity(JalriMexTabActivity.class,
				MeterUtil.createIntentFromTargetClass(app, appWidgetId, JalriMexTabActivity.class)).setup().get();
		// Reading the intent from the tab spec gives the settings activity exactly the extras the
		// host prepared for that tab.
		Intent tab = shadowOf(shadowOf(host.getTabHost()).getSpecByTag("Settings")).getContentAsIntent();
		ActivityController<DetailViewPreferences> settings = Robolectric.buildActivity(DetailViewPreferences.class, tab);
		// The parent is set before setup so the settings activity already has its tab host while
		// it is created; backGoesToTheTabHost depends on this link.
		shadowOf(settings.get()).setParent(host);
		return settings.setup().get();
	}

	/** Taps the preference with the key in the settings list. */
	private static void click(DetailViewPreferences settings, String key) {
		// Idling first runs pending main-looper work, so the adapter lists the preferences before
		// it is searched.
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter items = settings.getListView().getAdapter();
		// Linear search by preference key; every adapter item is cast to Preference, so a
		// non-preference item would throw here.
		for (int i = 0; i < items.getCount(); i++) {
			if (key.equals(((Preference) items.getItem(i)).getKey())) {
				// Clicks by adapter position, then idles again so a dialog or toast posted by the
				// click exists before the caller looks for it.
				shadowOf(settings.getListView()).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A key that is not in the list fails the test with the key as its message, instead of
		// letting the test go on without tapping anything.
		throw new AssertionError(key);
	}

	/** Presses a button of the dialog shown last. */
	private static void press(int button) {
		// Acts on the most recently shown AlertDialog, so it must follow the click that opened the
		// intended dialog; with no dialog shown this throws.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Id 0 reads the preference set of the app without a widget, the same one openSettings(0)
	 * edits.
	 */
	private SharedPreferences prefs(int appWidgetId) {
		return MeterUtil.getPreferencesForAppWidgetId(app, appWidgetId);
	}

	@Test
	public void passwordIsChanged() {
		DetailViewPreferences settings = openSettings(0);
		// The tap opens the preference's edit dialog; the text is typed into its EditText and the
		// positive button stores it under "pass".
		click(settings, "pass");
		((EditTextPreference) settings.findPreference("pass")).getEditText().setText("newsecret");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("newsecret", prefs(0).getString("pass", ""));
	}

	@Test
	public void loginAsAnotherUserOpensTheAccountsWithoutLoggingIn() {
		// commit() writes synchronously, so the summary built when the tab opens already shows the
		// stored user.
		prefs(0).edit().putString("user", "jo").commit();
		DetailViewPreferences settings = openSettings(0);
		assertEquals("Logged in as jo", settings.findPreference("user").getSummary().toString());
		click(settings, "user");
		Intent accounts = shadowOf(settings).getNextStartedActivity();
		assertEquals(AccountsListWidgetless.class.getName(), accounts.getComponent().getClassName());
		// The extra is read with a default of true, so this assertion passes only if the tab put
		// the extra in the intent with the value false.
		assertFalse(accounts.getBooleanExtra("acct_list_do_not_login", true));
	}

	@Test
	public void alertsAreTurnedOffAndCleared() {
		// Storing one alert first means an empty map afterwards proves the tap cleared it, not
		// that nothing was ever stored.
		AlertList alerts = new AlertList("tok");
		alerts.addAlert(new Alert("Your bill is due", "billing"));
		AlertManager.updateAlertsInSharedPreferences(app, alerts);
		DetailViewPreferences settings = openSettings(0);
		// One tap ends with alerts disabled, so the preference starts enabled here.
		click(settings, "system_preferences_enable_alert");
		assertFalse(AlertManager.isAlertNotificationEnabled(app));
		assertTrue(AlertDataSPMap.getFromSharedPreference(app).isEmpty());
		assertEquals("Alerts are disabled", settings.findPreference("system_preferences_enable_alert").getSummary().toString());
	}

	@Test
	public void openInBrowserIsTurnedOff() {
		DetailViewPreferences settings = openSettings(0);
		click(settings, "system_preferences_enable_open_in_browser");
		assertFalse(MeterUtil.isOpenInBrowserEnabled(settings, prefs(0)));
		assertEquals("The open in browser link is disabled",
				settings.findPreference("system_preferences_enable_open_in_browser").getSummary().toString());
	}

	/** Robolectric's small screen has no video tab until it is enabled, after a warning. */
	@Test
	public void videoTabIsAddedAndRemoved() {
		DetailViewPreferences settings = openSettings(0);
		// A fresh host on the small default screen has no Video spec.
		assertNull(shadowOf(host.getTabHost()).getSpecByTag("Video"));
		click(settings, "system_preferences_enable_freezone");
		// Enabling shows a warning dialog first; the positive button accepts it.
		press(AlertDialog.BUTTON_POSITIVE);
		// Finishing the tab finishes the tab host (Robolectric leaves the host open).
		assertTrue(settings.isFinishing());

		// Reopening builds a new host, which now reads the enabled setting and adds the Video tab.
		settings = openSettings(0);
		assertNotNull(shadowOf(host.getTabHost()).getSpecByTag("Video"));
		// Turning the tab off again shows no dialog, so no press follows, and the tab finishes at
		// once.
		click(settings, "system_preferences_enable_freezone");
		assertTrue(settings.isFinishing());
		// A third host is needed to see the tab gone, because a host adds its tabs when it is
		// built.
		openSettings(0);
		assertNull(shadowOf(host.getTabHost()).getSpecByTag("Video"));
	}

	@Test
	public void clearDataEmptiesTheImageCache() throws Exception {
		// The file is placed in an images subfolder of the cache dir; mkdirs creates it, and
		// createNewFile returning true shows the file did not exist before.
		File image = new File(app.getCacheDir(), "images/thumbnail");
		image.getParentFile().mkdirs();
		assertTrue(image.createNewFile());
		click(openSettings(0), "system_preferences_clear");
		assertFalse(image.exists());
		assertEquals(app.getString(R.string.downloaded_ringtone_clear_all), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsTheVersion() {
		click(openSettings(0), "about");
		// The About entry opens an AlertDialog whose message is checked as a whole.
		assertEquals("Usage meter, version 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void backGoesToTheTabHost() {
		// Because openSettings set the host as parent, back on the tab finishes the host.
		openSettings(0).onBackPressed();
		assertTrue(host.isFinishing());
	}

	/** A widget logged in as jo, whose first service has outages, with MeterService's first update shown. */
	private ServiceController<MeterService> widgetOfJo(int appWidgetId) throws Exception {
		// User, password and service token are committed for this widget id so the service reads
		// them on its first update.
		prefs(appWidgetId).edit().putString("user", "jo").putString("pass", "secret")
				.putString("current_service_token", "svc-0").commit();
		// Passes over the app's own start of the alert scheduler.
		shadowOf(app).clearStartedServices();
		// Sending the pending intent only records a MeterService start on the shadow application;
		// the next line takes that intent and runs the service with start id 1.
		MeterWidget.makeControlPendingIntentService(app, appWidgetId).send();
		ServiceController<MeterService> service = Robolectric.buildService(MeterService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// A visible outage icon shows that the first update has finished and rendered the outages
		// of the stored service.
		AccountApi.waitFor(() -> outageIcon(appWidgetId) == View.VISIBLE);
		// Tests keep this controller so later start commands reach the same service instance and
		// its state.
		return service;
	}

	private int outageIcon(int appWidgetId) {
		// The shadow manager holds the view last applied for the id, so this reads the icon as the
		// service last drew it.
		View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(appWidgetId);
		return widget.findViewById(R.id.widgetOutageNotificationIcon).getVisibility();
	}

	private int widget() {
		// Each call registers a new widget and returns its id, so widget tests use their own
		// preference set, separate from id 0.
		return shadowOf(AppWidgetManager.getInstance(app)).createWidget(MeterWidget.class, R.layout.widget);
	}

	/** The widget redraws in the running MeterService, as the settings tab starts it. */
	private void redraw(ServiceController<MeterService> service) {
		// The intent queued by the last change is delivered to the existing instance with start id
		// 2, instead of building a second service.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
	}

	@Test
	public void outageNoticesOffHideTheWidgetIcon() throws Exception {
		int appWidgetId = widget();
		ServiceController<MeterService> service = widgetOfJo(appWidgetId);
		// The tap turns outage notices off for this widget only; the assertion below reads the
		// same id.
		click(openSettings(appWidgetId), "outage_notification_state");
		redraw(service);
		AccountApi.waitFor(() -> outageIcon(appWidgetId) == View.GONE);
		assertFalse(OutageManager.isOutageNotificationEnabled(app, appWidgetId));
	}

	@Test
	public void clearingTheIgnoreListBringsDismissedOutagesBack() throws Exception {
		int appWidgetId = widget();
		ServiceController<MeterService> service = widgetOfJo(appWidgetId);
		// Dismissed on the usage tab, which redraws the widget.
		OutageManager.addFaultToIgnoreList(app, appWidgetId, 1001);
		OutageManager.addFaultToIgnoreList(app, appWidgetId, 1002);
		// The flag is committed before the control intent is sent, so the redraw that follows
		// reads it.
		prefs(appWidgetId).edit().putBoolean("refresh_ui_only", true).commit();
		MeterWidget.makeControlPendingIntentService(app, appWidgetId).send();
		redraw(service);
		// With both faults ignored, the redraw hides the icon.
		AccountApi.waitFor(() -> outageIcon(appWidgetId) == View.GONE);

		click(openSettings(appWidgetId), "outage_notification_clear");
		assertEquals(app.getString(R.string.acct_pref_outage_notification_cleared_text), ShadowToast.getTextOfLatestToast());
		// After clearing, the first service's outage data again holds both events, 1001 and 1002.
		assertEquals(2, OutageManager.getOutageData(app, appWidgetId, false).get(0).getEvents().size());
		redraw(service);
		AccountApi.waitFor(() -> outageIcon(appWidgetId) == View.VISIBLE);
	}

	/** The stop broadcast ends the old timer and its service; the restarted one runs at the new interval. */
	@Test
	public void updateIntervalReachesTheTimer() throws Exception {
		int appWidgetId = widget();
		ServiceController<MeterService> service = widgetOfJo(appWidgetId);
		// The first service runs with 1200000 ms, 20 minutes at 60000 ms per minute.
		assertEquals(1200000, (int) ReflectionHelpers.getField(service.get(), "updatePeriod"));
		for (String minutes : new String[] { "60", "120" }) {
			DetailViewPreferences settings = openSettings(appWidgetId);
			click(settings, "update");
			AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
			// indexOf gives -1 if the array lacks the value, so minutes_array must contain both
			// "60" and "120".
			shadowOf(choice).clickOnItem(Arrays.asList(app.getResources().getStringArray(R.array.minutes_array)).indexOf(minutes));
			shadowOf(Looper.getMainLooper()).idle();
			// Choosing an interval makes the running service stop itself; the old controller is
			// then destroyed by hand.
			assertTrue(shadowOf(service.get()).isStoppedBySelf());
			service.destroy();
			// Removing hasPosted lets the wait below detect the first post of the restarted
			// service, not an old one.
			prefs(appWidgetId).edit().remove("hasPosted").commit();
			// The restarted service is built from the start intent that the interval change
			// queued.
			service = Robolectric.buildService(MeterService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			AccountApi.waitFor(() -> prefs(appWidgetId).getBoolean("hasPosted", false));
			// Expected periods: 60 × 60000 = 3600000 ms, then 120 × 60000 = 7200000 ms, so a
			// second change also reaches a restarted service.
			assertEquals(Integer.parseInt(minutes) * 60000, (int) ReflectionHelpers.getField(service.get(), "updatePeriod"));
		}
	}
}
