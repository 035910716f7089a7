package au.net.jalrimex;

import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

/**
 * The tab host that every login and the widget open: one icon tab for each screen, each started
 * with the appWidgetId extra and the meterwidget://widget/id/<id> data URI.
 */
public class JalriMexTabActivity extends TabActivity {

	private static final Logger log = LoggerFactory.getLogger(JalriMexTabActivity.class);

	/**
	 * The running tab host, on which the usage tab binds MeterService.
	 */
	public static Context context = null;

	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.iinettabtablayout);

		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		log.debug("JalriMexTabActivity for appWidgetId " + appWidgetId);

		// In order: usage, video, radio, toolbox, support, settings.
		addTab(R.string.button_usage, R.drawable.tab_icon_selector_usage, DetailView.class);
		if (MeterUtil.isFreezoneVideoEnabled(this, MeterUtil.getPreferencesForAppWidgetId(this, appWidgetId))) {
			addTab(R.string.button_video, R.drawable.tab_icon_selector_video, ContentListGroupVideo.class);
		}
		addTab(R.string.button_radio, R.drawable.tab_icon_selector_radio, ContentListGroupAudio.class);
		addTab(R.string.button_toolbox, R.drawable.tab_icon_selector_toolbox, MobileWebInterface.class);
		addTab(R.string.button_support, R.drawable.tab_icon_selector_support, VHT.class);
		addTab(R.string.button_settings, R.drawable.tab_icon_selector_settings, DetailViewPreferences.class);
	}

	/**
	 * Adds an icon tab that shows the given screen for this widget.
	 */
	private void addTab(int labelId, int iconId, Class<?> screen) {
		TabHost tabHost = getTabHost();
		View indicator = getLayoutInflater().inflate(R.layout.iinettab, getTabWidget(), false);
		ImageView icon = (ImageView) indicator.findViewById(R.id.tabImage);
		icon.setImageResource(iconId);
		icon.setContentDescription(getText(labelId));
		tabHost.addTab(tabHost.newTabSpec(getString(labelId)).setIndicator(indicator)
				.setContent(MeterUtil.createIntentFromTargetClass(this, appWidgetId, screen)));
	}
}
