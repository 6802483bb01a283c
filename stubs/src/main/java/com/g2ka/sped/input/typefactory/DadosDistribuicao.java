package com.g2ka.sped.input.typefactory;

/**
 * Stand-in of the host platform (stubs/): data handed out by the platform, with their kind.
 */
public class DadosDistribuicao {

	private TipoDadoDistribuicao tipo;
	private byte[] data;

	public TipoDadoDistribuicao getTipo() {
		return tipo;
	}

	public byte[] getData() {
		return data;
	}
}
