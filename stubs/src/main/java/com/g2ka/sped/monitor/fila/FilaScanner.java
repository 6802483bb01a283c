package com.g2ka.sped.monitor.fila;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Stand-in of the host platform (stubs/): the scanner of the document queues.
 */
public final class FilaScanner {

	private FilaScanner() {
	}

	/** The document as an XML string. */
	public static String extractDocument(Document documento) {
		StringWriter xml = new StringWriter();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(documento), new StreamResult(xml));
		} catch (TransformerException e) {
			throw new IllegalStateException("Não foi possível serializar o documento.", e);
		}
		return xml.toString();
	}
}
