/*
 * Why an outbound attempt failed, such as busy, no answer or a fax tone.
 */
package com.belritec.mobileconnect.types.enums;

public enum InteractionOutboundAttemptFailedReason {
	None, Busy, NoAnswer, Abandon, InvalidResponseForceDisconnected, NoResponse, NoIvrResponse, NoResponseFromDial, NoRingBack, FaxTone, AnsweringMachine, Other;
}
