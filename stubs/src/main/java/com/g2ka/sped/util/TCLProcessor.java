package com.g2ka.sped.util;

import com.g2ka.commons.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Stand-in of the host platform (stubs/): turns an XML into text with a map. The map is plain
 * text in which each {xpath} is replaced by that XPath's string value in the XML; the rest is
 * copied as it is.
 */
public class TCLProcessor {

	private static final Pattern VARIAVEL = Pattern.compile("\\{([^{}]+)\\}");

	public byte[] XML2Txt(byte[] xml, InputStream map) throws IOException {
		String mapa = IOUtils.toString(map, StandardCharsets.UTF_8);
		try {
			Document documento = XMLUtils.parse(new ByteArrayInputStream(xml));
			Matcher variavel = VARIAVEL.matcher(mapa);
			StringBuffer texto = new StringBuffer();
			while (variavel.find()) {
				String valor = XPathAPI.eval(documento, variavel.group(1)).str();
				variavel.appendReplacement(texto, Matcher.quoteReplacement(valor));
			}
			variavel.appendTail(texto);
			return texto.toString().getBytes(StandardCharsets.UTF_8);
		} catch (SAXException | TransformerException e) {
			throw new IOException("Falha ao aplicar o mapa ao documento", e);
		}
	}
}
