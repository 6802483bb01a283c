/*
 * Builds an XML return message for an NFSe document and hands it to the integration layer.
 * retornar calls buildXMLRetornoLayoutNeogrid, which creates a procNeoGridNFSe root with two
 * branches: NeoGrid, holding the sender's RPS node and a retNeoGridNFSe status summary, and
 * prefeitura, holding the RPS as sent to the city and the NFSe XML it returned. Each branch reads
 * byte arrays kept on the document (original, extended, return and NFSe data) or the stored lot,
 * parses them and imports the results into the new tree. The isOffline flag, fixed at
 * construction, picks the source of the sent RPS and changes the xMotivo text. Many parse failures
 * inside the helpers are logged and leave a node empty or absent; the rest propagate to retornar,
 * which logs them and sends nothing.
 */
package br.com.evbenix.neogrid.layout.unico.retorno;

import com.g2ka.commons.formatter.CNPJFormatter;
import com.g2ka.commons.formatter.DateTimeFormatter;
import com.g2ka.commons.xml.XMLUtils;
import com.g2ka.nfse.input.text.EnNFSeDocumentType;
import com.g2ka.nfse.model.NFSe;
import com.g2ka.nfse.util.Util;
import com.g2ka.nfse.ws.services.nfse.NFSeWS;
import com.g2ka.sped.dao.AbstractDAOFactory;
import com.g2ka.sped.input.text.types.intf.TypeUtils;
import com.g2ka.sped.input.typefactory.DadosDistribuicao;
import com.g2ka.sped.input.typefactory.TipoDadoDistribuicao;
import com.g2ka.sped.integration.IntegrationFactory;
import com.g2ka.sped.model.IDocumento;
import com.g2ka.sped.model.Lote;
import com.g2ka.sped.model.status.DocumentoStatus;
import com.g2ka.sped.monitor.fila.FilaScanner;
import com.g2ka.sped.retorno.RetornoDocumento;
import com.g2ka.sped.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Representa o retorno de uma NFSe no layout XML NeoGrid.
 */
public class RetornoDocumentoNeoGridXmlNFSe extends RetornoDocumento {

    /**
     * Chave versão do arquivo.
     */
    private static final String VERSAO = "versao";
    /**
     * versão padrão do arquivo NeoGrid.
     */
    private static final String DEFAULT_NEOGRID_XML_VERSION = "2.01";

    private static final Logger LOGGER = Logger.getLogger(RetornoDocumentoNeoGridXmlNFSe.class);
    
    /**
     * Read once from the emitter's parameters in the constructor. It decides whether the
     * prefeitura/RPS node is filled from the offline send data or from the stored lot, and whether
     * an offline-received document gets the fixed "Recebida off-line" xMotivo.
     */
    private final Boolean isOffline;
    
    /**
     * The document type passed to the superclass is always EnNFSeDocumentType.ALL. The document
     * must have an emitter with parameters, since the offline flag is read from them here and
     * unboxed later without a null check.
     */
    public RetornoDocumentoNeoGridXmlNFSe(final IDocumento documento, final boolean sendEmail) {
        super(documento, EnNFSeDocumentType.ALL, sendEmail);
        this.isOffline = documento.getEmitente().getParametro().isIntegracaoOffLine();
    }

    /**
     * Builds the full return tree, extracts the content to send through
     * FilaScanner.extractDocument and sends it with the XML extension. Any exception from the
     * build or the send is logged here and not rethrown, so a failing document produces no return
     * message.
     */
    @Override
    protected void retornar() {
        try {
            final Document docProcNeogridNFSe = buildXMLRetornoLayoutNeogrid();
            
            IDocumento documento = getDocumento();
            IntegrationFactory.getFactory()
                .sendDocumentoReturnNFSe(FilaScanner.extractDocument(docProcNeogridNFSe), documento,
                    IntegrationFactory.EXTENSAO_XML);

        } catch (Exception e) {
            // The exception is passed as the log message and its cause as the throwable, so the
            // stack trace logged is that of the cause.
            LOGGER.error(e, e.getCause());
        }
    }

