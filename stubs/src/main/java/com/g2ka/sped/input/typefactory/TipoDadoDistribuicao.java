package com.g2ka.sped.input.typefactory;

/**
 * Stand-in of the host platform (stubs/): the kind of the data of a distribution.
 */
public enum TipoDadoDistribuicao {
	XML,
	TEXTO
}
