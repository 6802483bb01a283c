package com.g2ka.sped.retorno;

import com.g2ka.sped.model.Cancelamento;
import com.g2ka.sped.model.IDocumento;

import org.apache.log4j.Logger;

/**
 * Stand-in of the host platform (stubs/): the base of a cancellation's return. The host creates
 * one for a cancellation and runs it; the subclass builds the return and hands it to the
 * integration.
 */
public abstract class RetornoCancelamento<T extends IDocumento> implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(RetornoCancelamento.class);

	private final Cancelamento<T> cancelamento;

	public RetornoCancelamento(Cancelamento<T> cancelamento) {
		this.cancelamento = cancelamento;
	}

	public Cancelamento<T> getCancelamento() {
		return cancelamento;
	}

	protected abstract void retornar();

	@Override
	public void run() {
		LOGGER.info("Gerando retorno " + getClass().getSimpleName() + " do cancelamento " + cancelamento.getChave());
		retornar();
	}
}
