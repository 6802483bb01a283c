/*
 * Builds the NeoGrid XML return for an NFSe cancellation and sends it with the XML extension.
 * buildXmlRetorno assembles a procNeoGridCancNFSe root. Its NeoGrid block holds the cancellation
 * request from buildNeoGridCanc and a retNeoGridCancNFSe summary of number, issuer, status code
 * and reason. A following prefeitura block embeds the municipality's request and response XML. The
 * text cancellation return in this package calls buildXmlRetorno directly, so both layouts share
 * this DOM. A stored XML that fails to parse is logged and only leaves its element empty or falls
 * back to defaults.
 */
package br.com.evbenix.neogrid.layout.unico.retorno;

import com.g2ka.commons.formatter.CNPJFormatter;
import com.g2ka.commons.xml.XMLUtils;
import com.g2ka.nfse.model.NFSe;
import com.g2ka.sped.input.text.types.intf.TypeUtils;
import com.g2ka.sped.integration.IntegrationFactory;
import com.g2ka.sped.model.Cancelamento;
import com.g2ka.sped.model.Emitente;
import com.g2ka.sped.model.status.CancelamentoStatus;
import com.g2ka.sped.monitor.fila.FilaScanner;
import com.g2ka.sped.retorno.RetornoCancelamento;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class RetornoCancelamentoNeoGridXmlNFSe extends RetornoCancelamento<NFSe> {

	private static final String FALHA_AO_OBTER_XML_DE_ENVIO_DO_CANCELAMENTO_NO_LAYOUT_NEOGRID = "Falha ao obter xml de envio do cancelamento no layout neogrid";
	/**
	 * cStat values: 101 when the cancellation is authorized, 999 for any other status.
	 */
	private static final String CODIGO_CANCELAMENTO_AUTORIZADO_101 = "101";
	private static final String CODIGO_ERRO_999 = "999";
	private static final String VERSAO = "versao";
	/**
	 * Used for the versao attribute of the root and of a rebuilt NeoGridCancNFSe unless the NFSe
	 * extended document has a VersaoXML element.
	 */
	private static final String DEFAULT_NEOGRID_XML_VERSION = "2.01";
	private static final Logger LOGGER = Logger.getLogger(RetornoCancelamentoNeoGridXmlNFSe.class);

	public RetornoCancelamentoNeoGridXmlNFSe(Cancelamento<NFSe> cancelamento) {
		super(cancelamento);
	}
	
	/**
	 * Only ParserConfigurationException from building the document is caught; it is logged and no
	 * return is sent.
	 */
	@Override
	public void retornar() {
		Cancelamento<NFSe> cancelamento = getCancelamento();
		NFSe documento = cancelamento.getDocumento();
		
		try {
			Document docRetorno = buildXmlRetorno();
			
			IntegrationFactory.getFactory().sendCancelamentoReturnNFSe(
					FilaScanner.extractDocument(docRetorno), 
					cancelamento.getEmitente().getParametro(), 
					cancelamento.getChave(), 
					String.valueOf(documento.getNumeroNFSe()), 
					documento.getSerie(), 
					IntegrationFactory.EXTENSAO_XML, 
					cancelamento.getFila());
		} catch (ParserConfigurationException e) {
			LOGGER.error(e, e.getCause());
		}
	}
	
	/**
	 * Protected so the text return can reuse the same DOM. Each call reparses the stored XMLs and
	 * builds a fresh document.
	 */
	protected Document buildXmlRetorno() throws ParserConfigurationException {
		Cancelamento<NFSe> cancelamento = getCancelamento();
		NFSe documento = cancelamento.getDocumento();
		Emitente emitente = cancelamento.getEmitente();
		
		Document docRetorno = XMLUtils.newDocument();
		
		Element elRoot = docRetorno.createElement("procNeoGridCancNFSe");
		
		// 2.01 is set first as a fallback; the try below overwrites it with the VersaoXML text
		// from the NFSe extended document when that node is found.
		elRoot.setAttribute(VERSAO, DEFAULT_NEOGRID_XML_VERSION);
		elRoot.setAttribute("tpMsg", "retCancNFSe");
		
		docRetorno.appendChild(elRoot);
		
		Element elNeoGrid = docRetorno.createElement("NeoGrid");
		
		elRoot.appendChild(elNeoGrid);
		
		Document xmlExtendido = null; 
		/**
		 * Recuperando o documento de envio do cancelamento. Para construir a tag "canc"
		 */
		Node nodeVersao = null;
		// Parsing and the VersaoXML lookup share one try. If the stored request fails to parse,
		// the lookup is skipped and the root keeps 2.01. xmlExtendido then stays null, which makes
		// buildNeoGridCanc write its fixed default reason.
		try {
			byte[] xmlEnvioCancelamentoExtendido = cancelamento.getXmlEnvioExtendido();
			
			if (xmlEnvioCancelamentoExtendido != null && xmlEnvioCancelamentoExtendido.length > 0) {
				xmlExtendido = newDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(xmlEnvioCancelamentoExtendido));
			}

			// Obtendo versão do doc extendido.
			nodeVersao = XPathAPI.selectSingleNode(documento.getDocumentoExtendido(), "*//VersaoXML");
			if (nodeVersao != null) {
				elRoot.setAttribute(VERSAO, nodeVersao.getTextContent());
			}
		} catch (Exception e) {
			LOGGER.error("Erro ao recuperar documento extendido do cancelamento padrão G2KA.", e);
		}
		
		Node neogridCancNfse = buildNeoGridCanc(docRetorno, xmlExtendido, cancelamento, documento);
		// Appended before retNeoGridCancNFSe, so the request comes before the result inside
		// NeoGrid.
		if (neogridCancNfse != null) {	
			elNeoGrid.appendChild(neogridCancNfse);
		}
		
		Element retNeoGridCancNFSe = docRetorno.createElement("retNeoGridCancNFSe");
		elNeoGrid.appendChild(retNeoGridCancNFSe);
		
		Element nNFSe = docRetorno.createElement("nNFSe");
		// A null NFSe number leaves nNFSe empty; the element itself is still written.
		if (documento.getNumeroNFSe() != null)
			nNFSe.setTextContent(Long.toString(documento.getNumeroNFSe()));
		retNeoGridCancNFSe.appendChild(nNFSe);
		
		Element elCnpjPrest = docRetorno.createElement("cnpjPrest");
		// Unlike the plain-text layout, the CNPJ goes through CNPJFormatter, and the municipal
		// registration comes from getInscricaoEstadual.
		elCnpjPrest.setTextContent(CNPJFormatter.formatCNPJ(emitente.getCnpj()));
		retNeoGridCancNFSe.appendChild(elCnpjPrest);
		
		Element elinMunPrest = docRetorno.createElement("inMunPrest");
		elinMunPrest.setTextContent(emitente.getInscricaoEstadual());
		retNeoGridCancNFSe.appendChild(elinMunPrest);
		
		Element elcMunPrest = docRetorno.createElement("cMunPrest");
		elcMunPrest.setTextContent(String.valueOf(emitente.getCodigoMunicipio()));
		retNeoGridCancNFSe.appendChild(elcMunPrest);
		
		Element elcStat = docRetorno.createElement("cStat");
		// 999 is written first and replaced by 101 only for CANCELAMENTO_AUTORIZADO, so any other
		// status reports 999.
		elcStat.setTextContent(CODIGO_ERRO_999);
		if(cancelamento.getStatus().equals(CancelamentoStatus.CANCELAMENTO_AUTORIZADO))
			elcStat.setTextContent(CODIGO_CANCELAMENTO_AUTORIZADO_101);
		retNeoGridCancNFSe.appendChild(elcStat);
		
		Element elxMotivo = docRetorno.createElement("xMotivo");
		// An authorized cancellation with a null or empty reason gets "Cancelamento Homologado".
		// Otherwise a non-null reason is copied as is, including an empty one. A null reason on
		// any other status leaves xMotivo empty.
		if (StringUtils.isEmpty(cancelamento.getMotivo()) && 
				cancelamento.getStatus().equals(CancelamentoStatus.CANCELAMENTO_AUTORIZADO))
			elxMotivo.setTextContent("Cancelamento Homologado");
		else if (cancelamento.getMotivo() != null)
			elxMotivo.setTextContent(cancelamento.getMotivo());
		retNeoGridCancNFSe.appendChild(elxMotivo);
		
		/**
		 * Tags da prefeitura: xml de envio e xml de retorno do cancelamento.
		 */
		Element prefeitura = docRetorno.createElement("prefeitura");
		// prefeitura is a sibling of NeoGrid under the root, not a child of it.
		elRoot.appendChild(prefeitura);
		Element cancNFSe = docRetorno.createElement("cancNFSe");	
		prefeitura.appendChild(cancNFSe);
		// The request bytes are read again and, unlike the first parse, unescaped before parsing,
		// so a payload holding escaped markup is embedded as elements.
		byte[] xmlEnvioCancelamentoExtendido = cancelamento.getXmlEnvioExtendido();
		
		if (xmlEnvioCancelamentoExtendido != null && xmlEnvioCancelamentoExtendido.length > 0) {

			String sXml = new String(xmlEnvioCancelamentoExtendido);
			// Turns escaped markup into tags, e.g. "&lt;Pedido&gt;" becomes "<Pedido>". The bytes
			// are decoded and re-encoded with the platform default charset.
			sXml = sXml.replace("&gt;", ">").replace("&lt;", "<");
			try {
				Document xml = newDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(sXml.getBytes()));
				if(xml != null){
					// A deep importNode is needed because a node owned by another DOM document
					// cannot be appended here directly.
					cancNFSe.appendChild(docRetorno.importNode(xml.getDocumentElement(), true));
				}
			} catch (Exception e) {
				LOGGER.error("Erro ao recuperar xml da NFSe", e);
			}
		}
		// retCancNFSe is added even when no response is stored, leaving it empty.
		Element retCancNFSe = docRetorno.createElement("retCancNFSe");	
		prefeitura.appendChild(retCancNFSe);
		byte[] xmlRetorno = cancelamento.getXmlRetorno();
		
		if (xmlRetorno != null && xmlRetorno.length > 0) {

			String sXml = new String(xmlRetorno);
			// Same unescaping as the request; a parse failure is logged and leaves retCancNFSe
			// empty.
			sXml = sXml.replace("&gt;", ">").replace("&lt;", "<");
			try {
				Document xml = newDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(sXml.getBytes()));
				retCancNFSe.appendChild(docRetorno.importNode(xml.getDocumentElement(), true));
			} catch (Exception e) {
				LOGGER.error("Erro ao recuperar xml de retorno do cancelamento", e);
			}
		}
		
		return docRetorno;
	}

	// Fábrica de parsers sem resolução de entidades externas
	private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
		// Each call returns a new factory. setFeature throws ParserConfigurationException if the
		// parser does not support one of these features, and every caller in this class catches
		// that together with its parse.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		return factory;
	}

	
	/**
	 * Returns the cancellation request element for the NeoGrid block. It prefers the original
	 * NeoGrid request stored with the cancellation, imported whole, and otherwise rebuilds one
	 * from the NFSe.
	 */
	private Node buildNeoGridCanc(Document document, Document xmlExtendido, Cancelamento<NFSe> cancelamento, NFSe documento) {
		
		//Tenta obter a tag "NeoGridCancNFSe" do envio do cancelamento
		Element elNeoGridCancNFSe = null;
		// A SAX or I/O failure leaves elNeoGridCancNFSe null, which sends control to the rebuilt
		// element below.
		if (cancelamento.getXmlEnvioNeogrid() != null && cancelamento.getXmlEnvioNeogrid().length > 0) {
			Document canEnvNeogrid;
			try {
				canEnvNeogrid = XMLUtils.parse(new ByteArrayInputStream(cancelamento.getXmlEnvioNeogrid()));
				elNeoGridCancNFSe = (Element) document.importNode(canEnvNeogrid.getDocumentElement(), true);
			} catch (SAXException e) {
				LOGGER.error(FALHA_AO_OBTER_XML_DE_ENVIO_DO_CANCELAMENTO_NO_LAYOUT_NEOGRID, e);
			} catch (IOException e) {
				LOGGER.error(FALHA_AO_OBTER_XML_DE_ENVIO_DO_CANCELAMENTO_NO_LAYOUT_NEOGRID, e);
			}
		}
		
		//Caso não consiga, vai montar ele
		if (elNeoGridCancNFSe == null) {
			try {
				elNeoGridCancNFSe = document.createElement("NeoGridCancNFSe");
				// Same version rule as the root: the VersaoXML text from the extended document,
				// else 2.01.
				Node nodeVersao = XPathAPI.selectSingleNode(documento.getDocumentoExtendido(), "*//VersaoXML");
				if (nodeVersao == null) {
					elNeoGridCancNFSe.setAttribute(VERSAO, DEFAULT_NEOGRID_XML_VERSION);
				} else {
					elNeoGridCancNFSe.setAttribute(VERSAO, nodeVersao.getTextContent());
				}
			} catch (Exception e) {
				LOGGER.error("Erro ao recuperar a tag 'VersaoXML' do documento extendido padrão G2KA.", e);
			}
			
			// The rebuilt canc fields are read from the NFSe and its own issuer, not from the
			// cancellation's issuer used in retNeoGridCancNFSe.
			Node canc = document.createElement("canc");
			elNeoGridCancNFSe.appendChild(canc);
			
			Element nNFSe = document.createElement("nNFSe");
			nNFSe.setTextContent(String.valueOf(documento.getNumeroNFSe()));
			canc.appendChild(nNFSe);
			
			Element cnpjPrest = document.createElement("cnpjPrest");
			cnpjPrest.setTextContent(CNPJFormatter.formatCNPJ(documento.getEmitente().getCnpj()));
			canc.appendChild(cnpjPrest);
			
			Element inMunPrest = document.createElement("inMunPrest");
			inMunPrest.setTextContent(documento.getEmitente().getInscricaoEstadual());
			canc.appendChild(inMunPrest);
			
			Element cMunPrest = document.createElement("cMunPrest");
			cMunPrest.setTextContent(String.valueOf(documento.getEmitente().getCodigoMunicipio()));
			canc.appendChild(cMunPrest);
			
			Element cVerificaNFSe = document.createElement("cVerificaNFSe");
			// The verification code is taken from the NFSe's receipt protocol.
			cVerificaNFSe.setTextContent(documento.getProtocoloRecebimento());
			canc.appendChild(cVerificaNFSe);
			
			Element xMotivoCanc = document.createElement("xMotivoCanc");
			// The reason comes from MotivoCancelamento in the stored cancellation request. The
			// fixed text is used when that request was absent or failed to parse in
			// buildXmlRetorno.
			xMotivoCanc.setTextContent(xmlExtendido == null ? 
					"Motivo do cancelamento nao informado!" : 
						TypeUtils.xpathValue(xmlExtendido, "//MotivoCancelamento"));
			canc.appendChild(xMotivoCanc);
		}
		
		return elNeoGridCancNFSe;
	}

}