    /**
     * Monta o xml de retorno no layout neogrid.
     * 
     * @return Retorna o xml retorno, layout neogrid.
     * @throws ParserConfigurationException exception.
     * @throws SAXException exception.
     * @throws IOException exception.
     */
    protected Document buildXMLRetornoLayoutNeogrid() throws ParserConfigurationException, SAXException, IOException {

        // crio o novo documento
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // No validation is needed because the document is built in memory rather than parsed.
        dbf.setValidating(false);
        final DocumentBuilder docBuilder = dbf.newDocumentBuilder();
        // This document owns every node of the result. Nodes parsed from other byte arrays are
        // imported into it with importNode before being appended, because DOM forbids appending
        // nodes owned by another document.
        final Document docProcNeogridNFSe = docBuilder.newDocument();
        // crio o nó que manterá o retorno processado
        final Element elRoot = docProcNeogridNFSe.createElement("procNeoGridNFSe");
        // seto os atributos
        elRoot.setAttribute(VERSAO, DEFAULT_NEOGRID_XML_VERSION);
        // buildRpsNeogridLegado may later overwrite the versao attribute on this root with the
        // VersaoXML value found in the extended data.
        elRoot.setAttribute("tpMsg", "retNFSe");
        // Adiciono o nó ao Document
        docProcNeogridNFSe.appendChild(elRoot);

        // nó que mantem o xml digitado no neogrid que gerou o rps
        final Element elNeoGrid = docProcNeogridNFSe.createElement("NeoGrid");
        // The root must already be appended to the document before buildRpsNeogrid runs. The
        // legacy path calls getDocumentElement on this document to update versao, and that call
        // would return null if the root were not attached yet.
        elRoot.appendChild(elNeoGrid);
        // The NeoGrid branch holds two children in fixed order: the sender's RPS node first, then
        // the retNeoGridNFSe summary.
        final Element elNeoGridRPS = this.buildRpsNeogrid(docProcNeogridNFSe, this.getDocumento());
        elNeoGrid.appendChild(elNeoGridRPS);
        final Element elRetNeoGridNFSe = this.buildRetNeogridNFSe(docProcNeogridNFSe);
        elNeoGrid.appendChild(elRetNeoGridNFSe);

        final Element elPrefeitura = docProcNeogridNFSe.createElement("prefeitura");
        elRoot.appendChild(elPrefeitura);

        // dados do rps enviado para prefeitura
        final Element elRPS = docProcNeogridNFSe.createElement("RPS");
        elPrefeitura.appendChild(elRPS);
        
        // Offline, the RPS data comes from the offline send data fetched by document key and
        // emitter code. Online, it comes from the stored lot that contains the document.
        if (isOffline) {
            // The key is wrapped in a one-element array, so only this document's send data is
            // requested.
            final DadosDistribuicao dadosDistribuicaoOffLine = new NFSeWS().getDadosOffLineEnvio(new String[] { this.getDocumento().getChave() }, this.getDocumento().getEmitente().getCodigo());
            // Data of XML type is parsed and its root is copied into RPS as a subtree. Any other
            // type is written as plain text, decoded with the platform default charset.
            if(dadosDistribuicaoOffLine.getTipo()==TipoDadoDistribuicao.XML){
                final Document xml = XMLUtils.parse(new ByteArrayInputStream(dadosDistribuicaoOffLine.getData()));
                // A parse failure here propagates out of this method, so retornar logs it and no
                // return is sent.
                elRPS.appendChild(elRPS.getOwnerDocument().importNode(xml.getDocumentElement(), true));
            }else{
                elRPS.setTextContent(new String(dadosDistribuicaoOffLine.getData()));
            }
        } else {
            // A null result, meaning no lot, empty lot data or a lot that failed to parse, leaves
            // the RPS element empty.
            final Element elRpsPrefeitura = this.getDadosRpsEnvio(this.getDocumento());
            if (elRpsPrefeitura != null) {
                // The lot root belongs to the document parsed in getDadosRpsEnvio, so it is
                // deep-imported before being appended.
                elRPS.appendChild(elRPS.getOwnerDocument().importNode(elRpsPrefeitura, true));
            }
        }
        
        // Dados da NFSe retornada pela prefeitura
        final Element elNFSe = docProcNeogridNFSe.createElement("NFSe");
        elPrefeitura.appendChild(elNFSe);

        // xml da NFSe feito pela prefeitura
        final Element xmlNFSePrefeitura = this.buildXmlNFSePrefeitura(docProcNeogridNFSe);
        // When the NFSe XML is missing or fails to parse, the NFSe element is kept but left empty.
        if (xmlNFSePrefeitura != null) {
            elNFSe.appendChild(xmlNFSePrefeitura);
        }

        return docProcNeogridNFSe;
    }

    /**
     * 
     * @param parentDocument parentDocument.
     * @param documento documento.
     * @return o nó NeoGridRPS do xml retorno.
     * @throws SAXException exception.
     * @throws IOException exception.
     */
    private Element buildRpsNeogrid(final Document parentDocument, final IDocumento documento)
        throws SAXException, IOException {
        // Original sender data takes priority. When present, its root is deep-copied as the RPS
        // node, and a parse failure propagates to the caller. The legacy builder is used only when
        // the data is null or has zero length.
        if (documento.getDadosNeogridOriginais() != null && documento.getDadosNeogridOriginais().length > 0) {
            final Document xmlNeogrid = XMLUtils.parse(new ByteArrayInputStream(documento.getDadosNeogridOriginais()));
            return (Element) parentDocument.importNode(xmlNeogrid.getDocumentElement(), true);
        }

        // sem dados neogrid originais, monta o nó a partir dos dados extendidos
        return this.buildRpsNeogridLegado(parentDocument);
    }

