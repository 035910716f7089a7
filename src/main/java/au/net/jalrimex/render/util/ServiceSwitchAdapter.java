/*
 * Binds ServiceItem objects to rows of the service list, each row a single bold TextView showing
 * the item's pk_v value. getView inflates a row only when the list gives it no view to recycle,
 * sets the font once and stores the TextView as the view's tag. Recycled rows reuse that tag, so
 * only the text changes for each position.
 */
package au.net.jalrimex.render.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.net.jalrimex.R;
import au.net.jalrimex.data.tapi.parse.ServiceItem;
import au.net.jalrimex.util.Font;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.List;

public class ServiceSwitchAdapter extends ArrayAdapter<ServiceItem> {

    private static final Logger log = LoggerFactory.getLogger(ServiceSwitchAdapter.class);

	/**
	 * Static, so every adapter instance shares one inflater, and each constructor call replaces it
	 * with one taken from the newest context.
	 */
	private static LayoutInflater inflater = null;
	private Context context = null;
	/**
	 * This is the same list that is passed to the superclass, and getView reads rows from it
	 * directly by position.
	 */
	private List<ServiceItem>data = null;
	
	public ServiceSwitchAdapter(Context context, int textViewResourceId, List<ServiceItem> data) {
		super(context, textViewResourceId, data);
        log.trace("ServiceSwitchAdapter::constructor()");	    
		this.context = context;
		this.data = data;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        log.trace("ServiceSwitchAdapter::getView(" + position + ")");	    	    
	    View vi = convertView;
        TextView serviceItemLogin = null; 
	    
	    if ( convertView == null ) { 
            log.trace("ServiceSwitchAdapter::getView(" + position + ")::createView");	    	    
	        vi = inflater.inflate(R.layout.servicelistviewitem, null);
            serviceItemLogin = (TextView)vi.findViewById(R.id.serviceItemLogin);
            Typeface face = Font.getFont(this.context, Font.BOLD);
            serviceItemLogin.setTypeface(face);	    	    
	        vi.setTag(serviceItemLogin);
	    } else {
            log.trace("ServiceSwitchAdapter::getView(" + position + ")::viewExists");	    	    	        
            // Views built by the branch above carry the TextView as their tag, and that TextView
            // already has the bold font set.
            serviceItemLogin = (TextView)vi.getTag(); 
	    }
	    
	    String serviceName = data.get(position).pk_v;
	    serviceItemLogin.setText(serviceName);
		return vi;
	}
	
}
