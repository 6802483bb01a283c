package com.g2ka.nfse.model;

import com.g2ka.commons.xml.XMLUtils;
import com.g2ka.sped.model.Emitente;
import com.g2ka.sped.model.IDocumento;
import com.g2ka.sped.model.status.DocumentoStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Stand-in of the host platform (stubs/): an NFSe with the RPS that generated it.
 */
public class NFSe implements IDocumento {

	private String chave;
	private Long numeroDocumento;
	private String serie;
	private Long numeroNFSe;
	private String chaveNFSe;
	private Emitente emitente;
	private DocumentoStatus status;
	private String statusSefaz;
	private String motivo;
	private Integer ambiente;
	private Date dataEmissao;
	private String protocoloEnvio;
	private Date dataRecebimento;
	private String protocoloRecebimento;
	private String urlImp;
	private byte[] xmlDadosNFSe;
	private byte[] dadosExtendidos;
	private byte[] dadosNeogridOriginais;
	private byte[] dadosRetorno;

	public String getChave() {
		return chave;
	}

	public Long getNumeroDocumento() {
		return numeroDocumento;
	}

	public String getSerie() {
		return serie;
	}

	public Long getNumeroNFSe() {
		return numeroNFSe;
	}

	public String getChaveNFSe() {
		return chaveNFSe;
	}

	public Emitente getEmitente() {
		return emitente;
	}

	public DocumentoStatus getStatus() {
		return status;
	}

	public String getStatusSefaz() {
		return statusSefaz;
	}

	public String getMotivo() {
		return motivo;
	}

	public Integer getAmbiente() {
		return ambiente;
	}

	public Date getDataEmissao() {
		return dataEmissao;
	}

	public String getProtocoloEnvio() {
		return protocoloEnvio;
	}

	public Date getDataRecebimento() {
		return dataRecebimento;
	}

	public String getProtocoloRecebimento() {
		return protocoloRecebimento;
	}

	public String getUrlImp() {
		return urlImp;
	}

	public byte[] getXmlDadosNFSe() {
		return xmlDadosNFSe;
	}

	public byte[] getDadosExtendidos() {
		return dadosExtendidos;
	}

	/** The extended data parsed, or null when the document has none. */
	public Document getDocumentoExtendido() throws SAXException, IOException {
		if (dadosExtendidos == null || dadosExtendidos.length == 0) {
			return null;
		}
		return XMLUtils.parse(new ByteArrayInputStream(dadosExtendidos));
	}

	public byte[] getDadosNeogridOriginais() {
		return dadosNeogridOriginais;
	}

	public byte[] getDadosRetorno() {
		return dadosRetorno;
	}
}
