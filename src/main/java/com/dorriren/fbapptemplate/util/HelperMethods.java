package com.dorriren.fbapptemplate.util;

import java.util.Date;

public class HelperMethods {

	/**
	 * Whole seconds from the given date until now.
	 */
	public static long getSecondsElapsed(Date date) {
		return (new Date().getTime() - date.getTime()) / 1000;
	}
}
