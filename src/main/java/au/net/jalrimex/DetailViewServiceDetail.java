/*
 * Loads usage detail for one service of a widget's account in the background and hands the result
 * to DetailView. Each fetchServiceData call starts a GetServiceDetail task. onPreExecute locks
 * orientation and shows a cancellable progress dialog. doInBackground gets a token (cached per
 * user, or by logging in with the stored password), fetches and parses "Usage" data, then
 * refreshes the update time and outage data. onPostExecute either stores the parsed data and
 * broadcasts RENDER, or shows an alert chosen from errorMessage, which is set on the background
 * thread and read on the UI thread.
 */
package au.net.jalrimex;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import au.net.jalrimex.data.tapi.MapServiceDataToSP;
import au.net.jalrimex.data.tapi.TokenManager;
import au.net.jalrimex.data.tapi.datasource.DataSource;
import au.net.jalrimex.data.tapi.parse.ParseServiceDetail;
import au.net.jalrimex.data.tapi.parse.ParseServiceList;
import au.net.jalrimex.data.tapi.parse.ServiceItem;
import au.net.jalrimex.outage.OutageManager;
import au.net.jalrimex.util.Alert;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;

import org.json.JSONException;

public class DetailViewServiceDetail {
	private static final Logger log = LoggerFactory.getLogger(DetailViewServiceDetail.class);
    
	private DetailView activity = null;
    private int appWidgetId = 0;
    
    public DetailViewServiceDetail(DetailView detailViewActivity, int appWidgetId) {
    	activity = detailViewActivity;
    	this.appWidgetId = appWidgetId;
    }
    
    /**
	 * Fetch the detail of the given service in the background
	 * 
	 * @param serviceItem
	 */
	public void fetchServiceData(ServiceItem serviceItem) {
		// A new task is created on every call, because an AsyncTask instance can be executed only
		// once.
		GetServiceDetail gsd = new GetServiceDetail();
		gsd.execute(serviceItem);
	}
	
	private class GetServiceDetail extends AsyncTask<ServiceItem, Void, Boolean> {
		private ProgressDialog progressDialog = null;
		private CharSequence errorMessage;
		private ParseServiceDetail parser = null;
		
		@Override
	    protected void onPreExecute() {
			MeterUtil.setOrientationLock(activity, true);
			progressDialog = ProgressDialog.show( activity, "", activity.getText(R.string.progress), true, true );			
			//setting the cancel event
			progressDialog.setOnCancelListener(new ProgressDialog.OnCancelListener(){
				public void onCancel(DialogInterface dialog){
					// Orientation is unlocked here because a cancelled AsyncTask does not call
					// onPostExecute, where the normal unlock happens.
					cancel(true);
					MeterUtil.setOrientationLock(activity, false);
				}
			});
		}
		
		@Override
	    protected Boolean doInBackground( ServiceItem... params ) {
			// Only the first service item passed in is used.
			ServiceItem si = params[0];
			
		    boolean result = false;
		    DataSource ds = new DataSource(activity);
			TokenManager tm = new TokenManager(activity);
			
			// Fetch the username of the appWidgetId
			String userName = MeterUtil.getPreferencesForAppWidgetId(activity, appWidgetId).getString("user", "");
			String token = getTokenData(MeterUtil.getPreferencesForAppWidgetId(activity, appWidgetId), tm, userName, ds);
			// An empty token means getTokenData failed and has already set errorMessage.
			if(token.equals("")){
				return false;
			}
			
			// get the data for service detail
			try {
				String rawData = ds.getJSONData("Usage", token, si.serviceToken);
				parser = new ParseServiceDetail(rawData);
				// On a failed parse, the parser's own message is shown by the generic alert branch
				// in onPostExecute.
				if(parser.isSuccessful()){
					MeterUtil.refreshDataUpdateTime(activity, appWidgetId);
					OutageManager.refreshOutageData(activity, appWidgetId, "Outage", token, null);
					result = true;
				} else{
					errorMessage = parser.getErrorMessage();
					result = false;
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
				errorMessage = e.getMessage();
				result = false;
			} catch (JSONException e) {
				log.error(e.getMessage(), e);
				errorMessage = e.getMessage();
				result = false;
			}
			return result;
	    }
		
		/**
		 * An empty string from retrieveToken means no cached token, so the code logs in with the
		 * user name and the "pass" value from the same per-widget file. A non-empty token from the
		 * service list is cached for the next call. The three literal error texts set here are
		 * matched exactly in onPostExecute.
		 */
		private String getTokenData(SharedPreferences sp, TokenManager tm, String username, DataSource ds){

			String token = tm.retrieveToken(username);
			if (token.equals("")) {

				String password = sp.getString("pass", "");
				
				String data;
				try {
					data = ds.getJSONData(username, password);
					Log.i("jalriMex", "parse service list");
					ParseServiceList psl = new ParseServiceList(data);
					if(!psl.isSuccessful()){
						errorMessage = "Authentication failure";
						return "";
					}
					
					token = psl.getToken();

					if (!token.equals("")) {
						tm.addOrUpdateToken(username, token);
					}
				} catch (IOException e) {
					log.error(e.getMessage(), e);
					errorMessage = "Connection error";
					return "";
				} catch (JSONException je) {
					log.error(je.getMessage(), je);
					errorMessage = "Parse error";
					return "";
				}
				
			}
			
			return token;
		}
		   
	   @Override
	   protected void onPostExecute( Boolean result ) {
		   if (progressDialog != null && progressDialog.isShowing()) {
			   progressDialog.dismiss();
			   MeterUtil.setOrientationLock(activity, false);
		   }
		   if (result) {
			   log.trace("DetailViewServiceDetail::onPostExecute(" + result + ")");
			   // The parsed data is stored before the RENDER broadcast, so DetailView finds fresh
			   // values when it redraws.
			   MapServiceDataToSP.mapToSharedPreferences(activity, appWidgetId, parser);
			   // Notify DetailView that it can be rendered
				Intent readyToRenderIntent = MeterUtil.createIntentFromActionName(appWidgetId, "au.net.jalrimex.RENDER");
				activity.sendBroadcast(readyToRenderIntent);
				log.debug("Connecting to service, instructing to update");
		   } else {
			   // These comparisons match only the literal strings set in getTokenData. An
			   // IOException during the usage fetch carries its own message and falls through to
			   // the generic alert.
			   if ("Connection error".equals(errorMessage)) {
		           Alert.alert(activity, "Connection Error", "Error connecting to server. Please check your internet connection.");
			   } else if ("Authentication failure".equals(errorMessage)) {
		           Alert.alert(activity, "Login Error", "Invalid Username or Password.");
		        } else if ("Parse error".equals(errorMessage)) {
		           Alert.alert(activity, "Parse Error", "There was an error processing your usage data. Please try again later.");
			   } else {
				   Alert.alert(activity, activity.getText(R.string.error), errorMessage);
		       }
		   }
	   }
	}
}