    /**
     * Cria o elemento NeoGridRPS usado apenas no layout Neogrid.
     * 
     * @param parentDocument parentDocument.
     * @return elemento NeoGridRPS usado apenas no layout Neogrid.
     */
    private Element buildRpsNeogridLegado(final Document parentDocument) {
        // Extended data is the only source for this node. Apart from the two attributes, every
        // child is read from it by XPath.
        final byte[] dadosExtendidos = this.getDocumento().getDadosExtendidos();
        final Element elNeoGridRPS = parentDocument.createElement("NeoGridRPS");
        elNeoGridRPS.setAttribute(VERSAO, DEFAULT_NEOGRID_XML_VERSION);
        elNeoGridRPS.setAttribute("tpMsg", "NFSe");
        // Without extended data, or when it can't be parsed, only a NeoGridRPS carrying its two
        // attributes is returned, and the failure is logged.
        if ((dadosExtendidos != null) && (dadosExtendidos.length != 0)) {
            Document xmlExtendido = null;
            try {
                xmlExtendido = XMLUtils.parse(new ByteArrayInputStream(dadosExtendidos));
            } catch (final SAXException e1) {
                LOGGER.error("Erro ao recuperar documento extendido padrão Acme.", e1);
            } catch (final IOException e1) {
                LOGGER.error("Erro ao recuperar documento extendido padrão Acme.", e1);
            }
            // A parse failure or a null parse result yields the element with only its versao and
            // tpMsg attributes.
            if (xmlExtendido == null) {
                return elNeoGridRPS;
            }
            Node nodeVersao;

            try {
                if ((nodeVersao = XPathAPI.selectSingleNode(xmlExtendido, "*//VersaoXML")) != null) {
                    // The version is written both on the document root (procNeoGridNFSe) and on
                    // this element, replacing the default set earlier. This relies on the root
                    // having been appended before this method was called.
                    parentDocument.getDocumentElement().setAttribute(VERSAO, nodeVersao.getTextContent());
                    elNeoGridRPS.setAttribute(VERSAO, nodeVersao.getTextContent());
                }
            } catch (final TransformerException e) {
                LOGGER.error("Erro ao recuperar a tag 'VersaoXML' do documento extendido padrão Acme.", e);
            }

            Node node;

            try {
                if ((node = XPathAPI.selectSingleNode(xmlExtendido, "*//NOME_ARQUIVO")) != null) {
                    // The NOME_ARQUIVO node is deep-imported as is, keeping its own name and
                    // children.
                    elNeoGridRPS.appendChild(parentDocument.importNode(node, true));
                }
            } catch (final TransformerException e) {
                LOGGER.error("Erro ao recuperar a tag 'NOME_ARQUIVO' do documento extendido padrão Acme.", e);
            }

            try {
                if ((node = XPathAPI.selectSingleNode(xmlExtendido, "*//COD_INTERNO_DOC")) != null) {
                    // The internal document code and the creation date are copied as text into
                    // renamed elements with a _MERCADOR suffix, rather than imported as the
                    // original nodes.
                    final Element codInterno = parentDocument.createElement("COD_INTERNO_DOC_MERCADOR");
                    codInterno.setTextContent(node.getTextContent());
                    elNeoGridRPS.appendChild(codInterno);
                }
            } catch (final TransformerException e) {
                LOGGER.error("Erro ao recuperar a tag 'COD_INTERNO_DOC' do documento extendido padrão Acme.", e);
            }

            try {
                if ((node = XPathAPI.selectSingleNode(xmlExtendido, "*//DATA_CRIACAO_DOCUMENTO")) != null) {
                    final Element dataCriacao = parentDocument.createElement("DATA_CRIACAO_DOCUMENTO_MERCADOR");
                    dataCriacao.setTextContent(node.getTextContent());
                    elNeoGridRPS.appendChild(dataCriacao);
                }
            } catch (final TransformerException e) {
                LOGGER.error("Erro ao recuperar a tag 'DATA_CRIACAO_DOCUMENTO' do documento extendido padrão Acme.",
                    e);
            }

            // createNeoGridRPS always returns an element. The null check only guards the append.
            // Each XPath lookup above has its own try block, so one failing query does not stop
            // the others.
            node = this.createNeoGridRPS(parentDocument, xmlExtendido);

            if (node != null) {
                elNeoGridRPS.appendChild(node);
            }

        } else {
            // With null or zero-length extended data, only the attribute-only element is returned.
            LOGGER.error("Erro ao recuperar os dados extendidos do documento.");
        }

        return elNeoGridRPS;
    }

