/*
 * Whether a callback is wanted as soon as possible or scheduled.
 */
package com.belritec.mobileconnect.types.enums;

public enum InteractionType {
	ASAP, SCHEDULED
}
