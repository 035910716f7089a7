/*
 * Kinds of public call information, such as callback outcomes and the phone number.
 */
package com.belritec.mobileconnect.types.enums;

public enum PublicCallInfoType {
	CALLBACK_FAILED, CALLBACK_CANCELLED, PHONE_NUMBER, PROJECTED_AGENT_ANSWER_TIME, SCRIPTNUMBER, VOXFILE, ACDCALLID, CALLBACK_SUCCESSFUL
}