    /**
     * 
     * @param docRetorno docRetorno.
     * @return o elemento retNeoGridNFSe (é o retorno para o mercador).
     * @throws SAXException exception.
     * @throws IOException exception.
     */
    private Element buildRetNeogridNFSe(final Document docRetorno) throws SAXException, IOException {
        // The series defaults to the value from the superclass getSerie. It is replaced by the
        // //SerieRPS text when the extended data parses and contains that node. A parse error
        // keeps the default and is logged.
        String serieDocumento = this.getSerie(this.getDocumento());
        final byte[] dadosExtendidos = this.getDocumento().getDadosExtendidos();
        if ((dadosExtendidos != null) && (dadosExtendidos.length > 0)) {
            try {
                final Document xmlExtendido = XMLUtils.parse(new ByteArrayInputStream(dadosExtendidos));
                final Node nodeSerie = TypeUtils.xpathNode(xmlExtendido, "//SerieRPS");
                if (nodeSerie != null) {
                    serieDocumento = nodeSerie.getTextContent();
                }
            } catch (final Exception e) {
                LOGGER.error("Erro ao recuperar a tag 'SerieRPS' do documento extendido padrão Acme.", e);
            }
        } else {
            LOGGER.error("Erro ao recuperar a tag 'SerieRPS' do documento extendido padrão Acme."
                + " Xml estendido não encontrado");
        }

        // The same document is cast to NFSe below for the RPS and NFSe numbers. A document of
        // another class would make the cast throw ClassCastException, which retornar logs.
        final IDocumento documento = this.getDocumento();
        final Element elRetNeoGridNFSe = docRetorno.createElement("retNeoGridNFSe");

        final Element elnRPS = docRetorno.createElement("nRPS");
        // The RPS number is always written from the document. The CNPJ goes through CNPJFormatter
        // before being written.
        elnRPS.setTextContent(Long.toString(((NFSe) documento).getNumeroDocumento()));
        elRetNeoGridNFSe.appendChild(elnRPS);

        final Element elnSerieRPS = docRetorno.createElement("nSerieRPS");
        elnSerieRPS.setTextContent(serieDocumento);
        elRetNeoGridNFSe.appendChild(elnSerieRPS);

        final Element elCnpjPrest = docRetorno.createElement("cnpjPrest");
        elCnpjPrest.setTextContent(CNPJFormatter.formatCNPJ(documento.getEmitente().getCnpj()));
        elRetNeoGridNFSe.appendChild(elCnpjPrest);

        // nNFSe, cVerificaNFSe, dtEmisNFSe and nProt are only created when their source value is
        // non-null, so an unanswered document lacks them entirely.
        if (((NFSe) documento).getNumeroNFSe() != null) {
            final Element elnNFSe = docRetorno.createElement("nNFSe");
            elnNFSe.setTextContent(Long.toString(((NFSe) documento).getNumeroNFSe()));
            elRetNeoGridNFSe.appendChild(elnNFSe);
        }

        if (documento.getProtocoloRecebimento() != null) {
            final Element elcVerificaNFSe = docRetorno.createElement("cVerificaNFSe");
            elcVerificaNFSe.setTextContent(documento.getProtocoloRecebimento());
            elRetNeoGridNFSe.appendChild(elcVerificaNFSe);
        }

        if (documento.getDataRecebimento() != null) {
            final Element elDtEmisNFSe = docRetorno.createElement("dtEmisNFSe");
            // The receipt date from the city becomes the emission date, formatted by
            // DateTimeFormatter.
            elDtEmisNFSe.setTextContent(DateTimeFormatter.formatDateTime(documento.getDataRecebimento()));
            elRetNeoGridNFSe.appendChild(elDtEmisNFSe);
        }

        if (documento.getProtocoloEnvio() != null) {
            final Element elnProt = docRetorno.createElement("nProt");
            elnProt.setTextContent(documento.getProtocoloEnvio());
            elRetNeoGridNFSe.appendChild(elnProt);
        }

        // status do documento = cStat
        final Element elcStat = docRetorno.createElement("cStat");
        // A switch on a null enum throws NullPointerException, hence the guard. An unmapped status
        // yields null text, so cStat stays empty but is still appended.
        if (documento.getStatus() != null) {
            elcStat.setTextContent(this.convertStatusToNeoGrid(documento.getStatus()));
        }
        elRetNeoGridNFSe.appendChild(elcStat);

        // motivo do documento = xMotivo
        final Element elxMotivo = docRetorno.createElement("xMotivo");
        LOGGER.info("RETORNAR_EXPORTACAO_OFFLINE_NEOGRID 2:" + this.isOffline);
        // Three cases set the text. An offline document in RECEBIDA_OFF_LINE gets a fixed text. A
        // null motivo falls back to the same status code used in cStat, for example "105" for
        // EM_LOTE. Otherwise the stored motivo is used verbatim, even if it contains [quebra]
        // separators.
        if (isOffline && documento.getStatus() == DocumentoStatus.RECEBIDA_OFF_LINE) {
            elxMotivo.setTextContent("Recebida off-line");
        } else if (documento.getMotivo() == null) {
            elxMotivo.setTextContent(this.convertStatusToNeoGrid(documento.getStatus()));
        } else {
            elxMotivo.setTextContent(documento.getMotivo());
        }
        elRetNeoGridNFSe.appendChild(elxMotivo);

        final Element elTpRPS = docRetorno.createElement("tpRPS");
        // tpRPS is always the constant "1" in this summary, regardless of the extended data.
        elTpRPS.setTextContent("1");
        elRetNeoGridNFSe.appendChild(elTpRPS);

        final Element elUrlImpressao = docRetorno.createElement("urlImpressao");
        // The print URL is wrapped in CDATA so characters such as & in query strings need no
        // escaping. Without a URL, the element is appended empty.
        if (documento.getUrlImp() != null) {
            final CDATASection cdata = docRetorno.createCDATASection(documento.getUrlImp());
            elUrlImpressao.appendChild(cdata);
        }
        elRetNeoGridNFSe.appendChild(elUrlImpressao);

        // This runs before any msgErro nodes are appended, so only the summary fields built above
        // go through this pass. Error nodes appended later are not.
        XMLUtils.removeEmptyChildNodes(elRetNeoGridNFSe);

        // mensagens de erro retornadas pela prefeitura
        final byte[] dadosRetornoPrefeitura = this.getDocumento().getDadosRetorno();
        if (dadosRetornoPrefeitura != null) {
            try {
                final Document retornoPrefeitura = XMLUtils.parse(new ByteArrayInputStream(dadosRetornoPrefeitura));

                // City error messages are only copied for statuses other than AUTORIZADA and
                // AUTORIZADA_OFF_LINE. Every MensagemRetorno below the root element is read, and
                // entries missing Codigo or Mensagem are skipped by appendErrorMessage.
                if ((documento.getStatus() != DocumentoStatus.AUTORIZADA
                    && documento.getStatus() != DocumentoStatus.AUTORIZADA_OFF_LINE) && retornoPrefeitura != null) {
                    final NodeList mensagensErro = XPathAPI.selectNodeList(retornoPrefeitura, "*//MensagemRetorno");

                    for (int i = 0; i < mensagensErro.getLength(); i++) {
                        final Node ndCodigoPrefeitura = XPathAPI.selectSingleNode(mensagensErro.item(i), "Codigo");
                        final Node ndMensagemPrefeitura = XPathAPI.selectSingleNode(mensagensErro.item(i), "Mensagem");
                        appendErrorMessage(elRetNeoGridNFSe, ndCodigoPrefeitura, ndMensagemPrefeitura);
                    }
                }

            } catch (final Exception e) {
                LOGGER.error("Erro ao recuperar as mensagens de erro vindas da prefeitura.", e);
            }
        }
        // Caso o status seja ERRO_GERACAO ou REJEITADA verifica o motivo para mandar as msgErros
        if (documento.getStatus() == DocumentoStatus.ERRO_GERACAO || documento.getStatus() == DocumentoStatus.REJEITADA) {
            final String motivo = documento.getMotivo();
            if (StringUtils.isNotBlank(motivo)) {
                // [quebra] is treated like the | separator. For example, "A[quebra]B|C" becomes
                // "A|B|C" and splits into A, B and C. A leading separator yields an empty first
                // entry, which appendErrorMessages skips.
                final String motivoAux = motivo.replace("[quebra]", "|");
                final String[] mensagens = motivoAux.split("\\|");
                if (mensagens != null && mensagens.length > 0) {
                    appendErrorMessages(mensagens, elRetNeoGridNFSe);
                }
            }
        }
        return elRetNeoGridNFSe;
    }

