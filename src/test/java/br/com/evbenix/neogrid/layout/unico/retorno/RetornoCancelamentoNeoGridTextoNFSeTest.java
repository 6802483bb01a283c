/*
 * Checks the plain-text return of a rejected cancellation, one name|value line per field, each
 * ending in a newline.
 */
package br.com.evbenix.neogrid.layout.unico.retorno;

import static org.junit.Assert.assertEquals;

import br.com.evbenix.RetornoTeste;

import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RetornoCancelamentoNeoGridTextoNFSeTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void escreveOsCamposDoRetornoDoCancelamentoEmTexto() throws Exception {
		Path dir = pasta.getRoot().toPath();
		// The output file is named after cancelamento.chave plus "-canc.txt", not after the NFSe's
		// chave.
		String texto = RetornoTeste.executar(RetornoCancelamentoNeoGridTextoNFSe.class, RetornoTeste.documento(dir,
				"cancelamento.chave", "CANC1", "cancelamento.status", "CANCELAMENTO_REJEITADO", "cancelamento.motivo", "E79 - Prazo expirado"),
				dir, "CANC1-canc.txt");
		// CANCELAMENTO_REJEITADO gives cStat 999, and xMotivo is the cancellation's motivo, not
		// the NFSe's.
		assertEquals("nNFSe|2024\ncnpjPrest|01234567000190\ninMunPrest|98765432\ncMunPrest|3550308\n"
				+ "cStat|999\nxMotivo|E79 - Prazo expirado\n", texto);
	}
}
