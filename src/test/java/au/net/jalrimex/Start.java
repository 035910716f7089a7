package au.net.jalrimex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not part of the test suite): starts the account API replacement, opens the
 * launcher activity AccountsListWidgetless (which opens the login screen while no account is
 * saved), prints the texts on the screen and writes it to target/start.png.
 * Run: mvn -q -o test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Process server = AccountApi.start();
		try {
			Activity screen = Robolectric.buildActivity(AccountsListWidgetless.class).setup().get();
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				screen = (Activity) Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
			}
			View view = screen.getWindow().getDecorView();
			System.out.println("Screen " + screen.getClass().getSimpleName() + ":\n" + AccountApi.texts(view));

			AccountApi.writePng(view, 480, 800, "target/start.png");
			System.out.println("Screen written to target/start.png");
		} finally {
			AccountApi.stop(server);
		}
	}
}
