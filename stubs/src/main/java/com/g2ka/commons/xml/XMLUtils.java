package com.g2ka.commons.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Stand-in of the host platform (stubs/): DOM helpers.
 */
public final class XMLUtils {

	private XMLUtils() {
	}

	public static Document newDocument() throws ParserConfigurationException {
		return newDocumentBuilder().newDocument();
	}

	public static Document parse(InputStream xml) throws SAXException, IOException {
		try {
			return newDocumentBuilder().parse(xml);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Drops the child elements that hold neither text nor children. */
	public static void removeEmptyChildNodes(Element elemento) {
		Node filho = elemento.getFirstChild();
		while (filho != null) {
			Node proximo = filho.getNextSibling();
			if (filho.getNodeType() == Node.ELEMENT_NODE && !filho.hasChildNodes()) {
				elemento.removeChild(filho);
			}
			filho = proximo;
		}
	}

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}
}
