package com.g2ka.sped.model;

/**
 * Stand-in of the host platform (stubs/): the emitter of a document.
 */
public class Emitente {

	private Integer codigo;
	private Long cnpj;
	private String inscricaoEstadual;
	private Integer codigoMunicipio;
	private final Parametro parametro = new Parametro();

	public Integer getCodigo() {
		return codigo;
	}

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
