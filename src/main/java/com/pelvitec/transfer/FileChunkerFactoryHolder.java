/*
 * Holds the single FileChunkerFactory that getInstance returns; it is created when this holder
 * class is first initialized.
 */
package com.pelvitec.transfer;

class FileChunkerFactoryHolder {
	static final FileChunkerFactory instance = new FileChunkerFactory();

	private FileChunkerFactoryHolder() {
	}
}
