package au.net.jalrimex.util;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.ResourceBundle;

public class Properties {
    
	private static final Logger log = LoggerFactory.getLogger(Properties.class);
	
	
	private static ResourceBundle resourceBundle;

	static{
	    // Loaded once at class load. If the bundle is missing, getBundle throws and the class
	    // cannot initialise.
	    resourceBundle = ResourceBundle.getBundle("applicationSettings");
	}
	/**
	 * Private constructor
	 */
    private Properties(){
        
    }
    
    /**
     * Method for getting the properties value in String format
     * This uses the ResourceBundle class.
     * 
     * @param key
     * @return String
     */
	public static String getProperties(String key){
		
		String property = "";
		
		try {
			
			property = resourceBundle.getString(key);			
		} catch (Exception e) {			
			log.error(e.getMessage(), e);
		}
		
		return property;
	}

    /**
     * Method for getting the properties value in boolean format
     * This uses the ResourceBundle class.
     * 
     * @param key
     * @return boolean
     */
	public static boolean getPropertiesBoolean(String key){
		
		boolean property = false;
		
		try {
			
			property = Boolean.parseBoolean(resourceBundle.getString(key));			
		} catch (Exception e) {			
			log.error(e.getMessage(), e);
		}
		
		return property;	
	}
}
