/*
 * Supplies a byte array on demand through its single method.
 */
package com.pelvitec.Z7.util;

public interface ByteSource {

    public byte[] getBytes2();
}
