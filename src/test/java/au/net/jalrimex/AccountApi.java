package au.net.jalrimex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.net.jalrimex.stubs.AccountApiServer;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the account API replacement on its data file for the runs, and waits for the app's
 * background logins.
 */
public final class AccountApi {

	private AccountApi() {
	}

	/**
	 * Starts the server in its own JVM (Robolectric's TLS provider would break the JDK's own in
	 * this one) on the given data file, or its own, and waits until it listens.
	 */
	public static Process start(String... dataFile) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				AccountApiServer.class.getName()));
		command.addAll(Arrays.asList(dataFile));
		Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		assertTrue(line, line != null && line.startsWith("Account API on"));
		return server;
	}

	public static void stop(Process server) throws InterruptedException {
		server.destroy();
		server.waitFor();
	}

	/**
	 * The server on its own data file for a whole test class, as a class rule.
	 */
	public static ExternalResource server() {
		return new ExternalResource() {
			private Process server;

			@Override
			protected void before() throws Exception {
				server = start();
			}

			@Override
			protected void after() {
				try {
					stop(server);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
	}

	/**
	 * Runs the main looper until the condition holds, as the app's AsyncTasks finish on their own
	 * threads.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Lays the view out at the given size and writes its picture to a PNG file.
	 */
	public static void writePng(View view, int width, int height, String file) throws IOException {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * The texts of the shown text views (buttons and fields too), one a line.
	 */
	public static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}
}
