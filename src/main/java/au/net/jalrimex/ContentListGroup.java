package au.net.jalrimex;

import android.app.ActivityGroup;

/**
 * Abstract ContentList Activity Group
 */
public abstract class ContentListGroup extends ActivityGroup {
}
