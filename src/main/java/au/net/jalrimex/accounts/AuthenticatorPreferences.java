/*
 * Shows an editable preference screen, built from the account_prefs_credentials XML resource, for
 * the account's stored authentication settings.
 */
package au.net.jalrimex.accounts;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import au.net.jalrimex.R;

/**
 * Activity to edit the authentication details
 * 
 */
public class AuthenticatorPreferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.account_prefs_credentials);
	}
}
