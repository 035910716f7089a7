/*
 * Supplies an IWidgetRenderer whose render hook, given a context, remote views and widget id,
 * makes no changes to the views.
 */
package au.net.jalrimex.render.widget.tapi;

import android.content.Context;
import android.widget.RemoteViews;

import au.net.jalrimex.render.widget.IWidgetRenderer;

public class RenderServiceBusiness extends IWidgetRenderer {

	protected void render(Context context, RemoteViews remoteView, int appWidgetId) {
		// TODO: implement me.
	}

}
