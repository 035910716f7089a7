package au.net.jalrimex.util;

import java.util.StringTokenizer;

/**
* Class: StringBreaker
* Description:  Utility class to aid in parsing Strings into multiline rows
*               based on either a specified (maximum) number of characters,
*               or a given number of rows. Tokens are appropriately
*               delimited while walking the displayed characters.
*               
*               This class cannot be instantiated. All functions are static.
*
*/
public class StringBreaker {
	
	private final static double STDDEV_CHECK_PART_FROM_AVERAGE = 0.6;
	private final static int  VARIANCE_STEP = 1;
	private final static int  MAX_VARIANCE = 15;
	
	private StringBreaker () {
	}

	/**
	 * Split a string into multi-line rows with no greater than 
	 * the specified number of characters per line
	 * 
	 * @param string
	 * 			The singleline string to be reorganised.
	 * @param limit
	 * 			The maximum number of characters per line.
	 * @return 
	 */
	public static String breakString(String string, int limit) {
		 StringTokenizer st = new StringTokenizer( string);
	     StringBuffer result = new StringBuffer();
	     
	     int countCurrent = 0;

	     String word = "";
	     
	     // Walk every string token, and determined the 
	     // length of each substring. Add "\n" delimiters
	     // where necessary.
	     while (st.hasMoreTokens()) {
	    	 
	    	 word = st.nextToken();
	    	 
	    	 // The word stays on the current line only if the line then keeps to the limit. A
	    	 // word longer than the limit gets a line of its own.
	    	 if (countCurrent + word.length() <= limit) {
	    		 
	    		 result.append(word);
	    		 countCurrent += word.length();
	    		 
	    	 } else {
	    		 
	    		 // The space after the line's last word becomes the line break, and the word
	    		 // starts the new line.
	    		 if (countCurrent > 0) {
	    			 
	    			 result.setCharAt(result.length() - 1, '\n');
	    		 }
	    		 
	    		 result.append(word);
	    		 countCurrent = word.length();
	    	 }
	    	 if (st.hasMoreTokens()) {
				 result.append(" ");
				 countCurrent += 1;
			 }
	     }
	     
	     return result.toString();
	}

	/**
	 * Wrapper.
	 * 
	 * See breakStringByRow(String string, int rows, double variance)
	 * 
	 * @param string
	 * 			The singleline string to be reorganised.
	 * @param rows
	 * 			The exact number of desired rows.
	 * @return 
	 */
	public static String breakStringByRow(String string, int rows) {
		
		// Error/Bounds checking.
		if (string == null || string.equals(""))
			return string;
		else 
			return breakStringByRow(string, rows, 0);
	}
	
	/**
	 * Reorganise a string into the given number of rows. Over/under-sample
	 * target string length until the rows match the required distribution.
	 * 
	 * This method will change the length by one character at a time.
	 * 
	 * @param string
	 * 			The singleline string to be reorganised.
	 * @param rows
	 * 			The exact number of desired rows.
	 * @param variance
	 * 			Boundary limits on the length, (decreases each retry)[ init = 0]
	 * 
	 * @return
	 */
	public static String breakStringByRow(String string, int rows, double variance) {
		
		StringTokenizer st = new StringTokenizer( string);
		StringBuffer result = new StringBuffer();
		
		/* Determine the average number of characters per row */
		int average = string.length ()/ rows;

		/*
		 * walk (rows()) number of times, keeping count of the current length
		 * of strings. Append 1 token at a time until the average length
		 * is obtained. 
		 */
		
		for (int i=0; i<rows; i++) {
			StringBuffer currentLine = new StringBuffer();
			
			// Each row takes at least one token, so a long word can exceed average + variance on
			// its own.
			String token = st.nextToken();
			currentLine.append(token);
			
			// variance starts at 0 and drops by VARIANCE_STEP on each retry, shrinking the target
			// length.
			while (currentLine.length() <= average + variance
					&& st.hasMoreTokens()) {
				
				currentLine.append(" ");
				currentLine.append(st.nextToken());
			}
			
			result.append(currentLine);
			
			// No Additional Tokens
			if (!st.hasMoreTokens()) {
				break;
			} else {
			
			/* If we have extra tokens, add a new line.
			 * Alternatively, if we are on the last line, stay on
			 * the same line.
			 */
				
				// Trim the current line down to its last character.
				currentLine.delete(0, Math.max(currentLine.length()-1, 0));
	
				if (i+1 < rows) {
					result.append("\n");
				} else {
					result.append(" ");
				}
			}
		}
		
		// Add any (additional) additional tokens to the last string.
		while (st.hasMoreTokens()) {
				String token = st.nextToken();
				result.append(" ");
				result.append(token);
		}
		
		// Test the deviation of the current string to help determine
		// if another iteration is required. Anything more than the 
		// maximum variance will make it overkill.
		String[] lines = result.toString().split("\n");
		
		int deviations[] = new int[lines.length];
		
		for (int i=0; i<lines.length; i++) {
			deviations[i] = Math.abs(lines[i].length() - average);
		}
		
		double stdDev = 0;
		for (int i = 0; i<deviations.length; i++) {
			stdDev += deviations[i]*deviations[i];
		}
		// Sample standard deviation over n - 1 lines. With a single line the divisor is 0, giving
		// NaN or Infinity, so the test below fails and retries run until the variance limit.
		stdDev = Math.sqrt (stdDev/(deviations.length-1));
		
		// Accepted once the deviation is under 0.6 of the average; an average of 10 needs less
		// than 6.
		if (stdDev < STDDEV_CHECK_PART_FROM_AVERAGE*average) {
			return result.toString();
		} else if (Math.abs(variance) > MAX_VARIANCE) {
			return result.toString();
		} else {
			return breakStringByRow(string, rows, variance - VARIANCE_STEP);
		}
		
	}
}
