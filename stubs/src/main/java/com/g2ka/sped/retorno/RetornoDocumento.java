package com.g2ka.sped.retorno;

import com.g2ka.nfse.input.text.EnNFSeDocumentType;
import com.g2ka.nfse.model.NFSe;
import com.g2ka.sped.model.IDocumento;

import org.apache.log4j.Logger;

/**
 * Stand-in of the host platform (stubs/): the base of a document's return. The host creates one
 * for a document and runs it; the subclass builds the return and hands it to the integration.
 */
public abstract class RetornoDocumento implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(RetornoDocumento.class);

	private final IDocumento documento;
	private final EnNFSeDocumentType tipo;
	private final boolean sendEmail;

	public RetornoDocumento(IDocumento documento, EnNFSeDocumentType tipo, boolean sendEmail) {
		this.documento = documento;
		this.tipo = tipo;
		this.sendEmail = sendEmail;
	}

	public IDocumento getDocumento() {
		return documento;
	}

	public String getSerie(IDocumento documento) {
		return documento instanceof NFSe ? ((NFSe) documento).getSerie() : null;
	}

	protected abstract void retornar();

	@Override
	public void run() {
		LOGGER.info("Gerando retorno " + getClass().getSimpleName() + " (" + tipo + ") do documento " + documento.getChave());
		retornar();
		if (sendEmail) {
			LOGGER.warn("Envio de e-mail não disponível nesta plataforma.");
		}
	}
}
