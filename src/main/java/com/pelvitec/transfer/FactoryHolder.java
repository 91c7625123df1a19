/*
 * Holds the single shared ByteArrayChunkerFactory, which the JVM creates when this class is first
 * initialized, on the first instance() call.
 */
package com.pelvitec.transfer;

class FactoryHolder {
    
    static final ByteArrayChunkerFactory INSTANCE = new ByteArrayChunkerFactory();

    /**
     * Private, so no instances of the holder exist.
     */
    private FactoryHolder() {}
}
