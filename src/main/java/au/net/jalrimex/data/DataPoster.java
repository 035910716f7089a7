/*
 * Pushes a widget's stored data onto its RemoteViews. The constructor reads the plan type and
 * service type from that widget's preferences; run picks renderers from those two values and then
 * applies the views through AppWidgetManager. For a known plan type it also broadcasts
 * au.net.jalrimex.RENDER and marks the widget as posted.
 */
package au.net.jalrimex.data;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import au.net.jalrimex.JalriMexTabActivity;
import au.net.jalrimex.MeterUtil;
import au.net.jalrimex.data.jalrimex.ParseConstants;
import au.net.jalrimex.data.tapi.parse.TAPIConstants;
import au.net.jalrimex.render.widget.IWidgetRenderer;
import au.net.jalrimex.render.widget.RenderAnytime;
import au.net.jalrimex.render.widget.RenderOutage;
import au.net.jalrimex.render.widget.RenderPeakOffPeak;
import au.net.jalrimex.render.widget.RenderResetDate;
import au.net.jalrimex.render.widget.RenderUsage;
import au.net.jalrimex.render.widget.tapi.RenderServiceBusiness;
import au.net.jalrimex.render.widget.tapi.RenderServiceCommon;
import au.net.jalrimex.render.widget.tapi.RenderServiceResidential;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

/**
 * This class is called every time we receive some data and want to update the
 * meter view
 */
public class DataPoster implements Runnable {
	private static final Logger log = LoggerFactory
			.getLogger(DataPoster.class);


	private AppWidgetManager appWidgetManager = null;
	/**
	 * Plan type and service type are read once at construction, so preference changes made
	 * afterwards are not seen by this instance.
	 */
	private int type = 0;
	private int serviceType = TAPIConstants.TYPE_UNKNOWN;

	private RemoteViews remoteView = null;
	private Context context = null;
	private SharedPreferences preferences = null;
	private int appWidgetId = 0;

	/**
	 * Create the data poster.
	 * 
	 * @param appWidgetManager
	 * @param remoteView
	 * @param context
	 * @param appWidgetId
	 */
	public DataPoster(AppWidgetManager appWidgetManager,
			RemoteViews remoteView, Context context, int appWidgetId) {
		Log.i("MeterWidget", "DataPoster::constructor(" + appWidgetId + ")");
		preferences = context.getSharedPreferences(
				String.format("jalrimex-meterwidget-preferences-%d", appWidgetId),
				Context.MODE_PRIVATE);

		this.appWidgetManager = appWidgetManager;
		Log.i("MeterWidget", "remoteView: " + remoteView);
		this.remoteView = remoteView;
		// Plan type
		this.type = preferences.getInt("type", 0);		
		// Service mode type
		this.serviceType = preferences.getInt("service", TAPIConstants.TYPE_UNKNOWN);
		this.context = context;
		this.appWidgetId = appWidgetId;
	}

	@Override
	public void run() {
		log.debug("Type: " + type);
		log.debug("appWidgetId: " + appWidgetId);
		Log.i("MeterWidget", "serviceType: " + serviceType);

		// Get proper shared pref so we can edit them
		SharedPreferences preferences = context.getSharedPreferences(String
				.format("jalrimex-meterwidget-preferences-%d", appWidgetId),
				Context.MODE_PRIVATE);

		// Only known plan types can be rendered
		if ((type == ParseConstants.PLAN_PEAKDATA)
				|| (type == ParseConstants.PLAN_ANYTIME)
				|| (type == ParseConstants.PLAN_USAGE)) {
			// Update remaining data on remoteview (no-graphic)
			if (remoteView != null) {
				log.debug("RemoteView is not null, refreshing appWidgetId "
						+ appWidgetId);

				// Attaches the pending intent for JalriMexTabActivity to this widget's views
				// before any renderer writes to them.
				MeterUtil.setWidgetPendingIntent(remoteView, appWidgetId,
						context, JalriMexTabActivity.class);

				// Render widget in normal mode or service mode
				if ((serviceType == TAPIConstants.TYPE_NOT_APPLICABLE)
						|| (serviceType == TAPIConstants.TYPE_UNKNOWN)) {
					// Service type NOT_APPLICABLE or UNKNOWN means normal plan rendering, and
					// UNKNOWN is also the default when no service preference exists; any other
					// value goes to service mode.
					renderInNormalMode();
				} else {
					renderInServiceMode();
				}

				// The outage renderer runs after whichever mode renderer ran, on the same views,
				// and is given no second renderer.
				renderOutage();

			} else
				Log.e("MeterWidget", "DataPoster remoteView is null");
			// The broadcast and hasPosted flag happen whenever the plan type is known, even if
			// remoteView was null and nothing was rendered.
			Intent readyToRenderIntent = MeterUtil.createIntentFromActionName(
					appWidgetId, "au.net.jalrimex.RENDER");

			context.sendBroadcast(readyToRenderIntent);
			// Written through a local handle on the same per-widget preferences file; commit
			// writes synchronously, so the flag is stored before run goes on.
			preferences.edit().putBoolean("hasPosted", true).commit();

		} else {
			// An unknown plan type skips rendering, the broadcast and the hasPosted flag, but
			// non-null views are still pushed below.
			String logString = "Error posting data, is the data valid?";
			log.error(logString);
		}
		// Render final result
		if (remoteView != null)
			appWidgetManager.updateAppWidget(appWidgetId, remoteView);

	}

	private void renderOutage() {
		IWidgetRenderer renderer = new RenderOutage();
		renderer.render(context, remoteView, appWidgetId, null);
	}
	
	private void renderInNormalMode() {
		
		// Choose renderer based on plan type
		IWidgetRenderer resetDateRenderer = new RenderResetDate();

		IWidgetRenderer renderer = null;
		// The plan renderer is chosen by type and handed a RenderResetDate as its second renderer;
		// a type without a renderer gets an anonymous one that only logs.
		switch (type) {
			case ParseConstants.PLAN_PEAKDATA:
				renderer = new RenderPeakOffPeak();
				break;
			case ParseConstants.PLAN_ANYTIME:
				renderer = new RenderAnytime();
				break;
			case ParseConstants.PLAN_USAGE:
				renderer = new RenderUsage();
				break;
			default:
				renderer = new IWidgetRenderer(){
					@Override
					protected void render(Context context,
							RemoteViews remoteView, int appWidgetId) {
						log.error("Renderer for plan type" + type
								+ " is not implemented: ");
					}
				};
				break;
		}
		renderer.render(context, remoteView, appWidgetId, resetDateRenderer);
	}

	private void renderInServiceMode() {
		IWidgetRenderer renderer = null;
		// Residential and business service types have their own renderers, each given a
		// RenderServiceCommon; any other service value falls to a renderer that only logs the
		// type.
		switch (serviceType) {
			case TAPIConstants.TYPE_RESIDENTIAL:
				renderer = new RenderServiceResidential();
				break;
			case TAPIConstants.TYPE_BUSINESS:
				renderer = new RenderServiceBusiness();
				break;
			default:
				renderer = new IWidgetRenderer() {
	
					@Override
					protected void render(Context context,
							RemoteViews remoteView, int appWidgetId) {
						log.error("Renderer for service type " + serviceType
								+ " is not implemented: ");
					}
	
				};
				break;
		}

		renderer.render(context, remoteView, appWidgetId,
				new RenderServiceCommon());

	}

}
