/*
 * Holds one shared int constant, TED_ACCOUNTSLIST_EDIT, set to 1, and nothing else.
 */
package au.net.jalrimex.render.util;

public class IndexTextEntryDialogs {
	public final static int TED_ACCOUNTSLIST_EDIT = 1;
}
