<?xml version="1.0" encoding="UTF-8"?>
<!-- NeoGrid return of an NFSe (procNeoGridNFSe) to a flat XML of the retNeoGridNFSe fields -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:template match="/">
    <xsl:for-each select="procNeoGridNFSe/NeoGrid/retNeoGridNFSe">
      <retorno>
        <xsl:copy-of select="nRPS|nSerieRPS|cnpjPrest|nNFSe|cVerificaNFSe|dtEmisNFSe|nProt|cStat|xMotivo|urlImpressao"/>
        <cErro><xsl:for-each select="msgErro"><xsl:if test="position() &gt; 1">;</xsl:if><xsl:value-of select="cErro"/></xsl:for-each></cErro>
        <msgRet><xsl:for-each select="msgErro"><xsl:if test="position() &gt; 1">;</xsl:if><xsl:value-of select="msgRet"/></xsl:for-each></msgRet>
      </retorno>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
