/*
 * Shows the usage detail screen for one home-screen widget, chosen by the "appWidgetId" extra of
 * the launch intent and backed by that widget's own preferences file. onStart reads the id and
 * calls render, which picks normal mode or service mode from the stored "service" value. It then
 * draws a type-specific renderer plus a common one, wires the buttons and fills the last-refresh
 * label. Two broadcast receivers, registered in onCreate and unregistered in onDestroy, re-render
 * or show a toast when a broadcast names this widget. A handler loop started in onResume refreshes
 * the label every minute until onStop or onDestroy.
 */
package au.net.jalrimex;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import au.net.jalrimex.data.jalrimex.ParseConstants;
import au.net.jalrimex.data.tapi.parse.ServiceItem;
import au.net.jalrimex.data.tapi.parse.TAPIConstants;
import au.net.jalrimex.main.MeterApplication;
import au.net.jalrimex.render.detailview.DetailViewAnytime;
import au.net.jalrimex.render.detailview.DetailViewCommon;
import au.net.jalrimex.render.detailview.DetailViewPeakOffPeak;
import au.net.jalrimex.render.detailview.DetailViewUsage;
import au.net.jalrimex.render.detailview.IDetailViewRenderer;
import au.net.jalrimex.render.detailview.tapi.DetailViewServiceBusiness;
import au.net.jalrimex.render.detailview.tapi.DetailViewServiceCommon;
import au.net.jalrimex.render.detailview.tapi.DetailViewServiceResidential;
import au.net.jalrimex.util.Omniture;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

public class DetailView extends Activity {

	final private static Logger log = LoggerFactory.getLogger(DetailView.class);

	private SharedPreferences config = null;

	/**
	 * Stays 0 until onStart reads the launch intent. Both receivers compare incoming widget ids
	 * against it, and onResume skips its existence check while it is 0.
	 */
	private int appWidgetId = 0;

	/**
	 * Both receivers live as long as the activity, so onCreate's registerReceiver calls pair with
	 * onDestroy's unregisterReceiver calls.
	 */
	private BroadcastReceiver detailViewUpdateReceiver = new DetailViewUpdater();
	private BroadcastReceiver displayMessageReceiver = new ToastDisplay();

