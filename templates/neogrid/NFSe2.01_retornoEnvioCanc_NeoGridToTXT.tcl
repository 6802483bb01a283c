nNFSe|{/retorno/nNFSe}
cnpjPrest|{/retorno/cnpjPrest}
inMunPrest|{/retorno/inMunPrest}
cMunPrest|{/retorno/cMunPrest}
cStat|{/retorno/cStat}
xMotivo|{/retorno/xMotivo}
