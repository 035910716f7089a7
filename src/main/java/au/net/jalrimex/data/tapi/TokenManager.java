package au.net.jalrimex.data.tapi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps each user's account API token (the keychain), in its own preferences file.
 */
public class TokenManager {

	private static final String KEYCHAIN = "jalrimex-meterwidget-keychain";

	private final SharedPreferences keychain;

	public TokenManager(Context context) {
		keychain = context.getSharedPreferences(KEYCHAIN, Context.MODE_PRIVATE);
	}

	/**
	 * @param username the account's user name
	 * @return the user's token, or "" when none is kept
	 */
	public String retrieveToken(String username) {
		return keychain.getString(username, "");
	}

	public void addOrUpdateToken(String username, String token) {
		keychain.edit().putString(username, token).commit();
	}
}
