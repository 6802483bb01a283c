package com.g2ka.nfse.ws.services.nfse;

import com.g2ka.sped.input.typefactory.DadosDistribuicao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the host platform (stubs/): the platform's NFSe web service. It serves the data
 * that offline emitters sent for their documents, kept in memory.
 */
public class NFSeWS {

	private static final Map<String, DadosDistribuicao> DADOS_OFF_LINE = new ConcurrentHashMap<>();

	/** Keeps the data that an offline emitter sent for the document of that chave. */
	public static void registrarDadosOffLine(Integer codigoEmitente, String chave, DadosDistribuicao dados) {
		DADOS_OFF_LINE.put(codigoEmitente + "/" + chave, dados);
	}

	/** The data the emitter sent for the first of the chaves that has any, or null. */
	public DadosDistribuicao getDadosOffLineEnvio(String[] chaves, Integer codigoEmitente) {
		for (String chave : chaves) {
			DadosDistribuicao dados = DADOS_OFF_LINE.get(codigoEmitente + "/" + chave);
			if (dados != null) {
				return dados;
			}
		}
		return null;
	}
}
