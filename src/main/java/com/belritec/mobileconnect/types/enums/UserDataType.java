/*
 * Types a user data value can have, with String the only one.
 */
package com.belritec.mobileconnect.types.enums;

public enum UserDataType {
	String
}
