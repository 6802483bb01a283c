package com.g2ka.sped.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in of the host platform (stubs/): formats used in the files handed to the ERP.
 */
public final class ERPUtil {

	private ERPUtil() {
	}

	public static String formatDate(Date data) {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(data);
	}
}
