package com.g2ka.nfse.util;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stand-in of the host platform (stubs/): NFSe helpers. The city table holds only a few real
 * SIAFI/IBGE code pairs (state capitals and Campinas), not the national table.
 */
public final class Util {

	private static final Logger LOGGER = Logger.getLogger(Util.class);

	private static final List<String> SISTEMAS = Arrays.asList("SIAFI", "IBGE");

	private static final int[][] CIDADES = {
			{ 7107, 3550308 }, // São Paulo/SP
			{ 6291, 3509502 }, // Campinas/SP
			{ 6001, 3304557 }, // Rio de Janeiro/RJ
			{ 4123, 3106200 }, // Belo Horizonte/MG
			{ 7535, 4106902 }, // Curitiba/PR
			{ 8105, 4205407 }, // Florianópolis/SC
			{ 8801, 4314902 }, // Porto Alegre/RS
			{ 9701, 5300108 }, // Brasília/DF
			{ 3849, 2927408 }, // Salvador/BA
			{ 2531, 2611606 }, // Recife/PE
			{ 1389, 2304400 }, // Fortaleza/CE
			{ 255, 1302603 }, // Manaus/AM
	};

	private Util() {
	}

	/**
	 * Converts a city code between the code systems "SIAFI" and "IBGE"; null when the code is not
	 * in the table.
	 */
	public static Integer deParaCodigoCidades(Integer codigo, String de, String para) {
		int origem = indice(de);
		int destino = indice(para);
		for (int[] cidade : CIDADES) {
			if (cidade[origem] == codigo) {
				return cidade[destino];
			}
		}
		LOGGER.warn("Código de cidade " + codigo + " (" + de + ") sem correspondente " + para);
		return null;
	}

	private static int indice(String sistema) {
		int indice = SISTEMAS.indexOf(sistema);
		if (indice < 0) {
			throw new IllegalArgumentException("Sistema de códigos de cidade desconhecido: " + sistema);
		}
		return indice;
	}
}
