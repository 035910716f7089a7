/*
 * Declares an audio entry as a ListItem subtype that adds no members of its own.
 */
package au.net.jalrimex.data.freezone.object;

public class Audio extends ListItem {
	
}
