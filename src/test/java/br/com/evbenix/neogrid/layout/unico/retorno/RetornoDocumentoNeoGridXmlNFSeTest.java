/*
 * Checks the XML NeoGrid return of an NFSe, procNeoGridNFSe. It holds the NeoGrid RPS and response
 * under NeoGrid and the RPS and NFSe sent to the prefeitura under prefeitura. Online emitters take
 * the RPS from the lot that carried the document, and offline emitters from the data they sent.
 * Missing extended data, lot and motivo fall back to defaults, and the error messages are built
 * from the prefeitura's response and the split motivo.
 */
package br.com.evbenix.neogrid.layout.unico.retorno;

import static br.com.evbenix.RetornoTeste.valor;
import static org.junit.Assert.assertEquals;

import br.com.evbenix.RetornoTeste;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.xpath.XPathAPI;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class RetornoDocumentoNeoGridXmlNFSeTest {

	/**
	 * Extended data giving version 2.02, RPS 1500 of series B and the tomador's CidadeTomador
	 * 7107, which the first test expects back as cMunTom 3550308.
	 */
	private static final String EXTENDIDO = "<Documento><Cabecalho><VersaoXML>2.02</VersaoXML></Cabecalho>"
			+ "<RPS><NumeroRPS>1500</NumeroRPS><SerieRPS>B</SerieRPS><CidadeTomador>7107</CidadeTomador></RPS></Documento>";

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	/** Runs the return as the host does, for a document of its own chave, and parses the XML it wrote. */
	private Document retornar(String chave, String... campos) throws Exception {
		Path dir = pasta.getRoot().toPath();
		Properties documento = RetornoTeste.documento(dir, campos);
		// Each call gets its own chave, so its output file and the lot or offline data registered
		// for it stay apart from the other calls in the same test.
		documento.setProperty("chave", chave);
		return RetornoTeste.xml(RetornoTeste.executar(RetornoDocumentoNeoGridXmlNFSe.class, documento, dir, chave + ".xml"));
	}

	@Test
	public void escreveProcNeoGridComORpsDoLoteEANFSe() throws Exception {
		// An online emitter whose lot holds the RPS sent to the prefeitura; the NFSe XML and the
		// print URL are given as well.
		Document xml = retornar("ONLINE", "emitente.codigo", "1", "dadosExtendidos", EXTENDIDO,
				"lote.data", "<EnviarLoteRpsEnvio><LoteRps><NumeroLote>98765</NumeroLote></LoteRps></EnviarLoteRpsEnvio>",
				"xmlDadosNFSe", "<CompNfse><Nfse><Numero>2024</Numero></Nfse></CompNfse>", "urlImp", "https://nfse/?nf=2024&v=AB");

		assertEquals("2.02", valor(xml, "/procNeoGridNFSe/@versao"));
		assertEquals("2.02", valor(xml, "//NeoGridRPS/@versao"));
		assertEquals("1500", valor(xml, "//NeoGridRPS/RPS/nRPS"));
		assertEquals("3550308", valor(xml, "//NeoGridRPS/RPS/tomador/cMunTom"));
		String ret = "/procNeoGridNFSe/NeoGrid/retNeoGridNFSe/";
		assertEquals("1500", valor(xml, ret + "nRPS"));
		// The series B comes from the extended RPS and replaces the document's A1, which is used
		// when there is no extended data.
		assertEquals("B", valor(xml, ret + "nSerieRPS"));
		assertEquals("01234567000190", valor(xml, ret + "cnpjPrest"));
		assertEquals("2024", valor(xml, ret + "nNFSe"));
		assertEquals("AB12CD34", valor(xml, ret + "cVerificaNFSe"));
		assertEquals("98765", valor(xml, ret + "nProt"));
		// AUTORIZADA gives cStat 100, with the document's motivo as xMotivo.
		assertEquals("100", valor(xml, ret + "cStat"));
		assertEquals("NFSe autorizada", valor(xml, ret + "xMotivo"));
		// The "&" in the URL is escaped on writing and read back unchanged.
		assertEquals("https://nfse/?nf=2024&v=AB", valor(xml, ret + "urlImpressao"));
		assertEquals("98765", valor(xml, "/procNeoGridNFSe/prefeitura/RPS/EnviarLoteRpsEnvio/LoteRps/NumeroLote"));
		assertEquals("2024", valor(xml, "/procNeoGridNFSe/prefeitura/NFSe/CompNfse/Nfse/Numero"));
	}

	@Test
	public void offLineTomaORpsDosDadosDoEmitente() throws Exception {
		// With integracaoOffLine set, the RPS comes from the data emitter 7 sent for this chave,
		// not from a lot; RECEBIDA_OFF_LINE gives 999 and the fixed text "Recebida off-line", and
		// XML data is embedded as elements.
		Document xml = retornar("OFFLINE-XML", "emitente.codigo", "7", "emitente.parametro.integracaoOffLine", "true",
				"status", "RECEBIDA_OFF_LINE", "dadosOffLine.tipo", "XML", "dadosOffLine.data", "<Rps><Numero>310</Numero></Rps>");
		assertEquals("999", valor(xml, "//retNeoGridNFSe/cStat"));
		assertEquals("Recebida off-line", valor(xml, "//retNeoGridNFSe/xMotivo"));
		assertEquals("310", valor(xml, "/procNeoGridNFSe/prefeitura/RPS/Rps/Numero"));

		// The text payload is written by hand because documento only turns values starting with
		// "<" into files; dadosOffLine.data then names this file.
		Files.write(pasta.getRoot().toPath().resolve("rps.txt"), "RPS|310|<B>".getBytes(StandardCharsets.UTF_8));
		xml = retornar("OFFLINE-TEXTO", "emitente.codigo", "7", "emitente.parametro.integracaoOffLine", "true",
				"status", "RECEBIDA_OFF_LINE", "dadosOffLine.tipo", "TEXTO", "dadosOffLine.data", "rps.txt");
		// Data of type TEXTO is embedded as text, so "<B>" stays text and RPS gets no child
		// element.
		assertEquals("RPS|310|<B>", valor(xml, "/procNeoGridNFSe/prefeitura/RPS"));
		assertEquals("0", valor(xml, "count(/procNeoGridNFSe/prefeitura/RPS/*)"));
	}

	@Test
	public void semLoteNemDadosExtendidosNemMotivoAindaRetorna() throws Exception {
		// An empty motivo drops the field, so xMotivo falls back to the status code 100; with no
		// lot and no extended data, NeoGridRPS and prefeitura/RPS stay empty, and urlImpressao is
		// left out entirely rather than written empty.
		Document xml = retornar("SEM-LOTE", "motivo", "");
		assertEquals("2.01", valor(xml, "/procNeoGridNFSe/@versao"));
		assertEquals("0", valor(xml, "count(//NeoGridRPS/node())"));
		assertEquals("A1", valor(xml, "//retNeoGridNFSe/nSerieRPS"));
		assertEquals("100", valor(xml, "//retNeoGridNFSe/xMotivo"));
		assertEquals("0", valor(xml, "count(//retNeoGridNFSe/urlImpressao)"));
		assertEquals("0", valor(xml, "count(/procNeoGridNFSe/prefeitura/RPS/node())"));

		// Extended data that is not well-formed is taken as missing
		xml = retornar("EXTENDIDO-INVALIDO", "dadosExtendidos", "<Documento><RPS>");
		assertEquals("0", valor(xml, "count(//NeoGridRPS/node())"));
		assertEquals("A1", valor(xml, "//retNeoGridNFSe/nSerieRPS"));
	}

	@Test
	public void mensagensDeErroDaPrefeituraEDoMotivo() throws Exception {
		String retorno = "<Resposta><ListaMensagemRetorno><MensagemRetorno><Codigo>E10</Codigo><Mensagem>RPS ja informado</Mensagem>"
				+ "</MensagemRetorno><MensagemRetorno><Codigo>E11</Codigo></MensagemRetorno></ListaMensagemRetorno></Resposta>";
		// The motivo is split on "[quebra]" and on "|" with empty parts dropped, so "Erro
		// A[quebra]Erro B||Erro C|" gives A, B and C with code 999 each, after the prefeitura's
		// messages; E11, which has no Mensagem, gives no message.
		Document xml = retornar("REJEITADA", "status", "REJEITADA", "motivo", "Erro A[quebra]Erro B||Erro C|", "dadosRetorno", retorno);
		assertEquals("999", valor(xml, "//retNeoGridNFSe/cStat"));
		assertEquals("E10=RPS ja informado;999=Erro A;999=Erro B;999=Erro C;", mensagens(xml));

		// An authorized document reads no message of the prefeitura's
		assertEquals("", mensagens(retornar("AUTORIZADA", "dadosRetorno", retorno)));
	}

	/**
	 * Joins each msgErro as cErro=msgRet followed by ";", in document order, or gives "" when
	 * there is none.
	 */
	private static String mensagens(Document xml) throws Exception {
		StringBuilder mensagens = new StringBuilder();
		NodeList erros = XPathAPI.selectNodeList(xml, "//retNeoGridNFSe/msgErro");
		for (int i = 0; i < erros.getLength(); i++) {
			mensagens.append(XPathAPI.eval(erros.item(i), "cErro").str()).append('=')
					.append(XPathAPI.eval(erros.item(i), "msgRet").str()).append(';');
		}
		return mensagens.toString();
	}
}
