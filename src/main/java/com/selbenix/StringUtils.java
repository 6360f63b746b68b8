package com.selbenix;

public class StringUtils {

	/**
	 * True only when every value is neither null nor empty.
	 */
	public static boolean areNotEmpty(String... values) {
		for (String value : values) {
			if (value == null || value.isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
