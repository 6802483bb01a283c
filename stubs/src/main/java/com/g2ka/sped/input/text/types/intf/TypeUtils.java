package com.g2ka.sped.input.text.types.intf;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Stand-in of the host platform (stubs/): XPath reads over a document.
 */
public final class TypeUtils {

	private TypeUtils() {
	}

	/** The string value of the XPath, "" when nothing matches. */
	public static String xpathValue(Document xml, String xpath) {
		try {
			return XPathAPI.eval(xml, xpath).str();
		} catch (TransformerException e) {
			throw new IllegalArgumentException("XPath inválido: " + xpath, e);
		}
	}

	/** The first node the XPath selects, or null. */
	public static Node xpathNode(Document xml, String xpath) {
		try {
			return XPathAPI.selectSingleNode(xml, xpath);
		} catch (TransformerException e) {
			throw new IllegalArgumentException("XPath inválido: " + xpath, e);
		}
	}
}
