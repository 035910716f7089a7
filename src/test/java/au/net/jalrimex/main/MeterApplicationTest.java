/*
 * Checks that a page view handed to the application's tracking reaches the analytics log with
 * props built from the saved user name, and that a custom font is loaded once and reused. The two
 * tracking tests store a user name for widget id 0 and then track one page. They then read what
 * was sent from the last message logged under the tag "AppMeasurement".
 */
package au.net.jalrimex.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import au.net.jalrimex.MeterUtil;
import au.net.jalrimex.util.Font;
import au.net.jalrimex.util.Omniture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MeterApplicationTest {

    @Test
    public void pageViewReachesAnalyticsWithTheBuiltProps() {
        MeterApplication app = (MeterApplication) RuntimeEnvironment.getApplication();
        // The value saved under "pk_v" is the source of prop15 and prop16. The first test expects
        // prop15 to hold the domain part up to its first dot, and prop16 to hold an encoded form
        // with no trace of the address.
        MeterUtil.getPreferencesForAppWidgetId(app, 0).edit().putString("pk_v", "jo@westnet.com.au").commit();

        Omniture page = new Omniture(app, Omniture.PAGE_USAGE, "Usage", 0);
        page.setSection("Usage");
        app.trackOmniture(page);

        String sent = lastTrack();
        // Each assert passes the whole logged line as its message, so a failure shows exactly what
        // was sent.
        assertTrue(sent, sent.startsWith("track pageName=Usage View channel=Usage"));
        assertTrue(sent, sent.contains(" prop1=Usage "));
        assertTrue(sent, sent.contains(" prop13=0 "));
        assertTrue(sent, sent.contains(" prop15=westnet "));
        // The pattern requires prop16's value to be made only of base64 characters, followed by a
        // space or the end of the line. Together with the second check, this means the raw address
        // never appears in the log.
        assertTrue(sent, sent.matches(".* prop16=[A-Za-z0-9+/=]+( .*|$)") && !sent.contains("jo@westnet"));
    }

    @Test
    public void aUserDomainWithoutADotIsTrackedWhole() {
        MeterApplication app = (MeterApplication) RuntimeEnvironment.getApplication();
        MeterUtil.getPreferencesForAppWidgetId(app, 0).edit().putString("pk_v", "jo@localhost").commit();

        app.trackOmniture(new Omniture(app, Omniture.PAGE_SETTINGS, 0));

        String sent = lastTrack();
        // With no dot after the "@", the whole remainder is expected as prop15.
        assertTrue(sent, sent.contains(" prop15=localhost "));
    }

    @Test
    public void customFontIsLoadedFromTheAssetsOnceAndKept() {
        Typeface bold = Font.getFont(RuntimeEnvironment.getApplication(), Font.BOLD);
        assertNotNull(bold);
        // assertSame requires the very same object on the second call, which shows the font is
        // kept after the first load rather than loaded again.
        assertSame(bold, Font.getFont(RuntimeEnvironment.getApplication(), Font.BOLD));
    }

    /**
     * Returns the newest "AppMeasurement" message, or the text "null" when nothing was logged. A
     * missing track then fails the string asserts with a readable message instead of a
     * NullPointerException.
     */
    private static String lastTrack() {
        String sent = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppMeasurement")) {
            sent = item.msg;
        }
        return String.valueOf(sent);
    }
}
