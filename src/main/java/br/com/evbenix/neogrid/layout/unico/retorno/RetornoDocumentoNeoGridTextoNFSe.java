/*
 * Produces the text return for an issued NFSe by converting the NeoGrid XML return built by
 * RetornoDocumentoNeoGridXmlNFSe. The DOM is serialized to UTF-8, passed through an XSL into an
 * intermediate XML and turned into text by TCLProcessor with a map from templates/neogrid. The
 * text is then sent with the text extension. Parser configuration, SAX and I/O failures are logged
 * and no return is sent.
 */
package br.com.evbenix.neogrid.layout.unico.retorno;

import com.g2ka.nfse.converter.DocumentConverterUtil;
import com.g2ka.nfse.input.text.EnNFSeDocumentType;
import com.g2ka.nfse.model.NFSe;
import com.g2ka.sped.integration.IntegrationFactory;
import com.g2ka.sped.model.IDocumento;
import com.g2ka.sped.monitor.fila.FilaScanner;
import com.g2ka.sped.retorno.RetornoDocumento;
import com.g2ka.sped.util.TCLProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class RetornoDocumentoNeoGridTextoNFSe extends RetornoDocumento {

	private static final Logger LOGGER = Logger.getLogger(RetornoDocumentoNeoGridTextoNFSe.class);

	private static final String PATH_MAPS = "templates/neogrid";
	private static final String XSL_NAME = "NFSe2.01_retornoEnvio_NeoGridToTXT.xsl";
	private static final String TCL_NAME = "NFSe2.01_retornoEnvio_NeoGridToTXT.tcl";

	public RetornoDocumentoNeoGridTextoNFSe(IDocumento documento, boolean sendEmail) {
		super(documento, EnNFSeDocumentType.ALL, sendEmail);
	}
	
	@Override
	protected void retornar() {
		try {
			NFSe nfse = (NFSe) getDocumento();
			// The XML builder is created with false as its second argument and used only for its
			// DOM. Its own retornar is not called, so this method sends just the text file.
			Document xmlRetornoNeogrid =  new RetornoDocumentoNeoGridXmlNFSe(getDocumento(), false).buildXMLRetornoLayoutNeogrid();
			byte[] xmlIntermediario = DocumentConverterUtil.getInstance().convertXmlToXml(FilaScanner.extractDocument(xmlRetornoNeogrid).getBytes("UTF-8"), PATH_MAPS, XSL_NAME);
			TCLProcessor tclProcessor = new TCLProcessor();
			byte[] xml2Txt;
			// The map path resolves against the working directory, and try-with-resources closes
			// the stream even if XML2Txt fails.
			try (FileInputStream mapa = new FileInputStream(new File(PATH_MAPS, TCL_NAME))) {
				xml2Txt = tclProcessor.XML2Txt(xmlIntermediario, mapa);
			}

			IntegrationFactory.getFactory().sendDocumentoReturnNFSe(new String(xml2Txt, "UTF-8"), nfse, IntegrationFactory.EXTENSAO_TEXTO);
		} catch (ParserConfigurationException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (SAXException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

}
