/*
 * Defines a base for a remote service transport in which each abstract method takes one options
 * object describing a request and returns a typed response, throwing MobileConnectException on
 * failure, with subclasses supplying the actual calls. The base holds only connection state: the
 * server URL and tenant fixed at construction, plus a client ID and two keystores with their
 * passphrases set later through setters. The fields have package access, so subclasses in this
 * package read them directly; only the client ID has a getter.
 */
package com.belritec.mobileconnect;

import com.belritec.mobileconnect.types.exceptions.MobileConnectException;
import com.belritec.mobileconnect.types.options.AddInteractionOptions;
import com.belritec.mobileconnect.types.options.AssociateInteractionWithExternalTrackingIDOptions;
import com.belritec.mobileconnect.types.options.CreateInteractionOptions;
import com.belritec.mobileconnect.types.options.FindInteractionOptions;
import com.belritec.mobileconnect.types.options.GetInteractionDataOptions;
import com.belritec.mobileconnect.types.options.GetNextAvailableAppointmentTimesOptions;
import com.belritec.mobileconnect.types.options.GetSegmentStateOptions;
import com.belritec.mobileconnect.types.options.GetSegmentVariablesOptions;
import com.belritec.mobileconnect.types.options.GetSystemVariablesOptions;
import com.belritec.mobileconnect.types.options.InteractionCancelledOptions;
import com.belritec.mobileconnect.types.options.InteractionDequeuedOptions;
import com.belritec.mobileconnect.types.options.InteractionDisconnectedByApplicationOptions;
import com.belritec.mobileconnect.types.options.InteractionDisconnectedByCallerOptions;
import com.belritec.mobileconnect.types.options.InteractionOutboundAttemptFailedOptions;
import com.belritec.mobileconnect.types.options.InteractionOutboundConnectedOptions;
import com.belritec.mobileconnect.types.options.InteractionQueuedOptions;
import com.belritec.mobileconnect.types.options.InteractionRequestContactOptions;
import com.belritec.mobileconnect.types.options.InteractionSendToQueueOptions;
import com.belritec.mobileconnect.types.options.ModifyInteractionOptions;
import com.belritec.mobileconnect.types.options.RemoveInteractionOptions;
import com.belritec.mobileconnect.types.options.UpdateInteractionDataOptions;
import com.belritec.mobileconnect.types.options.UpdateUserDataOptions;
import com.belritec.mobileconnect.types.options.ValidateContactOptions;
import com.belritec.mobileconnect.types.responses.AppointmentTimeResponse;
import com.belritec.mobileconnect.types.responses.InteractionResponse;
import com.belritec.mobileconnect.types.responses.SegmentResponse;
import com.belritec.mobileconnect.types.responses.SimpleInteractionResponse;
import com.belritec.mobileconnect.types.responses.SimpleResponse;
import com.belritec.mobileconnect.types.responses.SimpleVariablesResponse;
import com.belritec.mobileconnect.types.responses.StatusResponse;
import com.belritec.mobileconnect.types.responses.TenantResponse;
import com.belritec.mobileconnect.types.responses.VersionResponse;

public abstract class MobileConnectWebservice {
		
	/**
	 * Null until setClientID is called; the constructor does not set it.
	 */
	String clientID;
	/**
	 * Raw keystore bytes for the trusted roots and, below, for the client certificate, each paired
	 * with a passphrase; all four stay null unless their setters run.
	 */
	byte[] trustedRootKeystore;
	String trustedRootPassphrase;
	byte[] clientCertificateKeystore;
	String clientCertificatePassphrase;

	String serverURL;
	String tenant;
	
	/**
	 * Stores the URL and tenant as given without checking them, so null values are kept.
	 */
	public MobileConnectWebservice(String url, String tenantText) {
		super();
		serverURL = url;
		tenant = tenantText;
	}
	
	/**
	 * Operations fall into two groups: request calls such as create, add, find, modify and remove
	 * that act on an interaction, and calls named interaction followed by an event that report
	 * lifecycle events and mostly return SimpleResponse.
	 */
	public abstract SimpleInteractionResponse createInteraction(CreateInteractionOptions requestOptions) throws MobileConnectException;
	
	public abstract StatusResponse associateInteractionWithExternalTrackingID(AssociateInteractionWithExternalTrackingIDOptions requestOptions) throws MobileConnectException;
	
	public abstract InteractionResponse addInteraction(AddInteractionOptions requestOptions) throws MobileConnectException;
	
