package com.g2ka.sped.model;

import com.g2ka.sped.model.status.CancelamentoStatus;
import com.g2ka.sped.monitor.fila.Fila;

/**
 * Stand-in of the host platform (stubs/): the cancellation of a document, with the request sent
 * and the answer received.
 */
public class Cancelamento<T extends IDocumento> {

	private final T documento;
	private String chave;
	private Fila fila;
	private CancelamentoStatus status;
	private String motivo;
	private byte[] xmlEnvioExtendido;
	private byte[] xmlEnvioNeogrid;
	private byte[] xmlRetorno;

	public Cancelamento(T documento) {
		this.documento = documento;
	}

	public T getDocumento() {
		return documento;
	}

	public Emitente getEmitente() {
		return documento.getEmitente();
	}

	public String getChave() {
		return chave;
	}

	public Fila getFila() {
		return fila;
	}

	public CancelamentoStatus getStatus() {
		return status;
	}

	public String getMotivo() {
		return motivo;
	}

	public byte[] getXmlEnvioExtendido() {
		return xmlEnvioExtendido;
	}

	public byte[] getXmlEnvioNeogrid() {
		return xmlEnvioNeogrid;
	}

	public byte[] getXmlRetorno() {
		return xmlRetorno;
	}
}
