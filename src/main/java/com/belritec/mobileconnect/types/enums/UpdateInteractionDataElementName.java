/*
 * Interaction data elements an update can target: tracking ID, phone number or appointment time.
 */
package com.belritec.mobileconnect.types.enums;

public enum UpdateInteractionDataElementName {
	ExternalTrackingId, PhoneNumber, AppointmentTime
}
