package com.quarirex.vbaby.utils;

/**
 * 输入校验
 */
public class ValidationUtils {

	/**
	 * An 11-digit mainland mobile number: 1, then 3 to 9, then 9 digits, e.g. 13812345678.
	 */
	public static boolean isMobileNO(String mobile) {
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}
}
