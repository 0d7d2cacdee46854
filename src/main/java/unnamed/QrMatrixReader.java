/*
 * Extracts the data bits from a QR-style module grid of versions 1 to 19. It reads the format
 * information and, from version 7 on, the version information, then chooses a block layout for the
 * decoded level. It then walks the grid in two-column zigzag order, unmasking each data module,
 * and packs the bits into codewords. These are deinterleaved into blocks and handed to
 * ReedSolomonDecoder, and the data codewords are written back out as bits. The constructor fills
 * the two tables that readCodewords indexes by version and level, and versionFromSize turns a grid
 * width into a version. Each call resets and reuses the instance fields, so two calls must not run
 * on one instance at once.
 */
package unnamed;

public final class QrMatrixReader {

   /**
    * Width of the symbol in modules, taken from the alignment table; it stays 0 when the version
    * is rejected, which makes readCodewords return -41020.
    */
   private int dimension;
   /**
    * The table holds 0, 2, 3 or 4 here; the walk tests every pair of these coordinates except the
    * three pairs that sit on finder corners.
    */
   private int alignmentCount;
   /**
    * Every entry is at most 93, below the signed byte limit of 127, so values read back need no
    * masking.
    */
   private byte[] alignmentTable;
   /**
    * Coordinates in the unreversed frame that the mask formulas also use; the walk converts each
    * one to the reversed frame as dimension - 1 - value.
    */
   private int[] alignmentPositions;
   /**
    * After a call this cursor points just past the last alignment coordinate read for the version.
    */
   public int tableIndex;
   /**
    * After a call this equals alignmentCount, since the copy loop runs it up to that value.
    */
   public int alignmentIndex;
   private short[] blockTable;
   /**
    * After the lookup this points five entries past the row start for one group and nine for two.
    */
   public int blockTableIndex;
   /**
    * Only 1 and 2 have a layout; any other value leaves blockInfo null, and the deinterleaving
    * step then returns -41047.
    */
   private int blockGroupCount;
   /**
    * One four-value row per group, copied from blockTable; deinterleaving uses [0] as block count
    * and [1] as block length, and gathering uses [2] as data length.
    */
   private int[][] blockInfo;
   /**
    * Holds 0 or a negative code; the deinterleaving, correction and gathering failures return it
    * unchanged.
    */
   private int errorCode;
   /**
    * Two-bit level from the format bits; it picks the blockTable row and is also passed to
    * decoder.correct through results[0].
    */
   private int ecLevel;


