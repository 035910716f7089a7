/*
 * Declares a video entry as a ListItem subtype with no fields or methods.
 */
package au.net.jalrimex.data.freezone.object;

public class Video extends ListItem {
	
}
