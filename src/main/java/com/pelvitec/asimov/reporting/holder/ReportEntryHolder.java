/*
 * Serializes a report entry into a compact binary record and rebuilds it, leaving entry creation,
 * block metadata and the encoding of other value types to subclasses. Encoding writes a type byte,
 * a timestamp and one key/type/value triple per field. Decoding reads the type byte first, lets
 * ReportEntryTypeMapper pick the holder that creates the entry, then reads triples until the bytes
 * run out.
 */
package com.pelvitec.asimov.reporting.holder;

import com.pelvitec.asimov.reporting.ReportEntryTypeMapper;
import com.pelvitec.asimov.reporting.entry.ReportEntry;
import com.pelvitec.report.ReportMarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ReportEntryHolder {

  /**
   * Both directions use this charset, so non-ASCII characters are replaced on encoding and do not
   * survive the round trip.
   */
  private static final String ASCII = "US-ASCII";
  
  /**
   * Type tags written after each key; decoding sends every tag other than 1 to 3 to
   * readSpecialField.
   */
  public static final byte TYPE_INTEGER = 1;
  public static final byte TYPE_LONG = 2;
  public static final byte TYPE_STRING = 3;
  public static final byte TYPE_SPECIAL = 4;

  public abstract ReportEntry createReportEntry();
  
  public abstract String getTransactionName();
  
  public abstract ReportMarshaller.RecordWriter writeRecord(ReportEntry entry, ReportMarshaller marshaller) throws IOException;
  
  /**
   * Headers for direct writting (saving from bean to array transition).
   *
   * @return headers
   */
  public abstract int[] getHeaders();

  /**
   * Includes for direct writting
   *
   * @return includes
   */
  public abstract boolean[] getIncludes();

  /**
   * Must write exactly the bytes readSpecialField consumes, since no length is stored for special
   * values and the next key is read right after them.
   */
  protected abstract void serializeSpecialField(int key, ReportEntry entry, DataOutputStream dos) throws IOException;
  
  protected abstract void readSpecialField(int key, ReportEntry entry, DataInputStream stream) throws IOException;
  
  /**
   * Converts entry to byte array.
   * <p>
   * 
   *  The layout is the following: 
   *  <ol>
   *  <li> entry type
   *  <li> timestamp
   *  <li> records of the following type
   *  <ol>
   *    <li> key BYTE
   *    <li> type BYTE
   *    <li> value
   *  </ol>
   * </ol>
   * 
   * @param entry the entry to be serialized
   * @return the serialized byte array
   * @throws IOException in case of any io problems
   */
  public byte[] covertToBinary(ReportEntry entry) throws IOException {
    if (entry != null) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      try {
        byte[] array = null;
        // Only the low eight bits of the entry type are written. Example: an entry of type 5 with
        // one Integer field at key 3 takes 1 + 8 + 1 + 1 + 4 = 15 bytes.
        dos.write(entry.getEntryType());
        dos.writeLong(entry.getTimestamp());
        for (int i = 0; i < entry.size(); i++) {
          int key = entry.getKeyAt(i);
          Object fValue = entry.get(key);

          // Keys are kept as one byte and read back signed, so only keys from -128 to 127 come
          // back unchanged.
          dos.write((byte) key);

          if (fValue instanceof Integer) {
            dos.write(TYPE_INTEGER);
            dos.writeInt((Integer) fValue);
          } else if (fValue instanceof String) {
            dos.write(TYPE_STRING);
            array = ((String) fValue).getBytes(ASCII);
            dos.writeInt(array.length);
            dos.write(array);
          } else if (fValue instanceof Long) {
            dos.write(TYPE_LONG);
            dos.writeLong((Long) fValue);
          } else {
            // A null value also lands here, since instanceof is false for null.
            dos.write(TYPE_SPECIAL);
            serializeSpecialField(key, entry, dos);
          }

        }
        return baos.toByteArray();
      } finally {
        try {
          baos.close();
        } catch (IOException e) {
        }
      }
    }
    return null;
  }
  
  public ReportEntry convertToEntry(byte[] bytes) throws IOException {
    DataInputStream bis = new DataInputStream(new ByteArrayInputStream(bytes));
    ReportEntry entry = null;
    try {
      // The holder comes from the first byte of the data and may differ from this one; an unknown
      // type yields null.
      ReportEntryHolder holder = ReportEntryTypeMapper.getHolder(bis.readByte());
      if (holder == null) {
        return null;
      }
      entry = holder.createReportEntry();
      if (entry == null) {
        return null;
      }
      byte fKey, fType;
      entry.setTimestamp(bis.readLong());
      while (true) {
        // On a ByteArrayInputStream available() counts the unread bytes, so the loop stops exactly
        // at the end of the data; a value cut short throws EOFException from the typed reads.
        if(bis.available() > 0) {
          fKey = (byte) bis.read();
          fType = (byte) bis.read();
          switch (fType) {
          case TYPE_INTEGER:
            entry.put(fKey, bis.readInt());
            break;
          case TYPE_STRING:
            int len = bis.readInt();
            byte[] buffer = new byte[len];
            bis.readFully(buffer, 0, len);
            entry.put(fKey, new String(buffer, ASCII));
            break;
          case TYPE_LONG:
            entry.put(fKey, bis.readLong());
            break;
          // TYPE_SPECIAL and any unknown tag both go to the hook, which must consume the value
          // bytes.
          default:
            readSpecialField(fKey, entry, bis);
            break;
          }
        } else {
          break;
        }
      }
    } finally {
      try {
        bis.close();
      } catch (IOException e) {
      }
    }
    return entry;
  }
  
}
