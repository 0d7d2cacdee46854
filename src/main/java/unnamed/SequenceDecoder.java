/*
 * Decodes a bit array made of typed segments into character codes, which it writes to the shared
 * CodecState.buffer. decode returns the number of codes written, or 0 as soon as any input is
 * rejected. It first picks count-field widths by version, then looks up blockCount and blockSize
 * by version and ecLevel; their product times 8 is how many bits the walk may cover. Each segment
 * begins with a 4-bit type from readType, which decides how the count and payload are read and how
 * far position moves. Type 3 records CodecState.part and partCount instead of producing codes, and
 * type 0 ends the walk.
 */
package unnamed;

public final class SequenceDecoder
{
  /**
   * Returns the 4 bits at offset as the segment type.
   */
  private static int readType(int[] bits, int offset)
  {
    return BitUtils.bitsToInt(bits, offset, 4);
  }

  /**
   * The width comes from the leading bits at offset: 0 gives 7 bits, 10 gives 14, 110 gives 21,
   * read after the prefix; any other prefix reads 0 bits.
   */
  private static int readLength(int[] bits, int offset)
  {
    // For the 110 prefix, bitWidth 24 minus shrink 3 reads 21 bits starting just after the three
    // prefix bits.
    int bitWidth = 0;
    int shrink = 0;

    if (bits[offset] == 0) {
      bitWidth = 8;
      shrink = 1;
    } else if (bits[offset + 1] == 0) {
      bitWidth = 16;
      shrink = 2;
    } else if (bits[offset + 2] == 0) {
      bitWidth = 24;
      shrink = 3;
    }

    return BitUtils.bitsToInt(bits, offset + shrink, bitWidth - shrink);
  }

