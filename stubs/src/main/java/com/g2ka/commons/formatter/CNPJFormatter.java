package com.g2ka.commons.formatter;

/**
 * Stand-in of the host platform (stubs/): the CNPJ as its 14 digits.
 */
public final class CNPJFormatter {

	private CNPJFormatter() {
	}

	public static String formatCNPJ(Long cnpj) {
		return cnpj == null ? null : String.format("%014d", cnpj);
	}
}
