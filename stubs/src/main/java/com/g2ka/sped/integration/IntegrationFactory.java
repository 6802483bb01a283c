package com.g2ka.sped.integration;

import com.g2ka.sped.model.IDocumento;
import com.g2ka.sped.model.Parametro;
import com.g2ka.sped.monitor.fila.Fila;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

/**
 * Stand-in of the host platform (stubs/): the integration that delivers a finished return. It
 * writes the return in UTF-8 to the folder named by the system property retorno.dir (default
 * "retorno", under the working directory).
 */
public class IntegrationFactory {

	public static final String EXTENSAO_TEXTO = ".txt";
	public static final String EXTENSAO_XML = ".xml";
	public static final String PASTA_RETORNO = "retorno.dir";

	private static final Logger LOGGER = Logger.getLogger(IntegrationFactory.class);
	private static final IntegrationFactory FACTORY = new IntegrationFactory();

	public static IntegrationFactory getFactory() {
		return FACTORY;
	}

	public void sendDocumentoReturnNFSe(String conteudo, IDocumento documento, String extensao) {
		gravar(documento.getChave() + extensao, conteudo);
	}

	/**
	 * Writes the return of a cancellation as &lt;chave&gt;-canc&lt;extension&gt;, apart from the
	 * document's return.
	 */
	public void sendCancelamentoReturnNFSe(String conteudo, Parametro parametro, String chave, String numeroNFSe,
			String serie, String extensao, Fila fila) {
		LOGGER.info("Retorno do cancelamento da NFSe " + numeroNFSe + " série " + serie + " (fila " + fila + ")");
		gravar(chave + "-canc" + extensao, conteudo);
	}

	private void gravar(String nomeArquivo, String conteudo) {
		Path arquivo = Paths.get(System.getProperty(PASTA_RETORNO, "retorno"), nomeArquivo).toAbsolutePath();
		try {
			Files.createDirectories(arquivo.getParent());
			Files.write(arquivo, conteudo.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException("Não foi possível gravar o retorno " + arquivo, e);
		}
		LOGGER.info("Retorno gravado em " + arquivo);
	}
}
