/*
 * Hosts audio ContentList screens (list type 1) inside an activity group and keeps a stack of
 * their views so back steps through them. onCreate stores itself in the static group field, builds
 * the start intent from its own widget id and optional directory, and starts the first screen.
 * replaceView pushes and shows a view, and back pops one until only one is left.
 */
package au.net.jalrimex;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.ArrayList;

/**
 * Content List Group for Audio/Radio Content
 *
 */
public class ContentListGroupAudio extends ContentListGroup {
    private static final Logger log = LoggerFactory.getLogger(ContentListGroupAudio.class);

    public static ContentListGroupAudio group;
    public static int counter = 0;

    /**
     * Views in the order shown; the last one is on screen.
     */
    private ArrayList<View> history;

    private Intent startIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.history = new ArrayList<View>();
        group = this;
        Intent intent = getIntent();
        this.startIntent = new Intent(this, ContentList.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("content_list_type", 1);
        if (intent != null) {
            // Falls back to INVALID_APPWIDGET_ID when the group got no widget id.
            this.startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
            if (intent.hasExtra("freezone_dir")) {
                this.startIntent.putExtra("freezone_dir", intent.getStringExtra("freezone_dir"));
            }
        }
        refreshContentView();
    }

    public void replaceView(View v) {
        history.add(v);
        setContentView(v);
        log.debug("Current ContentListGroup counter: " + counter);
    }

    public void back() {
        log.debug("History size of " + ContentListGroupAudio.class.getName() + ": " + history.size());
        // With three views, back removes the third and shows the second; with one, default back
        // handling runs.
        if (history.size() > 1) {
            history.remove(history.size() - 1);
            setContentView(history.get(history.size() - 1));
        } else {
            super.onBackPressed();
        }
        log.debug("History size now: " + history.size());
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Start Activity for Content List
     */
    private void refreshContentView() {
        // The child view takes focus so key events reach the list.
        Window w = getLocalActivityManager().startActivity(getText(R.string.app_name).toString() + counter, startIntent);
        View v = w.getDecorView();
        v.setFocusable(true);
        v.requestFocus();
        replaceView(v);
    }
}
