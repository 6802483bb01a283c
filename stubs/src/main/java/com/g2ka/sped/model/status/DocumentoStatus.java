package com.g2ka.sped.model.status;

/**
 * Stand-in of the host platform (stubs/): the states of a document, each with its code.
 */
public enum DocumentoStatus {
	RECEBIDA(1),
	EM_LOTE(2),
	AUTORIZADA(3),
	REJEITADA(4),
	CANCELADO(5),
	ERRO_GERACAO(6),
	RECEBIDA_OFF_LINE(7),
	AUTORIZADA_OFF_LINE(8),
	CANCELADO_OFFLINE(9);

	private final int code;

	DocumentoStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