    /**
     * @param appendTo Node em que será adicionado a msg de erro
     * @param ndCodigoPrefeitura Node que contem os códigos da prefeitura referentes ao erros ocorridos na prefeitura
     * @param ndMensagemPrefeitura Node que contem as mensagens de traduçao daquele erro, retornadas pela prefeitura
     */
    private void appendErrorMessage(final Element appendTo, final Node ndCodigoPrefeitura,
        final Node ndMensagemPrefeitura) {
        // Only pairs with both nodes present produce a msgErro entry. Their text content becomes
        // cErro and msgRet.
        if (ndCodigoPrefeitura != null && ndMensagemPrefeitura != null) {
            final Node nodeMensagemErro =
                createNodeMsgErro(appendTo.getOwnerDocument(), ndCodigoPrefeitura.getTextContent(),
                    ndMensagemPrefeitura.getTextContent());
            appendTo.appendChild(nodeMensagemErro);
        }
    }

    /**
     * @param mensagens Lista de mensagnes a serem concatenadas
     * @param appendTo Node em que será adicionado a msg de erro
     */
    private void appendErrorMessages(final String[] mensagens, final Element appendTo) {
        // Each non-blank message becomes a msgErro whose code is the document's converted status,
        // so every entry from one motivo shares the same cErro, for example "999" for REJEITADA.
        for (final String erro : mensagens) {
            if (erro != null && !erro.trim().isEmpty()) {
                // código do erro = status do documento (cStat)
                final Node nodeMensagemErro =
                    createNodeMsgErro(appendTo.getOwnerDocument(),
                        this.convertStatusToNeoGrid(this.getDocumento().getStatus()), erro);
                appendTo.appendChild(nodeMensagemErro);
            }
        }
    }

    /**
     * Recupera o xml enviado pela prefeitura.
     * 
     * @param docRetorno docRetorno.
     * @return o xml enviado pela prefeitura.
     */
    private Element buildXmlNFSePrefeitura(final Document docRetorno) {

        try {
            // A null NFSe XML or an empty normalized result returns null without logging. Parse
            // and other failures are logged and also return null, so the caller gets null in every
            // failure case.
            final byte[] xmlDadosNFSe = ((NFSe) this.getDocumento()).getXmlDadosNFSe();
            if (xmlDadosNFSe == null) {
                return null;
            }

            final byte[] xmlNFSe = XMLUtil.documentNormalizer(xmlDadosNFSe);
            if (xmlNFSe == null || xmlNFSe.length <= 0) {
                return null;
            }

            String sXml = new String(xmlNFSe);
            // Markup stored escaped as text is turned back into tags before parsing, e.g.
            // "&lt;Nfse&gt;" becomes "<Nfse>". Both the String constructor and toInputStream use
            // the platform default charset, so the round trip is consistent.
            sXml = sXml.replace("&gt;", ">").replace("&lt;", "<");

            final Document xml = XMLUtils.parse(IOUtils.toInputStream(sXml));
            // Any result other than null is the source document's root, deep-copied into
            // docRetorno so it can be appended there.
            if (xml == null) {
                return null;
            }

            return (Element) docRetorno.importNode(xml.getDocumentElement(), true);

        } catch (final Exception e) {
            LOGGER.error("Erro ao recuperar xml da NFSe", e);
        }
        return null;
    }

    /**
     * Recupera o xml do lote enviado do documento.
     * 
     * @param documento o documento.
     * @return o elemento raiz do xml do lote, ou null se não houver
     * @throws SAXException sax.
     * @throws IOException io.
     */
    private Element getDadosRpsEnvio(final IDocumento documento) throws SAXException, IOException {

        // The lot is looked up by the document key. A null lot or null or empty lot data returns
        // null without logging.
        final Lote<IDocumento> lote = AbstractDAOFactory.getFactory().getLoteDAO().getLoteByDocumento(documento.getChave());
        Element elDadosEnvio = null;

        if (lote != null) {
            final byte[] xmlLote = lote.getData();
            if (xmlLote != null && xmlLote.length > 0) {
                try {
                    String xmlLoteText = new String(xmlLote);
                    // As for the NFSe XML, escaped markup in the lot is turned back into tags
                    // before parsing, e.g. "&lt;Rps&gt;" becomes "<Rps>".
                    xmlLoteText = xmlLoteText.replace("&gt;", ">").replace("&lt;", "<");
                    final Document xml = XMLUtils.parse(IOUtils.toInputStream(xmlLoteText));
                    // The returned element still belongs to the freshly parsed document. The
                    // caller must import it before appending it to the result tree.
                    elDadosEnvio = xml.getDocumentElement();
                } catch (final Exception e) {
                    // Parse failures are logged twice, once with the exception message and once
                    // with a fixed note, and then return null.
                    LOGGER.error(e.getMessage(), e);
                    LOGGER.error("Erro no parse do documento da entrada, xml de retorno sera gerado sem esta informação");
                }
            }
        }

        return elDadosEnvio;
    }

    /**
     * Creates a msgErro element with children cErro and msgRet, in that order. The nodes are
     * created in the given document so the result can be appended to any element owned by it.
     */
    private Node createNodeMsgErro(final Document document, final String codigo, final String mensagem) {
        final Element elErro = document.createElement("msgErro");
        final Element elCodigoErro = document.createElement("cErro");
        elCodigoErro.setTextContent(codigo);
        elErro.appendChild(elCodigoErro);
        final Element elMensagemErro = document.createElement("msgRet");
        elMensagemErro.setTextContent(mensagem);
        elErro.appendChild(elMensagemErro);
        return elErro;
    }

