package au.net.jalrimex.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's message dialog: a title, a message and an OK button.
 */
public class Alert {

	private Alert() {
	}

	public static void alert(Context context, CharSequence title, CharSequence message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
