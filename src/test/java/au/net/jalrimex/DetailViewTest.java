/*
 * Drives the usage tab under Robolectric against an account API server process that is started
 * once for the class on a temporary copy of the stub accounts file. Before each test, the copy is
 * reset from the stub and the meter service is bound. A saved login is then stored and picked from
 * the saved-accounts list, and the usage tab of the resulting tab host becomes the field every
 * test works on. Tests rewrite the copy on disk to change what the server answers next. They then
 * refresh, switch service, open outage notices or change account, and check the texts, toasts,
 * dialogs and started activities that follow.
 */
package au.net.jalrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import au.net.jalrimex.outage.OutageManager;
import au.net.jalrimex.render.util.ServiceSwitchDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The usage tab's jobs against the account API replacement, run on a copy of its data file: jo
 * has two services, the first with an outage of two events.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailViewTest {

	/**
	 * Stub data is only ever copied, never edited, so each test can start from the same accounts.
	 */
	private static final Path ACCOUNTS = Paths.get("stubs/servers/au/net/jalrimex/stubs/accounts.json");
	/**
	 * The copy is what the server serves. Tests rewrite it to change the next reply, and the class
	 * teardown deletes it.
	 */
	private static File data;
	/**
	 * One server process is shared by all tests of the class.
	 */
	private static Process server;
	/**
	 * A new usage tab activity is built before each test.
	 */
	private DetailView usage;

	@BeforeClass
	public static void startServer() throws Exception {
		// The copy has to exist before the server starts, because the server is given its path.
		data = File.createTempFile("accounts", ".json");
		Files.copy(ACCOUNTS, data.toPath(), StandardCopyOption.REPLACE_EXISTING);
		server = AccountApi.start(data.getPath());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// The server is stopped first, before the file it reads is deleted.
		AccountApi.stop(server);
		data.delete();
	}

	/**
	 * Logs jo in from the saved-accounts list and opens the usage tab of the tab host that the
	 * login starts.
	 */
	@Before
	public void logInToTheUsageTab() throws Exception {
		// The server outlives each test, so the copy is reset here to undo any edit an earlier
		// test made.
		Files.copy(ACCOUNTS, data.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Context context = RuntimeEnvironment.getApplication();
		// A device ignores updates of widget id 0 (no widget); Robolectric needs it bound.
		shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(0, new ComponentName(context, MeterWidget.class));
		// The service is created directly and its binder is registered with the shadow
		// application, so a bind from the app's activities connects to this instance.
		MeterService service = Robolectric.buildService(MeterService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, MeterService.class), service.onBind(null));
		// The user name and password go into the preferences the saved-accounts list reads, which
		// gives the list one entry at position 0 to click.
		MeterUtil.putNewUserNameInMasterSharedPreferences(context, "jo");
		context.getSharedPreferences("jalrimex-meterwidget-passwords", 0).edit().putString("jo", "secret").commit();

		AccountsListWidgetless list = Robolectric.buildActivity(AccountsListWidgetless.class).setup().get();
		// Clicking the entry starts a login. The wait polls until the list has started the tab
		// host.
		shadowOf(list.getListView()).performItemClick(0);
		AccountApi.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent tabs = shadowOf(list).getNextStartedActivity();
		// The tab host is built from the exact intent the list started, so it gets the extras the
		// list put there.
		JalriMexTabActivity host = Robolectric.buildActivity(JalriMexTabActivity.class, tabs).setup().get();
		usage = LoginTest.usageTab(host);
		// Forget the activities started so far, so that each test sees only those its job starts.
		while (shadowOf(usage).getNextStartedActivityForResult() != null) {
		}
	}

	/**
	 * Returns the texts of the usage tab's whole window as AccountApi.texts joins them. Tests
	 * search this for label and amount lines.
	 */
	private String shown() {
		return AccountApi.texts(usage.getWindow().getDecorView());
	}

	/**
	 * Checks the toast shown at once and then waits for the success toast. Callers therefore look
	 * at the screen only after the update has reported success.
	 */
	private void refresh() throws Exception {
		usage.findViewById(R.id.detailViewRefreshBtn).performClick();
		assertEquals("Updating usage data. Please wait…", ShadowToast.getTextOfLatestToast());
		AccountApi.waitFor(() -> "Usage data updated".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void refreshShowsTheChangedUsage() throws Exception {
		// This is the starting value from the stub. The edit below changes one number in the copy,
		// and the peak line must then go from 12 to 21 GB left, which only a new server reply can
		// cause.
		assertTrue(shown(), shown().contains("Peak\n12 GB left\n"));
		String accounts = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		Files.write(data.toPath(), accounts.replace("12000000000", "2000000000").getBytes(StandardCharsets.UTF_8));
		refresh();
		assertTrue(shown(), shown().contains("Peak\n21 GB left\n"));
		// The refresh button must be visible again once the update is done.
		assertEquals(View.VISIBLE, usage.findViewById(R.id.detailViewRefreshBtn).getVisibility());
	}

	@Test
	public void changeServiceShowsTheOtherServicesUsage() throws Exception {
		usage.findViewById(R.id.detailViewChgSvcBtn).performClick();
		// The change-service button starts the picker for a result, so the test waits for that
		// request and builds the picker from its intent.
		AccountApi.waitFor(() -> shadowOf(usage).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult pick = shadowOf(usage).getNextStartedActivityForResult();
		ServiceSwitchDialog services = Robolectric.buildActivity(ServiceSwitchDialog.class, pick.intent).setup().get();
		String listed = AccountApi.texts(services.getWindow().getDecorView());
		// The picker lists both services of the account. The second one, at item 1, is the one
		// that is picked.
		assertTrue(listed, listed.contains("jo@jalrimex.example\n0812345678\n"));
		shadowOf(services.getListView()).performItemClick(1);
		// The picker's result code and intent are handed back to the usage tab as the system would
		// deliver them, which makes the tab load the other service.
		shadowOf(usage).receiveResult(pick.intent, shadowOf(services).getResultCode(), shadowOf(services).getResultIntent());
		AccountApi.waitFor(() -> shown().contains("0812345678\n"));
		assertTrue(shown(), shown().contains("Anytime\n55 GB left\n"));
	}

	@Test
	public void changeServiceWithoutAKeptTokenShowsWhyTheLoginFailed() throws Exception {
		usage.findViewById(R.id.detailViewChgSvcBtn).performClick();
		AccountApi.waitFor(() -> shadowOf(usage).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult pick = shadowOf(usage).getNextStartedActivityForResult();
		ServiceSwitchDialog services = Robolectric.buildActivity(ServiceSwitchDialog.class, pick.intent).setup().get();
		shadowOf(services.getListView()).performItemClick(1);
		// The token is gone and the password has been changed elsewhere.
		usage.getSharedPreferences("jalrimex-meterwidget-keychain", 0).edit().clear().commit();
		String accounts = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		// Replacing the quoted password in the copy makes the stored password wrong for the
		// server, so the fresh login forced by the cleared keychain fails.
		Files.write(data.toPath(), accounts.replace("\"secret\"", "\"changed\"").getBytes(StandardCharsets.UTF_8));
		shadowOf(usage).receiveResult(pick.intent, shadowOf(services).getResultCode(), shadowOf(services).getResultIntent());
		// A ProgressDialog is also an AlertDialog, so the wait passes over the progress dialog
		// until an error dialog is the latest.
		AccountApi.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Login Error", shadowOf(error).getTitle().toString());
		// String.valueOf turns a null message into text, so a missing message shows as a mismatch
		// instead of an exception.
		assertEquals("Invalid Username or Password.", String.valueOf(shadowOf(error).getMessage()));
	}

	@Test
	public void outageNoticeShowsBothEventsAndStaysDismissed() throws Exception {
		View notice = usage.findViewById(R.id.detailViewFaultNotificationBtn);
		notice.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewFlipper pages = dialog.findViewById(R.id.outageNotificationFlipper);
		// There is one flipper page for each of the two outage events in the stub.
		assertEquals(2, pages.getChildCount());
		String first = AccountApi.texts(pages.getCurrentView());
		assertTrue(first, first.contains("1 of 2\nExchange Current Broadband Fault\nExchange:\nSpringfield\n"));
		// A down event at x 400 and an up event at x 40 on the same row amount to a leftward drag
		// of 360 pixels. Fed to the root view's touch listener, this moves the flipper to the
		// second page.
		View.OnTouchListener swipe = shadowOf((View) dialog.findViewById(R.id.outageNotificationRootView)).getOnTouchListener();
		swipe.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0));
		swipe.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 100, 0));
		String second = AccountApi.texts(pages.getCurrentView());
		assertTrue(second, second.contains("2 of 2\nPlanned Pending Phone Scheduled\nA national scheduled\n"));

		pages.getCurrentView().findViewById(R.id.outageNotificationTellMoreBtn).performClick();
		// The tell-more button on the second page starts an activity whose data is that event's
		// status page.
		assertEquals("http://outages.example/status/status.php?id=1002",
				shadowOf(usage).getNextStartedActivity().getDataString());

		// Each pass opens the notice and dismisses it. The notice button stays visible after the
		// first pass (left is 1) and is hidden after the second (left is 0).
		for (int left = 1; left >= 0; left--) {
			notice.performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.outageNotificationDismissFaultBtn).performClick();
			assertEquals(left > 0, notice.getVisibility() == View.VISIBLE);
		}
		// The refresh fetches outages again, yet the dismissed notice must stay hidden.
		refresh();
		assertEquals(View.GONE, notice.getVisibility());
	}

	@Test
	public void changeAccountOpensTheSavedAccounts() {
		usage.findViewById(R.id.detailViewChgActBtn).performClick();
		Intent accounts = shadowOf(usage).getNextStartedActivity();
		assertEquals(AccountsListWidgetless.class.getName(), accounts.getComponent().getClassName());
		// The extra is read with a default of true, so only an explicit false put by the usage tab
		// passes.
		assertFalse(accounts.getBooleanExtra("acct_list_do_not_login", true));
		// The usage tab finishes itself once it has opened the list.
		assertTrue(usage.isFinishing());
	}

	@Test
	public void failedOutageReplyKeepsTheStoredOutages() throws Exception {
		// A reply to an expired token does not succeed. The data already stored for widget id 0
		// must still hold its one entry afterwards.
		OutageManager.refreshOutageData(usage, 0, "Outage", "expired-token", null);
		assertEquals(1, OutageManager.getOutageData(usage, 0, false).size());
	}
}
