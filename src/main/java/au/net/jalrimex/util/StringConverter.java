/*
 * Static helpers that format a count of cents as a dollar string and a byte count as megabytes
 * with one decimal place.
 */
package au.net.jalrimex.util;

import au.net.jalrimex.MeterConstants;

public class StringConverter {
	
	private StringConverter() {}
	
	public static String centsToDollars (long cents) {
		StringBuffer result = new StringBuffer("$");
		
		long dollars = cents/100;
		long tCents = cents%100;
		StringBuffer bCents = new StringBuffer();
		
		// The cents remainder is padded to two digits: 1205 gives 12 dollars and 5 cents, so the
		// result is "$12.05".
		if (tCents < 10) {
			bCents.append("0");
		}
		
		bCents.append(tCents);
		
		result.append(dollars);
		result.append(".");
		result.append(bCents);
		
		return result.toString();
	}
	
	public static String bytesToMBs (long bytes) {
		StringBuffer result = new StringBuffer();
		
		// A byte count of 3¼ megabytes gives 3 whole megabytes and 2 tenths, so the result is
		// "3.2MB".
		long MB = bytes/MeterConstants.MEGABYTE;
		// The digit after the point is the remainder's tenths of a megabyte, rounded down.
		long tenths = (bytes%MeterConstants.MEGABYTE)*10/MeterConstants.MEGABYTE;
		
		result.append(MB);
		result.append(".");
		result.append(tenths);
		result.append("MB");
		
		return result.toString();
	}

}
