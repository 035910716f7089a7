/*
 * Robolectric tests open the video and radio tab groups against a local content server and check
 * what their lists show: titles, types, thumbnails, category navigation, search, pull to refresh
 * and playback. One ContentServer serves the whole class from a static field, so the pull test can
 * stop it and put a new one in its place. Each test opens a tab group and uses loadedList to wait
 * until the group's current list activity differs from the previous one and its adapter holds
 * ListItem rows. Helpers unwrap the header adapter, lay the window out at a fixed size so that
 * rows exist, and poll the main looper through waitFor.
 */
package au.net.jalrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import au.net.jalrimex.data.freezone.adapter.ContentListAdapter;
import au.net.jalrimex.data.freezone.object.ListItem;
import au.net.jalrimex.stubs.ContentServer;
import au.net.jalrimex.ui.custom.CustomSearchEditText;
import au.net.jalrimex.util.PullToRefreshListView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The video and radio tabs against the content server's replacement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentListTest {

    /**
     * The pull test swaps in a new instance on the same port, and stopServer stops whichever
     * instance is current at the end.
     */
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ContentServer(ContentServer.PORT);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The content server's replacement for a whole test class, as a class rule (this class keeps
     * its own handle, as its pull test stops and restarts the server).
     */
    static ExternalResource contentServer() {
        // Each rule made here starts its own server on the fixed port before the class and stops
        // that same instance after it.
        return new ExternalResource() {
            private ContentServer server;

            @Override
            protected void before() throws Exception {
                server = new ContentServer(ContentServer.PORT);
                server.start();
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    /**
     * LocalActivityManager starts the lists inside a group through ActivityThread, which on SDK 35
     * asks the package manager about the SDK sandbox, a question Robolectric does not answer. The
     * app uses no SDK sandbox, so its flags are off here.
     */
    @Before
    public void turnOffTheSdkSandboxFlags() {
        // Every method of the proxy answers false, so each sandbox flag reads as off; this runs
        // before each test because the tab groups are started inside the tests.
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", Proxy.newProxyInstance(
                FeatureFlags.class.getClassLoader(), new Class<?>[] {FeatureFlags.class}, (proxy, method, args) -> false));
    }

    @Test
    public void videoTabListsTheCatalogueWithThumbnails() {
        // The root list shows the category rows first, then the catalogue items: seven in all, in
        // this order.
        ContentList list = openTab(ContentListGroupVideo.class);
        assertEquals(List.of("Freezone Radio", "News", "Music", "All radio stations",
                "Harbour Bridge Timelapse", "Surfing at the Point", "Toolbox"), titles(list));
        View videoRow = row(list, "Harbour Bridge Timelapse");
        assertEquals("Type: Video", ((TextView) videoRow.findViewById(R.id.videoListViewItemTextType)).getText().toString());
        ImageView thumb = (ImageView) videoRow.findViewById(R.id.videoListViewItemImage);
        // The thumbnail arrives asynchronously; a BitmapDrawable 48 pixels wide shows that the
        // picture has been set on the row.
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 48);
    }

    @Test
    public void aRowReusedForAnotherItemShowsThatItemsTypeAndPicture() {
        ContentList list = openTab(ContentListGroupVideo.class);
        ListAdapter adapter = adapter(list);
        // A row is created for the category with no view to reuse, and its picture is awaited so
        // the next call can show whether that picture is cleared.
        View row = adapter.getView(titles(list).indexOf("News"), null, list.getListView());
        ImageView thumb = (ImageView) row.findViewById(R.id.videoListViewItemImage);
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 48);
        Drawable newsPicture = thumb.getDrawable();

        // The list hands the category's row on to the web site, which has no picture.
        assertSame(row, adapter.getView(titles(list).indexOf("Toolbox"), row, list.getListView()));
        // The reused row must show the web site's type line as visible, and it must no longer hold
        // the category's picture.
        TextView type = (TextView) row.findViewById(R.id.videoListViewItemTextType);
        assertEquals(View.VISIBLE, type.getVisibility());
        assertEquals("Type: Web site", type.getText().toString());
        assertNotSame(newsPicture, thumb.getDrawable());
    }

    @Test
    public void categoryOpensInTheGroupAndBackReturns() {
        ContentList root = openTab(ContentListGroupVideo.class);
        // Clicking a category starts a new list inside the same activity group, and loadedList
        // waits until that list is no longer root.
        row(root, "News").performClick();
        ContentList news = loadedList(ContentListGroupVideo.group, root);
        assertEquals(List.of("Evening News Bulletin", "Lost Broadcast"), titles(news));

        news.onBackPressed();
        // After back, the group's content view holds the root list's window again, which shows
        // that the group returned to the existing root.
        ViewGroup shown = (ViewGroup) ContentListGroupVideo.group.findViewById(android.R.id.content);
        assertSame(root.getWindow().getDecorView(), shown.getChildAt(0));
    }

    @Test
    public void searchListsVideosWithTheTermAndNamesATermWithNoMatch() {
        ContentList root = openTab(ContentListGroupVideo.class);
        // The search helper waits until a new list is current and its placeholder row no longer
        // reads Searching….
        ContentList results = search(root, "news");
        assertEquals(List.of("Evening News Bulletin"), titles(results));
        assertEquals("Search results for news",
                ((TextView) results.findViewById(R.id.freezoneVideoSearchedLabel)).getText().toString());

        // A term with spaces and an ampersand must come back verbatim, in quotes, in the no-result
        // message.
        ContentList none = search(root, "zebra & co");
        // Child 0 of the laid-out list view is the header row, so child 1 is the message row.
        View message = layout(none).getListView().getChildAt(1);
        assertEquals("No results found for \"zebra & co\"",
                ((TextView) message.findViewById(R.id.videoListViewItemTextDescription)).getText().toString());
    }

    @Test
    public void pullingTheListDownReloadsItFromTheServer() throws Exception {
        ContentList list = openTab(ContentListGroupVideo.class);
        // With the server down, the pull must end in the connection message; the finally block
        // starts a new server on the same port even if that wait fails, so later tests still have
        // one.
        server.stop();
        try {
            pull(list);
            waitFor(() -> messageShown(list, "The content could not be downloaded. Check your connection and pull to refresh."));
        } finally {
            server = new ContentServer(ContentServer.PORT);
            server.start();
        }
        // A second pull against the new server must restore all seven root items.
        pull(list);
        waitFor(() -> adapter(list) instanceof ContentListAdapter && titles(list).size() == 7);
    }

    @Test
    public void radioTabListsTheStationsOfACategoryEachTimeItOpens() {
        ContentList root = openTab(ContentListGroupAudio.class);
        // The radio tab's root shows only the four category rows.
        assertEquals(List.of("Freezone Radio", "News", "Music", "All radio stations"), titles(root));
        row(root, "Music").performClick();
        ContentList music = loadedList(ContentListGroupAudio.group, root);
        row(music, "Jazz").performClick();
        ContentList jazz = loadedList(ContentListGroupAudio.group, music);
        assertEquals(List.of("Smooth Jazz"), titles(jazz));
        // The second time the list comes from the content cache.
        jazz.onBackPressed();
        // The left jazz list is passed as previous, so loadedList waits for a fresh instance
        // rather than returning the one just closed.
        row(music, "Jazz").performClick();
        assertEquals(List.of("Smooth Jazz"), titles(loadedList(ContentListGroupAudio.group, jazz)));
    }

    @Test
    public void radioCategoryOnTheVideoTabListsItsStationsAndOnePlays() {
        ContentList root = openTab(ContentListGroupVideo.class);
        row(root, "All radio stations").performClick();
        ContentList stations = loadedList(ContentListGroupVideo.group, root);
        assertEquals(List.of("Smooth Jazz", "Classic Rock"), titles(stations));
        row(stations, "Classic Rock").performClick();
        // Tapping a station starts the audio player through the application, with the station's
        // media id as a string extra.
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AudioContentView.class.getName(), player.getComponent().getClassName());
        assertEquals("8", player.getStringExtra("media_id"));
    }

    /**
     * Widget id 0 goes into the intent as the app widget extra; setup takes the group through its
     * lifecycle before the wait for its first list.
     */
    private static ContentList openTab(Class<? extends ActivityGroup> tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), tab)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        ActivityGroup group = Robolectric.buildActivity(tab, intent).setup().get();
        return loadedList(group, null);
    }

    /**
     * Waits for the group's list on screen, other than previous, to show its items.
     */
    private static ContentList loadedList(ActivityGroup group, ContentList previous) {
        // A message row such as Searching… is not a ListItem, so this holds only once a new list
        // shows real content.
        waitFor(() -> {
            ContentList current = (ContentList) group.getLocalActivityManager().getCurrentActivity();
            return current != previous && adapter(current) instanceof ContentListAdapter
                    && ((ContentListAdapter) adapter(current)).getItem(0) instanceof ListItem;
        });
        ContentList current = (ContentList) group.getLocalActivityManager().getCurrentActivity();
        assertNotSame(previous, current);
        return current;
    }

    /**
     * The adapter the list activity set on its list, under the list's header row.
     */
    private static ListAdapter adapter(ContentList list) {
        ListAdapter adapter = list.getListView().getAdapter();
        // The list has a header row, so its adapter is a HeaderViewListAdapter; null means the
        // activity has not set an adapter yet.
        return adapter == null ? null : ((HeaderViewListAdapter) adapter).getWrappedAdapter();
    }

    private static ContentList search(ContentList list, String term) {
        // Recorded before the search so the wait can tell when a results list replaces it.
        ContentList before = (ContentList) ContentListGroupVideo.group.getLocalActivityManager().getCurrentActivity();
        CustomSearchEditText box = (CustomSearchEditText) list.findViewById(R.id.freezoneVideoSearchText);
        box.setText(term);
        // Sends the search action as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> {
            ContentList current = (ContentList) ContentListGroupVideo.group.getLocalActivityManager().getCurrentActivity();
            return current != before && adapter(current) instanceof ContentListAdapter
                    && !messageShown(current, "Searching…");
        });
        return (ContentList) ContentListGroupVideo.group.getLocalActivityManager().getCurrentActivity();
    }

    private static void pull(ContentList list) {
        // A drag at one x position from y 10 to y 500 within 100 ms (down, move, up) stands for
        // the pull gesture; the list is laid out first so the view has a size.
        PullToRefreshListView view = (PullToRefreshListView) layout(list).getListView();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    private static boolean messageShown(ContentList list, String message) {
        ListAdapter adapter = adapter(list);
        // A ListItem at position 0 means real content and therefore no message; otherwise row 0 is
        // rendered fresh and its description compared.
        if (!(adapter instanceof ContentListAdapter) || adapter.getItem(0) instanceof ListItem) {
            return false;
        }
        View row = adapter.getView(0, null, list.getListView());
        return message.equals(((TextView) row.findViewById(R.id.videoListViewItemTextDescription)).getText().toString());
    }

    private static List<String> titles(ContentList list) {
        List<String> titles = new ArrayList<String>();
        ListAdapter adapter = adapter(list);
        // Each item is cast to ListItem, so this is only called on a loaded list, where a message
        // row would fail the cast.
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((ListItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * The row on screen that shows the item with this title.
     */
    private static View row(ContentList list, String title) {
        // Only rows on screen are children, so the list is laid out first; rows without a title
        // view, such as the header, are skipped.
        PullToRefreshListView view = (PullToRefreshListView) layout(list).getListView();
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView text = (TextView) view.getChildAt(i).findViewById(R.id.videoListViewItemTextTitle);
            if (text != null && title.equals(text.getText().toString())) {
                return view.getChildAt(i);
            }
        }
        // The failure lists the loaded titles to show what was there instead.
        throw new AssertionError("No row " + title + " in " + titles(list));
    }

    private static ContentList layout(ContentList list) {
        // Measures and lays out the whole window at 480 by 1600 pixels so that the list view
        // creates the child rows that row and pull work on.
        View root = list.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return list;
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls for at most 10 seconds: each pass idles the main looper so that posted results
        // run, checks the condition, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a pass that succeeds just in time
            // still passes.
            assertTrue("Timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
