/*
 * String helpers: finding the first six-digit run, checking for blank text, reversing via a stack,
 * and building random alphanumeric strings.
 */
package com.galberex.hp.util;

import java.util.Random;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	
	/**
	 * Returns the first run of six consecutive digits, or null if there is none. A longer run such
	 * as 1234567 yields its first six digits, 123456.
	 */
	public static String extractSixDigits(String bodyText) {
		String pattern = "\\d{6}";
		
		Pattern r = Pattern.compile(pattern);
	    Matcher m = r.matcher(bodyText);
	    if (m.find()) {
	       return m.group();
	    }
	    
	    return null;
	}
	
	/**
	 * trim strips leading and trailing characters up to the space code, so whitespace-only text
	 * counts as blank, as does null.
	 */
	public static boolean isBlank(String value){
        return (value == null) || "".equals(value.trim());
    }
	
	/**
	 * Characters pop off the stack in reverse order, so "abc" becomes "cba". Null input throws.
	 */
	public static String reverse(String str) {
		char[] arr = str.toCharArray();
		Stack stack = new Stack();
		for (int i = 0; i < arr.length; i++) {
			stack.push(arr[i]);
		}
		
		String retStr = "";
		for (int i = 0; i < arr.length; i++) {
			retStr += stack.pop();
		}
		
		return retStr;
	}
	
	/**
	 * Each character is drawn uniformly from the 62 digits and letters. A count of zero or less
	 * yields an empty string.
	 */
	public static String randomAlphanumeric(int count) {
		StringBuffer base = new StringBuffer(
				"0123456789"
				+ "abcdefghijklmnopqrstuvwxyz"
				+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		StringBuffer retStr = new StringBuffer();
		
		Random random = new Random();
		int range = base.length();
		for (int i = 0; i < count; i++) {
			retStr.append(base.charAt(random.nextInt(range)));
		}
		
		return retStr.toString();
	}
}
