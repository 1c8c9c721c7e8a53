/*
 * Declares five constants, ASIN, UPC, LIST, WORD and EAN, with no behavior.
 */
package com.galranor.birdeye.model;

public enum ProductType {
	ASIN, UPC, LIST, WORD, EAN
}
