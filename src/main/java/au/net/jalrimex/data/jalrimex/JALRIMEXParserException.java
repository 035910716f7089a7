/*
 * Checked exception whose only constructor passes its message straight to Exception.
 */
package au.net.jalrimex.data.jalrimex;

public class JALRIMEXParserException extends Exception{

	private static final long serialVersionUID = 1L;

	public JALRIMEXParserException(String message){
		super(message);
	}
}
