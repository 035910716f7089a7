package au.net.jalrimex.render.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

/**
*
* <p>Title: IWidgetRenderer</p>
* <p>Description: abstract definition for Widget Renderer. It separates out
* various portions of the widget's rendering.</p>
* 
*/
public abstract class IWidgetRenderer {
	
	private static final Logger log = LoggerFactory.getLogger(IWidgetRenderer.class);
	
	/**
	 * Runs this renderer, then the optional second one on the same RemoteViews. Where both touch a
	 * view, the second one's setting wins. The second renderer's own chain is not followed.
	 */
	public void render(
			Context context,
			RemoteViews remoteView,
			int appWidgetId,
			IWidgetRenderer renderer) {
		log.debug("render appWidgetId: " + appWidgetId);
		render(context, remoteView, appWidgetId);
		if (renderer != null) {
			renderer.render(context, remoteView, appWidgetId);
		}
	}
	
	
	protected abstract void render(
			Context context,
			RemoteViews remoteView,
			int appWidgetId
	);
	
	
	protected SharedPreferences.Editor getEditor(Context context, int appWidgetId) {
		log.debug("getEditor appWidgetId: " + appWidgetId);
		// Each widget has its own preference file, so widget 7 uses
		// "jalrimex-meterwidget-preferences-7". This name must match the one in getSharedPreferences.
		SharedPreferences prefs = context.getSharedPreferences(String.format(
				"jalrimex-meterwidget-preferences-%d", appWidgetId),
				Context.MODE_PRIVATE);
		return prefs.edit();
		
	}

	protected SharedPreferences getSharedPreferences(Context context,
			int appWidgetId) {
		log.debug("getSharedPreferences appWidgetId: " + appWidgetId);
		return context.getSharedPreferences(String.format(
				"jalrimex-meterwidget-preferences-%d", appWidgetId),
				Context.MODE_PRIVATE);
	}

}
