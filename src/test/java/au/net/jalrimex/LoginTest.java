/*
 * Types a user name and password into the widgetless login screen, submits them to the account API
 * server that the class rule runs, and follows the dialogs and activities that result. submit
 * waits for the first alert dialog, which is either the offer to save the login or an error.
 * tabHost accepts that offer and builds the tab host from the intent the login screen started.
 * usageTab then starts the usage tab from the host's recorded tab spec, and DetailViewTest reuses
 * it.
 */
package au.net.jalrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Logging in on the login screen, against the account API replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@ClassRule
	public static final ExternalResource SERVER = AccountApi.server();

	private static MeterConfig submit(String user, String password) throws Exception {
		MeterConfig config = Robolectric.buildActivity(MeterConfigWidgetless.class).setup().get();
		((TextView) config.findViewById(R.id.userNameField)).setText(user);
		((TextView) config.findViewById(R.id.passwordField)).setText(password);
		config.findViewById(R.id.ButtonOK).performClick();
		// Any alert ends the wait, whether success or failure, so callers check its title or
		// message.
		AccountApi.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return config;
	}

	/**
	 * Saves the login that was just submitted and starts the tab host that it opens.
	 */
	private static JalriMexTabActivity tabHost(MeterConfig config) throws Exception {
		// The positive button of the save-login dialog confirms the save, which leads the login
		// screen to start the tab host.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AccountApi.waitFor(() -> shadowOf(config).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(JalriMexTabActivity.class, shadowOf(config).getNextStartedActivity()).setup().get();
	}

	/**
	 * Robolectric's tab host records its tabs without starting them: starts the usage tab's intent.
	 */
	static DetailView usageTab(JalriMexTabActivity host) {
		// The tag has to match the one the host gives the usage tab. The content intent is the one
		// the spec recorded, not yet started.
		Intent usageTab = shadowOf(shadowOf(host.getTabHost()).getSpecByTag("Usage")).getContentAsIntent();
		return Robolectric.buildActivity(DetailView.class, usageTab).setup().get();
	}

	@Test
	public void goodLoginShowsTheUsageTab() throws Exception {
		MeterConfig config = submit("jo", "secret");
		assertEquals("Save login?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		JalriMexTabActivity host = tabHost(config);
		// Saving the login put the user name into the saved list.
		assertEquals("[jo]", MeterUtil.getUserNamesFromMasterSharedPreferences(config).toString());
		// The video tab shows only on screens large enough for video.
		for (String tab : new String[] {"Radio", "Toolbox", "Support", "Settings"}) {
			assertNotNull(tab, shadowOf(host.getTabHost()).getSpecByTag(tab));
		}
		String shown = AccountApi.texts(usageTab(host).getWindow().getDecorView());
		assertTrue(shown, shown.contains("jo@jalrimex.example\n"));
		assertTrue(shown, shown.contains("Peak\n12 GB left\nOff-peak\n20 GB left\n"));
	}

	@Test
	public void aLoginAfterAnotherShowsItsOwnFreezoneUsage() throws Exception {
		DetailView jo = usageTab(tabHost(submit("jo", "secret")));
		// Each login must show its own freezone amount, not the amount left by the login before
		// it.
		assertEquals("476.83MB", ((TextView) jo.findViewById(R.id.detailViewTextFreezone)).getText().toString());
		DetailView sam = usageTab(tabHost(submit("sam", "letmein")));
		assertEquals("0.0KB", ((TextView) sam.findViewById(R.id.detailViewTextFreezone)).getText().toString());
	}

	@Test
	public void theLoginScreenStartsWithoutTheLastLoginsData() throws Exception {
		tabHost(submit("jo", "secret"));
		MeterConfig config = Robolectric.buildActivity(MeterConfigWidgetless.class).setup().get();
		// After a login, a new login screen's preferences for widget id 0 must not still hold the
		// pk_v value.
		assertFalse(MeterUtil.getPreferencesForAppWidgetId(config, 0).contains("pk_v"));
	}

	@Test
	public void accountWithoutAUsageServiceShowsTheError() throws Exception {
		submit("kim", "nousage");
		// This stub account has no usage service, and the login ends in a dialog titled Parse
		// Error.
		assertEquals("Parse Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void wrongPasswordShowsTheErrorAndStays() throws Exception {
		MeterConfig config = submit("jo", "wrong");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Login Error", shadowOf(error).getTitle().toString());
		assertEquals("Invalid Username or Password.", shadowOf(error).getMessage().toString());
		// A failed login keeps the screen open and starts no activity.
		assertFalse(config.isFinishing());
		assertNull(shadowOf(config).getNextStartedActivity());
	}
}
