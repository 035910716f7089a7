/*
 * Declares a web site entry as a ListItem subtype with no extra members.
 */
package au.net.jalrimex.data.freezone.object;

public class WebSite extends ListItem{
	
}