	/**
	 * Returns AppointmentTimeResponse, the only operation with that response type.
	 */
	public abstract AppointmentTimeResponse getNextAvailableAppointmentTimes(GetNextAvailableAppointmentTimesOptions requestOptions) throws MobileConnectException;
	
	/**
	 * getSegments, getStatus and getVersion take no options object and rely only on the fields set
	 * up front.
	 */
	public abstract SegmentResponse getSegments() throws MobileConnectException;
	
	public abstract TenantResponse getStatus() throws MobileConnectException;
	
	public abstract SimpleResponse updateInteractionData(UpdateInteractionDataOptions requestOptions) throws MobileConnectException;
	
	public abstract SimpleResponse updateUserData(UpdateUserDataOptions requestOptions) throws MobileConnectException;
	
	/**
	 * Several reads share result types: getInteractionData and findInteraction return
	 * InteractionResponse like addInteraction, and the two segment reads return SegmentResponse
	 * like getSegments.
	 */
	public abstract InteractionResponse getInteractionData(GetInteractionDataOptions requestOptions) throws MobileConnectException;
	
	public abstract SegmentResponse getSegmentState(GetSegmentStateOptions requestOptions) throws MobileConnectException;
	
	public abstract SegmentResponse getSegmentVariables(GetSegmentVariablesOptions requestOptions) throws MobileConnectException;
	
	
	/**
	 * Returns SimpleVariablesResponse, a different type from the segment variable read above.
	 */
	public abstract SimpleVariablesResponse getSystemVariables(GetSystemVariablesOptions requestOptions) throws MobileConnectException;
	
	public abstract InteractionResponse findInteraction(FindInteractionOptions requestOptions) throws MobileConnectException;
	
	public abstract StatusResponse modifyInteraction(ModifyInteractionOptions requestOptions) throws MobileConnectException;
	
	public abstract VersionResponse getVersion() throws MobileConnectException;
	
	public abstract SimpleResponse interactionCancelled(InteractionCancelledOptions requestOptions) throws MobileConnectException;
	
	public abstract SimpleResponse interactionDequeued(InteractionDequeuedOptions requestOptions) throws MobileConnectException;
	
	public abstract SimpleResponse interactionDisconnectedByApplication(InteractionDisconnectedByApplicationOptions requestOptions) throws MobileConnectException;
	
	public abstract SimpleResponse interactionDisconnectedByCaller(InteractionDisconnectedByCallerOptions requestOptions) throws MobileConnectException;
	
	public abstract SimpleResponse interactionOutboundAttemptFailed(InteractionOutboundAttemptFailedOptions requestOptions) throws MobileConnectException;
	
	public abstract SimpleResponse interactionOutboundConnected(InteractionOutboundConnectedOptions requestOptions) throws MobileConnectException;
	
	/**
	 * Unlike the other event notifications, a queued event returns a SimpleInteractionResponse.
	 */
	public abstract SimpleInteractionResponse interactionQueued(InteractionQueuedOptions requestOptions) throws MobileConnectException;
	
	public abstract SimpleResponse interactionRequestContact(InteractionRequestContactOptions requestOptions) throws MobileConnectException;
	
	public abstract SimpleResponse interactionSendToQueue(InteractionSendToQueueOptions requestOptions) throws MobileConnectException;
	
	public abstract StatusResponse removeInteraction(RemoveInteractionOptions requestOptions) throws MobileConnectException;
	
	/**
	 * Returns StatusResponse, the same type used by associate, modify and remove.
	 */
	public abstract StatusResponse validateContact(ValidateContactOptions requestOptions) throws MobileConnectException;
	
	/**
	 * Returns whatever setClientID stored last, or null before that.
	 */
	public String getClientID() {
		return clientID;
	}
	
	public void setClientID(String aClientID) {
		this.clientID = aClientID;
	}
	
	/**
	 * Stores the caller's array reference itself, so later changes to that array are visible here;
	 * the client certificate keystore setter does the same.
	 */
	public void setTrustedRootKeystore(byte[] trustedRootKeystore) {
		this.trustedRootKeystore = trustedRootKeystore;
	}
	
	public void setTrustedRootPassphrase(String trustedRootPassphrase) {
		this.trustedRootPassphrase = trustedRootPassphrase;
	}
	
	public void setClientCertificateKeystore(byte[] clientCertificateKeystore) {
		this.clientCertificateKeystore = clientCertificateKeystore;
	}
	
	public void setClientCertificatePassphrase(String clientCertificatePassphrase) {
		this.clientCertificatePassphrase = clientCertificatePassphrase;
	}
	
}
