/*
 * Decodes an array of code words into a sequence of character values (shorts), returning how many
 * were produced or -1 on malformed input. decode walks the words in order: plain values and digit
 * pairs are written directly, while special lead values start a segment unpacked by a helper
 * (base-40 triples looked up in a 160-entry set table, four 6-bit values per three words, or a
 * length-prefixed run of offset-masked bytes). All helpers write into the shared output buffer at
 * the position held in the one-element array pos, and report failure by returning false or setting
 * output to null. Results are copied into the caller's array only at the end.
 */
package unnamed;

public final class GsmTextDecoder {

	/**
	 * Scratch buffer for one decode call; helpers set it to null to report failure, and decode
	 * reallocates it on each call.
	 */
	private short[] output;

	// Writes the two-digit pair encoded by value (130..229) as ASCII digits.
	private static void putDigitPair(int value, short[] dest, int pos) {
		// Example: value 137 gives n = 7, so codes 48 and 55 are written; 229 gives 99. Two slots
		// are always written, so the caller advances pos by 2.
		int n = value - 130;
		dest[pos++] = (short) (n / 10 + 48);
		dest[pos] = (short) (n % 10 + 48);
	}

	// Unpacks two code words into three base-40 values.
	private static void splitBase40(int[] src, int srcPos, int[] dst, int dstPos) {
		// Two words form a 16-bit value minus one, split into three base-40 digits, most
		// significant first. Example: words 5 and 210 give 1490 - 1 = 1489 = 0 * 1600 + 37 * 40 +
		// 9, so the digits are 0, 37, 9.
		int v = (src[srcPos + 0] << 8) + src[srcPos + 1] - 1;
		dst[dstPos + 2] = v % 40;
		int q = (v - dst[dstPos + 2]) / 40;
		dst[dstPos + 1] = q % 40;
		dst[dstPos + 0] = (q - dst[dstPos + 1]) / 40;
	}

	/**
	 * Values 3..39 are looked up directly in table; 0, 1 and 2 are shifts that combine with the
	 * following value as table[40 * (shift + 1) + value], so shift 1 then 5 reads entry 85. A 1
	 * followed by 30 makes the next character add 128, and a 1 followed by 27 is rejected. A value
	 * outside 0..39 fails, and a shift that is the last value is dropped without output.
	 */
	private boolean decodeCharacters(int[] codes, int count, int[] pos, int[] table) {
		int idx = 0;
		while (idx != count) {
			if (codes[idx] != 0 && codes[idx] != 1 && codes[idx] != 2) {
				if (codes[idx] >= 0 && codes[idx] < 40) {
					output[pos[0]] = (short) table[codes[idx]];
					pos[0]++;
					idx++;
					continue;
				}
				output = null;
				return false;
			}
			// Upper shift: both values are skipped, then the next character, plain or shifted, is
			// decoded and 128 added to it.
			if (codes[idx] == 1 && idx + 1 != count && codes[idx + 1] == 30) {
				idx += 2;
				if (idx != count) {
					if (codes[idx] != 0 && codes[idx] != 1 && codes[idx] != 2) {
						if (codes[idx] >= 0 && codes[idx] < 40) {
							output[pos[0]] = (short) (table[codes[idx]] + 128);
							pos[0]++;
							idx++;
							continue;
						}
						output = null;
						return false;
					}
					if (++idx != count) {
						if (codes[idx] < 0 || codes[idx] >= 40) {
							output = null;
							return false;
						}
						output[pos[0]] = (short) table[40 * (codes[idx - 1] + 1) + codes[idx]];
						// Checked before adding 128, because 128 is the table's marker for an
						// unused slot.
						if (output[pos[0]] == 128) {
							output = null;
							return false;
						}
						output[pos[0]] += 128;
						idx++;
						pos[0]++;
					}
				}
				continue;
			}
			if (codes[idx] == 1 && idx + 1 != count && codes[idx + 1] == 27) {
				output = null;
				return false;
			}
			// Plain shift: the shifted value must be 0..39 and its entry must not be the 128
			// marker.
			if (++idx != count) {
				if (codes[idx] < 0 || codes[idx] >= 40) {
					output = null;
					return false;
				}
				output[pos[0]] = (short) table[40 * (codes[idx - 1] + 1) + codes[idx]];
				if (output[pos[0]] == 128) {
					output = null;
					return false;
				}
				idx++;
				pos[0]++;
			}
		}
		return true;
	}