   /**
    * Only fills the two tables. blockTable has four rows per version, one for each level value 0
    * to 3, so a row starts at (version - 1) * 36 + level * 9.
    */
   public QrMatrixReader() {
      // Six entries per version: alignment position count, symbol size, then up to four positions.
      this.alignmentTable = new byte[]{
         0, 21, 0, 0, 0, 0,
         2, 25, 6, 18, 0, 0,
         2, 29, 6, 22, 0, 0,
         2, 33, 6, 26, 0, 0,
         2, 37, 6, 30, 0, 0,
         2, 41, 6, 34, 0, 0,
         3, 45, 6, 22, 38, 0,
         3, 49, 6, 24, 42, 0,
         3, 53, 6, 26, 46, 0,
         3, 57, 6, 28, 50, 0,
         3, 61, 6, 30, 54, 0,
         3, 65, 6, 32, 58, 0,
         3, 69, 6, 34, 62, 0,
         4, 73, 6, 26, 46, 66,
         4, 77, 6, 26, 48, 70,
         4, 81, 6, 26, 50, 74,
         4, 85, 6, 30, 54, 78,
         4, 89, 6, 30, 56, 82,
         4, 93, 6, 30, 58, 86};
      // Nine entries per version and error correction level: block group count, then four values per group
      // (block count, total codewords per block, data codewords per block, and a fourth value).
      this.blockTable = new short[]{
         1, 1, 26, 16, 4, 0, 0, 0, 0,
         1, 1, 26, 19, 2, 0, 0, 0, 0,
         1, 1, 26, 9, 8, 0, 0, 0, 0,
         1, 1, 26, 13, 6, 0, 0, 0, 0,
         1, 1, 44, 28, 8, 0, 0, 0, 0,
         1, 1, 44, 34, 4, 0, 0, 0, 0,
         1, 1, 44, 16, 14, 0, 0, 0, 0,
         1, 1, 44, 22, 11, 0, 0, 0, 0,
         1, 1, 70, 44, 13, 0, 0, 0, 0,
         1, 1, 70, 55, 7, 0, 0, 0, 0,
         1, 2, 35, 13, 11, 0, 0, 0, 0,
         1, 2, 35, 17, 9, 0, 0, 0, 0,
         1, 2, 50, 32, 9, 0, 0, 0, 0,
         1, 1, 100, 80, 10, 0, 0, 0, 0,
         1, 4, 25, 9, 8, 0, 0, 0, 0,
         1, 2, 50, 24, 13, 0, 0, 0, 0,
         1, 2, 67, 43, 12, 0, 0, 0, 0,
         1, 1, 134, 108, 13, 0, 0, 0, 0,
         2, 2, 33, 11, 11, 2, 34, 12, 11,
         2, 2, 33, 15, 9, 2, 34, 16, 9,
         1, 4, 43, 27, 8, 0, 0, 0, 0,
         1, 2, 86, 68, 9, 0, 0, 0, 0,
         1, 4, 43, 15, 14, 0, 0, 0, 0,
         1, 4, 43, 19, 12, 0, 0, 0, 0,
         1, 4, 49, 31, 9, 0, 0, 0, 0,
         1, 2, 98, 78, 10, 0, 0, 0, 0,
         2, 4, 39, 13, 13, 1, 40, 14, 11,
         2, 2, 32, 14, 9, 4, 33, 15, 9,
         2, 2, 60, 38, 11, 2, 61, 39, 11,
         1, 2, 121, 97, 12, 0, 0, 0, 0,
         2, 4, 40, 14, 13, 2, 41, 15, 13,
         2, 4, 40, 18, 11, 2, 41, 19, 11,
         2, 3, 58, 36, 11, 2, 59, 37, 11,
         1, 2, 146, 116, 15, 0, 0, 0, 0,
         2, 4, 36, 12, 12, 4, 37, 13, 12,
         2, 4, 36, 16, 10, 4, 37, 17, 10,
         2, 4, 69, 43, 13, 1, 70, 44, 13,
         2, 2, 86, 68, 9, 2, 87, 69, 9,
         2, 6, 43, 15, 14, 2, 44, 16, 14,
         2, 6, 43, 19, 12, 2, 44, 20, 12,
         2, 1, 80, 50, 15, 4, 81, 51, 15,
         1, 4, 101, 81, 10, 0, 0, 0, 0,
         2, 3, 36, 12, 12, 8, 37, 13, 12,
         2, 4, 50, 22, 14, 4, 51, 23, 14,
         2, 6, 58, 36, 11, 2, 59, 37, 11,
         2, 2, 116, 92, 12, 2, 117, 93, 12,
         2, 7, 42, 14, 14, 4, 43, 15, 14,
         2, 4, 46, 20, 13, 6, 47, 21, 13,
         2, 8, 59, 37, 11, 1, 60, 38, 11,
         1, 4, 133, 107, 13, 0, 0, 0, 0,
         2, 12, 33, 11, 11, 4, 34, 12, 11,
         2, 8, 44, 20, 12, 4, 45, 21, 12,
         2, 4, 64, 40, 12, 5, 65, 41, 12,
         2, 3, 145, 115, 15, 1, 146, 116, 15,
         2, 11, 36, 12, 12, 5, 37, 13, 12,
         2, 11, 36, 16, 10, 5, 37, 17, 10,
         2, 5, 65, 41, 12, 5, 66, 42, 12,
         2, 5, 109, 87, 11, 1, 110, 88, 11,
         2, 11, 36, 12, 12, 7, 37, 13, 12,
         2, 5, 54, 24, 15, 7, 55, 25, 15,
         2, 7, 73, 45, 14, 3, 74, 46, 14,
         2, 5, 122, 98, 12, 1, 123, 99, 12,
         2, 3, 45, 15, 15, 13, 46, 16, 15,
         2, 15, 43, 19, 12, 2, 44, 20, 12,
         2, 10, 74, 46, 14, 1, 75, 47, 14,
         2, 1, 135, 107, 14, 5, 136, 108, 14,
         2, 2, 42, 14, 14, 17, 43, 15, 14,
         2, 1, 50, 22, 14, 15, 51, 23, 14,
         2, 9, 69, 43, 13, 4, 70, 44, 13,
         2, 5, 150, 120, 15, 1, 151, 121, 15,
         2, 2, 42, 14, 14, 19, 43, 15, 14,
         2, 17, 50, 22, 14, 1, 51, 23, 14,
         2, 3, 70, 44, 13, 11, 71, 45, 13,
         2, 3, 141, 113, 14, 4, 142, 114, 14,
         2, 9, 39, 13, 13, 16, 40, 14, 13,
         2, 17, 47, 21, 13, 4, 48, 22, 13};
   }

