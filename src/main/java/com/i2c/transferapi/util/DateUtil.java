package com.i2c.transferapi.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	
	/**
	 * Today in the database's default date form, MM/dd/yyyy.
	 */
	public	static	String	getCurrentDate()
	{
		// A formatter is made per call because SimpleDateFormat is not thread-safe; today follows
		// the JVM's default time zone.
		return new SimpleDateFormat("MM/dd/yyyy").format(new Date());
	}
}
