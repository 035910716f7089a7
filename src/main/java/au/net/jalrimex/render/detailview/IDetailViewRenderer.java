/*
 * Each detail-view renderer fills the activity's views from preference values through render.
 */
package au.net.jalrimex.render.detailview;

import android.app.Activity;
import android.content.SharedPreferences;

public interface IDetailViewRenderer {
	public void render(Activity context, int windowIndex, SharedPreferences config);
}
