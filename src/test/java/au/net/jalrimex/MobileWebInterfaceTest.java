/*
 * Opens the toolbox tab's web screen under Robolectric against the content server rule shared with
 * ContentListTest. Link taps are played by calling the WebView client's URL override directly, as
 * the WebView would. link reads the served page itself to find an href, so the tests follow
 * whatever addresses the page holds. Tests cover the loaded page, a phone link that starts the
 * dialer, a ringtone download that offers a preview and ringtone setting, and a failed download
 * that leaves no file and shows no offer.
 */
package au.net.jalrimex;

import static au.net.jalrimex.ContentListTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import au.net.jalrimex.stubs.ContentServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The toolbox tab's web page, served by the content server's replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileWebInterfaceTest {

    /**
     * This is the page the tab must load, and also the base that relative links are resolved
     * against.
     */
    private static final String PAGE = "http://localhost:18080/toolbox/index.html";

    @ClassRule
    public static final ExternalResource SERVER = ContentListTest.contentServer();

    @Test
    public void tabLoadsThePageOfTheSettings() {
        // The shadow WebView records the last URL loaded, which has to be the page itself.
        assertEquals(PAGE, shadowOf(webView(open())).getLastLoadedUrl());
    }

    @Test
    public void phoneLinkOpensTheDialer() throws Exception {
        MobileWebInterface screen = open();
        // The tel: link must start the dialer instead of loading a page.
        tap(screen, link("tel:"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1300555123", dial.getDataString());
    }

    @Test
    public void ringtoneLinkDownloadsIntoTheMusicFolderAndOffersPreviewAndRingtone() throws Exception {
        File saved = new File(Environment.getExternalStorageDirectory(), "Ringtones/JalriMex Bell");
        // A media entry with a 3000 ms duration and no preparation delay is registered for the
        // path the download is saved to, so the preview's player can prepare under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MobileWebInterface screen = open();
        // The href is resolved against the page address, because the page's link may be relative.
        tap(screen, new URL(new URL(PAGE), link(".mp3")).toString());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        // The saved file must hold exactly the bytes the server sent.
        assertEquals("Placeholder media file served by the content replacement: bell.mp3\n",
                new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("JalriMex Bell", ((TextView) offer.findViewById(R.id.audioDownloadedText)).getText().toString());
        assertTrue(offer.findViewById(R.id.mobileInterfaceSetRingtoneBtn).isShown());
        ImageView preview = (ImageView) offer.findViewById(R.id.audioDownloadedStreamButton);
        // Pending main-thread work is run before the preview button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        preview.performClick();
        // The preview button shows the pause image once playback has started.
        assertEquals(R.drawable.media_playback_pause, shadowOf(preview.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void ringtoneThatFailsToDownloadIsNotKeptOrOfferedOnTheNextTap() throws Exception {
        File saved = new File(Environment.getExternalStorageDirectory(), "Ringtones/JalriMex Chime");
        MobileWebInterface screen = open();
        // The second tap must fail the same way, which shows the failed first download left
        // nothing behind to reuse or offer.
        for (int tap = 0; tap < 2; tap++) {
            // Resetting the toast here lets the wait see only this tap's toast.
            ShadowToast.reset();
            tap(screen, new URL(new URL(PAGE), "/ringtones/chime.mp3").toString());
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("The ringtone could not be downloaded.", ShadowToast.getTextOfLatestToast());
            assertFalse(saved.exists());
        }
        // No download offer was shown on either tap.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static MobileWebInterface open() {
        Intent tab = new Intent(RuntimeEnvironment.getApplication(), MobileWebInterface.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        return Robolectric.buildActivity(MobileWebInterface.class, tab).setup().get();
    }

    private static WebView webView(MobileWebInterface screen) {
        return (WebView) screen.findViewById(R.id.mobileWebInterface);
    }

    /**
     * What the WebView does when the user taps a link to url on the page.
     */
    private static void tap(MobileWebInterface screen, String url) {
        WebView view = webView(screen);
        // Calls the client's override directly. Its return value is not checked.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /**
     * The first link on the served toolbox page whose address holds the given text.
     */
    private static String link(String holding) throws Exception {
        try (InputStream in = new URL(PAGE).openStream()) {
            // Matches every double-quoted href and returns the first one whose value contains the
            // text. The page is fetched again on each call.
            Matcher href = Pattern.compile("href=\"([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (href.find()) {
                if (href.group(1).contains(holding)) {
                    return href.group(1);
                }
            }
        }
        // The test fails if the page has no such link.
        throw new AssertionError("No link with " + holding);
    }
}
