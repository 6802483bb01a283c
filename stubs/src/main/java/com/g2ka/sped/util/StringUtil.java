package com.g2ka.sped.util;

import java.io.StringReader;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Stand-in of the host platform (stubs/): string helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	public static Document StringToXmlDocument(String xml) throws TransformerException {
		DOMResult resultado = new DOMResult();
		TransformerFactory.newInstance().newTransformer().transform(new StreamSource(new StringReader(xml)), resultado);
		return (Document) resultado.getNode();
	}
}