  public final int decode(int version, int[] bits, int availableBits, int ecLevel)
  {
    // Number of codes the current segment produced; it is copied out and reset to 0 after each
    // segment.
    int count = 0;
    short[] data = null;
    short first = 0;
    short second = 0;
    // Next write position in CodecState.buffer, and the value returned at the end.
    int outputLength = 0;

    // Character codes of the alphanumeric mode.
    short[] alphanumeric = new short[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 32, 36, 37, 42, 43, 45, 46, 47, 58 };
    int numericCountBits;
    int alphanumericCountBits;
    int byteCountBits;
    int kanjiCountBits;
    int blockCount;
    int blockSize;

    // Versions 1 to 9 use the narrower count fields below and 10 to 19 the wider ones; any other
    // version returns 0 before the table is consulted.
    if ((version < 1) || (version > 9))
      if ((version >= 10) && (version <= 19)) {
        numericCountBits = 12;
        alphanumericCountBits = 11;
        byteCountBits = 16;
        kanjiCountBits = 10;
      } else {
        return 0;
      }
    else
    {
      numericCountBits = 10;
      alphanumericCountBits = 9;
      byteCountBits = 8;
      kanjiCountBits = 8;
    }

    // Each version has four ecLevel rows, 0 to 3; any other ecLevel returns 0. For example,
    // version 3 with ecLevel 2 gives 2*13*8 = 208 bits to walk.
    switch (version) {
    case 1:
      blockCount = 1;
      switch (ecLevel) {
      case 0:
        blockSize = 16; break;
      case 1:
        blockSize = 19; break;
      case 2:
        blockSize = 9; break;
      case 3:
        blockSize = 13; break;
      default:
        return 0;
      }break;
    case 2:
      blockCount = 1;
      switch (ecLevel) {
      case 0:
        blockSize = 28; break;
      case 1:
        blockSize = 34; break;
      case 2:
        blockSize = 16; break;
      case 3:
        blockSize = 22; break;
      default:
        return 0;
      }break;
    case 3:
      switch (ecLevel) {
      case 0:
        blockCount = 1; blockSize = 44; break;
      case 1:
        blockCount = 1; blockSize = 55; break;
      case 2:
        blockCount = 2; blockSize = 13; break;
      case 3:
        blockCount = 2; blockSize = 17; break;
      default:
        return 0;
      }break;
    case 4:
      switch (ecLevel) {
      case 0:
        blockCount = 2; blockSize = 32; break;
      case 1:
        blockCount = 1; blockSize = 80; break;
      case 2:
        blockCount = 4; blockSize = 9; break;
      case 3:
        blockCount = 2; blockSize = 24; break;
      default:
        return 0;
      }break;
    case 5:
      switch (ecLevel) {
      case 0:
        blockCount = 2; blockSize = 43; break;
      case 1:
        blockCount = 1; blockSize = 108; break;
      case 2:
        blockCount = 1; blockSize = 46; break;
      case 3:
        blockCount = 1; blockSize = 62; break;
      default:
        return 0;
      }break;
    case 6:
      switch (ecLevel) {
      case 0:
        blockCount = 4; blockSize = 27; break;
      case 1:
        blockCount = 2; blockSize = 68; break;
      case 2:
        blockCount = 4; blockSize = 15; break;
      case 3:
        blockCount = 4; blockSize = 19; break;
      default:
        return 0;
      }break;
    case 7:
      switch (ecLevel) {
      case 0:
        blockCount = 4; blockSize = 31; break;
      case 1:
        blockCount = 2; blockSize = 78; break;
      case 2:
        blockCount = 1; blockSize = 66; break;
      case 3:
        blockCount = 1; blockSize = 88; break;
      default:
        return 0;
      }break;
    case 8:
      switch (ecLevel) {
      case 0:
        blockCount = 1; blockSize = 154; break;
      case 1:
        blockCount = 2; blockSize = 97; break;
      case 2:
        blockCount = 1; blockSize = 86; break;
      case 3:
        blockCount = 1; blockSize = 110; break;
      default:
        return 0;
      }break;
    case 9:
      switch (ecLevel) {
      case 0:
        blockCount = 1; blockSize = 182; break;
      case 1:
        blockCount = 2; blockSize = 116; break;
      case 2:
        blockCount = 1; blockSize = 100; break;
      case 3:
        blockCount = 1; blockSize = 132; break;
      default:
        return 0;
      }break;
    case 10:
      switch (ecLevel) {
      case 0:
        blockCount = 1; blockSize = 216; break;
      case 1:
        blockCount = 1; blockSize = 274; break;
      case 2:
        blockCount = 1; blockSize = 122; break;
      case 3:
        blockCount = 1; blockSize = 154; break;
      default:
        return 0;
      }break;
    case 11:
      switch (ecLevel) {
      case 0:
        blockCount = 1; blockSize = 254; break;
      case 1:
        blockCount = 4; blockSize = 81; break;
      case 2:
        blockCount = 1; blockSize = 140; break;
      case 3:
        blockCount = 1; blockSize = 180; break;
      default:
        return 0;
      }break;
    case 12:
      switch (ecLevel) {
      case 0:
        blockCount = 1; blockSize = 290; break;
      case 1:
        blockCount = 1; blockSize = 370; break;
      case 2:
        blockCount = 1; blockSize = 158; break;
      case 3:
        blockCount = 1; blockSize = 206; break;
      default:
        return 0;
      }break;
    case 13:
      switch (ecLevel) {
      case 0:
        blockCount = 1; blockSize = 334; break;
      case 1:
        blockCount = 4; blockSize = 107; break;
      case 2:
        blockCount = 1; blockSize = 180; break;
      case 3:
        blockCount = 1; blockSize = 244; break;
      default:
        return 0;
      }break;
    case 14:
      switch (ecLevel) {
      case 0:
        blockCount = 1; blockSize = 365; break;
      case 1:
        blockCount = 1; blockSize = 461; break;
      case 2:
        blockCount = 1; blockSize = 197; break;
      case 3:
        blockCount = 1; blockSize = 261; break;
      default:
        return 0;
      }break;
    case 15:
      switch (ecLevel) {
      case 0:
        blockCount = 1; blockSize = 415; break;
      case 1:
        blockCount = 1; blockSize = 523; break;
      case 2:
        blockCount = 1; blockSize = 223; break;
      case 3:
        blockCount = 1; blockSize = 295; break;
      default:
        return 0;
      }break;
    case 16:
      switch (ecLevel) {
      case 0:
        blockCount = 1; blockSize = 453; break;
      case 1:
        blockCount = 1; blockSize = 589; break;
      case 2:
        blockCount = 1; blockSize = 253; break;
      case 3:
        blockCount = 1; blockSize = 325; break;
      default:
        return 0;
      }break;
    case 17:
      switch (ecLevel) {
      case 0:
        blockCount = 1; blockSize = 507; break;
      case 1:
        blockCount = 1; blockSize = 647; break;
      case 2:
        blockCount = 1; blockSize = 283; break;
      case 3:
        blockCount = 1; blockSize = 367; break;
      default:
        return 0;
      }break;
    case 18:
      switch (ecLevel) {
      case 0:
        blockCount = 1; blockSize = 563; break;
      case 1:
        blockCount = 1; blockSize = 721; break;
      case 2:
        blockCount = 1; blockSize = 313; break;
      case 3:
        blockCount = 1; blockSize = 397; break;
      default:
        return 0;
      }break;
    case 19:
      switch (ecLevel) {
      case 0:
        blockCount = 1; blockSize = 627; break;
      case 1:
        blockCount = 1; blockSize = 795; break;
      case 2:
        blockCount = 1; blockSize = 341; break;
      case 3:
        blockCount = 1; blockSize = 445; break;
      default:
        return 0;
      }break;
    default:
      return 0;
    }

    int step;
    boolean done = false;

    // Every case that does not return assigns step, so position always advances to the start of
    // the next segment.
    for (int position = 0; (position < blockCount * blockSize * 8) && (!done); position += step) {
      int type = readType(bits, position);

      // With fewer than 4 bits left, the type is read from only the remaining bits. For example,
      // two trailing 0 bits give type 0 and end the walk.
      if (blockCount * blockSize * 8 - position < 4) {
        type = BitUtils.bitsToInt(bits, position, blockCount * blockSize * 8 - position);
      }
      switch (type) {
      case 1:
      {
        count = BitUtils.bitsToInt(bits, position + 4, numericCountBits);

        // Input is rejected when availableBits is below count*10/3. For example, 7 digits need 23
        // bits.
        if (availableBits < count * 10 / 3) {
          return 0;
        }
        data = new short[count];

        int groups = count / 3;
        int rest = count % 3;

        // Three digits are packed into ten bits.
        for (int k = 0; k < groups; k++) {
          int value = BitUtils.bitsToInt(bits, position + 4 + numericCountBits + k * 10, 10);

          // Example: the 10-bit value 987 yields the digits 9, 8 and 7.
          data[(3 * k)] = ((short)(value / 100));
          data[(3 * k + 1)] = ((short)(value % 100 / 10));
          data[(3 * k + 2)] = ((short)(value % 100 % 10));
        }

        step = 4 + numericCountBits + 10 * groups;

        // One leftover digit sits in 4 bits and two sit in 7 bits. For example, 42 yields 4 and 2.
        if (rest == 1) {
          data[(3 * groups)] = ((short)BitUtils.bitsToInt(bits, position + step, 4));
          step += 4;
        } else if (rest == 2) {
          int value = BitUtils.bitsToInt(bits, position + step, 7);

          first = (short)(value / 10);
          second = (short)(value % 10);

          data[(3 * groups)] = first;
          data[(3 * groups + 1)] = second;
          step += 7;
        }

        for (int k = 0; k < count; k++)
          data[k] = ((short)(data[k] + 48));
        break;
      }
      case 2:
      {
        count = BitUtils.bitsToInt(bits, position + 4, alphanumericCountBits);

        // Input is rejected when availableBits is below count*11/2.
        if (availableBits < count * 11 / 2) {
          return 0;
        }
        data = new short[count];
        int pairs = count / 2;
        int rest = count % 2;
        for (int k = 0; k < pairs; k++) {
          int value = BitUtils.bitsToInt(bits, position + 4 + alphanumericCountBits + k * 11, 11);

          // Each 11-bit value holds two table indexes as first*45+second. For example, 1234 gives
          // 27 and 19. Only first can reach past the table, so only first is checked.
          first = (short)(value / 45);
          second = (short)(value % 45);

          if (first >= alphanumeric.length) {
            return 0;
          }
          data[(2 * k)] = alphanumeric[first];
          data[(2 * k + 1)] = alphanumeric[second];
        }
        if (rest == 1) {
          // An odd count leaves one character in 6 bits, and an index beyond the 45-entry table is
          // rejected.
          int index = BitUtils.bitsToInt(bits, position + 4 + alphanumericCountBits + pairs * 11, 6);
          if ((index < 0) || (index >= alphanumeric.length)) {
            return 0;
          }
          data[(2 * pairs)] = alphanumeric[index];
        }

        step = 4 + alphanumericCountBits + 11 * pairs + 6 * rest;
        break;
      }
      case 3:
        // Both fields are stored plus one, so 4-bit values 0 to 15 give 1 to 16. The step of 20
        // covers the type, both fields and 8 further bits, and the segment adds no codes.
        CodecState.part = BitUtils.bitsToInt(bits, position + 4, 4) + 1;
        CodecState.partCount = BitUtils.bitsToInt(bits, position + 8, 4) + 1;

        step = 20;
        break;
      case 4:
        count = BitUtils.bitsToInt(bits, position + 4, byteCountBits);

        // Each byte segment needs count*8 bits; each 8-bit value is copied as one code.
        if (availableBits < count * 8) {
          return 0;
        }
        data = new short[count];

        for (int k = 0; k < count; k++) data[k] = ((short)BitUtils.bitsToInt(bits, position + 4 + byteCountBits + k * 8, 8));

        step = 4 + byteCountBits + 8 * count;
        break;
      case 5:
        return 0;
      case 7:
      {
        // The step equals the 4 type bits plus the prefix and the length bits. A length from 1 to
        // 126 gives 4+1+7 = 12, below 16383 gives 4+2+14 = 20, and below 999999 gives 4+3+21 = 28.
        // A zero or larger length rejects the input.
        int length = readLength(bits, position + 4);

        if ((length > 0) && (length < 127)) {
          step = 12;
        } else if ((length > 0) && (length < 16383)) {
          step = 20;
        } else if ((length > 0) && (length < 999999)) {
          step = 28;
        } else {
          return 0;
        }
        break;
      }
      case 9:
        return 0;
      case 13:
      {
        int indicator = BitUtils.bitsToInt(bits, position + 4, 4);

        // This segment has a second 4-bit field after the type, and it must equal 1.
        if (indicator != 1) {
          return 0;
        }
        int charCount = BitUtils.bitsToInt(bits, position + 4 + 4, kanjiCountBits);

        if (availableBits < charCount * 13) {
          return 0;
        }
        data = new short[charCount * 2];

        // Each 13-bit value becomes a two-byte character code.
        for (int k = 0; k < charCount; k++) {
          int value = BitUtils.bitsToInt(bits, position + 4 + 4 + kanjiCountBits + k * 13, 13);

          // Values of 960 and up use an offset of 6 on the first code. For example, 1000 gives
          // 10+166 = 176 and 40+161 = 201, while 100 gives 1+161 = 162 and 4+161 = 165.
          if (value >= 960) {
            first = (short)(value / 96 + 160 + 6);
            second = (short)(value % 96 + 160 + 1);
          } else if (value <= 957) {
            first = (short)(value / 96 + 160 + 1);
            second = (short)(value % 96 + 160 + 1);
          }

          data[(2 * k)] = first;
          data[(2 * k + 1)] = second;
        }

        // The 8 bits are the type and the extra field; each character adds 13 bits and produces
        // two codes.
        step = 8 + kanjiCountBits + 13 * charCount;
        count = charCount * 2;
        break;
      }
      // The end marker stops the loop after its 4 bits and produces no codes.
      case 0:
        count = 0;
        step = 4;

        done = true;
        break;
      default:
        return 0;
      }
      if (count > 0) {
        // Input is rejected if the codes would not fit in CodecState.buffer. For example, with 10
        // already written and 5 more, the buffer needs at least 15 entries.
        if ((data == null) || (count > data.length) || (outputLength + count > CodecState.buffer.length)) {
          return 0;
        }
        for (int k = 0; k < count; k++) {
          CodecState.buffer[(outputLength + k)] = data[k];
        }

        if (data != null) {
          data = null;
        }

        outputLength += count;
        count = 0;
      }
    }

    // Returns the number of codes written to CodecState.buffer across all segments.
    return outputLength;
  }
}
