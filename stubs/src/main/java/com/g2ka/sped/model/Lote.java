package com.g2ka.sped.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host platform (stubs/): a lot sent to the prefeitura, its XML and the documents
 * it carried.
 */
public class Lote<T extends IDocumento> {

	private byte[] data;
	private final List<T> documentos = new ArrayList<>();

	public byte[] getData() {
		return data;
	}

	public List<T> getDocumentos() {
		return documentos;
	}
}
