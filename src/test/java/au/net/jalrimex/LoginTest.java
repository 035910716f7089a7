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
		AccountApi.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return config;
	}

	@Test
	public void goodLoginShowsTheUsageTab() throws Exception {
		MeterConfig config = submit("jo", "secret");
		AlertDialog saveLogin = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save login?", shadowOf(saveLogin).getTitle().toString());
		saveLogin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AccountApi.waitFor(() -> shadowOf(config).peekNextStartedActivity() != null);
		assertEquals("[jo]", MeterUtil.getUserNamesFromMasterSharedPreferences(config).toString());

		Intent tabs = shadowOf(config).getNextStartedActivity();
		JalriMexTabActivity host = Robolectric.buildActivity(JalriMexTabActivity.class, tabs).setup().get();
		// The video tab shows only on screens large enough for video.
		for (String tab : new String[] {"Radio", "Toolbox", "Support", "Settings"}) {
			assertNotNull(tab, shadowOf(host.getTabHost()).getSpecByTag(tab));
		}
		// Robolectric's tab host records its tabs without starting them: start the usage tab's intent.
		Intent usageTab = shadowOf(shadowOf(host.getTabHost()).getSpecByTag("Usage")).getContentAsIntent();
		DetailView usage = Robolectric.buildActivity(DetailView.class, usageTab).setup().get();
		String shown = AccountApi.texts(usage.getWindow().getDecorView());
		assertTrue(shown, shown.contains("jo@jalrimex.example\n"));
		assertTrue(shown, shown.contains("Peak\n12 GB left\nOff-peak\n20 GB left\n"));
	}

	@Test
	public void wrongPasswordShowsTheErrorAndStays() throws Exception {
		MeterConfig config = submit("jo", "wrong");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Login Error", shadowOf(error).getTitle().toString());
		assertEquals("Invalid Username or Password.", shadowOf(error).getMessage().toString());
		assertFalse(config.isFinishing());
		assertNull(shadowOf(config).getNextStartedActivity());
	}
}
