package com.ai.ipu.basic.string;

/**
 * Stand-in for the IPU basic library's string helper, which no registry serves: only the member
 * this project calls.
 */
public class StringUtil {

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
