/*
 * Caller-side disconnect reasons, including CBDC choices to keep or cancel pending callbacks.
 */
package com.belritec.mobileconnect.types.enums;

public enum InteractionDisconnectedByCallerReason {
	Abandon, CBDCDisconnectAndKeepPendingCallback, CBDCDisconnectAndCancelPendingCallback, CBDCMaxInvalidResponse, Other
}
