package au.net.jalrimex.ui.custom;

/**
 * Class: DrawableClickListener
 * Description:  Listener for clicks on a drawable of a view.
 *               The callback function onClick is called when the
 *               drawable is clicked. The drawablePosition argument
 *               contains the info about the drawable position.
*/

public interface DrawableClickListener {
	/**
	 * Identifies which of the view's four compound drawables received the click.
	 */
	public static enum DrawablePosition {
		TOP, BOTTOM, LEFT, RIGHT
	};

	public void onClick(DrawablePosition target);
	
}
