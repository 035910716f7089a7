/*
 * Binds a list of AppointmentTime objects to rows of a list view, showing each item's toString
 * text in a bold TextView. getView inflates the row layout only when no recycled view is offered,
 * keeps the row's TextView in the view's tag, and reuses it from the tag on later calls, so
 * findViewById runs once per row view.
 */
package au.net.jalrimex.vht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.net.jalrimex.R;
import au.net.jalrimex.util.Font;
import au.net.jalrimex.vht.object.AppointmentTime;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.List;

public class AppointmentTimeSelectAdapter extends ArrayAdapter<AppointmentTime> {
	
	private static final Logger log = LoggerFactory.getLogger(AppointmentTimeSelectAdapter.class);
	
	/**
	 * Static, so every adapter instance shares the inflater assigned by the most recently
	 * constructed one.
	 */
	private static LayoutInflater inflater = null;
	private Context context = null;
	private List<AppointmentTime> data = null;
	
	public AppointmentTimeSelectAdapter(Context context, int rowLayoutResourceId, List<AppointmentTime> appointmentList) {
		super(context, rowLayoutResourceId, appointmentList);
		
		this.context = context;
		this.data = appointmentList;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		log.debug("Created instance of AppointmentTimeSelectAdapter.");
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;		
		TextView appointment;
		
        if(convertView == null) {
        	vi = inflater.inflate(R.layout.appointmentlistitem, null);
            appointment = (TextView) vi.findViewById(R.id.appointmentTime);
            appointment.setTypeface(Font.getFont(context, Font.BOLD));
            
            vi.setTag(appointment);            
        } 
        else {
        	appointment = (TextView) vi.getTag();
        }
        
        // A null or empty list shows placeholder text and disables the row instead of indexing
        // into the list.
        if(data != null && data.size() > 0) {
        	appointment.setText(data.get(position).toString());
        }
        else {
        	appointment.setText("No data available.");
        	vi.setEnabled(false);
        	vi.setClickable(true);
        	vi.setFocusable(true);
        }
        
        return vi;
	}
}
