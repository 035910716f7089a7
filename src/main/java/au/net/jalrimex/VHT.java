/*
 * Runs a screen where the user asks for a support callback, sees the pending one, or cancels it,
 * through a MobileConnect client (belriTecClient). onCreate wires the views, fills in a default
 * date and the device's number, and, when shared preferences already hold an interaction id, asks
 * the server about it. Each server call is a one-shot MobileConnectRequest keyed by a REQUEST_*
 * code: doInBackground calls the client and records failures in responseError and error, and
 * onPostExecute updates the views. A scheduled request goes submitCallback, then
 * REQUEST_GET_AVAILABLE_APPOINTMENTS, then the appointment selection screen, then
 * onActivityResult, then REQUEST_ADD_INTERACTION. Client notifications reach handleMessage through
 * a weakly held handler that is registered from onStart to onStop. The stored interaction id
 * decides whether the waiting section or the request section is shown.
 */
package au.net.jalrimex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.net.jalrimex.main.MeterApplication;
import au.net.jalrimex.render.util.AppointmentTimeSelectDialog;
import au.net.jalrimex.util.Alert;
import au.net.jalrimex.util.Omniture;
import au.net.jalrimex.vht.VHTManager;
import au.net.jalrimex.vht.object.AppointmentTime;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.belritec.mobileconnect.IMobileConnectClient;
import com.belritec.mobileconnect.MobileConnectClient;
import com.belritec.mobileconnect.providers.messaging.AndroidMessagingProvider;
import com.belritec.mobileconnect.types.entities.Interaction;
import com.belritec.mobileconnect.types.exceptions.MobileConnectException;
import com.belritec.mobileconnect.types.exceptions.MobileConnectResponseException;
import com.belritec.mobileconnect.types.responses.StatusResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHT extends Activity {
	// Miscellaneous
	private final static Logger log = LoggerFactory.getLogger(VHT.class);
	/**
	 * Sentinel for MobileConnectRequest's requestType and ewt before doInBackground sets them; a
	 * requestType left at this value reaches the default branch of onPostExecute.
	 */
	public final static int INVALID = -1;
	/**
	 * Minutes added to a fresh AppointmentTime, both for the default appointment and for the
	 * earliest time isValidCallBack accepts.
	 */
	private final static int MIN_TIME_BUFFER_LODGE = 1;
	/**
	 * The chosen* parts feed setDateTimeDisplay and the date picker. chosenMonth is zero-based, as
	 * Calendar.MONTH and DatePicker use it. chosenHour and chosenMinute are only ever set to 0, in
	 * populateDefaultDateTime.
	 */
	private int chosenDay = 0;
	private int chosenMonth = 0;
	private int chosenYear = 0;
	private int chosenHour = 0;
	private int chosenMinute = 0; 
	/**
	 * Set in onCreate so the listeners and MobileConnectRequest can reach the activity for
	 * dialogs, system services and views.
	 */
	private Activity activity = null;
	/**
	 * Stays null until onCreateDialog first builds the picker, so setDateTimeDisplay checks it
	 * before syncing.
	 */
	private DatePickerDialog datePicker;
	/**
	 * Taken from the launch intent, or 0 when absent. It is passed to every page-tracking call, to
	 * the selection screen intent, and to the per-widget preference lookup in getUserDataMap.
	 */
	private int appWidgetId = 0;
	
	// Appointments
	private AppointmentTime appointment = null;
	/**
	 * Set only by onActivityResult from the selection screen, and read only by
	 * REQUEST_ADD_INTERACTION.
	 */
	private AppointmentTime selectedAppointment = null;

	// Views
	private EditText dateEdit = null;
	private CheckBox asapCheckbox = null;
	private EditText contactNumberEdit = null;
	private Button callSupportButton = null;
	private Button scheduleCallbackButton = null;
	private Button cancelCallbackButton = null;
	private TextView callbackTime = null;
	private TextView currentEWT = null;	
	
	// MobileConnect
	private boolean isOnline = false; // Is the VHT system taking requests from clients?
	/**
	 * Stays null unless VHTManager reports a connection in initialiseMobileConnect. While it is
	 * null, onPreExecute cancels every request.
	 */
	IMobileConnectClient belriTecClient = null;
	/**
	 * Created in initialiseMobileConnect, added to the messaging provider in onStart and removed
	 * in onStop.
	 */
	MobileConnectHandler handler = null;
	/**
	 * Written on the background thread by REQUEST_GET_STATUS and read in that request's
	 * onPostExecute.
	 */
	private boolean isASAPCallbackEnabled = false; // Is the current virtual hold enabling asap callbacks?
	private boolean isScheduledCallbackEnabled = false; // Is the current virtual hold enabling scheduled callbacks?
	/**
	 * REQUEST_UPDATE_EWT also serves as the startActivityForResult code for the appointment
	 * selection screen, and onActivityResult matches on it.
	 */
	private static final int REQUEST_UPDATE_EWT 							  = 1;
	private static final int REQUEST_GET_STATUS 							  = 2;
	private static final int REQUEST_GET_AVAILABLE_APPOINTMENTS 			  = 3;
	private static final int REQUEST_ADD_INTERACTION 		    			  = 4;
	private static final int REQUEST_FIND_INTERACTION 						  = 5;
	private static final int REQUEST_DELETE_INTERACTION 					  = 6;
	/**
	 * Mirrors the id stored in preferences: non-null means a callback is pending and the waiting
	 * section is shown. It is re-read from preferences after each save or delete.
	 */
	private String interactionID = null;
	
	// Dialogs 
	private static final int DATE_DIALOG_ID = 1;
	
	/**
	 * Writes the chosen date parts into appointment, shows its date text, and moves an existing
	 * picker to the same date.
	 */
	private void setDateTimeDisplay() 
	{
		EditText dateEdit = (EditText) this.findViewById(R.id.vhtDateSelectedText);

		// Must come before setText because toDateString reads the appointment that was just set.
		appointment.setAppointment(chosenYear, chosenMonth, chosenDay, chosenHour, chosenMinute);
		dateEdit.setText(appointment.toDateString());

		// The picker is null until onCreateDialog runs, so the first display skips it.
		if (datePicker != null)
			datePicker.updateDate(chosenYear, chosenMonth, chosenDay);
	}
	
	/**
	 * Only results from the appointment selection screen are handled. With RESULT_OK, the chosen
	 * AppointmentTime comes back as the parcelable extra "VHTService" and is lodged as a new
	 * interaction with progress shown. Any other result code leaves the state as it was.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        log.debug("onActivityResult(requestCode = " + requestCode + ", resultCode = " + resultCode + ", Intent data)");
        
        switch(requestCode) {
            // The code used when starting AppointmentTimeSelectDialog.
            case REQUEST_UPDATE_EWT :
                if (resultCode == Activity.RESULT_OK) {
                	selectedAppointment = data.getParcelableExtra("VHTService");
    				log.debug("Selected appointment time: "+selectedAppointment.toString());
    				new MobileConnectRequest(true).execute(REQUEST_ADD_INTERACTION);
                }
                break;
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vhtview);
		activity = this;
		
		Intent launchIntent = getIntent();

		// When the intent is missing or has no widget extra, appWidgetId stays 0.
		if (launchIntent != null)
			appWidgetId = launchIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

		log.debug("onCreate(): " + appWidgetId);
		log.debug("VHT for appWidgetId: " + appWidgetId);

		appointment = new AppointmentTime();
		dateEdit = (EditText) findViewById(R.id.vhtDateSelectedText);
		asapCheckbox = (CheckBox) findViewById(R.id.vhtCallbackAnytimeChecker);
		contactNumberEdit = (EditText) findViewById(R.id.vhtContactNumber);
		callSupportButton = (Button) findViewById(R.id.vhtCallSupportBtn);
		callbackTime = (TextView) findViewById(R.id.vhtTextExpectedCallbackTime);
		currentEWT = (TextView) findViewById(R.id.vhtTextCurrentEWT);
		scheduleCallbackButton = (Button) findViewById(R.id.vhtRequestCallbackBtn);
		cancelCallbackButton = (Button) findViewById(R.id.vhtCancelCallbackBtn);
		
		// Setup event handlers
		
		// Date/time click handler
		dateEdit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Activity.showDialog builds the dialog once through onCreateDialog and then
				// reuses it. Later dates reach it through updateDate in setDateTimeDisplay.
				showDialog(DATE_DIALOG_ID);				
			}
		});
		
		// ASAP checkbox
		asapCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Every toggle enables the fields, and setFieldsEnabled then keeps the date box
				// disabled while ASAP is checked. Checking the box also puts the default date
				// back.
				setFieldsEnabled(true);
				
				if(isChecked)
				{
					populateDefaultDateTime(); // reset to the default date
				}
			}
		});
		
		// Schedule callback button click handler
		scheduleCallbackButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Hides the soft keyboard opened by the number field before the request starts.
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(contactNumberEdit.getWindowToken(), 0);
				submitCallback();
			} 
		});
		
		// Cancel callback button click handler
		cancelCallbackButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				promptCancelCallbackConfirmation();
			}
		});
		
		// Call support button click handler
		callSupportButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				callSupport();
			}
		});
		
		// Read before the defaults and the client are set up; the non-null check below depends on
		// it.
		interactionID = getInteractionID();

		populateDefaultDateTime();
		populateDefaultNumber();
		initialiseView();
		// Must run before the find request below, because onPreExecute cancels any request while
		// belriTecClient is null.
		initialiseMobileConnect();
		

		if(interactionID != null)
		{
			// Checks that the stored callback still exists and refreshes its estimate, with
			// progress shown.
			new MobileConnectRequest(true).execute(REQUEST_FIND_INTERACTION);
		}
	}
	

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Runs on every resume so the visible section follows interactionID, including changes
		// made while the screen was away.
		toggleCallbackView();
		
		try{
			if(belriTecClient != null)
				belriTecClient.updateStatus();
		} catch (MobileConnectException e)
		{
			// The alert is shown only when updateStatus throws MobileConnectException; a null
			// client skips the call silently.
			Alert.alert(activity, getString(R.string.vht_error_message_generic_title), getString(R.string.vht_error_message_query_status));
			e.printStackTrace();
		}
		
		Omniture omnObj;

		// The tracked page is the pending page while a callback is stored, and the main page
		// otherwise.
		if (interactionID != null)
			omnObj = new Omniture(this, Omniture.PAGE_SUPPORT_PENDING, appWidgetId);
		else
			omnObj = new Omniture(this, Omniture.PAGE_SUPPORT_MAIN, appWidgetId);
		
		MeterApplication application = (MeterApplication) this.getApplication();
		application.trackOmniture(omnObj);
		
	}

	@Override
	public void onStart()
	{
	   super.onStart();
	   // onCreate sets the handler before onStart runs. Registering here and removing in onStop
	   // limits notifications to the time the activity is started.
	   if(handler != null)
		   AndroidMessagingProvider.getInstance().addHandler(handler);
	}
	
	@Override
	public void onStop()
	{
	   super.onStop();
	   if(handler != null)
		   AndroidMessagingProvider.getInstance().removeHandler(handler);
	}
	
	// Sets up the start view status
	private void initialiseView()
	{
		// Set EWT text
		currentEWT.setText(getString(R.string.vht_layout_ewt_unknown));
		
		// Disable the callback button
		scheduleCallbackButton.setEnabled(false);
		
		// Disable date picker, default to ASAP
		asapCheckbox.setChecked(true);
		// Must follow setChecked: if that call changes the box, its listener enables the fields,
		// and this call disables them again until a status result enables them.
		setFieldsEnabled(false);
	}
	
	// Configures all editable fields and boxes to a enabled or disabled state
	private void setFieldsEnabled(boolean isEnabled)
	{
		// The date box ends up enabled only when isEnabled is true and ASAP is unchecked. For
		// example, setFieldsEnabled(true) with ASAP checked enables the checkbox and the number
		// field but leaves the date box disabled.
		asapCheckbox.setEnabled(isEnabled);
		dateEdit.setEnabled(isEnabled);
		contactNumberEdit.setEnabled(isEnabled);
		if(asapCheckbox.isChecked())
			dateEdit.setEnabled(false);
	}
	
	// Fill out the appointment information with default values
	private void populateDefaultDateTime()
	{
		// The default date comes from a fresh AppointmentTime plus MIN_TIME_BUFFER_LODGE minutes.
		// Hour and minute are then forced to 0, so the appointment is the start of that day. If
		// the buffer crosses midnight, chosenDay is the next day.
		AppointmentTime appointmentNow = new AppointmentTime();

		appointmentNow.add(Calendar.MINUTE, MIN_TIME_BUFFER_LODGE);
		appointment = appointmentNow;

		Calendar cal = appointment.getAppointmentCalendar();

		chosenMinute = 0;
		chosenHour = 0;
		chosenDay = cal.get(Calendar.DAY_OF_MONTH);
		chosenMonth = cal.get(Calendar.MONTH);
		chosenYear = cal.get(Calendar.YEAR);

		setDateTimeDisplay();
	}
	
	private void populateDefaultNumber()
	{
		// Uses the stripped form for display. A null number leaves the field as it was.
		String defaultNumber = getDefaultNumber(true);
		
		if (defaultNumber != null)
			contactNumberEdit.setText(defaultNumber);
	}
	
	// Reads the device's phone number
	private String getDefaultNumber(boolean isStripped)
	{
		// TelephonyManager.getLine1Number may return null, and null is passed through unchanged.
		// isStripped picks whether MeterUtil.stripPhoneNumber is applied.
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String defaultNumber = telephony.getLine1Number();
		if (isStripped && defaultNumber != null)
			defaultNumber = MeterUtil.stripPhoneNumber(defaultNumber);
		return defaultNumber;
	}

	@Override
	protected Dialog onCreateDialog(int id) 
  	{
		switch (id) 
	    {
	    	case DATE_DIALOG_ID:
	    		// The picker opens on the chosen date. It is kept in the field so
	    		// setDateTimeDisplay can update it later.
	    		datePicker = new DatePickerDialog(this, pDateSetListener, chosenYear, chosenMonth, chosenDay);
            
	    		return datePicker;
	    }
	    // Any id other than DATE_DIALOG_ID gets no dialog.
	    return null;
	}

	private DatePickerDialog.OnDateSetListener pDateSetListener = new DatePickerDialog.OnDateSetListener() 
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{
			// Only the date changes; hour and minute stay 0 from populateDefaultDateTime.
			chosenYear = year;
			chosenMonth = monthOfYear;
			chosenDay = dayOfMonth;
			setDateTimeDisplay();
		}
	};
	
	private void callSupport()
	{
		// ACTION_DIAL opens the dialer with the support number filled in but does not place the
		// call. The page is tracked before the dialer starts.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.support_contact_number)));
		Omniture omnObj = new Omniture(this, Omniture.PAGE_CALL_SUPPORT, appWidgetId);
		MeterApplication application = (MeterApplication) this.getApplication();
		application.trackOmniture(omnObj);
		startActivity(intent);
	}
	
	private boolean cancelCallback()
	{
		// The return value says only that the request started. The outcome arrives in that
		// request's onPostExecute.
		new MobileConnectRequest(true).execute(REQUEST_DELETE_INTERACTION);
		return true;
	}
	
	private void promptCancelCallbackConfirmation()
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        // Only the positive button acts; the negative button just closes the dialog.
		        case DialogInterface.BUTTON_POSITIVE:
		        	cancelCallback();
		            break;
		        }
		    }
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.vht_prompt_delete_callback)).setPositiveButton(getString(R.string.vht_prompt_delete_callback_positive), dialogClickListener)
		    .setNegativeButton(getString(R.string.vht_prompt_delete_callback_negative), dialogClickListener).show();
	}

	// Submits the callback time by calling MobileConnectClient. isValidCallback could fail.
	private boolean submitCallback()
	{
		// The date is checked with checkTime false, and the number only for being empty. Deeper
		// contact checks happen on the background thread. One request code serves both ASAP and
		// scheduled callbacks, and the choice between them is made in doInBackground.
		boolean isSuccessful = true;
		boolean isValidDate = isValidCallBack(false); // Are we asking for callback for a time in the past?
		String contactNumber = contactNumberEdit.getText().toString();

		if (!isValidDate) 
		{
			// Choose a  time in the future
			Alert.alert(activity, activity.getText(R.string.input_error), getString(R.string.vht_error_message_invalid_date));
			// Puts the default date back so the next attempt starts from a date that passes.
			populateDefaultDateTime();
			isSuccessful = false;
		} else if (contactNumber.equals("")) 
		{
			// Enter a contact number
			Alert.alert(activity, activity.getText(R.string.input_error), getString(R.string.vht_error_message_empty_contact));
			isSuccessful = false;
		}
		
		if (isSuccessful) 
		{
			log.debug("Submitting a new callback starting from " + appointment.toString());
			new MobileConnectRequest(true).execute(REQUEST_GET_AVAILABLE_APPOINTMENTS);
		}
		return isSuccessful;
	}
	
	// Updates the view for the callback section
	private void toggleCallbackView()
	{
		LinearLayout vhtCallback = (LinearLayout) findViewById(R.id.vhtSectionCallback);
		LinearLayout vhtWaiting = (LinearLayout) findViewById(R.id.vhtSectionWaiting);
		
		// With a callback pending, the waiting section is shown, the call support button is
		// disabled, and the stored time is displayed. That time falls back to the unknown-EWT text
		// when none is saved.
		if(interactionID != null)
		{
			vhtWaiting.setVisibility(View.VISIBLE);
			vhtCallback.setVisibility(View.GONE);
			callSupportButton.setEnabled(false);
			callbackTime.setText(getScheduledCallbackTime());
		}
		else
		{
			vhtWaiting.setVisibility(View.GONE);
			vhtCallback.setVisibility(View.VISIBLE);
			callSupportButton.setEnabled(true);
		}
	}

	// Given the appointment date time, is the current call-back for a time in the future?
	private boolean isValidCallBack(boolean checkTime) 
	{
		AppointmentTime appNow = new AppointmentTime();
		appNow.add(Calendar.MINUTE, MIN_TIME_BUFFER_LODGE);

		// The callback is valid unless the appointment is before a fresh time plus the buffer.
		// checkTime is passed unchanged to AppointmentTime.isBefore.
		return (appointment.isBefore(appNow.getAppointmentCalendar(), checkTime) ? false : true);
	}
	
	private void setProgressing(boolean state)
	{
		// While state is true, the orientation lock is requested and both buttons and all fields
		// are disabled. When state is false, both buttons are re-enabled and
		// setFieldsEnabled(true) runs.
		MeterUtil.setOrientationLock(this, state);
		scheduleCallbackButton.setEnabled(!state);
    	cancelCallbackButton.setEnabled(!state);
    	setFieldsEnabled(!state);
		
    	ProgressBar scheduleCallbackButtonProgress = (ProgressBar)activity.findViewById(R.id.vhtRequestCallbackBtnProgressBar); 
		ProgressBar cancelCallbackButtonProgress = (ProgressBar)activity.findViewById(R.id.vhtCancelCallbackBtnProgressBar);
		
		// Both progress bars are shown or hidden together, whichever button started the request.
		if (state)
		{
			scheduleCallbackButtonProgress.setVisibility(View.VISIBLE);
			cancelCallbackButtonProgress.setVisibility(View.VISIBLE);
		} else {
			scheduleCallbackButtonProgress.setVisibility(View.GONE);
			cancelCallbackButtonProgress.setVisibility(View.GONE);
		}	
	}
	
	private void initialiseMobileConnect()
	{
		// Created before the client lookup, so it exists even if the connection fails; onStart
		// registers it.
		handler = new MobileConnectHandler(this);
	    VHTManager vhtManager;

		try 
		{
			vhtManager = VHTManager.getInstance(this);
			// The client is kept only when connected. If getInstance throws, the exception is
			// printed and belriTecClient stays null.
			if (vhtManager.isConnected())
	            belriTecClient = VHTManager.getClient();
		} catch (MobileConnectException e)
		{
			e.printStackTrace();
		}
	}
	
	// Starts the request matching the received MobileConnect notification
    public void handleMessage(Message msg)
    {
        // Each notification starts a silent request (showLoading false), so failures are logged
        // but never alerted. The error variants are ignored, and every message is logged.
        if (msg.what == MobileConnectClient.NotificationEWTUpdated)
        {
        	new MobileConnectRequest(false).execute(REQUEST_UPDATE_EWT);
        }
        else if(msg.what == MobileConnectClient.NotificationEWTUpdatedWithError){ /* Do Nothing */ }
        else if(msg.what == MobileConnectClient.NotificationUpdateClientAvailability)
        {
        	new MobileConnectRequest(false).execute(REQUEST_GET_STATUS);
        }
        else if(msg.what == MobileConnectClient.NotificationUpdateClientAvailabilityWithError){ /* Do Nothing */ }
        else if(msg.what == MobileConnectClient.NotificationPendingCallbacksUpdated)
        {
        	new MobileConnectRequest(false).execute(REQUEST_FIND_INTERACTION);
        }
        log.debug("VHT::handleMessage() received what = " + msg.what);
    }
    
    /**
     * Both keys go into one edit, and commit writes synchronously. It is called from
     * doInBackground as well as from the UI thread.
     */
    private void saveInteraction(String interactionID, String scheduledCallbackTime){
    	// The file name and both keys must match those in getInteractionID,
    	// getScheduledCallbackTime and deleteInteraction.
    	SharedPreferences pref = getSharedPreferences("jalrimex-meter-vht", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("vht_interaction_id", interactionID);
        edit.putString("vht_scheduled_callback_time", scheduledCallbackTime);
        edit.commit();
    }
    
    private String getInteractionID(){
    	SharedPreferences pref = getSharedPreferences("jalrimex-meter-vht", MODE_PRIVATE);
        // Returns null when no callback is stored; the whole class treats null as "no pending
        // callback".
        return pref.getString("vht_interaction_id", null);
    }
    
    private String getScheduledCallbackTime(){
    	SharedPreferences sp = getSharedPreferences("jalrimex-meter-vht", MODE_PRIVATE);
		// Falls back to the unknown-EWT string, which is what the waiting section then shows.
		return sp.getString("vht_scheduled_callback_time", getString(R.string.vht_layout_ewt_unknown));
    }
    /**
     * Removes both keys, so a following getInteractionID returns null and toggleCallbackView shows
     * the request section.
     */
    private void deleteInteraction(){
    	SharedPreferences pref = getSharedPreferences("jalrimex-meter-vht", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove("vht_interaction_id");
        edit.remove("vht_scheduled_callback_time");
        edit.commit();
    }
    
   // Holds the activity weakly so the handler does not keep it alive
    private static class MobileConnectHandler extends Handler{
        private final WeakReference<VHT> mActivity; 

        MobileConnectHandler(VHT activity){
            mActivity = new WeakReference<VHT>(activity);
        }

        /**
         * A message that arrives after the activity has been collected is dropped.
         */
        public void handleMessage(Message msg){
            VHT activity = mActivity.get(); 
            if (activity != null)
                activity.handleMessage(msg);
        }
    };
	
	/**
	 * One task per call, started with a single REQUEST_* code. doInBackground fills the result
	 * fields and onPostExecute reads them, and AsyncTask makes those writes visible to the UI
	 * thread. error holds the message to show, and responseError is also set when the server
	 * returned a response error. showLoading turns the progress display and the alerts on or off.
	 */
	class MobileConnectRequest extends AsyncTask<Integer, Void, Void>
	{
		private int requestType = VHT.INVALID;
		private int ewt = VHT.INVALID;
		private StatusResponse responseError = null;
		private ArrayList<AppointmentTime> availableTimes = null;
		private String error = null;
		private boolean showLoading = false;
		private String estimatedCallbackTime = null;

		public MobileConnectRequest(boolean showLoading)
		{
	        super();
	        this.showLoading = showLoading;
	    }
		
		@Override
		protected void onPreExecute() 
		{
			// Cancelling here, before the background step starts, means doInBackground and
			// onPostExecute do not run for this task.
			if (belriTecClient == null)
			{
				if (showLoading)
					Alert.alert(activity, getString(R.string.vht_error_message_generic_title), getString(R.string.vht_error_message_server_disconnected));
				log.error("VHT Object is not connected. belriTecClient is null ");
				this.cancel(true);
			} else if (showLoading) {
				setProgressing(true);
			}
		}

		@Override
		protected Void doInBackground(Integer... params) 
	  	{
			// Only the first parameter is read; it selects both the background work and the result
			// handling.
			requestType = params[0];
			
			switch(requestType)
			{
				case REQUEST_UPDATE_EWT:
					ewt = updateEWT();
					break;
				case REQUEST_GET_STATUS:
					isASAPCallbackEnabled       = checkASAPCallbackAvailability();
					isScheduledCallbackEnabled  = checkScheduledCallbackAvailability();
					break;
				case REQUEST_GET_AVAILABLE_APPOINTMENTS:
					// With ASAP checked, the appointment list is skipped and the callback is
					// lodged at once with a null date.
					if(VHT.this.asapCheckbox.isChecked()) // Simply submit the latest request for the next callback
						estimatedCallbackTime = submitCallback(VHT.this.contactNumberEdit.getText().toString(), null);
					else // Get a list of appointment times
						availableTimes = getAppointmentTimes(VHT.this.contactNumberEdit.getText().toString(), VHT.this.appointment);
					break;
				case REQUEST_ADD_INTERACTION:
					estimatedCallbackTime = submitCallback(VHT.this.contactNumberEdit.getText().toString(), VHT.this.selectedAppointment);
					break;
				case REQUEST_FIND_INTERACTION:
					// Re-read from preferences so the query uses the id that is stored now.
					interactionID = VHT.this.getInteractionID();
					if(interactionID != null)
						estimatedCallbackTime = getEstimatedCallbackTimeForInteraction(queryInteractionByID(interactionID));
					// A new estimate replaces the stored one that the waiting section shows.
					if(estimatedCallbackTime != null)
						saveInteraction(interactionID, estimatedCallbackTime);
					// A server answer of InteractionNotFound means the callback no longer exists,
					// so the stored record is cleared. Any other failure keeps it.
					if(estimatedCallbackTime == null && responseError != null && responseError.getPlatformResult().toString().equals("InteractionNotFound")){
						deleteInteraction();
						interactionID = getInteractionID();
					}
					break;
				case REQUEST_DELETE_INTERACTION:
					interactionID = VHT.this.getInteractionID();
					// With no stored id, nothing is sent, and onPostExecute still clears the local
					// record.
					if(interactionID != null)
						deleteCallback(interactionID);
					break;
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void param) 
		{
			// Progress is cleared before the outcome is checked, and only by the requests that
			// showed it.
			if (showLoading)
				setProgressing(false);
			
			// Validate response / report
			if (responseError != null) // Were we unable to communicate with mobile connect?
			{ 
				// responseError wins over error; the catch blocks set both together. The alert
				// title is the platform result text and its message is the error string.
				if (showLoading)
					Alert.alert(activity, responseError.getPlatformResult().toString(), error);
				log.error("Error in response. Code " + responseError.getPlatformResult().toString() + " - " + responseError.getStatus().getDescription());
				// Hides progress for loading requests and picks the visible section again from the
				// current interactionID.
				refreshView();
				this.cancel(true);
			} else if (error != null) {	// Was there another error?
				if (showLoading)
					Alert.alert(activity, getString(R.string.vht_error_message_generic_title), error);
				refreshView();
				this.cancel(true);
			} else { // Request was successful!
				
				// Pass results forward
				MeterApplication application = (MeterApplication) VHT.this.getApplication();
				switch (requestType)
				{
					case REQUEST_UPDATE_EWT:
						currentEWT.setText(MeterUtil.getReadableWaitTime(ewt));
						break;
					case REQUEST_GET_STATUS:
						// Example: ASAP enabled and scheduled disabled gives an enabled request
						// button with the fields still disabled. Once isOnline is true, later
						// status results change nothing.
						if((isASAPCallbackEnabled || isScheduledCallbackEnabled) && !VHT.this.isOnline)
						{
							if(isASAPCallbackEnabled)
								scheduleCallbackButton.setEnabled(true);
							if(isScheduledCallbackEnabled)
								setFieldsEnabled(true);
							VHT.this.isOnline = true;
						}
						break;
					case REQUEST_GET_AVAILABLE_APPOINTMENTS:
						if(VHT.this.asapCheckbox.isChecked()) // ASAP callback
						{
							// The background submitCallback already saved the new interaction, so
							// re-reading the id switches the view to the waiting section.
							interactionID = VHT.this.getInteractionID();
							toggleCallbackView();
							Omniture omnObj = new Omniture(VHT.this, Omniture.PAGE_SUPPORT_PENDING, appWidgetId);
							application.trackOmniture(omnObj);
						}else{ // Scheduled callback
							// getAppointmentTimes returns null and sets error when the list is
							// empty, which takes the error branch above, so this check only guards
							// against null.
							if (availableTimes != null && availableTimes.size() > 0)
							{
								// Move to the scheduling page
								Intent intent = MeterUtil.createIntentFromTargetClass(activity, appWidgetId, AppointmentTimeSelectDialog.class);
								intent.putParcelableArrayListExtra("AppointmentTimeSelectList", availableTimes);
								// onActivityResult matches this request code to submit the
								// chosen appointment.
								activity.startActivityForResult(intent, REQUEST_UPDATE_EWT);
								log.debug("Created intent AppointmentTimeSelectDialog");
							}
						}
						break;
					case REQUEST_ADD_INTERACTION:
						interactionID = VHT.this.getInteractionID();
						toggleCallbackView();
						Omniture omnObj = new Omniture(VHT.this, Omniture.PAGE_SUPPORT_PENDING, appWidgetId);
						application.trackOmniture(omnObj);
						break;
					case REQUEST_FIND_INTERACTION:
						// A successful find with no estimate means either no id was stored or the
						// server returned no interaction, and both clear the stored callback.
						if(estimatedCallbackTime == null){
							deleteInteraction();
							interactionID = getInteractionID();
						}
						toggleCallbackView();
						break;
					case REQUEST_DELETE_INTERACTION:
						// Clears the local record even when no id was stored and no server call
						// was made.
						deleteInteraction();
						interactionID = getInteractionID();
						toggleCallbackView();
						Omniture omObj2 = new Omniture(VHT.this, Omniture.PAGE_SUPPORT_MAIN, appWidgetId);
						application.trackOmniture(omObj2);
						break;
					default:
						// Reached for INVALID or any code outside the six requests.
						Alert.alert(activity, getString(R.string.vht_error_message_generic_title), getString(R.string.vht_error_message_unknown_request));
						this.cancel(true);
						break;
				}
			}
		}
		
		private void refreshView()
		{
			if (showLoading)
				setProgressing(false);
			toggleCallbackView();
		}
		
		// Queries mobile connect for the current EWT
		private int updateEWT()
		{
			// A negative EWT counts as a failure and sets error. For example, -1 is logged, and
			// the text view keeps its old value because the error branch runs instead.
			int ewt = belriTecClient.getCallbackEWT();
			if (ewt < 0)
			{
				this.error = getString(R.string.vht_error_message_query_ewt);
				log.error(this.error + " EWT received was " + ewt);
			}

			return ewt;
		}
		
		private boolean checkASAPCallbackAvailability()
		{
			try
			{
				// Returns false on any failure. Both availability checks always run, so the second
				// can overwrite the first one's error with the same message.
				return belriTecClient.isASAPCallbackEnabled();
			} catch(MobileConnectResponseException re)
			{
				this.responseError = re.getResponse();
				this.error = getString(R.string.vht_error_message_update_availability);
				re.printStackTrace();
			} catch(MobileConnectException e)
			{
				this.error = getString(R.string.vht_error_message_update_availability);
				log.error(this.error + e.getMessage());
				e.printStackTrace();
			}
			return false;
		}
		
		private boolean checkScheduledCallbackAvailability()
		{
			try
			{
				return belriTecClient.isScheduledCallbackEnabled();
			} catch(MobileConnectResponseException re)
			{
				this.responseError = re.getResponse();
				this.error = getString(R.string.vht_error_message_update_availability);
				re.printStackTrace();
			} catch(MobileConnectException e)
			{
				this.error = getString(R.string.vht_error_message_update_availability);
				log.error(this.error + e.getMessage());
				e.printStackTrace();
			}
			return false;
		}
		
		// Makes a call to Mobile Connect for a list of possible appointment times
		// Returns null if the operation failed, else returns a list of available times
		private ArrayList<AppointmentTime> getAppointmentTimes(String number, AppointmentTime time)
		{
			// Returns null with error set when the contact is invalid, when either call throws, or
			// when the server lists no times. Otherwise each returned Date is wrapped in an
			// AppointmentTime.
			ArrayList<AppointmentTime> appointmentTimes = null;

			// Validate first
			try
			{
				if(!belriTecClient.isValidContact(number))
				{
					this.error = getString(R.string.vht_error_message_invalid_contact, number);
					return appointmentTimes;
				}
			}
			catch(MobileConnectResponseException re)
			{
				this.responseError = re.getResponse();
				this.error = getString(R.string.vht_error_message_invalid_contact, number);
				re.printStackTrace();
				return appointmentTimes;
			}
			catch(MobileConnectException e)
			{
				this.error = getString(R.string.vht_error_message_invalid_contact, number);
				log.error(this.error + e.getMessage());
				e.printStackTrace();
				return appointmentTimes;
			}
			
			// If validated contact, grab a list of appointment times
			try 
			{
				// The request uses the appointment's date, which populateDefaultDateTime and
				// onDateSet keep at hour 0, minute 0.
				List<Date> availableTimes = belriTecClient.appointmentTimesForDate(time.getAppointmentDate());
				if (availableTimes.size() > 0) 
				{
					appointmentTimes = new ArrayList<AppointmentTime>();
					for (Date appointmentTime : availableTimes) {
						appointmentTimes.add(new AppointmentTime(appointmentTime));
					}
				} else {
					this.error = getString(R.string.vht_error_message_no_appointments_available);
				}
			} catch(MobileConnectResponseException e) 
			{
				this.responseError = e.getResponse();
				this.error = getString(R.string.vht_error_message_query_appointment_times);
				e.printStackTrace();
			} catch(MobileConnectException e) {
				this.error = getString(R.string.vht_error_message_query_appointment_times);
				log.error(this.error + e.getMessage());
				e.printStackTrace();
			}
			
			return appointmentTimes;
		}
		
		// Submits the given appointment time by querying MobileConnect
		// Returns the estimated callback time, or null if the operation failed
		private String submitCallback(String number, AppointmentTime selectedAppointmentTime)
		{
			// Validate first
			try
			{
				if(!belriTecClient.isValidContact(number))
				{
					this.error = getString(R.string.vht_error_message_invalid_contact, number);
					return null;
				}
			} catch(MobileConnectResponseException re){
				this.responseError = re.getResponse();
				this.error = getString(R.string.vht_error_message_invalid_contact, number);
				re.printStackTrace();
				return null;
			} catch(MobileConnectException e){
				this.error = getString(R.string.vht_error_message_invalid_contact, number);
				log.error(this.error + e.getMessage());
				e.printStackTrace();
				return null;
			}
			
			// Attempt to lodge the callback by providing our unique reference information
			try 
			{
				Date chosenDate = null;
				// A null selection, as used by the ASAP path, sends a null date to
				// requestCallWithPhoneNumber.
				if(selectedAppointmentTime != null){
					chosenDate = selectedAppointmentTime.getAppointmentDate();					
				}
				// getUserDataMap returns null when the widget has no pk_v, and that null is passed
				// on as it is.
				Interaction interaction = belriTecClient.requestCallWithPhoneNumber(number, getUserDataMap(number), chosenDate);
				String estimatedCallbackTimeForInteraction = getEstimatedCallbackTimeForInteraction(interaction);
				// The id is saved on this background thread before onPostExecute re-reads it to
				// switch the view.
				saveInteraction(interaction.getID(), estimatedCallbackTimeForInteraction);
				return estimatedCallbackTimeForInteraction;
				
			} catch(MobileConnectResponseException re) {
				this.responseError = re.getResponse();
				this.error = getString(R.string.vht_error_message_submit_callback);
				re.printStackTrace();
			} catch(MobileConnectException e) {
				this.error = getString(R.string.vht_error_message_submit_callback);
				log.error(this.error + e.getMessage());
				e.printStackTrace();
			}
			return null;
		}
		
		// Cancels the callback with the given id
		private void deleteCallback(String interactionID)
		{
			try 
			{	
				// On failure, error is set and onPostExecute takes the error branch, so the stored
				// record is not removed.
				belriTecClient.cancelCallWithID(interactionID);
			} catch(MobileConnectResponseException re) {
				this.responseError = re.getResponse();
				this.error = getString(R.string.vht_error_message_cancel_callback);
				re.printStackTrace();
			} catch(MobileConnectException e) {
				this.error = getString(R.string.vht_error_message_cancel_callback);
				log.error(this.error + e.getMessage());
				e.printStackTrace();
			}
		}
		
		// Gets an estimate time for the given interaction
		private String getEstimatedCallbackTimeForInteraction(Interaction interaction)
		{
			String estimate = null;

			// A null interaction gives a null estimate without setting error.
			if (interaction != null)
			{
				try 
				{	
					estimate = belriTecClient.estimatedCallbackTimeForInteraction(interaction);
				} catch(MobileConnectResponseException re) {
					this.responseError = re.getResponse();
					this.error = getString(R.string.vht_error_message_query_callback_data);
					re.printStackTrace();
				} catch(MobileConnectException e) {
					this.error = getString(R.string.vht_error_message_query_callback_data);
					log.error(this.error + e.getMessage());
					e.printStackTrace();
				}
			}
			
			return estimate;
		}
		
		// Queries mobile-connect for a callback with the given id
		private Interaction queryInteractionByID(String interactionID)
		{
			try {
				// Returns null on failure. For a server response error, responseError is also set,
				// and the find branch reads its platform result.
				return belriTecClient.interactionWithID(interactionID);
			} catch(MobileConnectResponseException re) {
				this.responseError = re.getResponse();
				this.error = getString(R.string.vht_error_message_query_interaction_data);
				re.printStackTrace();
			} catch(MobileConnectException e) {
				this.error = getString(R.string.vht_error_message_query_interaction_data);
				log.error(this.error + e.getMessage());
				e.printStackTrace();
			}
			
			return null;
		}
		
		// Provides unique reference data to be associated with every interaction
		private Map<String, String> getUserDataMap(String number)
		{
			Map<String, String> userData = null;
			// Retrieve the widget's meterpk
			String pkV = MeterUtil.getPreferencesForAppWidgetId(activity, appWidgetId).getString("pk_v", null);
			
			if(pkV != null)
			{
				userData = new HashMap<String, String>();
				if (pkV != null)
					userData.put("USER_NAME", pkV);
				
				// Put the user's phone number in the data as well
				String defaultNumber = getDefaultNumber(false);
				if(defaultNumber != null)
					defaultNumber = defaultNumber.replace("+", "");
				else
					defaultNumber = number; // If for some reason we can't read the number, just use the callback number
				userData.put("CLI", defaultNumber);
			}
			
			return userData;
		}
	}
}
