package com.g2ka.sped.model;

/**
 * Stand-in of the host platform (stubs/): the parameters of an emitter.
 */
public class Parametro {

	private Boolean integracaoOffLine = Boolean.FALSE;

	public Boolean isIntegracaoOffLine() {
		return integracaoOffLine;
	}
}
