/*
 * An activity that only runs the platform's onCreate and logs a trace line; it sets no content
 * view and adds no other behaviour.
 */
package au.net.jalrimex;

import android.app.Activity;
import android.os.Bundle;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

public class TransparentLoader extends Activity {
	
	private static final Logger log = LoggerFactory.getLogger(TransparentLoader.class);

	@Override
    protected void onCreate(Bundle savedStateInstance) {
		super.onCreate(savedStateInstance);
		
		log.trace("TransparentLoader::onCreate()");
    }
}
