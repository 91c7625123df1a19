package com.pelvitec.transfer;

/**
 * Holds the shared instance, created on first getInstance call.
 */
class StreamChunkerFactoryHolder {
	static final StreamChunkerFactory instance = new StreamChunkerFactory();

	private StreamChunkerFactoryHolder() {
	}
}
