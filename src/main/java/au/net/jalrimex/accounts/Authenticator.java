/*
 * Every flow that needs the user's input goes through loginScreen, which points an intent at
 * AuthenticatorActivity and attaches the caller's response. The three flows differ only in the
 * extras they put on that intent. getAuthToken answers at once when a password is stored, and
 * otherwise falls back to the update-credentials flow. Feature queries always answer false, and
 * property editing throws.
 */
package au.net.jalrimex.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import au.net.jalrimex.MeterConstants;
import au.net.jalrimex.R;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

/**
 * Answers the account framework for the app's account type. Adding, confirming and updating an
 * account open AuthenticatorActivity, which reports back through the response; the auth token is
 * the account's stored password.
 */
public class Authenticator extends AbstractAccountAuthenticator
{

	private static final Logger log = LoggerFactory.getLogger(Authenticator.class);
	private final Context context;

	public Authenticator(Context context)
	{
		super(context);
		this.context = context;
	}

	/**
	 * The login screen, answering to the given response.
	 */
	private Bundle loginScreen(AccountAuthenticatorResponse response, Intent intent)
	{
		// setClass on the caller's intent keeps the extras already put on it while pointing it at
		// the login activity.
		intent.setClass(context, AuthenticatorActivity.class);
		// The response goes with the intent so that the activity can hand its result back to the
		// waiting caller.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		final Bundle bundle = new Bundle();
		// Returning KEY_INTENT instead of a result tells AccountManager to start this activity to
		// finish the request.
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options)
	{
		log.debug("addAccount(" + accountType + ")");
		return loginScreen(response, new Intent()
				.putExtra(AuthenticatorActivity.PARAM_AUTHTOKEN_TYPE, authTokenType));
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
	{
		// The confirm flag puts the activity in confirm mode, with the user name filled in from
		// the account.
		return loginScreen(response, new Intent()
				.putExtra(AuthenticatorActivity.PARAM_USERNAME, account.name)
				.putExtra(AuthenticatorActivity.PARAM_CONFIRMCREDENTIALS, true));
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options)
	{
		return loginScreen(response, new Intent()
				.putExtra(AuthenticatorActivity.PARAM_USERNAME, account.name)
				.putExtra(AuthenticatorActivity.PARAM_AUTHTOKEN_TYPE, authTokenType));
	}

	/**
	 * The stored password as the token, or the login screen when none is stored.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options)
	{
		final String password = AccountManager.get(context).getPassword(account);
		if (password == null)
		{
			// With no stored password, the user is sent to log in again for the same token type.
			return updateCredentials(response, account, authTokenType, options);
		}
		final Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		// The account type comes from the app's constant, not from the account passed in.
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, MeterConstants.AUTH_ACCOUNT_TYPE);
		result.putString(AccountManager.KEY_AUTHTOKEN, password);
		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType)
	{
		return context.getString(R.string.app_name);
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
	{
		final Bundle result = new Bundle();
		// No features are supported, so every feature query answers false.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
	{
		throw new UnsupportedOperationException();
	}
}
