package com.g2ka.sped.retorno;

/**
 * Stand-in of the host platform (stubs/): helpers of the text returns.
 */
public final class RetornoTextoUtil {

	private RetornoTextoUtil() {
	}

	public static void novaLinha(StringBuilder texto) {
		texto.append('\n');
	}
}
