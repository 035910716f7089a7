/*
 * Declares a category entry as a ListItem subtype with no fields or methods.
 */
package au.net.jalrimex.data.freezone.object;

public class Category extends ListItem {
	
}
