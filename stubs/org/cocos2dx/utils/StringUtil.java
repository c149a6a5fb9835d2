package org.cocos2dx.utils;

/**
 * Stand-in for the Cocos2d-x project's string helper.
 */
public class StringUtil {
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
