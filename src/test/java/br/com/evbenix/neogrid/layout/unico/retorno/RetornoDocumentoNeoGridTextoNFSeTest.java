/*
 * Checks the plain-text NeoGrid return of a rejected NFSe, one name|value line per field.
 */
package br.com.evbenix.neogrid.layout.unico.retorno;

import static br.com.evbenix.RetornoTeste.CHAVE;
import static org.junit.Assert.assertEquals;

import br.com.evbenix.RetornoTeste;

import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RetornoDocumentoNeoGridTextoNFSeTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void escreveOsCamposDoRetornoNeoGridEmTexto() throws Exception {
		Path dir = pasta.getRoot().toPath();
		String texto = RetornoTeste.executar(RetornoDocumentoNeoGridTextoNFSe.class,
				RetornoTeste.documento(dir, "status", "REJEITADA", "motivo", "Erro A[quebra]Erro B"), dir, CHAVE + ".txt");
		// REJEITADA gives cStat 999. dtEmisNFSe is taken from dataRecebimento, not dataEmissao,
		// and nProt from protocoloEnvio. The motivo is split on "[quebra]" into cErro and msgRet
		// lists joined by ";", with code 999 for each part. urlImpressao is written empty when the
		// document has no urlImp.
		assertEquals("nRPS|1500\nnSerieRPS|A1\ncnpjPrest|01234567000190\nnNFSe|2024\ncVerificaNFSe|AB12CD34\n"
				+ "dtEmisNFSe|2024-03-01T10:20:00\nnProt|98765\ncStat|999\nxMotivo|Erro A[quebra]Erro B\nurlImpressao|\n"
				+ "cErro|999;999\nmsgRet|Erro A;Erro B\n", texto);
	}
}
