package com.g2ka.nfse.input.text;

/**
 * Stand-in of the host platform (stubs/): which NFSe documents a return covers.
 */
public enum EnNFSeDocumentType {
	ALL
}
