package com.g2ka.commons.formatter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in of the host platform (stubs/): date and time as yyyy-MM-dd'T'HH:mm:ss.
 */
public final class DateTimeFormatter {

	private DateTimeFormatter() {
	}

	public static String formatDateTime(Date data) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(data);
	}
}
