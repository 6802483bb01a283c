/*
 * Checks the plain-text return of the single layout, a NAME|value line per key in a fixed order,
 * and that the XML's value placeholders are left in place when the document has no NFSe XML.
 */
package br.com.evbenix.layout.unico.retorno;

import static br.com.evbenix.RetornoTeste.CHAVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.evbenix.RetornoTeste;

import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RetornoDocumentoLayoutUnicoTextoNFSeTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	private String retornar(String... campos) throws Exception {
		Path dir = pasta.getRoot().toPath();
		// The output file is named after the document's chave, CHAVE + ".txt".
		return RetornoTeste.executar(RetornoDocumentoLayoutUnicoTextoNFSe.class, RetornoTeste.documento(dir, campos), dir, CHAVE + ".txt");
	}

	@Test
	public void escreveCadaChaveEmOrdemComOsValoresDoXml() throws Exception {
		String xml = "<CompNfse xmlns=\"http://www.abrasf.org.br/nfse.xsd\"><Valores><ValorServicos>1500.00</ValorServicos>"
				+ "<ValorDeducoes>50.00</ValorDeducoes><ValorIss>29.00</ValorIss></Valores></CompNfse>";
		// Traced from the base document: the CNPJ 1234567000190 is padded to 14 digits, dates are
		// rewritten as dd/MM/yyyy, AUTORIZADA gives CODIGOSTATUS 3 and ambiente 1 gives PRODUÇÃO,
		// the cancellation lines stay empty, XML amounts keep their plain form without currency
		// formatting, and the last line has no newline.
		assertEquals("NUMERORPS|1500\nSERIERPS|A1\nCHAVERPS|" + CHAVE + "\nNUMERONFSE|2024\nCHAVENFSE|NFSE2024\n"
				+ "CNPJ|01234567000190\nINSCRICAOMUNICIPAL|98765432\nCODIGOMUNICIPIOIBGE|3550308\n"
				+ "CODIGOSTATUSPREFEITURA|4\nCODIGOSTATUS|3\nDESCRICAOSTATUS|AUTORIZADA\nMOTIVO|NFSe autorizada\n"
				+ "TIPOAMBIENTE|1\nAMBIENTE|PRODUÇÃO\nDATAHORAENVIO|01/03/2024 10:15:00\nPROTOCOLOENVIO|98765\n"
				+ "DATAHORARECEBIMENTO|01/03/2024 10:20:00\nPROTOCOLORECEBIMENTO|AB12CD34\n"
				+ "DATAHORACANCELAMENTO|\nPROTOCOLOCANCELAMENTO|\n"
				+ "VALORNFSE|1500.00\nVALORDEDUCOES|50.00\nVALORISS|29.00", retornar("xmlDadosNFSe", xml));
	}

	@Test
	public void semXmlMantemAsVariaveis() throws Exception {
		// With no xmlDadosNFSe the {NAME} placeholders are written as they are rather than
		// emptied.
		assertTrue(retornar().endsWith("\nVALORNFSE|{VALOR_TOTAL_SERVICOS}\nVALORDEDUCOES|{VALOR_DEDUCOES}\nVALORISS|{VALOR_ISS}"));
	}
}
