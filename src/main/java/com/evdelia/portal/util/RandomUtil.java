/*
 * Wraps RandomStringUtils to make random strings of the given length, either letters and digits or
 * digits only.
 */
package com.evdelia.portal.util;

import org.apache.commons.lang3.RandomStringUtils;

public class RandomUtil {
	/**
	 * @param num 位数
	 */
	public static String generateString(int num) {
		return RandomStringUtils.random(num, true, true);
	}

	/**
	 * @param num 位数
	 */
	public static String generateNumeric(int num) {
		return RandomStringUtils.randomNumeric(num);
	}
}
