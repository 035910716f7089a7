/*
 * Holds one shared int constant, REQ_SWITCH_SERVICE, set to 1, and nothing else.
 */
package au.net.jalrimex.render.util;

public class IndexServiceSwitchDialog {
	public static final int REQ_SWITCH_SERVICE = 1;
}
