/*
 * Shows a pull-to-refresh list of freezone content, loaded as JSON either from a
 * shared-preferences cache or from the server, inside the audio or video activity group. onCreate
 * reads the intent extras (widget id, list type, directory, search term) and sets up the search
 * bar. onStart and onRefresh each launch a FetchData task: its background step fills parseJSON,
 * and its UI step caches the JSON and shows either the items or a message. The cache is three
 * preference keys (path, content, last download time), which several methods clear and FetchData
 * writes; it is reused only when the stored path equals currentDir. A search starts a new
 * ContentList for a search directory inside the video group, and back presses go to the group's
 * view history.
 */
package au.net.jalrimex;

import android.app.Activity;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.net.jalrimex.data.freezone.ParseJSON;
import au.net.jalrimex.data.freezone.adapter.ContentListAdapter;
import au.net.jalrimex.data.freezone.object.ListItem;
import au.net.jalrimex.main.MeterApplication;
import au.net.jalrimex.ui.custom.CustomSearchEditText;
import au.net.jalrimex.ui.custom.DrawableClickListener;
import au.net.jalrimex.util.Alert;
import au.net.jalrimex.util.Omniture;
import au.net.jalrimex.util.PullToRefreshListView;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * Content List View for Freezone Content
 *
 */
public class ContentList extends ListActivity implements PullToRefreshListView.OnRefreshListener {
    /**
     * Debug
     */
    private static final Logger log = LoggerFactory.getLogger(ContentList.class);
    // Widget id passed in by the intent
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private PullToRefreshListView refreshListView;
    /**
     * Holds the most recent parse; doInBackground replaces it on a server fetch, and onPostExecute
     * reads its items.
     */
    private ParseJSON parseJSON = new ParseJSON();
    private Activity activity;
    /**
     * Set by the "freezone_dir" extra when present. It doubles as the cache key, and a
     * "?fld-search=" inside it marks the screen as a search.
     */
    private String currentDir = "/freezone";
    private CustomSearchEditText freezoneVideoSearchText;
    /**
     * The term this results screen shows; null on a list screen.
     */
    private String searchedTerm;
    /**
     * 1 for the audio group, 2 for the video group, 0 when the list type extra is missing or
     * unknown. It picks the back routing and the analytics page, and is passed to every adapter.
     */
    private int activityGroup = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedStateInstance) {
        super.onCreate(savedStateInstance);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View view = inflater.inflate(R.layout.contentlistview, null);
        setContentView(view);
        refreshListView = (PullToRefreshListView) findViewById(android.R.id.list);
        // Registering this activity makes a pull gesture call onRefresh.
        refreshListView.setOnRefreshListener(this);
        freezoneVideoSearchText = (CustomSearchEditText) findViewById(R.id.freezoneVideoSearchText);
        freezoneVideoSearchText.setText(null);
        // The left drawable of the search box runs the search and the right one clears the text.
        freezoneVideoSearchText.setDrawableClickListener(new DrawableClickListener() {
            public void onClick(DrawableClickListener.DrawablePosition target) {
                switch (target) {
                    case LEFT:
                        freezoneVideoSearchText.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        performSearch();
                        break;
                    case RIGHT:
                        freezoneVideoSearchText.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        clearSearchText();
                        break;
                    default:
                        break;
                }
            }

        });
        // The keyboard's search key runs the same search as the left icon; returning true consumes
        // that action, and any other action falls through to default handling.
        freezoneVideoSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    handled = true;
                }
                return handled;
            }
        });

		/*
         * Keep a reference to this activity for later use.
		 */
        activity = this;

        /*
         * Extract widget id to update
         */
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            }
            if (intent.hasExtra("content_list_type")) {
                int listType = intent.getIntExtra("content_list_type", 0);
                // Type 1 is audio with the search bar hidden, and type 2 is video with it shown.
                // Any other value leaves activityGroup at 0 and the bar as the layout has it.
                switch (listType) {
                    case 1:
                        activityGroup = 1;
                        showFreezoneSearch(false);
                        break;
                    case 2:
                        showFreezoneSearch(true);
                        activityGroup = 2;
                        break;
                    default:
                        log.error("Could not find CONTENT_LIST_TYPE in intent");
                        break;
                }
            } else {
                log.error("Incorrect or null CONTENT_LIST_TYPE");
            }
        }
        SharedPreferences freezonePrefs = getSharedPreferences(
				"jalrimex-meterwidget-preferences-master",
				MODE_PRIVATE);
        String jsonData = freezonePrefs.getString("freezone-cache-content", "");
        String cacheExpires = freezonePrefs.getString("freezone-cache-expires", "");
		// Clearing when the content or the timestamp is missing also drops any leftover path key.
		// Otherwise that path could still equal currentDir and make FetchData parse empty content
		// as a cache hit.
		if (jsonData.equals("") || cacheExpires.equals("")) {
            clearContentCache();
        }
        String newDir = intent.getStringExtra("freezone_dir");
        if (newDir != null) {
            log.debug("Changing current directory to: " + newDir);
            currentDir = newDir;
        }

        // A non-null term turns this screen into a results view: the search box is hidden and the
        // label names the term. The term is reused in the empty-results message and in analytics.
        searchedTerm = intent.getStringExtra("freezone_search_term");
        final TextView videoSearchedLabel = (TextView) findViewById(R.id.freezoneVideoSearchedLabel);
        if (searchedTerm != null) {
            log.debug("Search term found: " + searchedTerm);
            freezoneVideoSearchText.setVisibility(View.GONE);
            videoSearchedLabel.setVisibility(View.VISIBLE);
            videoSearchedLabel.setText("Search results for " + searchedTerm);
        } else {
            freezoneVideoSearchText.setVisibility(View.VISIBLE);
            videoSearchedLabel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Display/Hide Freezone Search
     *
     * @param displayIt
     */
    private void showFreezoneSearch(boolean displayIt) {
        // The whole search bar layout is toggled, not just the text field.
        RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.searchBarRelativeLayout);

        if (!displayIt) {
            searchLayout.setVisibility(View.GONE);
        } else {
            searchLayout.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Clear edit text
     */
    private void clearSearchText() {
        freezoneVideoSearchText.setText(null);
    }

    /**
     * Perform Search
     */
    private void performSearch() {
        // The keyboard is hidden before the text is read so it does not stay over the new screen.
        MeterUtil.hideSoftKeyboard(activity, freezoneVideoSearchText);
        String freezoneSearchTerm = freezoneVideoSearchText.getText().toString();
        // Whitespace-only input is rejected, but the untrimmed text is what gets sent, encoded for
        // the URL. For example, " news " becomes "/freezone?fld-search=%20news%20".
        if (!freezoneSearchTerm.trim().equals("")) {
            log.debug("Searching freezone content containing phrase: " + freezoneSearchTerm);
            String intentURI = "/freezone?fld-search=" + Uri.encode(freezoneSearchTerm);
            freezoneVideoSearchText.setText(null);
            // Clearing the cache forces a server fetch. Without it, repeating the last search
            // would give an identical path, and FetchData would reload the stored results.
            clearContentCache();
            Intent i = new Intent(activity, ContentList.class);
            i.putExtra("freezone_dir", intentURI);
            i.putExtra("freezone_search_term", freezoneSearchTerm);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            Uri data = Uri.withAppendedPath(Uri.parse("meterwidget://widget/id/"), String.valueOf(appWidgetId));
            i.setData(data);
            // Passing the group through makes the results screen route back presses and analytics
            // the same way as this one.
            i.putExtra("content_list_type", activityGroup);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Each search gets a fresh id in the video group's LocalActivityManager, app name plus
            // counter. Its window's view is pushed onto the group history by replaceView, so back
            // returns to this list.
            ContentListGroupVideo.counter++;
            log.trace("Search initiated; counter: " + ContentListGroupVideo.counter);
            Window w = ContentListGroupVideo.group.getLocalActivityManager().startActivity(activity.getString(R.string.app_name) + ContentListGroupVideo.counter, i);
            View v = w.getDecorView();
            ContentListGroupVideo.group.replaceView(v);
        } else {
            // Empty or whitespace-only text shows an alert and does not navigate.
            Alert.alert(this, this.getString(R.string.message_header_search_error), this.getString(R.string.message_empty_search_text));
        }
    }

    /**
     * Called as soon as either this activity gets created or launched Using onStart(), allows update of
	 * activity/intent, i.e. directory, as if the intent was a GET
     */
    @Override
    protected void onStart() {
        super.onStart();

        // launch an asynchronous task
        AsyncTask<Void, Void, Void> freezoneVideoRefresh = new FetchData();
        // A fetch runs on every start, so returning to the screen reloads the list; when the
        // stored path still matches, it comes from the cache.
        freezoneVideoRefresh.execute();
        System.gc();
    }

    public void onRefresh() {
        // Clearing first makes doInBackground miss the cache and download again; otherwise a pull
        // would only re-parse the stored JSON.
        clearContentCache();
        log.debug("onRefresh() - Refreshing list");
        AsyncTask<Void, Void, Void> freezoneVideoRefreshPull = new FetchData();
        freezoneVideoRefreshPull.execute();
        System.gc();
    }

    /**
     * Hijack Activity Back Button
     */
    @Override
    public void onBackPressed() {
        // In a group, back pops the group's view history instead of finishing this embedded
        // activity.
        switch (activityGroup) {
            case 1:
                ContentListGroupAudio.group.onBackPressed();
                break;
            case 2:
                ContentListGroupVideo.group.onBackPressed();
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    /**
     * Clear Content Cache
     */
    private void clearContentCache() {
        SharedPreferences freezonePrefs = getSharedPreferences(
				"jalrimex-meterwidget-preferences-master",
				MODE_PRIVATE);
        SharedPreferences.Editor editor = freezonePrefs.edit();
        editor.remove("freezone-cache-path");
        editor.remove("freezone-cache-content");
        editor.remove("freezone-cache-expires");
        // commit writes synchronously, so a FetchData started right after this sees the keys
        // already gone.
        editor.commit();
    }

    /**
     * data is the raw JSON to cache, error is the caught exception, lastRefresh is set only on a
     * server fetch, and isSearch is decided in onPreExecute.
     */
    private class FetchData extends AsyncTask<Void, Void, Void> {
        private String data = "";
        private Exception error = null;
        private String lastRefresh = null;
        private boolean isSearch = false;

        /*
         * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
        @Override
        protected void onPreExecute() {
            // A search is recognised from the directory query rather than from searchedTerm.
            if (currentDir.contains("?fld-search=")) {
                isSearch = true;
            }
            if (isSearch) {
                showMessage(getString(R.string.message_header_wait), getString(R.string.message_downloading_search_content));
            } else {
                showMessage(getString(R.string.message_header_wait), getString(R.string.message_downloading_content));
            }
            // The list shows a waiting message with the refresh header, and the search box is
            // disabled until onPostExecute or onCancelled.
            setInProgress(true);
        }

        /*
         * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onCancelled()
		 */
        @Override
        protected void onCancelled() {
            setInProgress(false);
        }

        /*
         * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
        @Override
        protected void onPostExecute(Void v) {
            setInProgress(false);

            // IOException maps to the network message and JSONException to the parser message. The
            // last-updated line reads unknown.
            if (error != null) {
                if (error instanceof IOException) {
                    showMessage(getString(R.string.message_header_error), getString(R.string.message_network_error));
                } else if (error instanceof JSONException) {
                    showMessage(getString(R.string.message_header_error), getString(R.string.message_parser_error));
                } else {
                    showMessage(getString(R.string.message_header_error), getString(R.string.message_unknown_error));
                }
                refreshListView.setLastUpdated(getString(R.string.last_updated) + " " + getString(R.string.unknown));
            } else {
                List<ListItem> listItems = parseJSON.getListItems();
                // Nothing is cached for an empty result, so the next start fetches again. A search
                // names the term and shows no last-updated line.
                if (listItems.size() == 0) {
                    // Show error message
                    if (isSearch) {
                        showMessage(getString(R.string.message_header_empty_search),
                                getString(R.string.message_empty_search_error, searchedTerm));
                        refreshListView.setLastUpdated(null);
                    } else {
                        showMessage(getString(R.string.message_header_empty), getString(R.string.message_empty_error));
                        refreshListView.setLastUpdated(getString(R.string.last_updated) + " " + getString(R.string.unknown));
                    }
                } else {
                    // Insert into cache
                    SharedPreferences freezonePrefs = getSharedPreferences(
							"jalrimex-meterwidget-preferences-master",
							MODE_PRIVATE);
                    SharedPreferences.Editor editor = freezonePrefs.edit();
                    editor.putString("freezone-cache-path", currentDir);
                    editor.putString("freezone-cache-content", data);
                    // After a server fetch, the new time is stored. On a cache hit, lastRefresh is
                    // null, so the stored time is read back and the original download time is
                    // shown unchanged.
                    if (lastRefresh != null) {
                        editor.putString("freezone-cache-expires", lastRefresh);
                    } else {
                        lastRefresh = freezonePrefs.getString("freezone-cache-expires", "");
                    }
                    editor.commit();

                    Log.i("jalrimex", "getListItems: " + parseJSON.getListItems().toString());

                    // Update UI
                    ContentListAdapter cla = new ContentListAdapter(
                            ContentList.this, parseJSON.getListItems(),
                            appWidgetId, activityGroup);
                    // Replaces the waiting-message adapter set in onPreExecute.
                    refreshListView.setAdapter(cla);
                    if (isSearch) {
                        refreshListView.setLastUpdated(null);
                    } else {
                        // An empty stored time is shown as "n/a".
                        lastRefresh = (lastRefresh.equals("") ? "n/a" : lastRefresh);
                        refreshListView.setLastUpdated(getString(R.string.last_updated) + " " + lastRefresh);
                    }

                    // Analytics
                    MeterApplication tracker = (MeterApplication) getApplication();
                    Omniture omn = null;
                    // A search wins over the group and records the term and the item count; 12
                    // items gives "12". Group 1 maps to radio navigation and group 2 to video
                    // navigation. A non-search list in group 0 sends nothing.
                    if (isSearch) {
                        omn = new Omniture(activity, Omniture.PAGE_SEARCH, appWidgetId);
                        omn.setSearch(searchedTerm, String.valueOf(listItems.size()));
                    } else if (activityGroup == 1) {
                        omn = new Omniture(activity, Omniture.PAGE_RADIO_NAV, appWidgetId);
                    } else if (activityGroup == 2) {
                        omn = new Omniture(activity, Omniture.PAGE_VIDEO_NAV, appWidgetId);
                    }

                    if (omn != null) {
                        omn.setSection(currentDir);
                        tracker.trackOmniture(omn);
                    }
                    // End analytics

                    getListView().setTextFilterEnabled(true);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences freezonePrefs = getSharedPreferences(
					"jalrimex-meterwidget-preferences-master",
					MODE_PRIVATE);

            try {
                lastRefresh = null;
                // On a cache hit the stored JSON is parsed again with no network access, and
                // lastRefresh stays null.
                if (currentDir.equals(freezonePrefs.getString("freezone-cache-path", ""))) {
                    // Load from memory if in-memory saved url matches
                    Log.i("jalriMex", "Content equal, reloading from memory...");
                    parseJSON.setJSONData(freezonePrefs.getString("freezone-cache-content", ""),
                            activityGroup, currentDir);
                } else {
                    // Fetch from server
                    Log.i("jalriMex", "Content not equal or it's a search, fetch from server...");

                    // A new ParseJSON for each server fetch drops items left from the previous
                    // parse.
                    parseJSON = null;
                    parseJSON = new ParseJSON();
                    parseJSON.parseJSON(currentDir, activityGroup, isSearch);

                    // Store last download time
                    Time now = new Time(Time.getCurrentTimezone());
                    now.setToNow();
                    // Format gives two-digit day and month, four-digit year and 24-hour time.
                    lastRefresh = now.format("%d/%m/%Y %H:%M");
                }

                // Read in both branches so onPostExecute can write the same JSON back to the
                // cache.
                data = parseJSON.getJSONData();
            } catch (JSONException e) {
                error = e;
                log.error(e.getMessage(), e);
            } catch (IOException e) {
                error = e;
                log.error(e.getMessage(), e);
            }
            // Errors are not rethrown; onPostExecute reports them through error.
            return null;
        }

        /**
         * Keeps the search box disabled while loading so no new search starts mid-fetch.
         */
        public void setInProgress(boolean inProgress) {
            freezoneVideoSearchText.setEnabled(!inProgress);
            if (inProgress) {
                refreshListView.prepareForRefresh();
            } else {
                refreshListView.onRefreshComplete();
            }
        }

        /**
         * Replaces the list contents with one title-and-message entry.
         */
        private void showMessage(String title, String message) {
            ContentListAdapter cla = new ContentListAdapter(
                    ContentList.this, title, message,
                    appWidgetId, activityGroup);
            refreshListView.setAdapter(cla);
        }
    }
}
