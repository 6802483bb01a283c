package com.g2ka.sped.exemplo;

import com.g2ka.nfse.model.NFSe;
import com.g2ka.nfse.ws.services.nfse.NFSeWS;
import com.g2ka.sped.dao.AbstractDAOFactory;
import com.g2ka.sped.input.typefactory.DadosDistribuicao;
import com.g2ka.sped.model.Cancelamento;
import com.g2ka.sped.model.Emitente;
import com.g2ka.sped.model.IDocumento;
import com.g2ka.sped.model.Lote;
import com.g2ka.sped.retorno.RetornoCancelamento;

import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Stand-in of the host platform (stubs/): the host's part in one example. It builds an NFSe (and,
 * for a cancellation's return, its cancellation) from a properties file, creates the named return
 * class for it and runs it.
 * <p>
 * Keys are named after the model's fields (the emitter's under "emitente.", its parameters under
 * "emitente.parametro.", the lot's under "lote.", the offline data's under "dadosOffLine.", the
 * cancellation's under "cancelamento."); dates are yyyy-MM-dd'T'HH:mm:ss, a status is its constant
 * name, and each XML payload is the path of a file beside the properties file.
 * <p>
 * Usage: ExecutarRetorno &lt;return class&gt; &lt;properties file&gt;
 */
public final class ExecutarRetorno {

	private ExecutarRetorno() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Uso: ExecutarRetorno <classe de retorno> <arquivo .properties>");
			System.exit(2);
		}
		Path arquivo = Paths.get(args[1]).toAbsolutePath();
		Properties propriedades = new Properties();
		try (Reader leitor = Files.newBufferedReader(arquivo, StandardCharsets.UTF_8)) {
			propriedades.load(leitor);
		}
		criarRetorno(args[0], propriedades, arquivo.getParent()).run();
	}

	/** Builds the document described by the properties and the named return class for it. */
	public static Runnable criarRetorno(String classe, Properties propriedades, Path pasta) throws Exception {
		Emitente emitente = preencher(new Emitente(), "emitente.", propriedades, pasta);
		preencher(emitente.getParametro(), "emitente.parametro.", propriedades, pasta);
		NFSe nfse = preencher(new NFSe(), "", propriedades, pasta);
		atribuir(nfse, "emitente", emitente);
		// The lot that carried the document (online emitters) and the data an offline emitter sent
		if (propriedades.containsKey("lote.data")) {
			Lote<IDocumento> lote = preencher(new Lote<>(), "lote.", propriedades, pasta);
			lote.getDocumentos().add(nfse);
			AbstractDAOFactory.getFactory().getLoteDAO().salvar(lote);
		}
		if (propriedades.containsKey("dadosOffLine.data")) {
			NFSeWS.registrarDadosOffLine(emitente.getCodigo(), nfse.getChave(),
					preencher(new DadosDistribuicao(), "dadosOffLine.", propriedades, pasta));
		}

		Class<?> retorno = Class.forName(classe);
		if (RetornoCancelamento.class.isAssignableFrom(retorno)) {
			Cancelamento<NFSe> cancelamento = preencher(new Cancelamento<>(nfse), "cancelamento.", propriedades, pasta);
			return (Runnable) retorno.getConstructor(Cancelamento.class).newInstance(cancelamento);
		}
		return (Runnable) retorno.getConstructor(IDocumento.class, boolean.class).newInstance(nfse, false);
	}

	private static <T> T preencher(T alvo, String prefixo, Properties propriedades, Path pasta) throws Exception {
		for (String chave : propriedades.stringPropertyNames()) {
			String campo = chave.substring(Math.min(prefixo.length(), chave.length()));
			String valor = propriedades.getProperty(chave).trim();
			if (chave.startsWith(prefixo) && !campo.contains(".") && !valor.isEmpty()) {
				Class<?> tipo = alvo.getClass().getDeclaredField(campo).getType();
				atribuir(alvo, campo, converter(tipo, valor, pasta));
			}
		}
		return alvo;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object converter(Class<?> tipo, String valor, Path pasta) throws Exception {
		if (tipo == byte[].class) {
			return Files.readAllBytes(pasta.resolve(valor));
		}
		if (tipo == Date.class) {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(valor);
		}
		if (tipo.isEnum()) {
			return Enum.valueOf((Class<Enum>) tipo, valor);
		}
		return tipo.getConstructor(String.class).newInstance(valor);
	}

	private static void atribuir(Object alvo, String campo, Object valor) throws Exception {
		Field field = alvo.getClass().getDeclaredField(campo);
		field.setAccessible(true);
		field.set(alvo, valor);
	}
}
