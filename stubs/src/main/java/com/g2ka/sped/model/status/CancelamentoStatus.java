package com.g2ka.sped.model.status;

/**
 * Stand-in of the host platform (stubs/): the outcomes of a cancellation.
 */
public enum CancelamentoStatus {
	CANCELAMENTO_AUTORIZADO,
	CANCELAMENTO_REJEITADO
}
