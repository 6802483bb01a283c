<?xml version="1.0" encoding="UTF-8"?>
<!-- NeoGrid return of an NFSe cancellation (procNeoGridCancNFSe) to a flat XML of the retNeoGridCancNFSe fields -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:template match="/">
    <xsl:for-each select="procNeoGridCancNFSe/NeoGrid/retNeoGridCancNFSe">
      <retorno>
        <xsl:copy-of select="nNFSe|cnpjPrest|inMunPrest|cMunPrest|cStat|xMotivo"/>
      </retorno>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
