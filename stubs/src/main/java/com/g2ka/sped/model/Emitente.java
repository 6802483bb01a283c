package com.g2ka.sped.model;

/**
 * Stand-in of the host platform (stubs/): the emitter of a document.
 */
public class Emitente {

	private Long cnpj;
	private String inscricaoEstadual;
	private Integer codigoMunicipio;
	private final Parametro parametro = new Parametro();

	public Long getCnpj() {
		return cnpj;
	}

	public String getInscricaoEstadual() {
		return inscricaoEstadual;
	}

	public Integer getCodigoMunicipio() {
		return codigoMunicipio;
	}

	public Parametro getParametro() {
		return parametro;
	}
}
