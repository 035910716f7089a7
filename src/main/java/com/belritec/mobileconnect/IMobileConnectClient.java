/*
 * Declares the operations of a callback client: querying appointment times and wait estimates,
 * requesting, rescheduling, modifying and cancelling calls by ID, reading cached and current
 * interactions, and configuration getters and setters. VHTManager looks a client up by name, sets
 * its client ID, status interval and status mode, and only then calls updateStatus.
 */
package com.belritec.mobileconnect;

import com.belritec.mobileconnect.types.entities.Interaction;
import com.belritec.mobileconnect.types.enums.MobileConnectUpdateStatusMode;
import com.belritec.mobileconnect.types.exceptions.MobileConnectException;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IMobileConnectClient {
	
	public List<Date> appointmentTimesForDate(Date appointmentDate) throws MobileConnectException;
			
	public void associateInteractionWithExternalTrackingID(String callID, String trackingID)
            throws MobileConnectException;
	
	/**
	 * Writes into two buffers supplied by the caller, one text for people and one for machine use,
	 * instead of returning a value; the overload below takes the wait value as an int argument.
	 */
	public void bracketEWTIntoStringBuffers(StringBuffer ewtForHumans, StringBuffer ewtForMachines)
            throws MobileConnectException;
	
	public void bracketEWTIntoStringBuffers(int callbackEWT, StringBuffer ewtForHumans, StringBuffer ewtForMachines)
            throws MobileConnectException;
	
	public void cancelCallWithID(String callID)
            throws MobileConnectException;		
	
	public List<Interaction> currentInteractions() throws MobileConnectException;
	
	public String estimatedCallbackTimeForInteraction(Interaction interaction) 
			throws MobileConnectException;
	
	public List<Interaction> getCachedCallbacks();
	
	public int getCallbackEWT();
		
	public String getClientID();	
	
	public String getEndpoint();
	
	public MobileConnectWebservice getMobileConnectWebservice();
	
	public String getName();
	
	public String getSegment();
	
	public String getTenant();
	
	/**
	 * VHTManager passes 600 through the matching setter, marked in its comment as seconds.
	 */
	public int getUpdateStatusInterval();
	
	public MobileConnectUpdateStatusMode getUpdateStatusMode();
	
	public Map<String, String> getUserData();
	
	public String getVersion() throws MobileConnectException;
	
	public Interaction interactionDataWithID(String callID) 
			throws MobileConnectException;
	
	public Interaction interactionWithID(String callID)
            throws MobileConnectException;	
	
	public boolean isASAPCallbackEnabled() throws MobileConnectException;
	
	public boolean isRescheduleCallbackEnabled() throws MobileConnectException;
	
	public boolean isScheduledCallbackEnabled() throws MobileConnectException;
	
	public boolean isValidContact(String contact) throws MobileConnectException;
	
	public void modifyCallPhoneNumber(String callID, String newCallbackPhoneNumber)
            throws MobileConnectException;
	
	/**
	 * Takes a Map of String to Object, while requestCallWithPhoneNumber takes a Map of String to
	 * String, so a modification can carry values that are not strings.
	 */
	public void modifyCallUserData(String callID, Map<String, Object> newCallbackUserData)
            throws MobileConnectException;

	public Interaction requestCallWithPhoneNumber(String phone, Map<String, String> callbackUserData,
                                                  Date callbackTime)
            throws MobileConnectException;
	
	public Interaction rescheduleCallWithID(String callID, Date newCallbackTime)
            throws MobileConnectException;
	
	public String server();
	
	public void setClientID(String clientID);
	
	public void setUpdateStatusInterval(int updateStatusInterval);
	
	public void setUpdateStatusMode(MobileConnectUpdateStatusMode updateStatusMode);
	
	public void updateStatus() throws MobileConnectException;
	
}
