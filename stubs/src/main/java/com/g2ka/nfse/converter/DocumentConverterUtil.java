package com.g2ka.nfse.converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Stand-in of the host platform (stubs/): converts documents with the XSL templates of a layout.
 */
public final class DocumentConverterUtil {

	private static final DocumentConverterUtil INSTANCE = new DocumentConverterUtil();

	private DocumentConverterUtil() {
	}

	public static DocumentConverterUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Applies the XSL pathMaps/xslName (a relative path is resolved against the working directory)
	 * to the XML and gives the result's bytes.
	 */
	public byte[] convertXmlToXml(byte[] xml, String pathMaps, String xslName) throws IOException {
		File xsl = new File(pathMaps, xslName);
		ByteArrayOutputStream resultado = new ByteArrayOutputStream();
		try {
			TransformerFactory.newInstance().newTransformer(new StreamSource(xsl))
					.transform(new StreamSource(new ByteArrayInputStream(xml)), new StreamResult(resultado));
		} catch (TransformerException e) {
			throw new IOException("Falha ao converter o documento com " + xsl, e);
		}
		return resultado.toByteArray();
	}
}
