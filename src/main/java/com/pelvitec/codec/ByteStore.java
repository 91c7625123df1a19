package com.pelvitec.codec;

/**
 * A first-in first-out byte buffer behind ByteQueue. It grows as bytes are put; take on an empty
 * store throws IllegalStateException.
 */
class ByteStore
{
  private byte[] data;
  private int head;
  private int count;

  ByteStore()
  {
    this(32);
  }

  ByteStore(int capacity)
  {
    data = new byte[Math.max(capacity, 1)];
  }

  void put(byte b)
  {
    if (count == data.length) {
      byte[] bigger = new byte[data.length * 2];
      for (int i = 0; i < count; i++) {
        bigger[i] = data[(head + i) % data.length];
      }
      data = bigger;
      head = 0;
    }
    data[(head + count) % data.length] = b;
    count++;
  }

  byte take()
  {
    if (count == 0) {
      throw new IllegalStateException("buffer is empty");
    }
    byte b = data[head];
    head = (head + 1) % data.length;
    count--;
    return b;
  }

  int size()
  {
    return count;
  }
}
