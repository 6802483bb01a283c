/*
 * Runs a return class on a test document the way the host does and gives back the file it wrote.
 * documento merges a fixed authorized NFSe with a test's own pairs and moves XML payloads into
 * files. executar points the return folder at the same folder, runs the return through
 * ExecutarRetorno and reads one output file by name. xml and valor parse that output and read it
 * by XPath. documento and executar must get the same folder, since payload file names are resolved
 * against it.
 */
package br.com.evbenix;

import com.g2ka.commons.xml.XMLUtils;
import com.g2ka.sped.exemplo.ExecutarRetorno;
import com.g2ka.sped.integration.IntegrationFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;

/**
 * Runs a return class as the host does (through ExecutarRetorno) and reads the file it writes.
 */
public final class RetornoTeste {

	/**
	 * Chave of the base document; tests that keep it expect the output file named after it, as
	 * CHAVE + ".txt".
	 */
	public static final String CHAVE = "35240301234567000190560010000015001";

	private RetornoTeste() {
	}

	/**
	 * An authorized NFSe of an online emitter, with the given fields as name and value pairs. A
	 * value starting with "&lt;" is an XML payload and is written to a file; an empty value drops
	 * the field.
	 */
	public static Properties documento(Path pasta, String... campos) throws Exception {
		Properties documento = new Properties();
		String[] base = { "chave", CHAVE, "numeroDocumento", "1500", "serie", "A1", "numeroNFSe", "2024",
				"chaveNFSe", "NFSE2024", "status", "AUTORIZADA", "statusSefaz", "4", "motivo", "NFSe autorizada",
				"ambiente", "1", "dataEmissao", "2024-03-01T10:15:00", "protocoloEnvio", "98765",
				"dataRecebimento", "2024-03-01T10:20:00", "protocoloRecebimento", "AB12CD34",
				"emitente.cnpj", "1234567000190", "emitente.inscricaoEstadual", "98765432",
				"emitente.codigoMunicipio", "3550308" };
		// Base pairs go in first and the test's pairs after, so a test pair replaces a base value
		// of the same name; campos must come in pairs, or pares[i + 1] fails.
		for (String[] pares : new String[][] { base, campos }) {
			for (int i = 0; i < pares.length; i += 2) {
				String valor = pares[i + 1];
				if (valor.startsWith("<")) {
					Files.write(pasta.resolve(pares[i] + ".xml"), valor.getBytes(StandardCharsets.UTF_8));
					// The property keeps only the file name, such as "xmlDadosNFSe.xml", which the
					// host resolves against pasta when it reads the payload.
					valor = pares[i] + ".xml";
				}
				documento.setProperty(pares[i], valor);
			}
		}
		return documento;
	}

	/** Runs the return class on the document and gives the content of the file it wrote. */
	public static String executar(Class<?> classe, Properties documento, Path pasta, String arquivo) throws Exception {
		// The system property stays set for the rest of the JVM, so every call sets it again for
		// its own folder.
		System.setProperty(IntegrationFactory.PASTA_RETORNO, pasta.toString());
		ExecutarRetorno.criarRetorno(classe.getName(), documento, pasta).run();
		// Fails with an IOException when the return wrote no file of that name.
		return new String(Files.readAllBytes(pasta.resolve(arquivo)), StandardCharsets.UTF_8);
	}

	public static Document xml(String conteudo) throws Exception {
		return XMLUtils.parse(new ByteArrayInputStream(conteudo.getBytes(StandardCharsets.UTF_8)));
	}

	public static String valor(Document xml, String xpath) throws Exception {
		return XPathAPI.eval(xml, xpath).str();
	}
}
