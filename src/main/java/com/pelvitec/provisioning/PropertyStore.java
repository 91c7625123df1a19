/*
 * Typed access to a property store addressed by TransportAddress: bytes and shorts keyed by an id
 * byte, whole values and arrays as Result and TransportProfile, and copying between addresses. It
 * also exposes the root address, byte views, a DeviceInfoMessage and a version.
 */
package com.pelvitec.provisioning;

import com.pelvitec.token.Result;

public interface PropertyStore {

    byte readByte(TransportAddress address);

    Result readValue(byte id, TransportAddress base, boolean clone,
                    TransportProfile def);

    TransportProfile readArray(byte id, TransportAddress address,
                               Result[] values);

    short readShort(byte id, TransportAddress address, short profile);

    void writeShort(byte id, TransportAddress address, short profile, short val);

    void writeByte(TransportAddress address, byte value);

    void writeValue(TransportAddress address, TransportProfile value);

    void copyProperty(TransportAddress address, TransportAddress targetBase);

    short readShortAlt(byte id, TransportAddress base, short profile);

    void writeShortAlt(byte id, TransportAddress base, short setting, short offset);

    TransportAddress getRoot();

    byte[] getBytes();

    byte[] getRawBytes();

    DeviceInfoMessage getStore();

    short getVersion();
}