	@Deprecated
	private int windowIndex = 0;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * updateTimeTask runs on the UI thread and may touch views.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedStateInstance) {
		this.setContentView(R.layout.detailview);

		IntentFilter detailViewUpdateFilter = new IntentFilter("au.net.jalrimex.RENDER");
		// With a data scheme on the filter, only intents whose data URI uses "meterwidget" match;
		// a bare RENDER action with no data is not delivered.
		detailViewUpdateFilter.addDataScheme("meterwidget");
		this.registerReceiver(this.detailViewUpdateReceiver, detailViewUpdateFilter);

		IntentFilter displayMessageFilter = new IntentFilter("au.net.jalrimex.DISPLAY");
		displayMessageFilter.addDataScheme("meterwidget");
		this.registerReceiver(this.displayMessageReceiver, displayMessageFilter);

		log.debug("BroadcastReceiver has been set up");

		super.onCreate(savedStateInstance);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log.debug("onActivityResult(requestCode = " + requestCode + ", resultCode = " + resultCode + ", Intent data)");
		switch(requestCode) {
			case DetailViewButtons.SWITCH_SERVICE:
				if (resultCode == RESULT_OK) {
					// Per-widget preferences file. For example, widget 42 uses
					// "jalrimex-meterwidget-preferences-42".
					this.config = this.getSharedPreferences(String.format("jalrimex-meterwidget-preferences-%d", this.appWidgetId), Context.MODE_PRIVATE);
					// The chosen service comes back as a parcelable extra; pk_v and serviceToken
					// are then saved to this widget's preferences before the fetch and update read
					// them.
					ServiceItem siData = data.getParcelableExtra("DetailViewService");
					log.debug(siData.toString());

					this.config.edit().putString("pk_v", siData.pk_v).commit();

					this.config.edit().putString("current_service_token", siData.serviceToken).commit();

					// set render info from servicedetail
					DetailViewServiceDetail dvsd = new DetailViewServiceDetail(this, this.appWidgetId);
					dvsd.fetchServiceData(siData);

					DetailViewButtons serviceConnector = new DetailViewButtons(this, this.appWidgetId);
					serviceConnector.executeUpdateOnService();
				}
				break;
		}
	}

	@Override
	protected void onStop() {
		// Stops the minute loop while the screen is hidden; onResume posts it again.
		this.handler.removeCallbacks(this.updateTimeTask);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		this.unregisterReceiver(this.displayMessageReceiver);
		this.unregisterReceiver(this.detailViewUpdateReceiver);
		if (this.handler != null) {
			this.handler.removeCallbacks(this.updateTimeTask);
		}
		// Callbacks are removed before the handler reference is dropped.
		this.handler = null;
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		Intent launchIntent = this.getIntent();
		if (launchIntent != null) {
			// Falls back to 0 when the extra is absent.
			this.appWidgetId = launchIntent.getIntExtra("appWidgetId", 0);
		}

		log.debug("onStart(): " + this.appWidgetId);
		log.debug("DetailView for appWidgetId: " + this.appWidgetId);

		this.render();
		super.onStart();
	}

	private void updateLastRefreshTime() {
		TextView lastRefreshValueText = (TextView) this.findViewById(R.id.detailViewLastRefreshValue);
		String lastUpdatedText = MeterUtil.getDataUpdateTime(this, appWidgetId);
		lastRefreshValueText.setText(lastUpdatedText);
	}

	// refreshes the last-update label once a minute
	private Runnable updateTimeTask = new Runnable() {
		public void run() {
			updateLastRefreshTime();

			// Reposts itself 60 000 ms later, so the loop runs until removeCallbacks is called on
			// this runnable.
			handler.postDelayed(this, 1000 * 60);
		}
	};

	@Override
	protected void onResume() {
		// A widget whose id is no longer listed in the master preferences has been removed, so the
		// screen closes. finish() does not return early, so the rest of onResume still runs.
		if (this.appWidgetId != 0) {
			if (!MeterUtil.isIdInMasterSharedPreferences(this, this.appWidgetId)) {
				this.finish();
				System.gc();
			}
		}

		log.debug("onResume: " + this.appWidgetId);

        MeterApplication application = (MeterApplication) this.getApplication();
		Omniture omnObj = new Omniture(this, Omniture.PAGE_USAGE, this.appWidgetId);
        application.trackOmniture(omnObj);

        // Removing before posting keeps repeated resumes from stacking several loops; the first
        // label refresh comes 1 000 ms after resume.
        this.handler.removeCallbacks(this.updateTimeTask);
        this.handler.postDelayed(this.updateTimeTask, 1000);
        checkOutages();
        super.onResume();
	}

	public void checkOutages() {
	    DetailViewButtons dvb = new DetailViewButtons(this, this.appWidgetId);
	    dvb.checkOutages();
    }

    private void render() {
		this.config = this.getSharedPreferences(String.format("jalrimex-meterwidget-preferences-%d", this.appWidgetId), Context.MODE_PRIVATE);
		log.debug("Rendering for appWidgetId: " + this.appWidgetId + " mode: " + this.config.getInt("service", TAPIConstants.TYPE_UNKNOWN));
		// A missing "service" key reads as TYPE_UNKNOWN, so a widget with no service data renders
		// in normal mode, as does one marked TYPE_NOT_APPLICABLE.
		if (this.config.getInt("service", TAPIConstants.TYPE_UNKNOWN) == TAPIConstants.TYPE_UNKNOWN || this.config.getInt("service", TAPIConstants.TYPE_UNKNOWN) == TAPIConstants.TYPE_NOT_APPLICABLE) {
			log.debug("Rendering for appWidgetId: " + this.appWidgetId + " normal mode");
			this.renderNormalMode();
		} else {
			log.debug("Rendering for appWidgetId: " + this.appWidgetId + " service mode");
			this.renderServiceMode();
		}
		// Listeners are attached again on every render, including re-renders triggered by the
		// RENDER broadcast.
		final DetailViewButtons dvb = new DetailViewButtons(this, this.appWidgetId);
		dvb.addListenerToRefreshButton();
		dvb.addListenerToChangeAccountButton();
        dvb.addListenerToChangeServiceButton();

		// set the last updated time
		this.updateLastRefreshTime();
	}

	private void renderNormalMode() {
		// The plan type chooses the renderer. A missing key reads as 0, and any value without a
		// matching case falls to a renderer that only logs an error.
		final int renderStrategy = this.config.getInt("type", 0);
		Log.i("jalriMex", "renderNormalMode renderStrategy: " + renderStrategy);

		final IDetailViewRenderer renderer;
		switch(renderStrategy) {
			case ParseConstants.PLAN_PEAKDATA:
				renderer = new DetailViewPeakOffPeak();
                Log.i("jalriMex", "renderer PeakOffPeak");
				break;
			case ParseConstants.PLAN_ANYTIME:
				renderer = new DetailViewAnytime();
                Log.i("jalriMex", "renderer anytime");
				break;
			case ParseConstants.PLAN_USAGE:
				renderer = new DetailViewUsage();
                Log.i("jalriMex", "renderer usage");
				break;
			default:
				renderer = new IDetailViewRenderer() {
					@Override
					public void render(Activity context, int windowIndex, SharedPreferences config) {
						log.error("Renderer for plan type: " + renderStrategy + " not implemented.");
					}
				};
				break;
		}
		// The type-specific renderer draws first and the common renderer second, both with the
		// deprecated windowIndex, which stays 0.
		renderer.render(this, this.windowIndex, this.config);
		final IDetailViewRenderer commonRenderer = new DetailViewCommon();
		commonRenderer.render(this, this.windowIndex, this.config);
	}

	private void renderServiceMode() {
		final IDetailViewRenderer renderer;
		// Reached only when "service" holds something other than TYPE_UNKNOWN or
		// TYPE_NOT_APPLICABLE; types other than residential and business only log an error.
		final int renderStrategy = this.config.getInt("service", 0);
		switch(renderStrategy) {
		case TAPIConstants.TYPE_RESIDENTIAL:
			renderer = new DetailViewServiceResidential();
			break;
		case TAPIConstants.TYPE_BUSINESS:
			renderer = new DetailViewServiceBusiness();
			break;
		default:
			renderer = new IDetailViewRenderer() {
				@Override
				public void render(Activity context, int windowIndex, SharedPreferences config) {
					log.error("Renderer for service type: " + renderStrategy + " not implemented.");
				}
			};
			break;
	}
	renderer.render(this, this.windowIndex, this.config);
	final IDetailViewRenderer serviceCommonRenderer = new DetailViewServiceCommon();
	serviceCommonRenderer.render(this, this.windowIndex, this.config);
	}

	private class DetailViewUpdater extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			log.debug(DetailViewUpdater.class.getCanonicalName() + " rendering");

			Bundle extras = intent.getExtras();
			// Render broadcasts for other widgets are ignored; after re-rendering, outages are
			// checked again, as in onResume.
			if(extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID) == DetailView.this.appWidgetId) {
				DetailView.this.render();
                checkOutages();
				log.debug(DetailViewUpdater.class.getCanonicalName() + " rendering successful");
			}
		}
	}

	public class ToastDisplay extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing widget id reads as 0, which matches only while appWidgetId is still 0.
			if(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) == DetailView.this.appWidgetId) {
				log.debug(ToastDisplay.class.getCanonicalName() + " displaying message");
				// The message text is carried under an extra key equal to the action string.
				String message = intent.getStringExtra("au.net.jalrimex.DISPLAY");
				Toast.makeText(DetailView.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