   /**
    * This decodes one symbol of the given version (1 to 19). The modules array must
    * hold dimension squared values in reverse scan order. The method fills bits with data bits and
    * results[0] with the error correction level. It returns the number of raw data bits, or a
    * negative code when the version, the level, the block layout or the correction fails. It can
    * also return 0 when no walk runs.
    */
   public final int readCodewords(int version, int[] bits, byte[] modules, int[] results) {
      this.errorCode = 41000;
      this.alignmentCount = 0;
      this.dimension = 0;
      // Counts sideways steps along an end row of the zigzag; when it reaches 3 on the fourth
      // module, the walk reverses direction.
      int turnCount = 0;
      // Index into the reversed modules array; the walk starts at 0.
      int position = 0;
      int bitCount = 0;
      int[] formatBits = new int[15];
      int[] formatBitsCopy = new int[15];
      int[] versionBits = new int[18];
      int[] versionBitsCopy = new int[18];
      this.ecLevel = 0;
      this.blockInfo = null;
      this.blockGroupCount = 0;
      this.alignmentPositions = null;
      int bitIndex = 0;
      this.errorCode = 0;
      // A step of 1 means the next move goes one module sideways; -1 means it goes back one column
      // and one row along direction.
      int step = 1;
      // 1 walks toward higher reversed rows, that is, up the unreversed symbol; -1 walks back
      // down.
      int direction = 1;
      if(version >= 1 && version <= 19) {
         // Each version has six bytes in the alignment table. For example, version 3
         // reads from index 12.
         this.tableIndex = (version - 1) * 6;
         // For example, version 3 gives count 2, dimension 29 and positions 6 and 22.
         this.alignmentCount = this.alignmentTable[this.tableIndex++];
         this.dimension = this.alignmentTable[this.tableIndex++];
         if(this.alignmentCount != 0) {
            this.alignmentPositions = new int[this.alignmentCount];
            this.alignmentIndex = 0;

            while(true) {
               if(this.alignmentIndex >= this.alignmentCount) {
                  break;
               }

               this.alignmentPositions[this.alignmentIndex++] = this.alignmentTable[this.tableIndex++];
            }
         }
      } else {
         this.errorCode = -41020;
      }

      int moduleCount = this.dimension * this.dimension;
      // A rejected version leaves dimension 0, so the call returns here before any module is read.
      if(this.errorCode < 0 || this.dimension == 0) {
         return -41020;
      }

      // The module array is stored in reverse order, hence the "moduleCount - 1 - ..." indexing.
      int index;
      // In the unreversed frame, the first copy runs along row 8 at columns 0 to 5, 7 and 8, then
      // up column 8 at rows 7 and 5 to 0, skipping row and column 6. The second copy runs up
      // column 8 from the bottom row to row dimension - 7, then along row 8 over the last eight
      // columns. For dimension 21, bit 9 of the first copy is at row 5, column 8.
      for(index = 0; index < 6; ++index) {
         formatBits[index] = modules[moduleCount - 1 - (8 * this.dimension + index)];
         formatBitsCopy[index] = modules[moduleCount - 1 - ((this.dimension - 1 - index) * this.dimension + 8)];
      }

      for(index = 9; index < 15; ++index) {
         formatBits[index] = modules[moduleCount - 1 - ((14 - index) * this.dimension + 8)];
         formatBitsCopy[index] = modules[moduleCount - 1 - (8 * this.dimension + this.dimension - 1 - 14 + index)];
      }

      for(index = 7; index < 9; ++index) {
         formatBits[index] = modules[moduleCount - 1 - ((14 - index + 1) * this.dimension + 8)];
         formatBitsCopy[index] = modules[moduleCount - 1 - (8 * this.dimension + this.dimension - 1 - 14 + index)];
      }

      formatBits[6] = modules[moduleCount - 1 - (8 * this.dimension + 7)];
      formatBitsCopy[6] = modules[moduleCount - 1 - ((this.dimension - 1 - 6) * this.dimension + 8)];
      // Only formatBits supplies the level and the mask pattern below.
      BitUtils.xorWithPattern(formatBits);
      BitUtils.xorWithPattern(formatBitsCopy);
      ReedSolomonDecoder decoder;
      (decoder = new ReedSolomonDecoder()).correctMode(formatBits, 0);
      decoder.correctMode(formatBitsCopy, 0);
      int inner;
      if(version >= 7 && version <= 19) {
         for(index = 0; index < 6; ++index) {
            for(inner = 0; inner < 3; ++inner) {
               // This indexing has no reversal, so in the unreversed frame the first copy comes
               // from rows dimension - 11 to dimension - 9 at columns 0 to 5, filled from entry 17
               // downward. The second copy comes from rows 5 down to 0 at columns dimension - 9
               // down to dimension - 11.
               versionBits[17 - 3 * index - inner] = modules[(11 - inner) * this.dimension - 1 - index];
               versionBitsCopy[3 * index + inner] = modules[(this.dimension - 6 + index) * this.dimension + (8 + inner)];
            }
         }
      } else {
         if(version < 7) {
            // Versions below 7 carry no version information, so both arrays are zeroed.
            for(index = 0; index < 18; ++index) {
               versionBits[index] = 0;
               versionBitsCopy[index] = 0;
            }
         } else {
            this.errorCode = -41021;
         }
      }

      this.ecLevel = BitUtils.bitsToInt(formatBits, 0, 2);
      int maskPattern = BitUtils.bitsToInt(formatBits, 2, 3);
      // Written before the block lookup, so a caller still sees the level when a later step fails.
      results[0] = this.ecLevel;
      if(version >= 1 && version <= 19) {
         if(this.ecLevel >= 0 && this.ecLevel <= 3) {
            // Version 3 at level 2 gives index 72 + 18 = 90, the row 1, 2, 35, 13, 11: one group
            // of two blocks, each with 35 codewords, 13 of them data.
            this.blockTableIndex = (version - 1) * 36 + this.ecLevel * 9;
            this.blockGroupCount = this.blockTable[this.blockTableIndex++];
            if(1 == this.blockGroupCount) {
               this.blockInfo = new int[this.blockGroupCount][];
               this.blockInfo[0] = new int[4];
               this.blockInfo[0][0] = this.blockTable[this.blockTableIndex++];
               this.blockInfo[0][1] = this.blockTable[this.blockTableIndex++];
               this.blockInfo[0][2] = this.blockTable[this.blockTableIndex++];
               this.blockInfo[0][3] = this.blockTable[this.blockTableIndex++];
            }

            if(2 == this.blockGroupCount) {
               this.blockInfo = new int[this.blockGroupCount][];
               this.blockInfo[0] = new int[4];
               this.blockInfo[1] = new int[4];
               this.blockInfo[0][0] = this.blockTable[this.blockTableIndex++];
               this.blockInfo[0][1] = this.blockTable[this.blockTableIndex++];
               this.blockInfo[0][2] = this.blockTable[this.blockTableIndex++];
               this.blockInfo[0][3] = this.blockTable[this.blockTableIndex++];
               this.blockInfo[1][0] = this.blockTable[this.blockTableIndex++];
               this.blockInfo[1][1] = this.blockTable[this.blockTableIndex++];
               this.blockInfo[1][2] = this.blockTable[this.blockTableIndex++];
               this.blockInfo[1][3] = this.blockTable[this.blockTableIndex++];
            }
         } else {
            this.errorCode = -41022;
         }
      } else {
         this.errorCode = -41041;
      }

      // A negative code from the level or version check skips the walk, and 0 is returned instead.
      if(this.dimension != 0 && this.errorCode >= 0) {
         // Walk the symbol in the zigzag order of two-module columns, skipping function patterns.
         while(position != this.dimension - 1) {
            // In the reversed frame, row 0 is the bottom row and column 0 the right edge of the
            // unreversed symbol, so the walk begins at the bottom-right corner.
            int row = position / this.dimension;
            int col = position % this.dimension;
            // Reversed column dimension - 7 is unreversed column 6, which holds no data. Skipping
            // it keeps the column pairs aligned; for dimension 21, column 14 is passed over and
            // the next pair is 15 and 16.
            if(col == this.dimension - 7) {
               ++col;
               ++position;
            }

            int isData = 1;
            // From dimension 45 up, this also excludes unreversed columns 0 to 6 at rows dimension
            // - 11 and below, and rows 0 to 6 at columns dimension - 11 and beyond.
            if(this.dimension >= 45) {
               if(col > this.dimension - 8 && row < 11) {
                  isData = 0;
               }

               if(row > this.dimension - 8 && col < 11) {
                  isData = 0;
               }
            }

            // Excludes the three corner areas in the unreversed frame: bottom-left rows dimension
            // - 8 on at columns 0 to 8, top-right rows 0 to 8 at the last eight columns, and
            // top-left rows and columns 0 to 8. Each area also covers the format bits read above.
            if(col > this.dimension - 10 && row < 8) {
               isData = 0;
            }

            if(row > this.dimension - 10 && col < 8) {
               isData = 0;
            }

            if(col > this.dimension - 10 && row > this.dimension - 10) {
               isData = 0;
            }

            // Unreversed row and column 6.
            if(col == this.dimension - 7 || row == this.dimension - 7) {
               isData = 0;
            }

            for(index = 0; index < this.alignmentCount; ++index) {
               for(inner = 0; inner < this.alignmentCount; ++inner) {
                  // The three skipped pairs, (0,0), (last,0) and (0,last), would center on finder
                  // corners. For version 2 (6 and 18), only the pair (18,18) remains, and it
                  // blocks unreversed rows and columns 16 to 20.
                  if((inner != 0 || index != 0 && index != this.alignmentCount - 1) && (inner != this.alignmentCount - 1 || index != 0)) {
                     int centerRow = this.dimension - 1 - this.alignmentPositions[index];
                     int centerCol = this.dimension - 1 - this.alignmentPositions[inner];
                     if(col >= centerCol - 2 && col <= centerCol + 2 && row >= centerRow - 2 && row <= centerRow + 2) {
                        isData = 0;
                     }
                  }
               }
            }

            if(isData == 1) {
               bits[bitIndex] = modules[position];
               // Mask formulas use unreversed coordinates.
               int maskRow = this.dimension - 1 - row;
               int maskCol = this.dimension - 1 - col;
               int maskBit;
               // The mask bit is 1 where the pattern formula holds. For example, pattern 0 at row
               // 3, column 5 gives 8 % 2 == 0, so the bit is 1.
               switch(maskPattern) {
               case 0:
                  if((maskRow + maskCol) % 2 == 0) {
                     maskBit = 1;
                  } else {
                     maskBit = 0;
                  }
                  break;
               case 1:
                  if(maskRow % 2 == 0) {
                     maskBit = 1;
                  } else {
                     maskBit = 0;
                  }
                  break;
               case 2:
                  if(maskCol % 3 == 0) {
                     maskBit = 1;
                  } else {
                     maskBit = 0;
                  }
                  break;
               case 3:
                  if((maskRow + maskCol) % 3 == 0) {
                     maskBit = 1;
                  } else {
                     maskBit = 0;
                  }
                  break;
               case 4:
                  // maskRow is never negative, so the shift equals maskRow / 2.
                  if(((maskRow >> 1) + maskCol / 3) % 2 == 0) {
                     maskBit = 1;
                  } else {
                     maskBit = 0;
                  }
                  break;
               case 5:
                  if(maskRow * maskCol % 2 + maskRow * maskCol % 3 == 0) {
                     maskBit = 1;
                  } else {
                     maskBit = 0;
                  }
                  break;
               case 6:
                  if((maskRow * maskCol % 2 + maskRow * maskCol % 3) % 2 == 0) {
                     maskBit = 1;
                  } else {
                     maskBit = 0;
                  }
                  break;
               case 7:
                  if((maskRow * maskCol % 3 + (maskRow + maskCol) % 2) % 2 == 0) {
                     maskBit = 1;
                  } else {
                     maskBit = 0;
                  }
                  break;
               default:
                  // For a pattern outside 0 to 7, the module is read without unmasking.
                  maskBit = 0;
               }

               // A module equal to the mask bit gives 0 and any other value gives 1; for modules
               // holding 0 or 1, this equals module XOR maskBit.
               if(CodecState.unsigned(modules[position]) == maskBit) {
                  bits[bitIndex] = 0;
               } else {
                  bits[bitIndex] = 1;
               }

               ++bitIndex;
               ++bitCount;
            }

            // The first two modules are handled apart: they force one sideways step and then a
            // step up without touching turnCount, which would otherwise count them as end-row
            // visits.
            if(row == 0 && col == 0) {
               step = 1;
            } else if(row == 0 && col == 1) {
               step = -1;
            } else if(row == this.dimension - 1 || row == 0) {
               if(turnCount == 3) {
                  step = -1;
                  direction *= -1;
                  turnCount = 0;
               } else {
                  step = 1;
                  ++turnCount;
               }
            }

            // Position + 1 is one column further left in the unreversed symbol.
            if(step == 1) {
               position += step;
               step = -1;
            } else {
               position = position + step + direction * this.dimension;
               step = 1;
            }
         }

         // Trailing bits beyond a multiple of eight are dropped; for example, 359 bits give 44
         // codewords with 7 left over.
         int codewordCount = bitCount / 8;
         int[] codewords = new int[codewordCount];

         for(index = 0; index < codewordCount; ++index) {
            codewords[index] = 0;

            for(inner = 0; inner < 8; ++inner) {
               // Most significant bit first, so the first bit of each group weighs 128.
               codewords[index] += (1 << 7 - inner) * bits[index * 8 + inner];
            }
         }

         // Deinterleave the codewords into consecutive blocks.
         int[] blocks = new int[codewordCount];
         if(this.blockGroupCount == 1) {
            for(index = 0; index < codewordCount; ++index) {
               // For two blocks of 35, codeword 0 goes to 0, codeword 1 to 35 and codeword 2 to 1,
               // so even codewords fill block 0 and odd codewords fill block 1.
               blocks[index / this.blockInfo[0][0] + index % this.blockInfo[0][0] * this.blockInfo[0][1]] = codewords[index];
            }
         } else {
            if(this.blockGroupCount == 2) {
               // This relies on each two-group row giving the second group one more codeword, all
               // of it data; every two-group row in blockTable does.
               int blockTotal = this.blockInfo[0][0] + this.blockInfo[1][0];

               for(index = 0; index < codewordCount; ++index) {
                  int target;
                  // The first blockTotal * data codewords come one from each block in turn. The <=
                  // test also sends index % blockTotal equal to the first group's block count to
                  // the first formula, which gives the same target as the second one there.
                  if(index < blockTotal * this.blockInfo[0][2]) {
                     if(index % blockTotal >= 0 && index % blockTotal <= this.blockInfo[0][0]) {
                        target = index / blockTotal + index % blockTotal * this.blockInfo[0][1];
                     } else {
                        target = index / blockTotal + this.blockInfo[0][0] * this.blockInfo[0][1] + (index % blockTotal - this.blockInfo[0][0]) * this.blockInfo[1][1];
                     }
                  } else if((index + this.blockInfo[0][0]) % blockTotal >= 0 && (index + this.blockInfo[0][0]) % blockTotal < this.blockInfo[0][0]) {
                     target = (index - this.blockInfo[1][0]) / blockTotal + (index - this.blockInfo[1][0]) % blockTotal * this.blockInfo[0][1];
                  } else {
                     target = (index + this.blockInfo[0][0]) / blockTotal + this.blockInfo[0][0] * this.blockInfo[0][1] + ((index + this.blockInfo[0][0]) % blockTotal - this.blockInfo[0][0]) * this.blockInfo[1][1];
                  }

                  blocks[target] = codewords[index];
               }
            } else {
               this.errorCode = -41047;
               return this.errorCode;
            }
         }

         // blocks is read again after this call; a negative result ends the call with that code.
         this.errorCode = decoder.correct(blocks, version, results[0]);
         if(this.errorCode < 0) {
            return this.errorCode;
         }

         // Gather the data codewords of each block.
         int dataCount;
         if(this.blockGroupCount == 1) {
            // For version 3 at level 2, block 1's data at blocks[35..47] lands in
            // codewords[13..25], giving a dataCount of 26.
            dataCount = this.blockInfo[0][0] * this.blockInfo[0][2];

            for(index = 0; index < this.blockInfo[0][0]; ++index) {
               for(inner = 0; inner < this.blockInfo[0][2]; ++inner) {
                  codewords[index * this.blockInfo[0][2] + inner] = blocks[index * this.blockInfo[0][1] + inner];
               }
            }
         } else if(this.blockGroupCount == 2) {
            dataCount = this.blockInfo[0][0] * this.blockInfo[0][2] + this.blockInfo[1][0] * this.blockInfo[1][2];

            for(index = 0; index < this.blockInfo[0][0]; ++index) {
               for(inner = 0; inner < this.blockInfo[0][2]; ++inner) {
                  codewords[index * this.blockInfo[0][2] + inner] = blocks[index * this.blockInfo[0][1] + inner];
               }
            }

            for(index = 0; index < this.blockInfo[1][0]; ++index) {
               for(inner = 0; inner < this.blockInfo[1][2]; ++inner) {
                  codewords[this.blockInfo[0][0] * this.blockInfo[0][2] + index * this.blockInfo[1][2] + inner] = blocks[this.blockInfo[0][0] * this.blockInfo[0][1] + index * this.blockInfo[1][1] + inner];
               }
            }
         } else {
            this.errorCode = -41048;
            return this.errorCode;
         }

         // Expand the data codewords back into bits, most significant bit first.
         for(index = 0; index < dataCount; ++index) {
            // Subtracting each weight in turn tests bit 7 - inner; for example, 200 yields
            // 1,1,0,0,1,0,0,0. Entries in bits past dataCount * 8 keep the unmasked bits from the
            // walk.
            for(inner = 0; inner < 8; ++inner) {
               int bitValue = 1 << 7 - inner;
               if(codewords[index] >= bitValue) {
                  bits[index * 8 + inner] = 1;
                  codewords[index] -= bitValue;
               } else {
                  bits[index * 8 + inner] = 0;
               }
            }
         }

         // This is the walk's bit count, not dataCount * 8.
         return bitCount;
      } else {
         return 0;
      }
   }

   /**
    * Inverts the size column of alignmentTable: each accepted size is 17 + 4 × version, so 57
    * gives 10. Any other size gives 0, which readCodewords rejects with -41020.
    */
   public static int versionFromSize(int boardSize) {
      int version1;
      switch(boardSize) {
      case 21:
         version1 = 1;
         break;
      case 25:
         version1 = 2;
         break;
      case 29:
         version1 = 3;
         break;
      case 33:
         version1 = 4;
         break;
      case 37:
         version1 = 5;
         break;
      case 41:
         version1 = 6;
         break;
      case 45:
         version1 = 7;
         break;
      case 49:
         version1 = 8;
         break;
      case 53:
         version1 = 9;
         break;
      case 57:
         version1 = 10;
         break;
      case 61:
         version1 = 11;
         break;
      case 65:
         version1 = 12;
         break;
      case 69:
         version1 = 13;
         break;
      case 73:
         version1 = 14;
         break;
      case 77:
         version1 = 15;
         break;
      case 81:
         version1 = 16;
         break;
      case 85:
         version1 = 17;
         break;
      case 89:
         version1 = 18;
         break;
      case 93:
         version1 = 19;
         break;
      default:
         version1 = 0;
      }

      return version1;
   }
}
