package au.net.jalrimex.util;

import android.content.Context;
import android.graphics.Typeface;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

/**
 * Utility for instantiation of fonts.
 * 
 */
public class Font {

	/** Logging object. */
	private static final Logger log = LoggerFactory.getLogger(Font.class);

	/** Typeface for light font. */
	private static Typeface light = null;
	
	/** Typeface for medium font. */
	private static Typeface medium = null;
	
	/** Typeface for Bold font. */
	private static Typeface bold = null;
	
	/** Return Light Font. */
	public static final int LIGHT = 1;
	
	/** Return Medium Font. */
	public static final int MEDIUM = 2;
	
	/** Return Bold font. */
	public static final int BOLD = 3;

	/**
	 * Retrieve the specified font. The typeface is loaded from the assets once
	 * and cached.
	 * 
	 * @param context the activity context.
	 * @param fontType the font requested.
	 * @return the cached typeface for the requested font, or null when custom fonts are off.
	 */
	public static Typeface getFont(Context context, int fontType) {

		// The directory is joined to the file name with no separator added, so fontDir must end
		// with one.
		String fontDir = Properties.getProperties("fontDir");
		Typeface tf = null;

		// Compared ignoring case. A missing key yields "" from Properties, so custom fonts are off
		// and null is returned.
		if (Properties.getProperties("customFont").equalsIgnoreCase("true")) {

			switch (fontType) {
			case LIGHT:
				if (light == null) {

					tf = Typeface.createFromAsset(context.getAssets(), fontDir
							+ Properties.getProperties("fontLight"));
					light = tf;
				} else {
					tf = light;
				}

				break;

			case MEDIUM:

				if (medium == null) {

					tf = Typeface.createFromAsset(context.getAssets(), fontDir
							+ Properties.getProperties("fontMedium"));
					medium = tf;
				} else {
					tf = medium;
				}

				break;
			case BOLD:

				if (bold == null) {

					tf = Typeface.createFromAsset(context.getAssets(), fontDir
							+ Properties.getProperties("fontBold"));
					bold = tf;
				} else {
					tf = bold;
				}
				break;
			// Any fontType other than LIGHT, MEDIUM or BOLD gets the medium font.
			default:

				if (medium == null) {

					tf = Typeface.createFromAsset(context.getAssets(), fontDir
							+ Properties.getProperties("fontMedium"));
					medium = tf;
				} else {
					tf = medium;
				}
				break;
			}
			// Logged for every requested type whenever custom fonts are enabled.
			log.trace("Font type: " + fontType + " installed");
		}
		return tf;
	}
}
