package au.net.jalrimex.util;

/**
* Class: HashMap
* Description:  Wrapper for HashMap implementation
*
*/

public class HashMap<K,V> extends java.util.HashMap<K, V> {

	/**
	 * Serializable subclass that adds no behaviour; the serial version is fixed.
	 */
	private static final long serialVersionUID = 1L;
	
}
