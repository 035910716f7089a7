/*
 * Wires the buttons of a detail screen to their actions, holding the hosting Activity and a widget
 * id that the handlers read. The refresh button binds to MeterService, asks it to update that
 * widget id and then unbinds. The change-account button swaps to an accounts list, and the
 * change-service button loads the service list on a background task and then opens a picker for a
 * result. checkOutages loads outage data into a shared field and shows or hides a warning button.
 * That button opens a dialog whose ViewFlipper holds one swipeable page per outage event.
 */
package au.net.jalrimex;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import au.net.jalrimex.data.tapi.TokenManager;
import au.net.jalrimex.data.tapi.datasource.DataSource;
import au.net.jalrimex.data.tapi.parse.ParseServiceList;
import au.net.jalrimex.data.tapi.parse.ServiceItem;
import au.net.jalrimex.main.MeterApplication;
import au.net.jalrimex.outage.OutageManager;
import au.net.jalrimex.outage.tapi.parse.OutageEvent;
import au.net.jalrimex.outage.tapi.parse.ServiceOutage;
import au.net.jalrimex.render.util.ServiceSwitchDialog;
import au.net.jalrimex.util.Alert;
import au.net.jalrimex.util.Omniture;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class DetailViewButtons {
	
	/**
	 * Every view lookup and every launched intent goes through this Activity, so its layout must
	 * contain the detail-view ids used below.
	 */
	private Activity activity = null;
	/**
	 * AppWidgetManager.INVALID_APPWIDGET_ID means the screen runs without a widget; the
	 * change-account and fault-dismiss handlers branch on it.
	 */
	private int appWidgetId = 0;
	/**
	 * Holds what bindService returned, so onServiceConnected posts an unbind only after a bind
	 * that succeeded.
	 */
	private boolean serviceBound = false;
	private static final Logger log = LoggerFactory.getLogger(DetailViewButtons.class);
	/**
	 * Request code passed to startActivityForResult when the service picker opens.
	 */
	static final int SWITCH_SERVICE = 1;
	
	/**
	 * Last list loaded by checkOutages; the dialog pages are built from it. It is reloaded after
	 * each fault dismissal.
	 */
	private ArrayList<ServiceOutage> outages = null;

	DetailViewButtons(Activity a, int appWidgetId) {
		this.activity = a;
		this.appWidgetId = appWidgetId;
	}
	
	/**
	 * Swaps the refresh icon for the progress spinner and disables the icon, so a second tap
	 * cannot start a second bind while one is running.
	 */
	public void startRefreshAnimation(ImageView refreshButton) {
		refreshButton.setEnabled(false);
		refreshButton.setVisibility(View.GONE);
		ProgressBar refreshProgress = (ProgressBar) activity.findViewById(R.id.detailViewRefreshProgress);
		refreshProgress.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reverses startRefreshAnimation, hiding the spinner and re-enabling the icon.
	 */
	public void stopRefreshAnimation(ImageView refreshButton) {
		refreshButton.setEnabled(true);
		refreshButton.setVisibility(View.VISIBLE);
		ProgressBar refreshProgress = (ProgressBar) activity.findViewById(R.id.detailViewRefreshProgress);
		refreshProgress.setVisibility(View.GONE);
	}
	
	void addListenerToRefreshButton() {
		ImageView refreshButton = (ImageView) activity.findViewById(R.id.detailViewRefreshBtn);
		// Resets the icon and spinner to their idle state before the listener is attached.
		stopRefreshAnimation(refreshButton);
		refreshButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The toast text is the two string resources joined by a single space.
				CharSequence waitingText = activity.getText(R.string.data_updating) + " " + activity.getText(R.string.progress);
				Toast.makeText(activity, waitingText, Toast.LENGTH_SHORT).show();
				log.debug("Connecting to service, instructing to update");
				startRefreshAnimation(refreshButton);
				// The spinner stays visible here; this class hides it again only through
				// addListenerToRefreshButton.
				executeUpdateOnService();
			}});
	}
	
	//Call to bind service.
	void executeUpdateOnService() {
		// The intent targets MeterService and carries this screen's widget id.
		Intent intent = MeterUtil.createIntentFromTargetClass(activity, appWidgetId, MeterService.class);
		// The bind uses JalriMexTabActivity.context, and DisconnectCallback unbinds on that same
		// context. Both must change together, because unbinding from a different context than the
		// one that bound fails.
		serviceBound = JalriMexTabActivity.context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
	
	/*
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private final ServiceConnection conn = new ServiceConnection() {

		// Created when the connection object is built, so posted runnables go to the looper of the
		// thread that constructed this class.
		Handler disconnectHandler = new Handler();
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to MeterService, cast the IBinder and get the MeterService instance
			log.debug("onServiceConnected: Updating");
			// The cast only holds for a local, in-process binder from MeterService; any other
			// binder type throws ClassCastException.
			MeterService.LocalBinder binder = (MeterService.LocalBinder) service;
			MeterService serviceInstance = binder.getService();
			serviceInstance.executeUpdate(appWidgetId);				
			log.debug("onServiceConnected: Update successful, disconnecting");
			// bindService's return value is kept in serviceBound, and the unbind is posted only when the
			// bind succeeded. Posting it through the handler runs unbindService after this
			// callback returns, not inside it.
			if (serviceBound)	{
				disconnectHandler.post(new DisconnectCallback());
				log.debug("onServiceConnected: Service disconnected");
			}			
		}		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			log.debug("onServiceDisconnected");
		}
	};

	/**
	 * Runnable posted from onServiceConnected that releases the binding on the same context that
	 * created it.
	 */
	private class DisconnectCallback implements Runnable {
		public void run() {
			log.debug("Unbinding service");
			JalriMexTabActivity.context.unbindService(conn);
			log.debug("Service has been unbound");
		}
	}
	
	void addListenerToChangeAccountButton() {
		Button chgActButton = (Button) activity.findViewById(R.id.detailViewChgActBtn);
		chgActButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent configIntent;				
				// Without a widget the widgetless accounts list opens with acct_list_do_not_login
				// set to false. With a widget, the plain accounts list opens instead.
				if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
					configIntent = MeterUtil.createIntentFromTargetClass(activity, appWidgetId, AccountsListWidgetless.class);
					configIntent.putExtra("acct_list_do_not_login", false);
				} else {
					configIntent = MeterUtil.createIntentFromTargetClass(activity, appWidgetId, AccountsList.class);					
				}
				activity.startActivity(configIntent);
				// The detail screen finishes, so returning from the accounts list does not come
				// back to it.
				activity.finish();
			}
		});	
	}

	void addListenerToChangeServiceButton() {
		Button chgSvcButton = (Button) activity.findViewById(R.id.detailViewChgSvcBtn);

		chgSvcButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				MeterApplication application = (MeterApplication) activity
						.getApplication();
				// start omniture tracking
				Omniture omnObj = new Omniture(activity,
						Omniture.PAGE_SERVICES, appWidgetId);
				application.trackOmniture(omnObj);
				// A new task is needed per click, because an AsyncTask instance can be executed
				// only once.
				LoadListOfServices task = new LoadListOfServices();
				task.execute();
			}
		});
	}

	/**
	 * Shows the warning button only when notifications are enabled for this widget and the loaded
	 * list is non-null and non-empty. In every other case, including a null result, the button is
	 * hidden.
	 */
	void checkOutages() {
		outages = OutageManager.getOutageData(activity, appWidgetId, false);

		// display outage warning button
		if (OutageManager.isOutageNotificationEnabled(activity, appWidgetId) 
				&& outages != null
				&& outages.size() > 0) {
			String outageText = activity.getString(R.string.outage_notification_button_text);
			// The listener is attached again on each visible check; setOnClickListener replaces
			// the previous one, so they do not stack.
			addListenerToOutageNotificationButton();
			showOutageNotification(outageText);
		} else {
			hideOutageNotification();
		}
	}

	void showOutageNotification(String outageText) {
		Button outageNotificationButton = (Button) activity
				.findViewById(R.id.detailViewFaultNotificationBtn);
		// Tolerates a layout without the warning button by doing nothing.
		if (outageNotificationButton != null) {
			outageNotificationButton.setEnabled(true);
			outageNotificationButton.setVisibility(View.VISIBLE);
			outageNotificationButton.setText(outageText);
		}
	}
	
	void hideOutageNotification() {
		Button outageNotificationButton = (Button) activity
				.findViewById(R.id.detailViewFaultNotificationBtn);
		if (outageNotificationButton != null) {
			outageNotificationButton.setEnabled(false);
			outageNotificationButton.setVisibility(View.GONE);
			// Clearing the text as well as hiding the button leaves no stale label if it is shown
			// again.
			outageNotificationButton.setText(null);
		}		
	}
	
	private void addListenerToOutageNotificationButton() {
		Button outageNotificationButton = (Button) activity
				.findViewById(R.id.detailViewFaultNotificationBtn);
		if (outageNotificationButton != null) {
			outageNotificationButton.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A fresh untitled dialog is built on each tap, so its pages reflect the
					// outages list as loaded at that moment.
					Dialog dialog = new Dialog(activity);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.outagenotificationflipper);
					ViewFlipper flipper = (ViewFlipper) dialog.findViewById(R.id.outageNotificationFlipper);					
					
					LayoutInflater inflater = (LayoutInflater)activity.getSystemService
							(Context.LAYOUT_INFLATER_SERVICE);
					flipper = setupOutageFlipperView(activity, inflater, flipper, dialog);

					ScrollView rootView = (ScrollView) dialog.findViewById(R.id.outageNotificationRootView);

					setupFlipperOnTouchListener(rootView, flipper);

					// The dialog can be closed with the back key as well as through the page
					// buttons.
					dialog.setCancelable(true);
					
					MeterApplication application = (MeterApplication) activity.getApplication();
					// start omniture tracking
					Omniture omnObj = new Omniture(activity, Omniture.PAGE_OUTAGE, appWidgetId);
					// The tracked outage result is the number of pages, which is the total count
					// of events across all outages.
					omnObj.setOutageResult(flipper.getChildCount());
					application.trackOmniture(omnObj);
					
					dialog.show();
				}
			});
		}
	}

	private void setupFlipperOnTouchListener(ScrollView rootView,
			final ViewFlipper flipper) {		
		// Swiping is wired only for two or more pages; a single page has nowhere to flip to.
		if (flipper.getChildCount() > 1) {
			rootView.setOnTouchListener(new View.OnTouchListener() {
	
				// X position of the last ACTION_DOWN, compared on ACTION_UP to tell the swipe
				// direction.
				float lastX;
			
				private Animation inFromRight() {
				        // Slides the incoming page from one full parent width to the right (+1.0)
				        // to its place (0.0) over 500 ms, speeding up as it goes.
				        Animation inFromRight = new TranslateAnimation(
				        		Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
				        		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
				        );
				        inFromRight.setDuration(500);
				        inFromRight.setInterpolator(new AccelerateInterpolator());
				        return inFromRight;
				}
			 
				private Animation outToLeft() {
				        // Slides the outgoing page from its place to one parent width off the
				        // left, paired with inFromRight for a forward swipe.
				        Animation outtoLeft = new TranslateAnimation(
				        		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
				        		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
				        );
				        outtoLeft.setDuration(500);
				        outtoLeft.setInterpolator(new AccelerateInterpolator());
				        return outtoLeft;
				}
			 
				private Animation inFromLeft() {
				        // Mirror of inFromRight: the incoming page starts one parent width to the
				        // left.
				        Animation inFromLeft = new TranslateAnimation(
				        		Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
				        		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
				        );
				        inFromLeft.setDuration(500);
				        inFromLeft.setInterpolator(new AccelerateInterpolator());
				        return inFromLeft;
				}
			 
				private Animation outToRight() {
				        // Mirror of outToLeft: the outgoing page leaves to the right, paired with
				        // inFromLeft for a backward swipe.
				        Animation outtoRight = new TranslateAnimation(
				        		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
				        		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
				        );
				        outtoRight.setDuration(500);
				        outtoRight.setInterpolator(new AccelerateInterpolator());
				        return outtoRight;
				}
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The width is read on each event, so the threshold follows the current layout
					// size.
					final int screenWidth = rootView.getWidth();
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastX = event.getX();
						break;
					case MotionEvent.ACTION_UP:
						// Only the start and end points count; the path between them is ignored.
						float currentX = event.getX();
						
						// Handling left to right screen swap.
						if (lastX < currentX) {	
							// The move must exceed 20% of the width. For example, with a 1000 px
							// width, a drag from x=100 to x=350 (250 px) flips, but one ending at
							// x=280 (180 px) does not.
							if (Math.abs((double)currentX - lastX) > (screenWidth * .2)) {  
							// check if pixels exceed 20% of screen width, then swipe  
								if (flipper.getDisplayedChild() != 0) {
									log.debug("Flipper swipe from left to right detected. Display child: " + flipper.getDisplayedChild());
									flipper.setInAnimation(inFromLeft());
									flipper.setOutAnimation(outToRight());							
									flipper.showPrevious(); 
									// The arrows and counter live inside each page, so they must
									// be refreshed for the page just shown.
									showOutageNavigationArrowsAndPagination(flipper);									
								}								
							}
						}
					 
						// Handling right to left screen swap.
						if (lastX > currentX) {
							if (Math.abs((double)lastX - currentX) > (screenWidth * .2)) {  
							// check if pixels exceed 20% of screen width, then swipe
								if (flipper.getDisplayedChild() != (flipper.getChildCount() - 1)) {
									log.debug("Flipper swipe from right to left detected. Display child: " + flipper.getDisplayedChild());
									flipper.setInAnimation(inFromRight());
									flipper.setOutAnimation(outToLeft());							
									flipper.showNext(); 
									showOutageNavigationArrowsAndPagination(flipper);									
								}									
							}
						}
						 break;
					}
					// Returning false leaves the event unconsumed, so the ScrollView still handles
					// its own scrolling.
					return false;
				}
			});
		}
	}
	
	private ViewFlipper setupOutageFlipperView(Activity activity, LayoutInflater inflater, ViewFlipper flipper, Dialog dialog) {
		// Builds one page per event, not per outage. Two outages with three and one events give
		// four pages, in list order.
		for(final ServiceOutage outage : outages) {
			for (final OutageEvent event : outage.getEvents()) {
				// add window content
				View notificationBangView = inflater.inflate(R.layout.outagenotificationbang,
						flipper, false);
	
				TextView type = (TextView) notificationBangView
						.findViewById(R.id.outageNotificationType);
				TextView exchangeName = (TextView) notificationBangView
						.findViewById(R.id.outageNotificationExchangeName);
				TextView acctType = (TextView) notificationBangView
						.findViewById(R.id.outageNotificationAffectType);
				TextView resolutionDate = (TextView) notificationBangView
						.findViewById(R.id.outageNotificationResolutionDate);
				TextView descPara = (TextView) notificationBangView
						.findViewById(R.id.outageNotificationTypeText1);
				
				
				// The heading is the event's level, status, service and event type joined by
				// single spaces.
				type.setText(event.getLevel() + " " + event.getStatus() + " "
						+ event.getService() + " " + event.getEventType());
				// Defaults to the exchange header; a location equal to "national", ignoring case,
				// replaces it below with the national header, formatted with the lower-cased event
				// type.
				acctType.setText(R.string.outage_notification_header_2_exchange);
				exchangeName.setText(outage.getLocality());
				
				for (String location : event.getLocations()) {
					if (location.equalsIgnoreCase("national")) {
						acctType.setText(String.format(activity.
								getString(R.string.outage_notification_header_2_national), 
								event.getEventType().toLowerCase()));
					}
				}
				
				String startTime;
				String endTime;
				
				// A missing start or end time is shown as "Unknown" rather than as the text
				// "null".
				if (event.getStartTime() == null) {
					startTime = "Unknown";
				} else {
					startTime = event.getStartTime();
				}
				
				if (event.getEndTime() == null) {
					endTime = "Unknown";
				} else {
					endTime = event.getEndTime();
				}
				
				// Fault events hide the time range; any other event type shows "start and end"
				// under the scheduled header.
				if (event.getEventType().equalsIgnoreCase("fault")) {
					resolutionDate.setVisibility(View.GONE);
					descPara.setText(activity.getString(R.string.outage_notification_header_fault));
				} else {
					resolutionDate.setVisibility(View.VISIBLE);
					descPara.setText(activity.getString(R.string.outage_notification_header_scheduled));
					resolutionDate.setText(startTime + " and " + endTime);			
				}
				
				// add buttons to window
				Button tellMeMore = (Button) notificationBangView
						.findViewById(R.id.outageNotificationTellMoreBtn);
				
				// Opens the outage status page for this event's fault id in whatever app handles
				// ACTION_VIEW, then closes the dialog.
				tellMeMore.setOnClickListener(new Button.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						//Lets get the Outage webpage url:
						String outageUrl = String.format("http://outages.example/status/status.php?id=%d", event.getFaultId());
						
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(outageUrl));
						log.debug("Opening URL " + outageUrl + " in ACTION_VIEW intent");
						
						activity.startActivity(i);
						dialog.dismiss();
					}
				});
				
				Button dismissFault= (Button) notificationBangView.
						findViewById(R.id.outageNotificationDismissFaultBtn);
				
				// Dismissing a fault stores its id in the ignore list for this widget id. It then
				// runs checkOutages again, which reloads the data and may hide the warning button.
				dismissFault.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						log.debug("Adding fault " + event.getFaultId() + " to fault notification list.");
						OutageManager.addFaultToIgnoreList(activity, appWidgetId, event.getFaultId());
						
						checkOutages();
						// Ask the widget to refresh its UI
						if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
							// The preferences file name carries the widget id; for example, id 7
							// gives "jalrimex-meterwidget-preferences-7". The flag is committed
							// before the intent is sent, so it is already saved when the widget
							// service runs.
							SharedPreferences sp = activity.getSharedPreferences(String.format("jalrimex-meterwidget-preferences-%d", appWidgetId), Context.MODE_PRIVATE);
							sp.edit().putBoolean("refresh_ui_only", true).commit();
							PendingIntent updatepending = MeterWidget.makeControlPendingIntentService(activity, appWidgetId);
							try {
								// A cancelled intent is only logged, and the dialog still closes.
								updatepending.send();								
							} catch (PendingIntent.CanceledException e) {
								log.error(e.getMessage(), e);
							}
						}
						dialog.dismiss();						
					}
				});
				
				flipper.addView(notificationBangView);				
			}
		}
		
		// Only a non-empty flipper gets the initial cues, because the cue method reads the
		// displayed child's views.
		if (flipper.getChildCount() > 0) {
			showOutageNavigationArrowsAndPagination(flipper);
		}
		
		return flipper;
	}

	/**
	 * Updates the counter and arrows inside the currently displayed page; it needs at least one
	 * child.
	 */
	private void showOutageNavigationArrowsAndPagination(ViewFlipper flipper) {
		ImageView nextArrow = (ImageView) 
				flipper.getChildAt(flipper.getDisplayedChild()).findViewById(R.id.outageNotificationImageNext);
		ImageView prevArrow = (ImageView) 
				flipper.getChildAt(flipper.getDisplayedChild()).findViewById(R.id.outageNotificationImagePrevious);
		TextView numberOfOutagesCue = (TextView)
				flipper.getChildAt(flipper.getDisplayedChild()).findViewById(R.id.outage_notification_number_cue);
		
		if (flipper.getChildCount() > 1) {
			numberOfOutagesCue.setVisibility(View.VISIBLE);
			
			// The counter is 1-based. With the second of three pages displayed (index 1), it reads
			// "2 of 3".
			numberOfOutagesCue.setText((flipper.getDisplayedChild() + 1) + " of " +
					flipper.getChildCount());	
		} else {
			numberOfOutagesCue.setVisibility(View.GONE);
		}
		
		// The next arrow shows on every page but the last, and only when there are several pages.
		// The previous arrow, below, shows on every page but the first.
		if (flipper.getDisplayedChild() != (flipper.getChildCount() - 1) && 
				flipper.getChildCount() > 1) {
			nextArrow.setVisibility(View.VISIBLE);			
		} else {
			nextArrow.setVisibility(View.GONE);
		}
		
		if (flipper.getDisplayedChild() != 0 && flipper.getChildCount() > 1) {
			prevArrow.setVisibility(View.VISIBLE);
		} else {
			prevArrow.setVisibility(View.GONE);
		}
	}
	
	/* AsyncTask for loading the list of services to switch */
	private class LoadListOfServices extends AsyncTask<String, Void, Boolean> {
		
		/**
		 * Both fields are written in doInBackground and read in onPostExecute. AsyncTask makes the
		 * background writes visible on the UI thread.
		 */
		private ArrayList<ServiceItem> serviceLabels = null;
		private String errorMessage = null;
		
		/**
		 * Runs on the UI thread before the fetch; it disables the button and shows the spinner,
		 * and onPostExecute reverses both whatever the outcome.
		 */
		protected void onPreExecute() {
			Button chgSvcButton = (Button) activity.findViewById(R.id.detailViewChgSvcBtn);
			ProgressBar waitingProgressBar = (ProgressBar) activity.findViewById(R.id.detailViewWaitingProgressBar);
			chgSvcButton.setEnabled(false);
			waitingProgressBar.setVisibility(View.VISIBLE);
		}
		
		protected Boolean doInBackground(String... params) {
			String data = "";
			
			// Missing credentials read as empty strings.
			String userName = MeterUtil.getPreferencesForAppWidgetId(activity, appWidgetId).getString("user", "");  
			String password = MeterUtil.getPreferencesForAppWidgetId(activity, appWidgetId).getString("pass", "");
			
			// Retrieve token
			TokenManager tm = new TokenManager(activity);
			String token = tm.retrieveToken(userName);
			
			Boolean loaded;
			DataSource ds = new DataSource(activity);

			/* Try token first */
			if (!token.equals("")) {
				try {
					// If this request fails, data stays "" and the parse below is expected to
					// fail, which sends control to the password fallback.
					data = ds.getJSONData(token);
				} catch (IOException e) {
					log.error(e.getMessage(), e);
					}
				
				ParseServiceList p  = null;
				
				try {
					p = new ParseServiceList(data);
				} catch (JSONException e) {
					log.error(e.getMessage(), e);
					errorMessage = e.getMessage();
				}
	
				// When the token parse succeeded, data already holds the token response and is
				// parsed again below.
				if (p==null || !p.isSuccessful()) {
					/* Token auth failed, try with username and password */
					try {
						data = ds.getJSONData(userName, password);
					} catch (IOException e) {
						log.error(e.getMessage(), e);
						errorMessage = e.getMessage();
						// The fallback request failing ends the task with its own message.
						return false;						
					}
				}

			} else {
				try {
					data = ds.getJSONData(userName, password);
				} catch (IOException e) {
					log.error(e.getMessage(), e);
					errorMessage = e.getMessage();
					return false;
				}
			}
				
			// Attempt to parse the data
			ParseServiceList parser;
			try {
				// Parses whichever response came last, from the token or from the password.
				parser = new ParseServiceList(data);
			} catch (JSONException e) {
				log.error(e.getMessage(), e);
				errorMessage = e.getMessage();
				return false;
			}

			if (parser.isSuccessful()) {
				String newToken = parser.getToken();
				// Success needs both a successful parse and a non-empty token in the response. The
				// new token replaces the stored one for this user name.
				if (!newToken.equals("")) {
					// Add token to keychain
					tm.addOrUpdateToken(userName, newToken);

					serviceLabels = parser.getListOfServices();

					loaded = true;
				} else {
					errorMessage = "Failed to parse data";
					loaded = false;
				}
			} else {
				// The service-reported error message is kept for the alert.
				errorMessage = parser.getErrorMessage();
				loaded = false;
			}
			
			return loaded;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Failure shows errorMessage in an alert. Success passes the service list to the
			// picker as a parcelable list.
			if (!result) {
				Alert.alert(activity, activity.getText(R.string.error), (CharSequence) errorMessage);
			} else {
				Intent intent = MeterUtil.createIntentFromTargetClass(activity, appWidgetId, ServiceSwitchDialog.class);
				intent.putParcelableArrayListExtra("DetailViewServiceList", serviceLabels);
				activity.startActivityForResult(intent, SWITCH_SERVICE);
				log.debug("Created intent ServiceSwitchDialog");
			}
			Button chgSvcButton = (Button) activity.findViewById(R.id.detailViewChgSvcBtn);
			ProgressBar waitingProgressBar = (ProgressBar) activity.findViewById(R.id.detailViewWaitingProgressBar);
			chgSvcButton.setEnabled(true);
			waitingProgressBar.setVisibility(View.GONE);			
		}
		
	}
}
