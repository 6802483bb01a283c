package com.g2ka.nfse.email;

import com.g2ka.sped.model.Emitente;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;

/**
 * Stand-in of the host platform (stubs/): fills the {NAME} placeholders of a text (an e-mail or a
 * return) with the values of the NFSe XML. A value missing from the XML gives an empty string.
 */
public class EmailProcessNFSeImpl {

	/** Placeholder name and the NFSe XML tag that holds its value. */
	private static final Map<String, String> VARIAVEIS = Map.of(
			"VALOR_TOTAL_SERVICOS", "ValorServicos",
			"VALOR_DEDUCOES", "ValorDeducoes",
			"VALOR_ISS", "ValorIss");

	private boolean formatarValores = true;

	public void setFormatarValores(boolean formatarValores) {
		this.formatarValores = formatarValores;
	}

	public String processContent(String conteudo, Document xmlNFSe, Emitente emitente) throws TransformerException {
		String texto = conteudo;
		for (Map.Entry<String, String> variavel : VARIAVEIS.entrySet()) {
			String valor = XPathAPI.eval(xmlNFSe, "string(//*[local-name()='" + variavel.getValue() + "'])").str();
			if (formatarValores && !valor.isEmpty()) {
				valor = NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(new BigDecimal(valor));
			}
			texto = texto.replace("{" + variavel.getKey() + "}", valor);
		}
		return texto;
	}
}
