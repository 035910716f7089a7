package au.net.jalrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import au.net.jalrimex.stubs.AccountApiServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget: added and configured as the launcher does, refreshed by its service
 * against the account API replacement (on a copy of its data file), and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterWidgetTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
	private File data;
	private Process server;
	private ServiceController<MeterService> service;
	private int startId;

	@Before
	public void startServerOnACopy() throws Exception {
		data = File.createTempFile("accounts", ".json");
		Files.copy(new File(AccountApiServer.DIR + "accounts.json").toPath(), data.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		server = AccountApi.start(data.getPath());
	}

	@After
	public void stopServer() throws Exception {
		AccountApi.stop(server);
		data.delete();
		if (service != null) {
			service.destroy();
		}
		// The process would end with the service: start the next test without its timers.
		MeterService.timers.clear();
	}

	/**
	 * Adds a widget and logs in on its configure screen, saving the login when asked, then has the
	 * host update it; runs the service starts that follow until the service has drawn it.
	 */
	private int addWidget(String user, String password) throws Exception {
		return logIn(widgets.createWidget(MeterWidget.class, R.layout.widget), user, password);
	}

	private int logIn(int id, String user, String password) throws Exception {
		MeterConfig config = configure(id, user, password);
		AccountApi.waitFor(() -> config.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		if (!config.isFinishing()) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		AccountApi.waitFor(config::isFinishing);
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		update(id);
		AccountApi.waitFor(() -> prefs(id).getBoolean("hasLoggedOn", false) && prefs(id).getBoolean("hasPosted", false));
		finishUpdates();
		return id;
	}

	/** Waits for the service's update threads still running, then runs what they posted. */
	private static void finishUpdates() throws InterruptedException {
		for (Thread update : Thread.getAllStackTraces().keySet()) {
			if (update.getClass().getName().startsWith(MeterService.class.getName())) {
				update.join();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The widget's configure screen, as the launcher opens it, with a login typed in and sent. */
	private static MeterConfig configure(int id, String user, String password) {
		ShadowAlertDialog.reset();
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		MeterConfig config = Robolectric.buildActivity(MeterConfig.class, configure).setup().get();
		((TextView) config.findViewById(R.id.userNameField)).setText(user);
		((TextView) config.findViewById(R.id.passwordField)).setText(password);
		config.findViewById(R.id.ButtonOK).performClick();
		return config;
	}

	/** Sends the host's APPWIDGET_UPDATE, then delivers the service starts that follow. */
	private void update(int id) {
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, MeterWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start;
		while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// The app's own start of the alert scheduler is not the widget's.
			if (!start.getComponent().getClassName().equals(MeterService.class.getName())) {
				continue;
			}
			if (service == null) {
				service = Robolectric.buildService(MeterService.class, start).create();
			}
			service.withIntent(start).startCommand(0, ++startId);
		}
	}

	private SharedPreferences prefs(int id) {
		return MeterUtil.getPreferencesForAppWidgetId(context, id);
	}

	private String shown(int id) {
		return AccountApi.texts(widgets.getViewFor(id));
	}

	/** The activity that a tap on the widget opens. */
	private String tap(int id) {
		widgets.getViewFor(id).findViewById(R.id.topLayout).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	/** Deletes the widget as the host does. */
	private void delete(int id) {
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, MeterWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void addedWidgetShowsTheServiceUsage() throws Exception {
		int id = widgets.createWidget(MeterWidget.class, R.layout.widget);
		assertEquals("Tap to log in\n", shown(id));
		assertEquals(AccountsList.class.getName(), tap(id));

		logIn(id, "jo", "secret");
		assertEquals("Peak\n12 GB left\nOff-peak\n20 GB left\nService jo@jalrimex.example\n",
				shown(id).substring(0, shown(id).indexOf("Resets in")));
		assertEquals(JalriMexTabActivity.class.getName(), tap(id));

		AccountApi.writePng(widgets.getViewFor(id), 500, 220, "target/widget.png");
	}

	@Test
	public void secondWidgetOnAnotherAccountShowsItsOwn() throws Exception {
		int jo = addWidget("jo", "secret");
		int sam = addWidget("sam", "letmein");
		assertTrue(shown(jo), shown(jo).startsWith("Peak\n12 GB left\nOff-peak\n20 GB left\nService jo@jalrimex.example\n"));
		assertTrue(shown(sam), shown(sam).startsWith("13 GB left\nService sam@jalrimex.example\n"));
	}

	@Test
	public void timerRefreshesAfterTheDataChanges() throws Exception {
		int id = addWidget("jo", "secret");
		String text = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		Files.write(data.toPath(), text.replace("12000000000", "2000000000").getBytes(StandardCharsets.UTF_8));
		// Runs the task that the service's Timer runs every update period.
		MeterService.timers.get(id).run();
		AccountApi.waitFor(() -> shown(id).contains("Peak\n21 GB left\n"));
	}

	@Test
	public void refreshThatCannotReachTheServerSaysSo() throws Exception {
		int id = addWidget("jo", "secret");
		// No kept token, so the refresh logs in again, with the server gone.
		context.getSharedPreferences("jalrimex-meterwidget-keychain", 0).edit().clear().commit();
		AccountApi.stop(server);
		MeterService.timers.get(id).run();
		finishUpdates();
		String message = null;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (MeterConstants.INTENT_DISPLAY_MESSAGE.equals(sent.getAction())) {
				message = sent.getStringExtra(MeterConstants.INTENT_DISPLAY_MESSAGE);
			}
		}
		assertTrue(message, message.startsWith("Error connecting"));
	}

	@Test
	public void wrongPasswordShowsTheLoginErrorNotice() throws Exception {
		int id = widgets.createWidget(MeterWidget.class, R.layout.widget);
		MeterConfig config = configure(id, "jo", "wrong");
		AccountApi.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Invalid Username or Password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(config.isFinishing());

		// The host updates the widget, which holds the login typed in.
		update(id);
		AccountApi.waitFor(() -> prefs(id).getBoolean("hasPosted", false));
		finishUpdates();
		assertEquals("Login failed. Tap to retry.\n", shown(id));
		assertEquals(AccountsList.class.getName(), tap(id));
	}

	@Test
	public void deletingStopsTheRefreshAndClearsThePreferences() throws Exception {
		int id = addWidget("jo", "secret");
		TimerTask refresh = MeterService.timers.get(id);
		delete(id);
		assertFalse(MeterService.timers.containsKey(id));
		assertFalse("already cancelled", refresh.cancel());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(prefs(id).getAll().toString(), prefs(id).getAll().isEmpty());
	}

	@Test
	public void widgetAddedAgainWithTheSavedLoginIsPlacedAndStopsOnDelete() throws Exception {
		delete(addWidget("jo", "secret"));
		// The service stopped itself; the system destroys it.
		service.destroy();
		service = null;
		int id = addWidget("jo", "secret");
		assertTrue(shown(id).contains("Peak\n12 GB left\n"));
		delete(id);
		assertFalse(MeterService.timers.containsKey(id));
	}

	@Test
	public void loginWhoseNameIsPartOfASavedOneIsSavedToo() throws Exception {
		MeterUtil.putNewUserNameInMasterSharedPreferences(context, "samuel");
		addWidget("sam", "letmein");
		assertEquals("[samuel, sam]", MeterUtil.getUserNamesFromMasterSharedPreferences(context).toString());
		assertEquals("letmein", context.getSharedPreferences("jalrimex-meterwidget-passwords", 0).getString("sam", ""));
	}
}
