/*
 * Decodes quoted-printable from the source stream, one byte per read. fillInput moves source bytes
 * into pending and keeps a run of tabs and spaces only when another byte follows, so blanks before
 * a line break or at the end are dropped. decodeBuffered runs a state machine over pending and
 * pushes results into decoded, which read drains. The states are 0 for plain text, 1 after '=', 2
 * after '=' CR, and 3 after '=' and one hex digit.
 */
package com.pelvitec.codec;

import java.io.IOException;
import java.io.InputStream;

public class QuotedPrintableInputStream extends InputStream
{
  private InputStream source;
  ByteQueue decoded = new ByteQueue();
  ByteQueue pending = new ByteQueue();

  private byte state = 0;

  public QuotedPrintableInputStream(InputStream source) {
    this.source = source;
  }

  public void close() throws IOException {
    this.source.close();
  }

  public int read() throws IOException
  {
    decodeBuffered();

    int response = -1;
    if (this.decoded.size() == 0) {
      response = -1;
    } else {
      response = this.decoded.take();
      // take returns a signed byte, so 0x80 to 0xFF come back negative; masking with 255 keeps
      // them apart from the -1 end marker, e.g. -1 becomes 255.
      if (response < 0) {
        response &= 255;
      }

    }

    return response;
  }

  private void fillInput() throws IOException
  {
    if (this.pending.size() == 0) {
      int input = 0;
      // Blanks accumulate and reading goes on; the first other byte ends the fill, so pending
      // holds blanks plus at most one byte.
      for (input = this.source.read(); input != -1; input = this.source.read()) {
        switch (input)
        {
        case 9:
        case 32:
          this.pending.put((byte)input);
          break;
        case 10:
        case 13:
          // Blanks right before a line break are discarded: reset empties pending before the break
          // is stored.
          this.pending.reset();
          this.pending.put((byte)input);
          return;
        default:
          this.pending.put((byte)input);
          return;
        }

      }

      // Blanks at the end of the input are discarded as well.
      this.pending.reset();
    }
  }

  private void decodeBuffered() throws IOException
  {
    // buff holds the first hex digit in state 3; entering state 3 queues nothing, so the loop
    // reaches the next byte or the end within the same call and buff stays valid.
    byte buff = 0;
    while (this.decoded.size() == 0)
    {
      if (this.pending.size() == 0) {
        fillInput();
        if (this.pending.size() == 0) {
          if (this.state != 0) {
            // An escape cut short by the end of the input is passed through literally.
            this.decoded.put((byte)61);
            if (this.state == 2) {
              this.decoded.put((byte)13);
            } else if (this.state == 3) {
              this.decoded.put(buff);
            }
            this.state = 0;
          }
          break;
        }
      }

      byte input = this.pending.take();
      switch (this.state)
      {
      case 0:
        if (input == 61) {
          this.state = 1;
        }
        else {
          this.decoded.put(input);
        }
        break;
      case 1:
        if (input == 13) {
          // '=' CR starts a soft line break; state 2 then expects LF.
          this.state = 2; } else {
          if (((input >= 48) && (input <= 57)) || ((input >= 65) && (input <= 70)) || ((input >= 97) && (input <= 102)))
          {
            this.state = 3;
            buff = input; } else {
            // '==' emits one '=' and stays in state 1, so the second '=' still starts an escape;
            // e.g. ==41 gives =A.
            if (input == 61) {
              this.decoded.put((byte)61);
            }
            else
            {
              // Any other byte after '=' is kept literally together with the '=', e.g. =x stays
              // =x.
              this.state = 0;
              this.decoded.put((byte)61);
              this.decoded.put(input); continue;
            }continue;
          }
        } break;
      case 2:
        // '=' CR LF is a soft line break and produces nothing; '=' CR followed by another byte is
        // passed through whole.
        if (input == 10) {
          this.state = 0;
        } else {
          this.state = 0;
          this.decoded.put((byte)61);
          this.decoded.put((byte)13);
          this.decoded.put(input);
        }
        break;
      case 3:
        if (((input >= 48) && (input <= 57)) || ((input >= 65) && (input <= 70)) || ((input >= 97) && (input <= 102)))
        {
          byte byte1 = hexDigitValue(buff);
          byte byte2 = hexDigitValue(input);
          this.state = 0;
          // e.g. =3D gives 3 << 4 | 13 = 61, an '='.
          this.decoded.put((byte)(byte1 << 4 | byte2));
        } else {
          this.state = 0;
          this.decoded.put((byte)61);
          this.decoded.put(buff);
          this.decoded.put(input);
        }
        break;
      default:
        this.state = 0;
        this.decoded.put(input);
      }
    }
  }

  private byte hexDigitValue(byte data)
  {
    byte ret = 0;
    // Callers pass only 0-9, A-F or a-f, checked before the call.
    if ((data >= 48) && (data <= 57))
      ret = (byte)(data - 48);
    else if ((data >= 65) && (data <= 90))
      ret = (byte)(data - 65 + 10);
    else if ((data >= 97) && (data <= 122))
      ret = (byte)(data - 97 + 10);
    else
      throw new IllegalArgumentException((char)data + " is not a hexadecimal digit");
    return ret;
  }
}
