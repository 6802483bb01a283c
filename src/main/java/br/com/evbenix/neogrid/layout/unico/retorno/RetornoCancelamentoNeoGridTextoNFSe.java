/*
 * Produces the text return for an NFSe cancellation by reusing the NeoGrid XML return.
 * RetornoCancelamentoNeoGridXmlNFSe.buildXmlRetorno builds the DOM, which is serialized to UTF-8,
 * converted by an XSL into an intermediate XML and turned into text by TCLProcessor with a TCL
 * map. The result is sent with the text extension. A ParserConfigurationException or IOException
 * at any step is logged and nothing is sent.
 */
package br.com.evbenix.neogrid.layout.unico.retorno;

import com.g2ka.nfse.converter.DocumentConverterUtil;
import com.g2ka.nfse.model.NFSe;
import com.g2ka.sped.integration.IntegrationFactory;
import com.g2ka.sped.model.Cancelamento;
import com.g2ka.sped.monitor.fila.FilaScanner;
import com.g2ka.sped.retorno.RetornoCancelamento;
import com.g2ka.sped.util.TCLProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class RetornoCancelamentoNeoGridTextoNFSe extends RetornoCancelamento<NFSe> {

	private static final Logger LOGGER = Logger.getLogger(RetornoCancelamentoNeoGridTextoNFSe.class);

	private static final String PATH_MAPS = "templates/neogrid";
	private static final String XSL_NAME = "NFSe2.01_retornoEnvioCanc_NeoGridToTXT.xsl";
	private static final String TCL_NAME = "NFSe2.01_retornoEnvioCanc_NeoGridToTXT.tcl";

	public RetornoCancelamentoNeoGridTextoNFSe(Cancelamento<NFSe> cancelamento) {
		super(cancelamento);
	}

	@Override
	protected void retornar() {
		try {
			Cancelamento<NFSe> cancelamento = getCancelamento();
			NFSe documento = cancelamento.getDocumento();

			Document xmlRetornoNeogrid =  new RetornoCancelamentoNeoGridXmlNFSe(cancelamento).buildXmlRetorno();

			byte[] xmlIntermediario = DocumentConverterUtil.getInstance().convertXmlToXml(FilaScanner.extractDocument(xmlRetornoNeogrid).getBytes("UTF-8"), PATH_MAPS, XSL_NAME);
			TCLProcessor tclProcessor = new TCLProcessor();
			byte[] xml2Txt;
			// The map path is relative, so it resolves against the process working directory;
			// try-with-resources closes the map stream even if XML2Txt throws.
			try (FileInputStream mapa = new FileInputStream(new File(PATH_MAPS, TCL_NAME))) {
				xml2Txt = tclProcessor.XML2Txt(xmlIntermediario, mapa);
			}

			IntegrationFactory.getFactory().sendCancelamentoReturnNFSe(new String(xml2Txt, "UTF-8"), cancelamento.getEmitente().getParametro(), cancelamento.getChave(), String.valueOf(documento.getNumeroNFSe()), documento.getSerie(), IntegrationFactory.EXTENSAO_TEXTO, cancelamento.getFila());
		} catch (ParserConfigurationException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}

	}

}
