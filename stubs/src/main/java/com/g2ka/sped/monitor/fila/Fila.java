package com.g2ka.sped.monitor.fila;

/**
 * Stand-in of the host platform (stubs/): a queue of the platform, known by its name.
 */
public class Fila {

	private final String nome;

	public Fila(String nome) {
		this.nome = nome;
	}

	@Override
	public String toString() {
		return nome;
	}
}
