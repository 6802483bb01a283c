/*
 * Builds the plain-text return for an issued NFSe as NAME|value lines and hands it to the
 * integration factory as a text file. retornar reads each value from the document held by the
 * RetornoDocumento base, casting it to NFSe for the RPS and NFSe numbers, the keys and the stored
 * XML. The three amount lines at the end hold brace placeholders. When the NFSe has stored XML,
 * EmailProcessNFSeImpl.processContent runs over the finished text with that XML and the issuer;
 * otherwise the placeholders are sent exactly as written.
 */
package br.com.evbenix.layout.unico.retorno;

import com.g2ka.nfse.email.EmailProcessNFSeImpl;
import com.g2ka.nfse.input.text.EnNFSeDocumentType;
import com.g2ka.nfse.model.NFSe;
import com.g2ka.sped.integration.IntegrationFactory;
import com.g2ka.sped.model.IDocumento;
import com.g2ka.sped.retorno.RetornoDocumento;
import com.g2ka.sped.retorno.RetornoTextoUtil;
import com.g2ka.sped.util.ERPUtil;
import com.g2ka.sped.util.StringUtil;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class RetornoDocumentoLayoutUnicoTextoNFSe extends RetornoDocumento {
	private static Logger log = Logger.getLogger(RetornoDocumentoLayoutUnicoTextoNFSe.class);
	
	/**
	 * Always passes the ALL document type to the base and forwards sendEmail unchanged.
	 */
	public RetornoDocumentoLayoutUnicoTextoNFSe(IDocumento documento, boolean sendEmail) {
		super(documento, EnNFSeDocumentType.ALL, sendEmail);
	}
	
	@Override
	protected void retornar() {
		// Each field is appended as NAME| plus its value, then a line break from
		// RetornoTextoUtil.novaLinha. A null value leaves the name with nothing after the pipe,
		// e.g. "NUMERONFSE|" while the NFSe number is still null.
		StringBuilder fileContents = new StringBuilder();
		
		IDocumento documento = this.getDocumento();
		
		fileContents.append("NUMERORPS|");
		// The cast requires the document to be an NFSe; any other IDocumento fails here with
		// ClassCastException.
		fileContents.append(((NFSe)documento).getNumeroDocumento());
		RetornoTextoUtil.novaLinha(fileContents);
		
		fileContents.append("SERIERPS|");
		fileContents.append(this.getSerie(documento));
		RetornoTextoUtil.novaLinha(fileContents);
		
		fileContents.append("CHAVERPS|");
		fileContents.append(documento.getChave());
		RetornoTextoUtil.novaLinha(fileContents);
		
		fileContents.append("NUMERONFSE|");
		if (((NFSe)documento).getNumeroNFSe() != null)
			fileContents.append(((NFSe)documento).getNumeroNFSe());
		RetornoTextoUtil.novaLinha(fileContents);
		
		fileContents.append("CHAVENFSE|");
		if (((NFSe)documento).getChaveNFSe() != null)
			fileContents.append(((NFSe)documento).getChaveNFSe());
		RetornoTextoUtil.novaLinha(fileContents);
		
		fileContents.append("CNPJ|");
		if(documento.getEmitente() != null) {
			// The CNPJ text is left-padded with zeros to 14 characters: a 12-character value takes
			// substring(0, 2), two zeros, and a 14-character value takes substring(0, 0), none.
			String cnpj = documento.getEmitente().getCnpj().toString();

			//Normaliza o cnpj para 14 posições
			cnpj = "00000000000".substring(0, 14 - cnpj.length()) + cnpj;

			fileContents.append(cnpj);
		}
		RetornoTextoUtil.novaLinha(fileContents);
		
		fileContents.append("INSCRICAOMUNICIPAL|");
		// INSCRICAOMUNICIPAL is filled from the issuer's getInscricaoEstadual value.
		if (documento.getEmitente() != null)
			fileContents.append(documento.getEmitente().getInscricaoEstadual());
		RetornoTextoUtil.novaLinha(fileContents);
		
		fileContents.append("CODIGOMUNICIPIOIBGE|");
		if (documento.getEmitente() != null && documento.getEmitente().getCodigoMunicipio() != null)
			fileContents.append(documento.getEmitente().getCodigoMunicipio());
		RetornoTextoUtil.novaLinha(fileContents);
		
		fileContents.append("CODIGOSTATUSPREFEITURA|");
		if (documento.getStatusSefaz() != null)
			fileContents.append(documento.getStatusSefaz());
		RetornoTextoUtil.novaLinha(fileContents);
		
		fileContents.append("CODIGOSTATUS|");
		if (documento.getStatus() != null)
			fileContents.append(documento.getStatus().getCode());
		RetornoTextoUtil.novaLinha(fileContents);
	
		fileContents.append("DESCRICAOSTATUS|");
		if (documento.getStatus() != null)
			fileContents.append(documento.getStatus().name());
		RetornoTextoUtil.novaLinha(fileContents);
	
		fileContents.append("MOTIVO|");
		if (documento.getMotivo() != null)
			fileContents.append(documento.getMotivo());
		RetornoTextoUtil.novaLinha(fileContents);
		
		fileContents.append("TIPOAMBIENTE|");
		if (documento.getAmbiente() != null)
			fileContents.append(documento.getAmbiente().toString());
		RetornoTextoUtil.novaLinha(fileContents);
	
		fileContents.append("AMBIENTE|");
		// A stored ambiente of 1 is written as PRODUÇÃO and any other non-null value as
		// HOMOLOGAÇÃO. TIPOAMBIENTE keeps the raw number and AMBIENTE carries the label.
		if (documento.getAmbiente() != null)
			fileContents.append((documento.getAmbiente() == 1) ? "PRODUÇÃO" : "HOMOLOGAÇÃO");
		RetornoTextoUtil.novaLinha(fileContents);
	
		fileContents.append("DATAHORAENVIO|");
		if (documento.getDataEmissao() != null)
			fileContents.append(ERPUtil.formatDate(documento.getDataEmissao()));
		RetornoTextoUtil.novaLinha(fileContents);
	
		fileContents.append("PROTOCOLOENVIO|");
		if (documento.getProtocoloEnvio() != null)
			fileContents.append(documento.getProtocoloEnvio());
		RetornoTextoUtil.novaLinha(fileContents);
	
		fileContents.append("DATAHORARECEBIMENTO|");
		if (documento.getDataRecebimento() != null)
			fileContents.append(ERPUtil.formatDate(documento.getDataRecebimento()));
		RetornoTextoUtil.novaLinha(fileContents);
	
		fileContents.append("PROTOCOLORECEBIMENTO|");
		if (documento.getProtocoloRecebimento() != null)
			fileContents.append(documento.getProtocoloRecebimento());
		RetornoTextoUtil.novaLinha(fileContents);
	
		// Both cancellation fields are always written with no value in this return.
		fileContents.append("DATAHORACANCELAMENTO|");
		RetornoTextoUtil.novaLinha(fileContents);
	
		fileContents.append("PROTOCOLOCANCELAMENTO|");
		RetornoTextoUtil.novaLinha(fileContents);
	
		// The three amounts are not read from the document but written as brace placeholders for
		// the processContent step below; if that step does not run, they reach the output
		// literally.
		fileContents.append("VALORNFSE|{VALOR_TOTAL_SERVICOS}");
		RetornoTextoUtil.novaLinha(fileContents);
	
		fileContents.append("VALORDEDUCOES|{VALOR_DEDUCOES}");
		RetornoTextoUtil.novaLinha(fileContents);
	
		// The last field gets no line break, so the text ends right after the VALORISS value.
		fileContents.append("VALORISS|{VALOR_ISS}");
	
		// texto starts as the raw text, so a missing XML or a TransformerException still sends a
		// return, only with the placeholders unresolved.
		String texto = fileContents.toString();
		
        try {
			byte[] xml = ((NFSe) documento).getXmlDadosNFSe();
	        if (xml != null && xml.length > 0) {
				// The stored bytes are decoded with the platform default charset before being
				// parsed into a DOM document.
				Document doc = StringUtil.StringToXmlDocument(new String(xml));
				EmailProcessNFSeImpl process = new EmailProcessNFSeImpl();
				process.setFormatarValores(false);
				texto = process.processContent(fileContents.toString(), doc, documento.getEmitente());
	        }
		} catch (TransformerException e) {
			// Only TransformerException is caught here; it is logged and the unprocessed text is
			// still sent below.
			log.error("Não foi possivel converter as variaveis de retorno.");
			log.error(e);
		}
		
		IntegrationFactory.getFactory().sendDocumentoReturnNFSe(texto, documento, IntegrationFactory.EXTENSAO_TEXTO);
	}
}