	/**
	 * Maps each value 0..39 through the fixed 40-entry set with no shifts; any value outside that
	 * range aborts with output cleared.
	 */
	private boolean appendFixedChars(int[] codes, int count, int[] pos) {
		int[] fixed = {13, 42, 62, 32, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90};
		for (int k = 0; k != count; k++) {
			if (codes[k] < 0 || codes[k] >= 40) {
				output = null;
				return false;
			}
			output[pos[0]] = (short) fixed[codes[k]];
			pos[0]++;
		}
		return true;
	}

	// Splits three code words into four 6-bit values; 31 ends the group.
	private void decodeSixBitGroup(int[] codes, int start, int[] pos, int[] step, int[] finished) {
		int[] sixBits = new int[4];
		// The 24 bits of three words are cut into 6-bit pieces, high bits first. Values 32..63 are
		// written as they are and 0..30 get 64 added. On 31, step grows by the words used up to
		// that piece (k + 1, capped at 3) and finished is set; example: 31 as the second piece
		// advances step by 2.
		sixBits[0] = codes[start + 0] / 4;
		sixBits[1] = codes[start + 0] % 4 * 16 + codes[start + 1] / 16;
		sixBits[2] = codes[start + 1] % 16 * 4 + codes[start + 2] / 64;
		sixBits[3] = codes[start + 2] % 64;
		for (int k = 0; k < 4; k++) {
			if (sixBits[k] >= 64) {
				output = null;
				return;
			}
			if (sixBits[k] == 31) {
				if (k == 3) {
					step[0] += 3;
				} else {
					step[0] = step[0] + k + 1;
				}
				finished[0] = 1;
				return;
			}
			if (sixBits[k] > 31) {
				output[pos[0]] = (short) sixBits[k];
				pos[0]++;
			} else {
				output[pos[0]] = (short) (sixBits[k] + 64);
				pos[0]++;
			}
		}
		step[0] += 3;
	}

	// Removes the position-dependent pseudo-random offset from a byte.
	private void decodeByteWithOffset(int[] codes, int index, int base, int[] pos) {
		// base is the byte's 1-based position. Example: base 5 gives 149 * 5 % 255 + 1 = 236, so
		// code 10 becomes 10 - 236 + 256 = 30.
		int offset = 149 * base % 255 + 1;
		int diff;
		if ((diff = codes[index] - offset) >= 0) {
			output[pos[0]] = (short) diff;
		} else {
			output[pos[0]] = (short) (diff + 256);
		}
		pos[0]++;
	}

