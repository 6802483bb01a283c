package com.g2ka.sped.util;

import java.util.Arrays;

/**
 * Stand-in of the host platform (stubs/): XML helpers of the stored documents.
 */
public final class XMLUtil {

	private static final byte[] BOM_UTF8 = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	private XMLUtil() {
	}

	/** The stored XML bytes made ready to parse: without a byte order mark or leading white space. */
	public static byte[] documentNormalizer(byte[] xml) {
		int inicio = 0;
		if (xml.length >= BOM_UTF8.length && Arrays.equals(Arrays.copyOf(xml, BOM_UTF8.length), BOM_UTF8)) {
			inicio = BOM_UTF8.length;
		}
		while (inicio < xml.length && Character.isWhitespace(xml[inicio])) {
			inicio++;
		}
		return Arrays.copyOfRange(xml, inicio, xml.length);
	}
}
