package com.g2ka.sped.dao;

import com.g2ka.sped.model.IDocumento;
import com.g2ka.sped.model.Lote;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in of the host platform (stubs/): the lots in memory, in place of the platform's database.
 */
public class LoteDAO {

	private final List<Lote<IDocumento>> lotes = new CopyOnWriteArrayList<>();

	public void salvar(Lote<IDocumento> lote) {
		lotes.add(lote);
	}

	/** The last lot that carried the document of that chave, or null. */
	public Lote<IDocumento> getLoteByDocumento(String chave) {
		Lote<IDocumento> encontrado = null;
		for (Lote<IDocumento> lote : lotes) {
			for (IDocumento documento : lote.getDocumentos()) {
				if (documento.getChave().equals(chave)) {
					encontrado = lote;
				}
			}
		}
		return encontrado;
	}
}