    /**
     * Builds the RPS child of the legacy node from the extended data. It has the fixed child
     * sequence RPS fields, optional RPSSubst, item, prestador, tomador, servico and descricao.
     * Most fields try one XPath path and, when it yields an empty string, an alternative path, so
     * extended data in either naming style fills the same element. Every element is appended even
     * when no value is found, so the shape of the node does not depend on the input.
     */
    private Node createNeoGridRPS(final Document document, final Document xmlExtendido) {

        final Element rps = document.createElement("RPS");

        String numeroRPS = TypeUtils.xpathValue(xmlExtendido, "//IdentificacaoRps/Numero");
        // The first non-empty value wins. For example, with only <NumeroRPS>15</NumeroRPS>
        // present, the first path is empty and nRPS gets "15".
        if (numeroRPS.isEmpty()) {
            numeroRPS = TypeUtils.xpathValue(xmlExtendido, "//NumeroRPS");
        }

        final Element nRPS = document.createElement("nRPS");
        nRPS.setTextContent(numeroRPS);
        rps.appendChild(nRPS);

        String serieRPS = TypeUtils.xpathValue(xmlExtendido, "//IdentificacaoRps/Serie");
        if (serieRPS.isEmpty()) {
            serieRPS = TypeUtils.xpathValue(xmlExtendido, "//SerieRPS");
        }

        final Element nSerieRPS = document.createElement("nSerieRPS");
        nSerieRPS.setTextContent(serieRPS);
        rps.appendChild(nSerieRPS);

        final Element seriePrestacao = document.createElement("seriePrestacao");
        seriePrestacao.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//SeriePrestacao"));
        rps.appendChild(seriePrestacao);

        String tipoRps = TypeUtils.xpathValue(xmlExtendido, "//IdentificacaoRps/Tipo");
        if (tipoRps.isEmpty()) {
            tipoRps = TypeUtils.xpathValue(xmlExtendido, "//IdentificacaoRps/TipoRPS");
        }
        final Element tpRPS = document.createElement("tpRPS");
        tpRPS.setTextContent(tipoRps);
        rps.appendChild(tpRPS);

        String dataEmissao = TypeUtils.xpathValue(xmlExtendido, "//InfRps/DataEmissao");
        if (dataEmissao.isEmpty()) {
            dataEmissao = TypeUtils.xpathValue(xmlExtendido, "//DataEmissaoRPS");
        }
        final Element dtEmis = document.createElement("dtEmis");
        dtEmis.setTextContent(dataEmissao);
        rps.appendChild(dtEmis);

        final Element natOp = document.createElement("natOp");
        natOp.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//InfRps/NaturezaOperacao"));
        rps.appendChild(natOp);

        final Element simplesNac = document.createElement("simplesNac");
        simplesNac.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//InfRps/OptanteSimplesNacional"));
        rps.appendChild(simplesNac);

        final Element incentCult = document.createElement("incentCult");
        incentCult.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//InfRps/IncentivadorCultural"));
        rps.appendChild(incentCult);

        // sem Status, a SituacaoRPS "C" gera o status 2 e qualquer outra o status 1
        String status = TypeUtils.xpathValue(xmlExtendido, "//InfRps/Status");
        if (status.isEmpty()) {
            status = "C".equals(TypeUtils.xpathValue(xmlExtendido, "//SituacaoRPS")) ? "2" : "1";
        }

        final Element statusRPS = document.createElement("statusRPS");
        statusRPS.setTextContent(status);
        rps.appendChild(statusRPS);

        final Element idERP = document.createElement("idERP");
        idERP.setTextContent(TypeUtils.xpathValue(xmlExtendido, "*//IdERP"));
        rps.appendChild(idERP);

        Node node;

        // Aqui estou usando como base o nó idERPSubst. Se ele existir, significa que tenho que gerar o nó RPSSubst
        // no xml de retorno.

        try {
            // Only when idERPSubst exists is RPSSubst added. It holds an empty nNFSe followed by a
            // deep copy of the idERPSubst node.
            if ((node = XPathAPI.selectSingleNode(xmlExtendido, "*//idERPSubst")) != null) {

                final Element rpsSubst = document.createElement("RPSSubst");
                rps.appendChild(rpsSubst);

                final Element nNFSe = document.createElement("nNFSe");
                rpsSubst.appendChild(nNFSe);

                rpsSubst.appendChild(document.importNode(node, true));
            }
        } catch (final TransformerException e) {
            LOGGER.error("Erro ao recuperar a tag 'idERPSubst' do documento extendido padrão Acme.", e);
        }

        // The item values come from the first match anywhere in the extended data, so only one
        // item is ever written.
        final Element item = document.createElement("item");
        rps.appendChild(item);

        final Element vlItem = document.createElement("vlItem");
        vlItem.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//ValorTotal"));
        item.appendChild(vlItem);

        final Element qtde = document.createElement("qtde");
        qtde.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//Quantidade"));
        item.appendChild(qtde);

        final Element vlUnit = document.createElement("vlUnit");
        vlUnit.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//ValorUnitario"));
        item.appendChild(vlUnit);

        final Element disServ = document.createElement("disServ");
        disServ.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//DiscriminacaoServico"));
        item.appendChild(disServ);

        final Element prestador = document.createElement("prestador");
        rps.appendChild(prestador);

        final Element cnpjPrest = document.createElement("cnpjPrest");
        cnpjPrest.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//Prestador/CpfCnpj/Cnpj"));
        prestador.appendChild(cnpjPrest);

        String insMunPrest = TypeUtils.xpathValue(xmlExtendido, "//Prestador/InscricaoMunicipal");
        if (insMunPrest.isEmpty()) {
            insMunPrest = TypeUtils.xpathValue(xmlExtendido, "//InscricaoMunicipalPrestador");
        }
        final Element inMunPrest = document.createElement("inMunPrest");
        inMunPrest.setTextContent(insMunPrest);
        prestador.appendChild(inMunPrest);

        final Element rSocialPrest = document.createElement("rSocialPrest");
        rSocialPrest.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//RazaoSocialPrestador"));
        prestador.appendChild(rSocialPrest);

        // nFantasiaPrest, cMunPrest and ufPrest are always appended with no content.
        final Element nFantasiaPrest = document.createElement("nFantasiaPrest");
        prestador.appendChild(nFantasiaPrest);

        final Element cMunPrest = document.createElement("cMunPrest");
        prestador.appendChild(cMunPrest);

        final Element ufPrest = document.createElement("ufPrest");
        prestador.appendChild(ufPrest);

        final Element dddPrest = document.createElement("dddPrest");
        dddPrest.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//DDDPrestador"));
        prestador.appendChild(dddPrest);

        final Element telPrest = document.createElement("telPrest");
        telPrest.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//TelefonePrestador"));
        prestador.appendChild(telPrest);

        final Element tomador = document.createElement("tomador");
        rps.appendChild(tomador);

        String cnpjTomador = TypeUtils.xpathValue(xmlExtendido, "//Tomador/IdentificacaoTomador/CpfCnpj/Cnpj");
        if (cnpjTomador.isEmpty()) {
            cnpjTomador = TypeUtils.xpathValue(xmlExtendido, "//CPFCNPJTomador");
        }
        final Element cnpjTom = document.createElement("cnpjTom");
        cnpjTom.setTextContent(cnpjTomador);
        tomador.appendChild(cnpjTom);

        String razaoSocialTomador = TypeUtils.xpathValue(xmlExtendido, "//Tomador/RazaoSocial");
        if (razaoSocialTomador.isEmpty()) {
            razaoSocialTomador = TypeUtils.xpathValue(xmlExtendido, "//RazaoSocialTomador");
        }
        final Element rSocialTom = document.createElement("rSocialTom");
        rSocialTom.setTextContent(razaoSocialTomador);
        tomador.appendChild(rSocialTom);

        final Element tpLogrTom = document.createElement("tpLogrTom");
        tpLogrTom.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//TipoLogradouroTomador"));
        tomador.appendChild(tpLogrTom);

        String logradouroTomador = TypeUtils.xpathValue(xmlExtendido, "//Tomador/Endereco/Endereco");
        if (logradouroTomador.isEmpty()) {
            logradouroTomador = TypeUtils.xpathValue(xmlExtendido, "//LogradouroTomador");
        }
        final Element endTom = document.createElement("endTom");
        endTom.setTextContent(logradouroTomador);
        tomador.appendChild(endTom);

        String numeroLogradouroTomador = TypeUtils.xpathValue(xmlExtendido, "//Tomador/Endereco/Numero");
        if (numeroLogradouroTomador.isEmpty()) {
            numeroLogradouroTomador = TypeUtils.xpathValue(xmlExtendido, "//NumeroEnderecoTomador");
        }
        final Element nTom = document.createElement("nTom");
        nTom.setTextContent(numeroLogradouroTomador);
        tomador.appendChild(nTom);

        String bairroTomador = TypeUtils.xpathValue(xmlExtendido, "//Tomador/Endereco/Bairro");
        if (bairroTomador.isEmpty()) {
            bairroTomador = TypeUtils.xpathValue(xmlExtendido, "//BairroTomador");
        }
        final Element bTom = document.createElement("bTom");
        bTom.setTextContent(bairroTomador);
        tomador.appendChild(bTom);
        
        final Element tpBTom = document.createElement("tpBTom");
        tpBTom.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//TipoBairroTomador"));
        tomador.appendChild(tpBTom);

        // The city code is taken from Cidade, then CodigoMunicipio, and only then from
        // CidadeTomador, which needs conversion.
        String codCidadeTomador = TypeUtils.xpathValue(xmlExtendido, "//Tomador/Endereco/Cidade");
        if (codCidadeTomador.isEmpty()) {
            codCidadeTomador = TypeUtils.xpathValue(xmlExtendido, "//Tomador/Endereco/CodigoMunicipio");
        }
        if (codCidadeTomador.isEmpty()) {
            // CidadeTomador vem em código SIAFI e é convertida para o código IBGE
            codCidadeTomador = TypeUtils.xpathValue(xmlExtendido, "//CidadeTomador");
            if (!codCidadeTomador.isEmpty()) {
                // CidadeTomador must hold an integer. Text that is not one makes Integer.valueOf
                // throw NumberFormatException, which escapes this method and ends the whole build
                // in retornar.
                codCidadeTomador =
                    String.valueOf(Util.deParaCodigoCidades(Integer.valueOf(codCidadeTomador), "SIAFI", "IBGE"));
            }
        }
        final Element cMunTom = document.createElement("cMunTom");
        cMunTom.setTextContent(codCidadeTomador);
        tomador.appendChild(cMunTom);

        final Element dMunTom = document.createElement("dMunTom");
        dMunTom.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//CidadeTomadorDescricao"));
        tomador.appendChild(dMunTom);

        final Element ufTom = document.createElement("ufTom");
        // ufTom is appended before its text is set. This is fine because the appended element is
        // the same object that is filled below.
        tomador.appendChild(ufTom);
        String ufTomador = TypeUtils.xpathValue(xmlExtendido, "//Tomador/Endereco/Uf");
        if (ufTomador.isEmpty()) {
            ufTomador = TypeUtils.xpathValue(xmlExtendido, "//Tomador/Endereco/Estado");
        }
        ufTom.setTextContent(ufTomador);

        String cepTomador = TypeUtils.xpathValue(xmlExtendido, "//Tomador/Endereco/Cep");
        if (cepTomador.isEmpty()) {
            cepTomador = TypeUtils.xpathValue(xmlExtendido, "//CEPTomador");
        }
        final Element cepTom = document.createElement("cepTom");
        cepTom.setTextContent(cepTomador);
        tomador.appendChild(cepTom);

        String telefoneTomador = TypeUtils.xpathValue(xmlExtendido, "//Tomador/Contato/Telefone");
        if (telefoneTomador.isEmpty()) {
            telefoneTomador = TypeUtils.xpathValue(xmlExtendido, "//TelefoneTomador");
        }
        final Element telTom = document.createElement("telTom");
        telTom.setTextContent(telefoneTomador);
        tomador.appendChild(telTom);

        String emailTomador = TypeUtils.xpathValue(xmlExtendido, "//Tomador/Contato/Email");
        if (emailTomador.isEmpty()) {
            emailTomador = TypeUtils.xpathValue(xmlExtendido, "//EmailTomador");
        }
        final Element emailTom = document.createElement("emailTom");
        emailTom.setTextContent(emailTomador);
        tomador.appendChild(emailTom);

        final Element servico = document.createElement("servico");
        rps.appendChild(servico);

        final Element vlServicos = document.createElement("vlServicos");
        vlServicos.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//Valores/ValorServicos"));
        servico.appendChild(vlServicos);

        final Element issRet = document.createElement("issRet");
        issRet.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//Valores/IssRetido"));
        servico.appendChild(issRet);

        final Element vlISS = document.createElement("vlISS");
        vlISS.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//Valores/ValorIss"));
        servico.appendChild(vlISS);

        final Element baseCalculo = document.createElement("baseCalculo");
        baseCalculo.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//Valores/BaseCalculo"));
        servico.appendChild(baseCalculo);

        final Element vliquiNFSe = document.createElement("vliquiNFSe");
        vliquiNFSe.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//Valores/ValorLiquidoNfse"));
        servico.appendChild(vliquiNFSe);

        // The service item falls back to CodigoAtividade, and the ISS rate falls back to
        // AliquotaAtividade below, when the first path is empty.
        String itemListaServico = TypeUtils.xpathValue(xmlExtendido, "//Servico/ItemListaServico");
        if (itemListaServico.isEmpty()) {
            itemListaServico = TypeUtils.xpathValue(xmlExtendido, "//Servico/CodigoAtividade");
        }
        final Element itemListaServ = document.createElement("itemListaServ");
        itemListaServ.setTextContent(itemListaServico);
        servico.appendChild(itemListaServ);

        final Element cTributMun = document.createElement("cTributMun");
        cTributMun.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//Servico/CodigoTributacaoMunicipio"));
        servico.appendChild(cTributMun);

        String codMunicipioPrestacao = TypeUtils.xpathValue(xmlExtendido, "//Servico/CodigoMunicipio");
        if (codMunicipioPrestacao.isEmpty()) {
            codMunicipioPrestacao = TypeUtils.xpathValue(xmlExtendido, "//MunicipioPrestacao");
        }
        final Element cMunServ = document.createElement("cMunServ");
        cMunServ.setTextContent(codMunicipioPrestacao);
        servico.appendChild(cMunServ);

        String aliquota = TypeUtils.xpathValue(xmlExtendido, "//Valores/Aliquota");
        if (aliquota.isEmpty()) {
            aliquota = TypeUtils.xpathValue(xmlExtendido, "//AliquotaAtividade");
        }
        final Element alISS = document.createElement("alISS");
        alISS.setTextContent(aliquota);
        servico.appendChild(alISS);

        final Element oper = document.createElement("oper");
        oper.setTextContent(TypeUtils.xpathValue(xmlExtendido, "//Operacao"));
        servico.appendChild(oper);

        final Element descricao = document.createElement("descricao");
        rps.appendChild(descricao);

        // The description uses Discriminacao when present and DescricaoRPS otherwise. The result
        // goes into desRPS inside descricao.
        String discriminacao = TypeUtils.xpathValue(xmlExtendido, "//Servico/Discriminacao");
        if (discriminacao.isEmpty()) {
            discriminacao = TypeUtils.xpathValue(xmlExtendido, "//DescricaoRPS");
        }

        final Element desRPS = document.createElement("desRPS");
        desRPS.setTextContent(discriminacao);
        descricao.appendChild(desRPS);

        return rps;
    }

    /**
     * Maps the document status to the code text used in cStat and msgErro. Pairs of statuses share
     * codes, and RECEBIDA_OFF_LINE, ERRO_GERACAO and REJEITADA all map to "999". Any other status
     * is logged and returns null. A null status is not handled here, and callers must check for it
     * first.
     */
    private String convertStatusToNeoGrid(final DocumentoStatus status) {

        switch (status) {
            case AUTORIZADA:
            case AUTORIZADA_OFF_LINE:
                return "100";

            case CANCELADO:
            case CANCELADO_OFFLINE:
                return "101";

            case RECEBIDA: 
            case EM_LOTE:
                return "105";

            case RECEBIDA_OFF_LINE:
            case ERRO_GERACAO:
            case REJEITADA:
                return "999";

            default:
                LOGGER.error("Não foi possível converter o status Acme para o Status NeoGrid");
                return null;
        }
    }
}
