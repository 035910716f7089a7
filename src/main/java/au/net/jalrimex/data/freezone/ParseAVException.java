/*
 * Checked exception that ParseAV raises for a type value it cannot map to a path.
 */
package au.net.jalrimex.data.freezone;

public class ParseAVException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseAVException(String string) {
		super(string);
	}

}
