/*
 * Which interaction field a modify request changes, with AppointmentTime as the only choice
 * besides None.
 */
package com.belritec.mobileconnect.types.enums;

public enum ModifyInteractionType {
	None, AppointmentTime
}
