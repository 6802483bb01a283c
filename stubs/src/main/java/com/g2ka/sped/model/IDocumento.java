package com.g2ka.sped.model;

import com.g2ka.sped.model.status.DocumentoStatus;

import java.util.Date;

/**
 * Stand-in of the host platform (stubs/): the fiscal document as the return classes read it,
 * with only the getters they call.
 */
public interface IDocumento {

	String getChave();

	Emitente getEmitente();

	DocumentoStatus getStatus();

	String getStatusSefaz();

	String getMotivo();

	Integer getAmbiente();

	Date getDataEmissao();

	String getProtocoloEnvio();

	Date getDataRecebimento();

	String getProtocoloRecebimento();

	String getUrlImp();

	byte[] getDadosExtendidos();

	byte[] getDadosNeogridOriginais();

	byte[] getDadosRetorno();
}
