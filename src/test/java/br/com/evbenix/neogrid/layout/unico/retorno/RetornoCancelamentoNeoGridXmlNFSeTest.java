/*
 * Checks the XML return of a cancellation. procNeoGridCancNFSe holds the NeoGrid request and
 * response under NeoGrid and the request and response sent to the prefeitura under prefeitura. The
 * three cases cover an authorized cancellation with extended data, a rejected one that carries its
 * own NeoGrid request, and an authorized one without the extended request.
 */
package br.com.evbenix.neogrid.layout.unico.retorno;

import static br.com.evbenix.RetornoTeste.valor;
import static org.junit.Assert.assertEquals;

import br.com.evbenix.RetornoTeste;

import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class RetornoCancelamentoNeoGridXmlNFSeTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	/** Runs the cancellation's return as the host does and parses the XML it wrote. */
	private Document retornar(String... campos) throws Exception {
		Path dir = pasta.getRoot().toPath();
		return RetornoTeste.xml(RetornoTeste.executar(RetornoCancelamentoNeoGridXmlNFSe.class,
				RetornoTeste.documento(dir, campos), dir, "CANC1-canc.xml"));
	}

	@Test
	public void escreveProcNeoGridCancComOPedidoEARespostaDaPrefeitura() throws Exception {
		// The version 2.02 comes from Cabecalho/VersaoXML of dadosExtendidos and is used for both
		// the root and NeoGridCancNFSe; xMotivoCanc is read from the extended request's
		// MotivoCancelamento; cVerificaNFSe is the NFSe's protocoloRecebimento, AB12CD34.
		Document xml = retornar("cancelamento.chave", "CANC1", "cancelamento.status", "CANCELAMENTO_AUTORIZADO",
				"dadosExtendidos", "<Documento><Cabecalho><VersaoXML>2.02</VersaoXML></Cabecalho></Documento>",
				"cancelamento.xmlEnvioExtendido", "<CancelarNfseEnvio><MotivoCancelamento>Servico nao prestado</MotivoCancelamento></CancelarNfseEnvio>",
				"cancelamento.xmlRetorno", "<CancelarNfseResposta><DataHora>2024-03-05T14:02:00</DataHora></CancelarNfseResposta>");

		assertEquals("2.02", valor(xml, "/procNeoGridCancNFSe/@versao"));
		String canc = "/procNeoGridCancNFSe/NeoGrid/NeoGridCancNFSe/";
		assertEquals("2.02", valor(xml, canc + "@versao"));
		assertEquals("2024", valor(xml, canc + "canc/nNFSe"));
		assertEquals("01234567000190", valor(xml, canc + "canc/cnpjPrest"));
		assertEquals("AB12CD34", valor(xml, canc + "canc/cVerificaNFSe"));
		assertEquals("Servico nao prestado", valor(xml, canc + "canc/xMotivoCanc"));
		String ret = "/procNeoGridCancNFSe/NeoGrid/retNeoGridCancNFSe/";
		assertEquals("2024", valor(xml, ret + "nNFSe"));
		assertEquals("98765432", valor(xml, ret + "inMunPrest"));
		assertEquals("3550308", valor(xml, ret + "cMunPrest"));
		// With no cancelamento.motivo, an authorized cancellation gives cStat 101 and the fixed
		// text "Cancelamento Homologado" instead of the NFSe's own motivo.
		assertEquals("101", valor(xml, ret + "cStat"));
		assertEquals("Cancelamento Homologado", valor(xml, ret + "xMotivo"));
		// The prefeitura's request and response are embedded whole, each under its own element.
		assertEquals("Servico nao prestado", valor(xml, "/procNeoGridCancNFSe/prefeitura/cancNFSe/CancelarNfseEnvio/MotivoCancelamento"));
		assertEquals("2024-03-05T14:02:00", valor(xml, "/procNeoGridCancNFSe/prefeitura/retCancNFSe/CancelarNfseResposta/DataHora"));
	}

	@Test
	public void recusadoGera999ECopiaOPedidoNeoGrid() throws Exception {
		Document xml = retornar("cancelamento.chave", "CANC1", "cancelamento.status", "CANCELAMENTO_REJEITADO",
				"cancelamento.motivo", "E79 - Prazo expirado",
				"cancelamento.xmlEnvioNeogrid", "<NeoGridCancNFSe versao=\"2.01\"><canc><xMotivoCanc>Duplicidade</xMotivoCanc></canc></NeoGridCancNFSe>");
		// A rejected cancellation gives 999 with its motivo, and NeoGridCancNFSe is copied from
		// xmlEnvioNeogrid, so no nNFSe is added to it.
		assertEquals("999", valor(xml, "//retNeoGridCancNFSe/cStat"));
		assertEquals("E79 - Prazo expirado", valor(xml, "//retNeoGridCancNFSe/xMotivo"));
		assertEquals("Duplicidade", valor(xml, "//NeoGridCancNFSe/canc/xMotivoCanc"));
		assertEquals("0", valor(xml, "count(//NeoGridCancNFSe/canc/nNFSe)"));
	}

	@Test
	public void semPedidoExtendidoOMotivoNaoEInformado() throws Exception {
		Document xml = retornar("cancelamento.chave", "CANC1", "cancelamento.status", "CANCELAMENTO_AUTORIZADO",
				"cancelamento.motivo", "Cancelada a pedido", "dadosExtendidos", "<Documento><RPS/></Documento>");
		// Extended data without a Cabecalho falls back to version 2.01.
		assertEquals("2.01", valor(xml, "/procNeoGridCancNFSe/@versao"));
		assertEquals("2.01", valor(xml, "//NeoGridCancNFSe/@versao"));
		// Without xmlEnvioExtendido the motivo falls back to a fixed message, and
		// prefeitura/cancNFSe stays empty; xMotivo in the response takes cancelamento.motivo
		// instead of "Cancelamento Homologado".
		assertEquals("Motivo do cancelamento nao informado!", valor(xml, "//NeoGridCancNFSe/canc/xMotivoCanc"));
		assertEquals("101", valor(xml, "//retNeoGridCancNFSe/cStat"));
		assertEquals("Cancelada a pedido", valor(xml, "//retNeoGridCancNFSe/xMotivo"));
		assertEquals("0", valor(xml, "count(/procNeoGridCancNFSe/prefeitura/cancNFSe/node())"));
	}
}
