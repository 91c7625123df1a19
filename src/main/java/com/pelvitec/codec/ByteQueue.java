/*
 * Wraps a ByteStore that can be emptied: reset replaces the store with a new one, built with
 * capacity when that is positive and with the default constructor otherwise.
 */
package com.pelvitec.codec;

public class ByteQueue
{
  private int capacity;
  private ByteStore buffer;

  public ByteQueue()
  {
    this(0);
  }

  public ByteQueue(int capacity)
  {
    this.capacity = capacity;
    reset();
  }

  public void put(byte data)
  {
    this.buffer.put(data);
  }

  public byte take()
  {
    return this.buffer.take();
  }

  public int size()
  {
    return this.buffer.size();
  }

  public void reset()
  {
    if (this.capacity > 0)
      this.buffer = new ByteStore(this.capacity);
    else
      this.buffer = new ByteStore();
  }
}
