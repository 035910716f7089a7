/*
 * Who cancelled an interaction, with None, InvalidCancelledBy and Other as fallback values.
 */
package com.belritec.mobileconnect.types.enums;

public enum InteractionCancelledBy {
	None, InvalidCancelledBy, Caller, Administrator, CBDC, Other;
}
