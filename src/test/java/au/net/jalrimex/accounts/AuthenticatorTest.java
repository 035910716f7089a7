/*
 * Calls the authenticator's binder directly, as the account framework would. Setup grants
 * ACCOUNT_MANAGER, builds AuthenticatorService and wraps its onBind result with
 * IAccountAuthenticator.Stub.asInterface. A stub response stores each result bundle in answer, or
 * null on error. addAccount takes the login intent from that bundle and builds
 * AuthenticatorActivity, where tests fill in the credentials and press OK. Checks cover the
 * account added to AccountManager, the token from getAuthToken, and the messages shown for a wrong
 * or empty password.
 */
package au.net.jalrimex.accounts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import au.net.jalrimex.AccountApi;
import au.net.jalrimex.MeterConstants;
import au.net.jalrimex.R;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Adding the ISP account from the system's account settings: the framework's calls go to the
 * binder of the app's AuthenticatorService, checked against the account API replacement's XML feed.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

	@ClassRule
	public static final ExternalResource SERVER = AccountApi.server();

	private Application app;
	private IAccountAuthenticator authenticator;
	/** What the authenticator last answered, as the framework receives it. */
	private Bundle answer;
	/**
	 * Only onResult and onError change answer; onRequestContinued leaves it as it was.
	 */
	private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
		@Override
		public void onResult(Bundle result) {
			answer = result;
		}

		@Override
		public void onRequestContinued() {
		}

		@Override
		public void onError(int code, String message) {
			// Clearing on error makes a later read of answer fail instead of returning an earlier
			// result.
			answer = null;
		}
	};

	/** The framework binds the service, as it does for the account type's authenticator. */
	@Before
	public void bindAuthenticatorService() {
		app = RuntimeEnvironment.getApplication();
		// The permission is granted before the binder is used, so the AccountManager calls made
		// through it are permitted.
		shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		// asInterface on the service's local binder returns that local object, so the calls below
		// run synchronously on the test thread and answer is set when they return.
		authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(AuthenticatorService.class)
				.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
	}

	/** "Add account" for the app's type: the login screen that the authenticator hands back. */
	private AuthenticatorActivity addAccount() throws Exception {
		// Features and options are null; the reply carries the login screen's intent under
		// KEY_INTENT.
		authenticator.addAccount(response, MeterConstants.AUTH_ACCOUNT_TYPE, MeterConstants.AUTH_TOKEN_TYPE, null, null);
		Intent login = answer.getParcelable(AccountManager.KEY_INTENT);
		return Robolectric.buildActivity(AuthenticatorActivity.class, login).setup().get();
	}

	private static String message(AuthenticatorActivity login) {
		return ((TextView) login.findViewById(R.id.message)).getText().toString();
	}

	private static void submit(AuthenticatorActivity login, String user, String password) {
		((TextView) login.findViewById(R.id.username_edit)).setText(user);
		((TextView) login.findViewById(R.id.password_edit)).setText(password);
		// The click starts the login against the server; the result arrives later, so callers wait
		// on the screen.
		login.findViewById(R.id.loginActivity_ok_button).performClick();
	}

	@Test
	public void addAccountOpensTheLoginScreen() throws Exception {
		AuthenticatorActivity login = addAccount();
		assertEquals(login.getString(R.string.login_activity_newaccount_text), message(login));
		assertEquals("", ((TextView) login.findViewById(R.id.username_edit)).getText().toString());
	}

	@Test
	public void goodLoginAddsTheAccountWithItsToken() throws Exception {
		AuthenticatorActivity login = addAccount();
		submit(login, "jo", "secret");
		// The login screen finishes once the login succeeds, so finishing marks the account as
		// added.
		AccountApi.waitFor(login::isFinishing);

		Account jo = new Account("jo", MeterConstants.AUTH_ACCOUNT_TYPE);
		// The array comparison also proves that exactly one account of the type exists.
		assertArrayEquals(new Account[] {jo}, AccountManager.get(app).getAccountsByType(MeterConstants.AUTH_ACCOUNT_TYPE));
		assertEquals("jo", answer.getString(AccountManager.KEY_ACCOUNT_NAME));
		// With the account added, getAuthToken answers at once through the response; the test
		// expects the stored password back as the token.
		authenticator.getAuthToken(response, jo, MeterConstants.AUTH_TOKEN_TYPE, new Bundle());
		assertEquals("secret", answer.getString(AccountManager.KEY_AUTHTOKEN));
	}

	@Test
	public void wrongPasswordShowsTheError() throws Exception {
		AuthenticatorActivity login = addAccount();
		submit(login, "jo", "wrong");
		String error = login.getString(R.string.login_activity_loginfail_text_both);
		// Shown on the screen, once the progress dialog is gone, with no network error dialog.
		AccountApi.waitFor(() -> message(login).equals(error) && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// A failed login leaves the screen open and adds no account.
		assertFalse(login.isFinishing());
		assertEquals(0, AccountManager.get(app).getAccounts().length);
	}

	@Test
	public void emptyPasswordAsksForThePassword() throws Exception {
		AuthenticatorActivity login = addAccount();
		submit(login, "jo", "");
		// No wait is needed: an empty password is rejected within the click, before any request to
		// the server.
		assertEquals(login.getString(R.string.login_activity_loginfail_text_pwmissing), message(login));
	}
}
