package au.net.jalrimex.vht;

import android.content.Context;

import au.net.jalrimex.MeterUtil;
import au.net.jalrimex.R;
import au.net.jalrimex.util.Alert;
import au.net.jalrimex.util.Properties;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.belritec.mobileconnect.IMobileConnectClient;
import com.belritec.mobileconnect.MobileConnectClient;
import com.belritec.mobileconnect.configurations.MobileConnectClientForAndroid;
import com.belritec.mobileconnect.types.enums.MobileConnectUpdateStatusMode;
import com.belritec.mobileconnect.types.exceptions.MobileConnectException;

import java.io.InputStream;

/**
 * Holds the one shared MobileConnect client setup for the app. It is built only through
 * getInstance.
 */
public class VHTManager {
	
	private static final Logger log = LoggerFactory.getLogger(VHTManager.class);
	
	private static VHTManager sharedInstance = null;	
	public boolean isConnected = false;
	
	public MobileConnectClient belriTecClient = null;
	
	protected Context mContext = null;
	private static String supportClientName;
	
	/**
	 * The client name must be read before reloadConfigurationAndConfigureClient runs, because
	 * getClient looks the client up by that name. A missing "vhtClient" property stops
	 * construction with a MobileConnectException.
	 */
	private VHTManager(Context context) throws MobileConnectException 
	{		
		super();
		mContext = context;
		
		MobileConnectClientForAndroid.configure(context);
		
		supportClientName = Properties.getProperties("vhtClient");
		if(supportClientName == null) {
			throw new MobileConnectException("Failed reading client name from configuration.");
		}
		
		reloadConfigurationAndConfigureClient();
		
		log.debug("Created instance of VHTManager.");
	}
	
	
	/**
	 * The context is used only on the first call. Later calls return the existing instance
	 * whatever context they pass. If construction throws, nothing is stored, so the next call
	 * tries again.
	 */
	public static VHTManager getInstance(Context context) throws MobileConnectException
	{
		if(sharedInstance == null)
		{
			sharedInstance = new VHTManager(context);
		}
		return sharedInstance;
	}

		
	public static IMobileConnectClient getClient()
	{
		// supportClientName is static and is set only in the constructor, so this lookup depends
		// on an instance having been built.
		return MobileConnectClient.clientForName(supportClientName);
	}
			
	// Resets and reloads the client configuration, then configures the client if the device is online.
	protected void reloadConfigurationAndConfigureClient() 
					throws MobileConnectException
    {
		log.debug("VHTManager::reloadConfigurationAndConfigureClient()");
		
		// Clearing first makes the vhtconfig resource replace, rather than add to, any
		// configuration loaded earlier.
		MobileConnectClient.resetConfig();
		
		// Open the configured stream
		InputStream configInputStream = 
				mContext.getResources().openRawResource(R.raw.vhtconfig);
		MobileConnectClient.loadConfigFromInputStream(configInputStream);
		
	    // When offline, belriTecClient is not assigned and isConnected is not set here. The
	    // user gets an alert instead.
	    if (MeterUtil.isOnline(mContext))  {	    
	    	// Get the client for the configured name
	    	belriTecClient = (MobileConnectClient) getClient();
	    		    	
	    	// Configure the client for mobile
	    	belriTecClient.setClientID("AndroidApp");
	    	
	    	// Set the status update interval (in seconds)
	    	belriTecClient.setUpdateStatusInterval(600);
	    	
	    	// Set the update status mode to automatic
	    	belriTecClient.setUpdateStatusMode(MobileConnectUpdateStatusMode.Automatic);
	    	
	    	// Update the status explicitly
	    	belriTecClient.updateStatus();
	    	
	    	// Reached only after updateStatus returns. If it throws, isConnected is left as it was
	    	// and the exception goes to the caller.
	    	isConnected = true;
	    	
			log.debug("belriTecClient connected");
	    }
	    else {
	    	
	    	log.error("Error initializing belriTecClient - device is offline.");
	    	
	    	// Notify the user
			Alert.alert(mContext, 
					mContext.getString(R.string.vht_error_message_generic_title), 
					mContext.getString(R.string.vht_error_message_offline));
	    }
	}
	
	public boolean isConnected() {
		return isConnected;
	}
}