	/**
	 * Returns the number of values written to out, or -1 if any segment is malformed or the result
	 * doesn't fit. length is clamped to codes.length, and codes itself may be rearranged in place
	 * by the swaps below.
	 */
	public final int decode(int[] codes, int length, short[] out) {
		// pos, finished and step are one-element arrays so the helpers can update them for this
		// method.
		int[] pos = new int[1];

		int[] finished = new int[1];

		int[] step = new int[1];

		// Entries 0..39 are the base set and 40..159 the three shift sets used by
		// decodeCharacters; 128 marks an unused slot.
		int[] upperTable = new int[160];
		upperTable[0] = 128;
		upperTable[1] = 128;
		upperTable[2] = 128;
		upperTable[3] = 32;
		upperTable[4] = 48;
		upperTable[5] = 49;
		upperTable[6] = 50;
		upperTable[7] = 51;
		upperTable[8] = 52;
		upperTable[9] = 53;
		upperTable[10] = 54;
		upperTable[11] = 55;
		upperTable[12] = 56;
		upperTable[13] = 57;
		upperTable[14] = 65;
		upperTable[15] = 66;
		upperTable[16] = 67;
		upperTable[17] = 68;
		upperTable[18] = 69;
		upperTable[19] = 70;
		upperTable[20] = 71;
		upperTable[21] = 72;
		upperTable[22] = 73;
		upperTable[23] = 74;
		upperTable[24] = 75;
		upperTable[25] = 76;
		upperTable[26] = 77;
		upperTable[27] = 78;
		upperTable[28] = 79;
		upperTable[29] = 80;
		upperTable[30] = 81;
		upperTable[31] = 82;
		upperTable[32] = 83;
		upperTable[33] = 84;
		upperTable[34] = 85;
		upperTable[35] = 86;
		upperTable[36] = 87;
		upperTable[37] = 88;
		upperTable[38] = 89;
		upperTable[39] = 90;
		upperTable[41] = 1;
		upperTable[42] = 2;
		upperTable[43] = 3;
		upperTable[44] = 4;
		upperTable[45] = 5;
		upperTable[46] = 6;
		upperTable[47] = 7;
		upperTable[48] = 8;
		upperTable[49] = 9;
		upperTable[50] = 10;
		upperTable[51] = 11;
		upperTable[52] = 12;
		upperTable[53] = 13;
		upperTable[54] = 14;
		upperTable[55] = 15;
		upperTable[56] = 16;
		upperTable[57] = 17;
		upperTable[58] = 18;
		upperTable[59] = 19;
		upperTable[60] = 20;
		upperTable[61] = 21;
		upperTable[62] = 22;
		upperTable[63] = 23;
		upperTable[64] = 24;
		upperTable[65] = 25;
		upperTable[66] = 26;
		upperTable[67] = 27;
		upperTable[68] = 28;
		upperTable[69] = 29;
		upperTable[70] = 30;
		upperTable[71] = 31;
		upperTable[72] = 128;
		upperTable[73] = 128;
		upperTable[74] = 128;
		upperTable[75] = 128;
		upperTable[76] = 128;
		upperTable[77] = 128;
		upperTable[78] = 128;
		upperTable[79] = 128;
		upperTable[80] = 33;
		upperTable[81] = 34;
		upperTable[82] = 35;
		upperTable[83] = 36;
		upperTable[84] = 37;
		upperTable[85] = 38;
		upperTable[86] = 39;
		upperTable[87] = 40;
		upperTable[88] = 41;
		upperTable[89] = 42;
		upperTable[90] = 43;
		upperTable[91] = 44;
		upperTable[92] = 45;
		upperTable[93] = 46;
		upperTable[94] = 47;
		upperTable[95] = 58;
		upperTable[96] = 59;
		upperTable[97] = 60;
		upperTable[98] = 61;
		upperTable[99] = 62;
		upperTable[100] = 63;
		upperTable[101] = 64;
		upperTable[102] = 91;
		upperTable[103] = 92;
		upperTable[104] = 93;
		upperTable[105] = 94;
		upperTable[106] = 95;
		upperTable[107] = 128;
		upperTable[108] = 128;
		upperTable[109] = 128;
		upperTable[110] = 128;
		upperTable[111] = 128;
		upperTable[112] = 128;
		upperTable[113] = 128;
		upperTable[114] = 128;
		upperTable[115] = 128;
		upperTable[116] = 128;
		upperTable[117] = 128;
		upperTable[118] = 128;
		upperTable[119] = 128;
		upperTable[120] = 96;
		upperTable[121] = 97;
		upperTable[122] = 98;
		upperTable[123] = 99;
		upperTable[124] = 100;
		upperTable[125] = 101;
		upperTable[126] = 102;
		upperTable[127] = 103;
		upperTable[128] = 104;
		upperTable[129] = 105;
		upperTable[130] = 106;
		upperTable[131] = 107;
		upperTable[132] = 108;
		upperTable[133] = 109;
		upperTable[134] = 110;
		upperTable[135] = 111;
		upperTable[136] = 112;
		upperTable[137] = 113;
		upperTable[138] = 114;
		upperTable[139] = 115;
		upperTable[140] = 116;
		upperTable[141] = 117;
		upperTable[142] = 118;
		upperTable[143] = 119;
		upperTable[144] = 120;
		upperTable[145] = 121;
		upperTable[146] = 122;
		upperTable[147] = 123;
		upperTable[148] = 124;
		upperTable[149] = 125;
		upperTable[150] = 126;
		upperTable[151] = 127;
		upperTable[152] = 128;
		upperTable[153] = 128;
		upperTable[154] = 128;
		upperTable[155] = 128;
		upperTable[156] = 128;
		upperTable[157] = 128;
		upperTable[158] = 128;
		upperTable[159] = 128;

		// Same layout as upperTable; only entries 14..39 and 121..146 differ.
		int[] lowerTable = new int[160];
		lowerTable[0] = 128;
		lowerTable[1] = 128;
		lowerTable[2] = 128;
		lowerTable[3] = 32;
		lowerTable[4] = 48;
		lowerTable[5] = 49;
		lowerTable[6] = 50;
		lowerTable[7] = 51;
		lowerTable[8] = 52;
		lowerTable[9] = 53;
		lowerTable[10] = 54;
		lowerTable[11] = 55;
		lowerTable[12] = 56;
		lowerTable[13] = 57;
		lowerTable[14] = 97;
		lowerTable[15] = 98;
		lowerTable[16] = 99;
		lowerTable[17] = 100;
		lowerTable[18] = 101;
		lowerTable[19] = 102;
		lowerTable[20] = 103;
		lowerTable[21] = 104;
		lowerTable[22] = 105;
		lowerTable[23] = 106;
		lowerTable[24] = 107;
		lowerTable[25] = 108;
		lowerTable[26] = 109;
		lowerTable[27] = 110;
		lowerTable[28] = 111;
		lowerTable[29] = 112;
		lowerTable[30] = 113;
		lowerTable[31] = 114;
		lowerTable[32] = 115;
		lowerTable[33] = 116;
		lowerTable[34] = 117;
		lowerTable[35] = 118;
		lowerTable[36] = 119;
		lowerTable[37] = 120;
		lowerTable[38] = 121;
		lowerTable[39] = 122;
		lowerTable[41] = 1;
		lowerTable[42] = 2;
		lowerTable[43] = 3;
		lowerTable[44] = 4;
		lowerTable[45] = 5;
		lowerTable[46] = 6;
		lowerTable[47] = 7;
		lowerTable[48] = 8;
		lowerTable[49] = 9;
		lowerTable[50] = 10;
		lowerTable[51] = 11;
		lowerTable[52] = 12;
		lowerTable[53] = 13;
		lowerTable[54] = 14;
		lowerTable[55] = 15;
		lowerTable[56] = 16;
		lowerTable[57] = 17;
		lowerTable[58] = 18;
		lowerTable[59] = 19;
		lowerTable[60] = 20;
		lowerTable[61] = 21;
		lowerTable[62] = 22;
		lowerTable[63] = 23;
		lowerTable[64] = 24;
		lowerTable[65] = 25;
		lowerTable[66] = 26;
		lowerTable[67] = 27;
		lowerTable[68] = 28;
		lowerTable[69] = 29;
		lowerTable[70] = 30;
		lowerTable[71] = 31;
		lowerTable[72] = 128;
		lowerTable[73] = 128;
		lowerTable[74] = 128;
		lowerTable[75] = 128;
		lowerTable[76] = 128;
		lowerTable[77] = 128;
		lowerTable[78] = 128;
		lowerTable[79] = 128;
		lowerTable[80] = 33;
		lowerTable[81] = 34;
		lowerTable[82] = 35;
		lowerTable[83] = 36;
		lowerTable[84] = 37;
		lowerTable[85] = 38;
		lowerTable[86] = 39;
		lowerTable[87] = 40;
		lowerTable[88] = 41;
		lowerTable[89] = 42;
		lowerTable[90] = 43;
		lowerTable[91] = 44;
		lowerTable[92] = 45;
		lowerTable[93] = 46;
		lowerTable[94] = 47;
		lowerTable[95] = 58;
		lowerTable[96] = 59;
		lowerTable[97] = 60;
		lowerTable[98] = 61;
		lowerTable[99] = 62;
		lowerTable[100] = 63;
		lowerTable[101] = 64;
		lowerTable[102] = 91;
		lowerTable[103] = 92;
		lowerTable[104] = 93;
		lowerTable[105] = 94;
		lowerTable[106] = 95;
		lowerTable[107] = 128;
		lowerTable[108] = 128;
		lowerTable[109] = 128;
		lowerTable[110] = 128;
		lowerTable[111] = 128;
		lowerTable[112] = 128;
		lowerTable[113] = 128;
		lowerTable[114] = 128;
		lowerTable[115] = 128;
		lowerTable[116] = 128;
		lowerTable[117] = 128;
		lowerTable[118] = 128;
		lowerTable[119] = 128;
		lowerTable[120] = 96;
		lowerTable[121] = 65;
		lowerTable[122] = 66;
		lowerTable[123] = 67;
		lowerTable[124] = 68;
		lowerTable[125] = 69;
		lowerTable[126] = 70;
		lowerTable[127] = 71;
		lowerTable[128] = 72;
		lowerTable[129] = 73;
		lowerTable[130] = 74;
		lowerTable[131] = 75;
		lowerTable[132] = 76;
		lowerTable[133] = 77;
		lowerTable[134] = 78;
		lowerTable[135] = 79;
		lowerTable[136] = 80;
		lowerTable[137] = 81;
		lowerTable[138] = 82;
		lowerTable[139] = 83;
		lowerTable[140] = 84;
		lowerTable[141] = 85;
		lowerTable[142] = 86;
		lowerTable[143] = 87;
		lowerTable[144] = 88;
		lowerTable[145] = 89;
		lowerTable[146] = 90;
		lowerTable[147] = 123;
		lowerTable[148] = 124;
		lowerTable[149] = 125;
		lowerTable[150] = 126;
		lowerTable[151] = 127;
		lowerTable[152] = 128;
		lowerTable[153] = 128;
		lowerTable[154] = 128;
		lowerTable[155] = 128;
		lowerTable[156] = 128;
		lowerTable[157] = 128;
		lowerTable[158] = 128;
		lowerTable[159] = 128;

		if (length > codes.length) {
			length = codes.length;
		}

		// At least two slots per input word, the most a single digit-pair word produces, and never
		// fewer than 100.
		output = new short[Math.max(100, 2 * length)];

		int[] chunk = null;

		// A 232 in second place is moved to the front; with 233 first, a 232 at position 5 is
		// moved to position 4. Both swaps write into the caller's array.
		if (codes.length > 1 && codes[1] == 232) {
			codes[1] = codes[0];
			codes[0] = 232;
		}

		if (codes.length > 5 && codes[5] == 232 && codes[0] == 233) {
			codes[5] = codes[4];
			codes[4] = 232;
		}

		int index = 0;
		while (index < length) {
			// 129 ends decoding; everything after it is ignored.
			if (codes[index] == 129) {
				index = length;
				continue;
			}

			// Word pairs are consumed until a 254 or fewer than two words remain, each unpacked
			// into three values appended to chunk, then all are decoded with upperTable.
			if (codes[index] == 230) {
				index++;
				step[0] = 0;

				while (index < length && index + 1 < length && codes[index] != 254) {
					// chunk grows by three per pair and copies only this segment's step values, so
					// values from an earlier segment are not carried over.
					int[] grown = new int[step[0] + 3];
					if (chunk != null) {
						System.arraycopy(chunk, 0, grown, 0, step[0]);
					}
					chunk = grown;
					splitBase40(codes, index, chunk, step[0]);
					step[0] += 3;
					index += 2;
				}

				if (!decodeCharacters(chunk, step[0], pos, upperTable)) {
					return -1;
				}
				continue;
			}

			// Byte run: the next word, with its positional offset removed, gives the length; 0
			// means the rest of the input, 1..249 is the length itself, and 250 or more reads a
			// second word. Example: 251 then 10 give (251 - 249) * 250 + 10 = 510 bytes.
			if (codes[index] == 231) {
				index++;
				step[0] = 0;

				if (index < length) {
					int len;
					if ((len = codes[index] - 149 * (index + 1) % 255 - 1) < 0) {
						len += 256;
					}
					if (len == 0) {
						step[0] = length - 1 - index;
					} else if (len <= 249) {
						step[0] = len;
					} else if (++index < length) {
						int len2;
						if ((len2 = codes[index] - 149 * (index + 1) % 255 - 1) < 0) {
							len2 += 256;
						}
						step[0] = (len - 249) * 250 + len2;
					}
				}

				// Rejects a run that would reach past length; with length 0 the run ends exactly
				// at the last word.
				if (index + step[0] >= length) {
					return -1;
				}

				index++;
				while (step[0] > 0) {
					// Each byte is unmasked using its own 1-based position, index + 1.
					decodeByteWithOffset(codes, index, index + 1, pos);
					index++;
					step[0]--;
				}
				continue;
			}

			// 232 is skipped wherever it appears.
			if (codes[index] == 232) {
				index++;
				continue;
			}

			// 233 is accepted only as the first word and skips itself plus the next three words.
			if (codes[index] == 233) {
				if (index == 0) {
					index++;
					index++;
					index += 2;
					continue;
				}
				return -1;
			}

			// 234 is allowed only in first position, as are 236 and 237 below.
			if (codes[index] == 234) {
				if (index == 0) {
					index++;
					continue;
				}
				return -1;
			}

			// Emits the next word minus 1 plus 128, so 1 gives 128; fails if no word follows.
			if (codes[index] == 235) {
				if (index + 1 >= length) {
					return -1;
				}
				output[pos[0]] = (short) (codes[index + 1] - 1 + 128);
				pos[0]++;
				index += 2;
				continue;
			}

			if (codes[index] == 236) {
				if (index == 0) {
					index++;
					continue;
				}
				return -1;
			}

			if (codes[index] == 237) {
				if (index == 0) {
					index++;
					continue;
				}
				return -1;
			}

			// Same pair unpacking as 230, but mapped through the fixed set by appendFixedChars.
			if (codes[index] == 238) {
				index++;
				step[0] = 0;

				while (index < length && index + 1 < length && codes[index] != 254) {
					int[] grown = new int[step[0] + 3];
					if (chunk != null) {
						System.arraycopy(chunk, 0, grown, 0, step[0]);
					}
					chunk = grown;
					splitBase40(codes, index, chunk, step[0]);
					step[0] += 3;
					index += 2;
				}

				if (!appendFixedChars(chunk, step[0], pos)) {
					return -1;
				}
				continue;
			}

			// Same as 230 but looked up in lowerTable.
			if (codes[index] == 239) {
				index++;
				step[0] = 0;

				while (index < length && index + 1 < length && codes[index] != 254) {
					int[] grown = new int[step[0] + 3];
					if (chunk != null) {
						System.arraycopy(chunk, 0, grown, 0, step[0]);
					}
					chunk = grown;
					splitBase40(codes, index, chunk, step[0]);
					step[0] += 3;
					index += 2;
				}

				if (!decodeCharacters(chunk, step[0], pos, lowerTable)) {
					return -1;
				}
				continue;
			}

			// Three words at a time go through decodeSixBitGroup until it sets finished or fewer
			// than three words remain; step says how far to advance.
			if (codes[index] == 240) {
				finished[0] = 0;
				index++;

				while (finished[0] == 0 && index < length && index + 1 < length && index + 2 < length) {
					step[0] = 0;
					decodeSixBitGroup(codes, index, pos, step, finished);
					if (output == null) {
						return -1;
					}
					index += step[0];
				}
				continue;
			}

			// Skips a value of one to three words chosen by the first: 1..127 takes one, 128..191
			// two, 192..207 three. Later words may not be 0 or 255, any other first word fails,
			// and input that ends early just stops the loop.
			if (codes[index] == 241) {
				if (++index < length) {
					if (codes[index] >= 1 && codes[index] <= 127) {
						index++;
						continue;
					}
					if (codes[index] >= 128 && codes[index] <= 191) {
						if (++index < length) {
							if (codes[index] != 255 && codes[index] != 0) {
								index++;
								continue;
							}
							return -1;
						}
						continue;
					}
					if (codes[index] >= 192 && codes[index] <= 207) {
						index += 2;
						if (index < length) {
							if (codes[index] != 255 && codes[index] != 0 && codes[index - 1] != 255 && codes[index - 1] != 0) {
								index++;
								continue;
							}
							return -1;
						}
						continue;
					}
					return -1;
				}
				continue;
			}

			// 254 outside a segment is skipped.
			if (codes[index] == 254) {
				index++;
				continue;
			}

			// Values 1..128 write the value minus 1.
			if (codes[index] >= 1 && codes[index] <= 128) {
				output[pos[0]] = (short) (codes[index] - 1);
				pos[0]++;
				index++;
				continue;
			}

			// Any value left, such as 0, 242..253 or 255, fails.
			if (codes[index] < 130 || codes[index] > 229) {
				return -1;
			}

			// Values 130..229 write two digits through putDigitPair.
			putDigitPair(codes[index], output, pos[0]);
			pos[0] += 2;
			index++;
		}

		// Fails rather than truncate when out is too short, leaving out untouched.
		if (pos[0] > out.length) {
			return -1;
		}

		for (int k = 0; k < pos[0]; k++) {
			out[k] = output[k];
		}

		return pos[0];
	}
}
