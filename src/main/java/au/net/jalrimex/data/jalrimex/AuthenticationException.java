/*
 * Checked exception type with only the default constructor and a fixed serialization id.
 */
package au.net.jalrimex.data.jalrimex;

public class AuthenticationException extends Exception {
	private static final long serialVersionUID = -2363440297119050098L;
}
