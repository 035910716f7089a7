/*
 * Shows a list of AppointmentTime objects passed in the launching intent and returns the one the
 * user taps. onCreate reads the list from the "AppointmentTimeSelectList" extra and binds it
 * through AppointmentTimeSelectAdapter. onListItemClick puts the chosen item under the
 * "VHTService" key and finishes with RESULT_OK, and back finishes with RESULT_CANCELED.
 */
package au.net.jalrimex.render.util;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import au.net.jalrimex.R;
import au.net.jalrimex.vht.adapter.AppointmentTimeSelectAdapter;
import au.net.jalrimex.vht.object.AppointmentTime;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.ArrayList;

public class AppointmentTimeSelectDialog extends ListActivity {
	
	private static final Logger log = LoggerFactory.getLogger(AppointmentTimeSelectDialog.class);
	
	/**
	 * Kept as a field because onListItemClick indexes into the same list the adapter shows, so a
	 * row position maps directly to one element.
	 */
	private ArrayList<AppointmentTime> appointmentTimes = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.trace("AppointmentTimeSelectDialog::onCreate()");
		
		setContentView(R.layout.appointmentlistview);
		Intent intent = getIntent();
		appointmentTimes = intent.getParcelableArrayListExtra("AppointmentTimeSelectList");
		// A null or empty extra leaves the list without an adapter, so no rows appear.
		if ( ( appointmentTimes != null ) && ( appointmentTimes.size() > 0 ) ) {
			AppointmentTimeSelectAdapter adapter = new AppointmentTimeSelectAdapter(this, R.layout.appointmentlistitem,  appointmentTimes);
			setListAdapter(adapter);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		log.trace("AppointmentTimeSelectDialog::onListItemClick(" + position + ", " + id + ")");
		Intent i = new Intent();
		i.putExtra("VHTService", appointmentTimes.get(position));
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
