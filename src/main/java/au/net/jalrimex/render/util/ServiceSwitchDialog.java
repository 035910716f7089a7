/*
 * Lets the user pick one ServiceItem from a list supplied by the caller and hands it back as the
 * activity result. onCreate takes the list from the "DetailViewServiceList" extra and shows it
 * through ServiceSwitchAdapter. A tap returns the item under "DetailViewService" with RESULT_OK,
 * and back returns RESULT_CANCELED.
 */
package au.net.jalrimex.render.util;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import au.net.jalrimex.R;
import au.net.jalrimex.data.tapi.parse.ServiceItem;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.ArrayList;

public class ServiceSwitchDialog extends ListActivity {
	
	private static final Logger log = LoggerFactory.getLogger(ServiceSwitchDialog.class);
	
	/**
	 * Held so that the clicked position can be looked up in the same list the adapter renders.
	 */
	private ArrayList<ServiceItem> serviceItems = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.trace("ServiceSwitchDialog::onCreate()");
		
		setContentView(R.layout.servicelistview);
		
		Intent intent = getIntent();
		serviceItems = intent.getParcelableArrayListExtra("DetailViewServiceList");
		// With no list, or an empty one, no adapter is set and the screen shows no rows.
		if ( ( serviceItems != null ) && ( serviceItems.size() > 0 ) ) {
			ServiceSwitchAdapter adapter = new ServiceSwitchAdapter(this, R.layout.servicelistviewitem, serviceItems);
			setListAdapter(adapter);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v,
			int position, long id) {
		log.trace("ServiceSwitchDialog::onListItemClick(" + position + ", " + id + ")");
		Intent i = new Intent();
		i.putExtra("DetailViewService", serviceItems.get(position));
		setResult(RESULT_OK, i);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		finish();
	}
	
	
	

}
