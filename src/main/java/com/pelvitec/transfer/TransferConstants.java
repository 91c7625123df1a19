/*
 * Holds a single StreamChunkerFactory for code in this package to share.
 */
package com.pelvitec.transfer;

class TransferConstants {

	private TransferConstants(){
	}
	
	static final StreamChunkerFactory shared = new StreamChunkerFactory();
}
