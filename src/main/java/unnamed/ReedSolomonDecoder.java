/*
 * Corrects errors in place in blocks of integer code words by Reed-Solomon decoding. correct looks
 * up a four-byte entry for a version and level in the table the constructor fills, and builds log
 * and antilog tables for an 8-bit field. It then has correctBlocks copy each block of the first
 * group, and then of the second group, into a scratch array, run solveErrors on it and write it
 * back. correctMode handles a single block over a 4- or 5-bit field through correctBlock.
 * solveErrors computes syndromes, finds the error locator by a Berlekamp-Massey iteration, finds
 * its roots by Chien search and sets error values by Forney's formula, keeping field values in log
 * form with the two tables.
 */
package unnamed;

public final class ReedSolomonDecoder {

	/**
	 * per entry of four bytes: data words, check words, block count,
	 * count of blocks with one more data word
	 */
	private byte[] parameterTable;

	/**
	 * data words per block
	 */
	private int dataWords = 0;

	/**
	 * check words per block
	 */
	private int ecWords = 0;

	/**
	 * how many interleave blocks in the first group
	 */
	private int interleaveCount = 0;

	/**
	 * how many blocks of the second group, each with one more data word
	 */
	private int remainderBlocks = 0;

	/**
	 * total corrected words, -1 on failure
	 */
	private int totalCorrected = 0;

	/**
	 * Scratch values for reducing a log-domain exponent in solveErrors; each use sets both before
	 * reading them, so they carry nothing from one step to the next.
	 */
	private int logIndex;
	private int fieldMask;

	/**
	 * Fills 76 entries of four bytes, one per version and level: version 1 levels 0 to 3, then
	 * version 2, and so on. Bytes that are not assigned stay 0, so an entry without a fourth value
	 * has no second group. Every stored value is below 128, so reading a byte back as an int gives
	 * it unchanged.
	 */
	public ReedSolomonDecoder() {
		this.parameterTable = new byte[304];

		(this.parameterTable)[0] = 16;
		(this.parameterTable)[1] = 10;
		(this.parameterTable)[2] = 1;

		(this.parameterTable)[(1 * 4)] = 19;
		(this.parameterTable)[((1 * 4) + 1)] = 7;
		(this.parameterTable)[((1 * 4) + 2)] = 1;

		(this.parameterTable)[(2 * 4)] = 9;
		(this.parameterTable)[((2 * 4) + 1)] = 17;
		(this.parameterTable)[((2 * 4) + 2)] = 1;

		(this.parameterTable)[(3 * 4)] = 13;
		(this.parameterTable)[((3 * 4) + 1)] = 13;
		(this.parameterTable)[((3 * 4) + 2)] = 1;

		(this.parameterTable)[(4 * 4)] = 28;
		(this.parameterTable)[((4 * 4) + 1)] = 16;
		(this.parameterTable)[((4 * 4) + 2)] = 1;

		(this.parameterTable)[(5 * 4)] = 34;
		(this.parameterTable)[((5 * 4) + 1)] = 10;
		(this.parameterTable)[((5 * 4) + 2)] = 1;

		(this.parameterTable)[(6 * 4)] = 16;
		(this.parameterTable)[((6 * 4) + 1)] = 28;
		(this.parameterTable)[((6 * 4) + 2)] = 1;

		(this.parameterTable)[(7 * 4)] = 22;
		(this.parameterTable)[((7 * 4) + 1)] = 22;
		(this.parameterTable)[((7 * 4) + 2)] = 1;

		(this.parameterTable)[(8 * 4)] = 44;
		(this.parameterTable)[((8 * 4) + 1)] = 26;
		(this.parameterTable)[((8 * 4) + 2)] = 1;

		(this.parameterTable)[(9 * 4)] = 55;
		(this.parameterTable)[((9 * 4) + 1)] = 15;
		(this.parameterTable)[((9 * 4) + 2)] = 1;

		(this.parameterTable)[(10 * 4)] = 13;
		(this.parameterTable)[((10 * 4) + 1)] = 22;
		(this.parameterTable)[((10 * 4) + 2)] = 2;

		(this.parameterTable)[(11 * 4)] = 17;
		(this.parameterTable)[((11 * 4) + 1)] = 18;
		(this.parameterTable)[((11 * 4) + 2)] = 2;

		(this.parameterTable)[(12 * 4)] = 32;
		(this.parameterTable)[((12 * 4) + 1)] = 18;
		(this.parameterTable)[((12 * 4) + 2)] = 2;

		(this.parameterTable)[(13 * 4)] = 80;
		(this.parameterTable)[((13 * 4) + 1)] = 20;
		(this.parameterTable)[((13 * 4) + 2)] = 1;

		(this.parameterTable)[(14 * 4)] = 9;
		(this.parameterTable)[((14 * 4) + 1)] = 16;
		(this.parameterTable)[((14 * 4) + 2)] = 4;

		(this.parameterTable)[(15 * 4)] = 24;
		(this.parameterTable)[((15 * 4) + 1)] = 26;
		(this.parameterTable)[((15 * 4) + 2)] = 2;

		(this.parameterTable)[(16 * 4)] = 43;
		(this.parameterTable)[((16 * 4) + 1)] = 24;
		(this.parameterTable)[((16 * 4) + 2)] = 2;

		(this.parameterTable)[(17 * 4)] = 108;
		(this.parameterTable)[((17 * 4) + 1)] = 26;
		(this.parameterTable)[((17 * 4) + 2)] = 1;

		(this.parameterTable)[(18 * 4)] = 11;
		(this.parameterTable)[((18 * 4) + 1)] = 22;
		(this.parameterTable)[((18 * 4) + 2)] = 2;
		(this.parameterTable)[((18 * 4) + 3)] = 2;

		(this.parameterTable)[(19 * 4)] = 15;
		(this.parameterTable)[((19 * 4) + 1)] = 18;
		(this.parameterTable)[((19 * 4) + 2)] = 2;
		(this.parameterTable)[((19 * 4) + 3)] = 2;

		(this.parameterTable)[(20 * 4)] = 27;
		(this.parameterTable)[((20 * 4) + 1)] = 16;
		(this.parameterTable)[((20 * 4) + 2)] = 4;

		(this.parameterTable)[(21 * 4)] = 68;
		(this.parameterTable)[((21 * 4) + 1)] = 18;
		(this.parameterTable)[((21 * 4) + 2)] = 2;

		(this.parameterTable)[(22 * 4)] = 15;
		(this.parameterTable)[((22 * 4) + 1)] = 28;
		(this.parameterTable)[((22 * 4) + 2)] = 4;

		(this.parameterTable)[(23 * 4)] = 19;
		(this.parameterTable)[((23 * 4) + 1)] = 24;
		(this.parameterTable)[((23 * 4) + 2)] = 4;

		(this.parameterTable)[(24 * 4)] = 31;
		(this.parameterTable)[((24 * 4) + 1)] = 18;
		(this.parameterTable)[((24 * 4) + 2)] = 4;

		(this.parameterTable)[(25 * 4)] = 78;
		(this.parameterTable)[((25 * 4) + 1)] = 20;
		(this.parameterTable)[((25 * 4) + 2)] = 2;

		(this.parameterTable)[(26 * 4)] = 13;
		(this.parameterTable)[((26 * 4) + 1)] = 26;
		(this.parameterTable)[((26 * 4) + 2)] = 4;
		(this.parameterTable)[((26 * 4) + 3)] = 1;

		(this.parameterTable)[(27 * 4)] = 14;
		(this.parameterTable)[((27 * 4) + 1)] = 18;
		(this.parameterTable)[((27 * 4) + 2)] = 2;
		(this.parameterTable)[((27 * 4) + 3)] = 4;

		(this.parameterTable)[(28 * 4)] = 38;
		(this.parameterTable)[((28 * 4) + 1)] = 22;
		(this.parameterTable)[((28 * 4) + 2)] = 2;
		(this.parameterTable)[((28 * 4) + 3)] = 2;

		(this.parameterTable)[(29 * 4)] = 97;
		(this.parameterTable)[((29 * 4) + 1)] = 24;
		(this.parameterTable)[((29 * 4) + 2)] = 2;

		(this.parameterTable)[(30 * 4)] = 14;
		(this.parameterTable)[((30 * 4) + 1)] = 26;
		(this.parameterTable)[((30 * 4) + 2)] = 4;
		(this.parameterTable)[((30 * 4) + 3)] = 2;

		(this.parameterTable)[(31 * 4)] = 18;
		(this.parameterTable)[((31 * 4) + 1)] = 22;
		(this.parameterTable)[((31 * 4) + 2)] = 4;
		(this.parameterTable)[((31 * 4) + 3)] = 2;

		(this.parameterTable)[(32 * 4)] = 36;
		(this.parameterTable)[((32 * 4) + 1)] = 22;
		(this.parameterTable)[((32 * 4) + 2)] = 3;
		(this.parameterTable)[((32 * 4) + 3)] = 2;

		(this.parameterTable)[(33 * 4)] = 116;
		(this.parameterTable)[((33 * 4) + 1)] = 30;
		(this.parameterTable)[((33 * 4) + 2)] = 2;

		(this.parameterTable)[(34 * 4)] = 12;
		(this.parameterTable)[((34 * 4) + 1)] = 24;
		(this.parameterTable)[((34 * 4) + 2)] = 4;
		(this.parameterTable)[((34 * 4) + 3)] = 4;

		(this.parameterTable)[(35 * 4)] = 16;
		(this.parameterTable)[((35 * 4) + 1)] = 20;
		(this.parameterTable)[((35 * 4) + 2)] = 4;
		(this.parameterTable)[((35 * 4) + 3)] = 4;

		(this.parameterTable)[(36 * 4)] = 43;
		(this.parameterTable)[((36 * 4) + 1)] = 26;
		(this.parameterTable)[((36 * 4) + 2)] = 4;
		(this.parameterTable)[((36 * 4) + 3)] = 1;

		(this.parameterTable)[(37 * 4)] = 68;
		(this.parameterTable)[((37 * 4) + 1)] = 18;
		(this.parameterTable)[((37 * 4) + 2)] = 2;
		(this.parameterTable)[((37 * 4) + 3)] = 2;

		(this.parameterTable)[(38 * 4)] = 15;
		(this.parameterTable)[((38 * 4) + 1)] = 28;
		(this.parameterTable)[((38 * 4) + 2)] = 6;
		(this.parameterTable)[((38 * 4) + 3)] = 2;

		(this.parameterTable)[(39 * 4)] = 19;
		(this.parameterTable)[((39 * 4) + 1)] = 24;
		(this.parameterTable)[((39 * 4) + 2)] = 6;
		(this.parameterTable)[((39 * 4) + 3)] = 2;

		(this.parameterTable)[(40 * 4)] = 50;
		(this.parameterTable)[((40 * 4) + 1)] = 30;
		(this.parameterTable)[((40 * 4) + 2)] = 1;
		(this.parameterTable)[((40 * 4) + 3)] = 4;

		(this.parameterTable)[(41 * 4)] = 81;
		(this.parameterTable)[((41 * 4) + 1)] = 20;
		(this.parameterTable)[((41 * 4) + 2)] = 4;

		(this.parameterTable)[(42 * 4)] = 12;
		(this.parameterTable)[((42 * 4) + 1)] = 24;
		(this.parameterTable)[((42 * 4) + 2)] = 3;
		(this.parameterTable)[((42 * 4) + 3)] = 8;

		(this.parameterTable)[(43 * 4)] = 22;
		(this.parameterTable)[((43 * 4) + 1)] = 28;
		(this.parameterTable)[((43 * 4) + 2)] = 4;
		(this.parameterTable)[((43 * 4) + 3)] = 4;

		(this.parameterTable)[(44 * 4)] = 36;
		(this.parameterTable)[((44 * 4) + 1)] = 22;
		(this.parameterTable)[((44 * 4) + 2)] = 6;
		(this.parameterTable)[((44 * 4) + 3)] = 2;

		(this.parameterTable)[(45 * 4)] = 92;
		(this.parameterTable)[((45 * 4) + 1)] = 24;
		(this.parameterTable)[((45 * 4) + 2)] = 2;
		(this.parameterTable)[((45 * 4) + 3)] = 2;

		(this.parameterTable)[(46 * 4)] = 14;
		(this.parameterTable)[((46 * 4) + 1)] = 28;
		(this.parameterTable)[((46 * 4) + 2)] = 7;
		(this.parameterTable)[((46 * 4) + 3)] = 4;

		(this.parameterTable)[(47 * 4)] = 20;
		(this.parameterTable)[((47 * 4) + 1)] = 26;
		(this.parameterTable)[((47 * 4) + 2)] = 4;
		(this.parameterTable)[((47 * 4) + 3)] = 6;

		(this.parameterTable)[(48 * 4)] = 37;
		(this.parameterTable)[((48 * 4) + 1)] = 22;
		(this.parameterTable)[((48 * 4) + 2)] = 8;
		(this.parameterTable)[((48 * 4) + 3)] = 1;

		(this.parameterTable)[(49 * 4)] = 107;
		(this.parameterTable)[((49 * 4) + 1)] = 26;
		(this.parameterTable)[((49 * 4) + 2)] = 4;

		(this.parameterTable)[(50 * 4)] = 11;
		(this.parameterTable)[((50 * 4) + 1)] = 22;
		(this.parameterTable)[((50 * 4) + 2)] = 12;
		(this.parameterTable)[((50 * 4) + 3)] = 4;

		(this.parameterTable)[(51 * 4)] = 20;
		(this.parameterTable)[((51 * 4) + 1)] = 24;
		(this.parameterTable)[((51 * 4) + 2)] = 8;
		(this.parameterTable)[((51 * 4) + 3)] = 4;

		(this.parameterTable)[(52 * 4)] = 40;
		(this.parameterTable)[((52 * 4) + 1)] = 24;
		(this.parameterTable)[((52 * 4) + 2)] = 4;
		(this.parameterTable)[((52 * 4) + 3)] = 5;

		(this.parameterTable)[(53 * 4)] = 115;
		(this.parameterTable)[((53 * 4) + 1)] = 30;
		(this.parameterTable)[((53 * 4) + 2)] = 3;
		(this.parameterTable)[((53 * 4) + 3)] = 1;

		(this.parameterTable)[(54 * 4)] = 12;
		(this.parameterTable)[((54 * 4) + 1)] = 24;
		(this.parameterTable)[((54 * 4) + 2)] = 11;
		(this.parameterTable)[((54 * 4) + 3)] = 5;

		(this.parameterTable)[(55 * 4)] = 16;
		(this.parameterTable)[((55 * 4) + 1)] = 20;
		(this.parameterTable)[((55 * 4) + 2)] = 11;
		(this.parameterTable)[((55 * 4) + 3)] = 5;

		(this.parameterTable)[(56 * 4)] = 41;
		(this.parameterTable)[((56 * 4) + 1)] = 24;
		(this.parameterTable)[((56 * 4) + 2)] = 5;
		(this.parameterTable)[((56 * 4) + 3)] = 5;

		(this.parameterTable)[(57 * 4)] = 87;
		(this.parameterTable)[((57 * 4) + 1)] = 22;
		(this.parameterTable)[((57 * 4) + 2)] = 5;
		(this.parameterTable)[((57 * 4) + 3)] = 1;

		(this.parameterTable)[(58 * 4)] = 12;
		(this.parameterTable)[((58 * 4) + 1)] = 24;
		(this.parameterTable)[((58 * 4) + 2)] = 11;
		(this.parameterTable)[((58 * 4) + 3)] = 7;

		(this.parameterTable)[(59 * 4)] = 24;
		(this.parameterTable)[((59 * 4) + 1)] = 30;
		(this.parameterTable)[((59 * 4) + 2)] = 5;
		(this.parameterTable)[((59 * 4) + 3)] = 7;

		(this.parameterTable)[(60 * 4)] = 45;
		(this.parameterTable)[((60 * 4) + 1)] = 28;
		(this.parameterTable)[((60 * 4) + 2)] = 7;
		(this.parameterTable)[((60 * 4) + 3)] = 3;

		(this.parameterTable)[(61 * 4)] = 98;
		(this.parameterTable)[((61 * 4) + 1)] = 24;
		(this.parameterTable)[((61 * 4) + 2)] = 5;
		(this.parameterTable)[((61 * 4) + 3)] = 1;

		(this.parameterTable)[(62 * 4)] = 15;
		(this.parameterTable)[((62 * 4) + 1)] = 30;
		(this.parameterTable)[((62 * 4) + 2)] = 3;
		(this.parameterTable)[((62 * 4) + 3)] = 13;

		(this.parameterTable)[(63 * 4)] = 19;
		(this.parameterTable)[((63 * 4) + 1)] = 24;
		(this.parameterTable)[((63 * 4) + 2)] = 15;
		(this.parameterTable)[((63 * 4) + 3)] = 2;

		(this.parameterTable)[(64 * 4)] = 46;
		(this.parameterTable)[((64 * 4) + 1)] = 28;
		(this.parameterTable)[((64 * 4) + 2)] = 10;
		(this.parameterTable)[((64 * 4) + 3)] = 1;

		(this.parameterTable)[(65 * 4)] = 107;
		(this.parameterTable)[((65 * 4) + 1)] = 28;
		(this.parameterTable)[((65 * 4) + 2)] = 1;
		(this.parameterTable)[((65 * 4) + 3)] = 5;

		(this.parameterTable)[(66 * 4)] = 14;
		(this.parameterTable)[((66 * 4) + 1)] = 28;
		(this.parameterTable)[((66 * 4) + 2)] = 2;
		(this.parameterTable)[((66 * 4) + 3)] = 17;

		(this.parameterTable)[(67 * 4)] = 22;
		(this.parameterTable)[((67 * 4) + 1)] = 28;
		(this.parameterTable)[((67 * 4) + 2)] = 1;
		(this.parameterTable)[((67 * 4) + 3)] = 15;

		(this.parameterTable)[(68 * 4)] = 43;
		(this.parameterTable)[((68 * 4) + 1)] = 26;
		(this.parameterTable)[((68 * 4) + 2)] = 9;
		(this.parameterTable)[((68 * 4) + 3)] = 4;

		(this.parameterTable)[(69 * 4)] = 120;
		(this.parameterTable)[((69 * 4) + 1)] = 30;
		(this.parameterTable)[((69 * 4) + 2)] = 5;
		(this.parameterTable)[((69 * 4) + 3)] = 1;

		(this.parameterTable)[(70 * 4)] = 14;
		(this.parameterTable)[((70 * 4) + 1)] = 28;
		(this.parameterTable)[((70 * 4) + 2)] = 2;
		(this.parameterTable)[((70 * 4) + 3)] = 19;

		(this.parameterTable)[(71 * 4)] = 22;
		(this.parameterTable)[((71 * 4) + 1)] = 28;
		(this.parameterTable)[((71 * 4) + 2)] = 17;
		(this.parameterTable)[((71 * 4) + 3)] = 1;

		(this.parameterTable)[(72 * 4)] = 44;
		(this.parameterTable)[((72 * 4) + 1)] = 26;
		(this.parameterTable)[((72 * 4) + 2)] = 3;
		(this.parameterTable)[((72 * 4) + 3)] = 11;

		(this.parameterTable)[(73 * 4)] = 113;
		(this.parameterTable)[((73 * 4) + 1)] = 28;
		(this.parameterTable)[((73 * 4) + 2)] = 3;
		(this.parameterTable)[((73 * 4) + 3)] = 4;

		(this.parameterTable)[(74 * 4)] = 13;
		(this.parameterTable)[((74 * 4) + 1)] = 26;
		(this.parameterTable)[((74 * 4) + 2)] = 9;
		(this.parameterTable)[((74 * 4) + 3)] = 16;

		(this.parameterTable)[(75 * 4)] = 21;
		(this.parameterTable)[((75 * 4) + 1)] = 26;
		(this.parameterTable)[((75 * 4) + 2)] = 17;
		(this.parameterTable)[((75 * 4) + 3)] = 4;

	}

	/**
	 * decode
	 * @param data     receive words, corrected in place
	 * @param version  1-19
	 * @param level    0-3
	 * @return corrected words, -1 if not correctable, 0 for a bad version or level
	 */
	public final int correct(int[] data, int version, int level) {
		int p = 0;
		int[] exponent = null;
		int[] logarithm = null;

		// Every field is reset first, so a rejected call leaves them at zero rather than holding
		// the previous call's values.
		this.dataWords = 0;
		this.ecWords = 0;
		this.interleaveCount = 0;
		this.remainderBlocks = 0;
		this.totalCorrected = 0;

		// get data size from encoded parameter table
		if (version < 1 || version > 19) {
			// This zero is the same value a successful decode returns when it finds no errors, so
			// callers cannot tell the two cases apart from the return value alone.
			return 0;
		}

		if (level < 0 || level > 3) {
			return 0;
		}

		int entry = 0;
		// Byte offset of the entry, with 16 bytes per version and 4 per level. For version 5,
		// level 2 this is 4 * 16 + 8 = 72, which gives 11 data words, 22 check words, 2 blocks and
		// 2 longer blocks.
		entry = (version - 1) * 16 + level * 4;
		this.dataWords = (this.parameterTable)[entry++];
		this.ecWords = (this.parameterTable)[entry++];
		this.interleaveCount = (this.parameterTable)[entry++];
		this.remainderBlocks = (this.parameterTable)[entry];

		// initialize Galois fields
		exponent = new int[256];
		logarithm = new int[256];
		// Zero has no logarithm, so 255 serves as the log of zero and exponent[255] = 0 maps it
		// back; the decoder tests for logarithm[0] to skip zero terms.
		logarithm[0] = 255;
		exponent[255] = 0;
		p = 1;
		// Walks the powers of 2. Each step doubles p and, when bit 8 is set, XORs with 0x11d to
		// bring it back under 256, recording p as exponent[i] and i as its logarithm. Starting
		// from p = 1 gives exponent[0] = 1, exponent[1] = 2, exponent[2] = 4, and so on.
		for (int i = 0; i < 255; i++) {
			logarithm[p] = i;
			exponent[i] = p;
			p <<= 1;
			if ((p & 0x100) != 0) {
				p ^= 0x11d;
			}
			p &= 255;
		}

		// Decode the data
		int blockHeight = this.dataWords + this.ecWords;
		// First group: interleaveCount blocks of dataWords + ecWords words, stored one after
		// another from index 0. firstRoot 0 and rootStep 1 make syndrome j evaluate the block at
		// 2^j.
		int corrected = correctBlocks(data, 0, this.dataWords, this.ecWords,
				this.interleaveCount, 8, 0, 1, 0, logarithm, exponent);
		this.totalCorrected = corrected;
		// On failure, data may already hold corrections for the blocks before the failing one; the
		// failing block itself is not written back.
		if (corrected < 0) {
			this.totalCorrected = -1;
			return this.totalCorrected;
		}
		// Decode the second part
		if (this.remainderBlocks > 0) {
			// The second group starts right after the first. For version 5, level 2 that is 33 * 2
			// = 66, and its two blocks of 12 + 22 words end at 134, the length data must reach.
			int secondCorrected = correctBlocks(data, blockHeight * this.interleaveCount,
					this.dataWords + 1, this.ecWords, this.remainderBlocks, 8,
					0, 1, 0, logarithm, exponent);
			if (secondCorrected < 0) {
				this.totalCorrected = -1;
				return this.totalCorrected;
			}
			// The total is the sum of the located error counts of both groups.
			this.totalCorrected += secondCorrected;
		}
		return this.totalCorrected;
	}

	/**
	 * Corrects one block at the start of codewords over a small field chosen by mode; any other
	 * mode returns without touching the array. The count from correctBlock is not returned, so a
	 * caller sees only the changes made in place.
	 */
	public final void correctMode(int[] codewords, int mode) {
		int p = 0;
		int[] exponent = null;
		int[] logarithm = null;
		int symbolBits = 0;
		int primitive = 0;
		int dataWords = 0;
		int ecWords = 0;

		// Mode 0 gives 4-bit symbols with 5 + 10 = 15 words, and mode 1 gives 5-bit symbols with 6
		// + 12 = 18 words. The constants 0x13 and 0x25 have bit 4 and bit 5 set, matching the
		// overflow bit tested in the loop below, so the XOR clears it.
		switch (mode) {
	    case 0:
			symbolBits = 4;
			primitive = 0x13;
			dataWords = 5;
			ecWords = 10;
			break;
		case 1:
			symbolBits = 5;
			primitive = 0x25;
			dataWords = 6;
			ecWords = 12;
			break;
			default :
				return;
		}

		// initialize Galois fields
		exponent = new int[(1 << symbolBits) - 1 + 1];
		logarithm = new int[(1 << symbolBits) - 1 + 1];
		p = (1 << symbolBits) - 1;
		logarithm[0] = p;
		exponent[p] = 0;
		p = 1;
		// Same walk over the powers of 2 as in correct, reduced by the mode's constant when bit
		// symbolBits overflows.
		for (int i = 0; i < (1 << symbolBits) - 1; i++) {
			logarithm[p] = i;
			exponent[i] = p;
			p <<= 1;
			if ((p & (1 << symbolBits)) != 0) {
				p ^= primitive;
			}
			p &= (1 << symbolBits) - 1;
		}

		// Only 3 syndromes are computed whatever ecWords is, so solveErrors rejects any block in
		// which more than 3 / 2 = 1 error is located. Because startExponent is 1, the first
		// syndrome evaluates at 2^1.
		correctBlock(codewords, 3, dataWords, ecWords, symbolBits,
				1, 1, 0, logarithm, exponent);
	}

	
	/**
	 * Runs solveErrors directly on y as a single block of dataWords + ecWords words starting at
	 * index 0, so corrections land in the caller's array. Returns -2 for a null array; otherwise
	 * returns the solveErrors result, which is the error count or -1.
	 */
	private int correctBlock(int y[], int syndromeCount, int dataWords,
			int ecWords, int symbolBits, int startExponent, int stepExponent,
			int padding, int[] logarithm, int exponent[]) {
		int addr = 0;
		if (y == null) {
			return -2;
		}

		// the decoding parameters structure		
		DecodeParams query = new DecodeParams();
		query.symbolBits = symbolBits;
		query.length = dataWords + ecWords;
		query.syndromeCount = syndromeCount;
		query.firstRoot = startExponent;
		query.rootStep = stepExponent;
		query.padding = padding;
		query.exponent = exponent;
		query.logarithm = logarithm;

		addr = solveErrors(query, y);
		return addr;
	}

	/**
	 * search and repair multiple interleaved blocks
	 */
	private int correctBlocks(int[] y, int dstOffset, int dataWords,
			int ecWords, int blockCount, int symbolBits, int firstRoot,
			int rootStep, int padding, int[] logarithm, int exponent[]) {
		int corrected = 0;
		int addr = 0;
		int[] dataI = null;
		// One scratch buffer is reused for every block. solveErrors corrects it, and it is copied
		// back only after that succeeds.
		dataI = new int[dataWords + ecWords];

		// setup decoding parameter 
		DecodeParams query = new DecodeParams();
		query.symbolBits = symbolBits;
		query.length = dataWords + ecWords;
		// The number of check words per block sets the syndrome count, so a block can have at most
		// ecWords / 2 errors corrected.
		query.syndromeCount = ecWords;
		query.firstRoot = firstRoot;
		query.rootStep = rootStep;
		query.padding = padding;
		query.exponent = exponent;
		query.logarithm = logarithm;

		for (int i = 0; i < blockCount; i++) {
			// extract codewords from the symbol
			for (int j = 0; j < dataWords + ecWords; j++) {
				// Block i starts at y[dstOffset + i * (dataWords + ecWords)]; the blocks are
				// contiguous, not spread word by word.
				dataI[j] = y[dstOffset + ((i * (dataWords + ecWords)) + j)];
			}

			// repair any error in this block
			addr = solveErrors(query, dataI);

			// Stops at the first uncorrectable block. Earlier blocks are already written back,
			// while this block and later ones stay untouched.
			if (addr == -1) {
				return addr;
			}

			// Adds up the number of errors located in each block.
			corrected = corrected + addr;

			// replace the repaired data
			for (int j = 0; j < dataWords + ecWords; j++) {
				y[dstOffset + ((i * (dataWords + ecWords)) + j)] = dataI[j];
			}
		}

		return corrected;
	}

	/**
	 * Decodes one block of query.length words in place, with dataI[0] as the highest-power
	 * coefficient. Returns 0 when every syndrome is zero. Returns -1 when the locator's roots
	 * don't match its degree, when more than syndromeCount / 2 errors are found, or when a
	 * derivative is zero. Otherwise returns the number of located errors. logarithm[0], the field
	 * size minus one, stands for zero in log form.
	 */
	private int solveErrors(DecodeParams query, int[] dataI) {
		int order = 0;
		int i = 0;
		int j = 0;
		int find = 0;
		int degree = 0;
		int last = 0;

		int[] syndromes = null;
		int[] errata = null;
		int[] errorP = null;
		int[] errors = null;
		int[] errw = null;
		int[] tmppoly = null;
		int[] locator = null;
		int[] errataRoots = null;
		int[] errataPositions = null;

		int d1 = 0;
		int d2 = 0;
		int mu = 0;
		int ro = 0;
		int dmu = 0;

		int t = query.syndromeCount;

		// compute the syndromes
		syndromes = new int[t];
		// Each syndrome starts as the first word of the block.
		for (i = 0; i < t; i++) {
			syndromes[i] = dataI[0];
		}

		// Horner's rule: for each later word, syndrome j is multiplied by 2^((firstRoot + j) *
		// rootStep) in log form and the word is XORed in. A zero syndrome has no usable logarithm,
		// so its product is 0 and only the word remains.
		for (i = 1; i < query.length - query.padding; i++) {
			for (j = 0; j < t; j++) {
				if (syndromes[j] != 0) {
					logIndex = query.logarithm[syndromes[j]]
							+ (query.firstRoot + j) * query.rootStep;
					// reduce modulo 2^symbolBits - 1
					fieldMask = (1 << query.symbolBits) - 1;
					// Reduces logIndex modulo fieldMask without division: subtract once, then fold
					// the bits above symbolBits into the low bits. For 600 with 8-bit symbols, 600
					// - 255 = 345, which folds to 1 + 89 = 90, equal to 600 mod 255. The same loop
					// recurs throughout.
					while (logIndex >= fieldMask) {
						logIndex -= fieldMask;
						logIndex = (logIndex >> query.symbolBits) + (logIndex & fieldMask);
					}
					syndromes[j] = dataI[i] ^ query.exponent[logIndex];
				} else {
					syndromes[j] = dataI[i];
				}
			}
		}

		// The OR of all raw syndromes shows whether any is nonzero, so it is taken before each
		// value is converted to log form.
		for (i = 0, j = 0; i < t; i++) {
			j |= syndromes[i];
			syndromes[i] = query.logarithm[syndromes[i]]; // work syndromes are in log form
		}

		// excellent - the block had no errors
		if (j == 0) {
			return 0;
		}

		// Init the Berlekamp iteration
		// Lambda sequence polynomial
		// Previous Lambda sequence polynomial

		errata = new int[t + 1];
		errw = new int[t + 1];
		errorP = new int[t + 1];

		errata[0] = 1;
		for (i = 0; i < t + 1; i++) {
			errw[i] = query.logarithm[errata[i]];
		}

		// ro is the current locator length, which starts at 0.
		ro = 0;

		// Main iteration
		for (order = 1; order <= t; order++) {
			// Generate next error term
			dmu = 0;

			// Discrepancy: the sum of locator coefficient i times syndrome order - i - 1, skipping
			// terms where either one is zero.
			for (i = 0; i < order; i++) {
				if (errata[i] != 0 && syndromes[order - i - 1] != query.logarithm[0]) {
					logIndex = query.logarithm[errata[i]] + syndromes[order - i - 1];
					fieldMask = (1 << query.symbolBits) - 1;
					while (logIndex >= fieldMask) {
						logIndex -= fieldMask;
						logIndex = (logIndex >> query.symbolBits) + (logIndex & fieldMask);
					}
					dmu ^= query.exponent[logIndex];
				}
			}

			mu = query.logarithm[dmu]; // index form of discrepancy
			// A zero discrepancy leaves the locator as it is and only multiplies errw by x, giving
			// a new array one longer with a zero constant term. errw grows by one per shift, but
			// only its first t + 1 entries are read.
			if (mu == query.logarithm[0]) // shortcut - if 0, no need to adjust err array
			{
				// shift error array by 1 to multiply with x
				tmppoly = new int[errw.length + 1];

				for (i = 0; i < errw.length; i++) {
					tmppoly[i + 1] = errw[i];
				}

				tmppoly[0] = query.logarithm[0];
				errw = tmppoly;
			} else {
				// apply errata[r+1] = errata[r] - dmu * x * errata_work[r];
				for (i = 0; i < t + 1; i++) {
					errorP[i] = errata[i];
				}

				// errorP = errata - discrepancy * x * errw. In this field subtraction is XOR, and
				// the x moves errw's coefficient i to position i + 1.
				for (i = 0; i < t; i++) {
					if (errw[i] != query.logarithm[0]) {
						logIndex = mu + errw[i];
						fieldMask = (1 << query.symbolBits) - 1;
						while (logIndex >= fieldMask) {
							logIndex -= fieldMask;
							logIndex = (logIndex >> query.symbolBits) + (logIndex & fieldMask);
						}
						errorP[i + 1] = errata[i + 1]
								^ query.exponent[logIndex];
					} else {
						errorP[i + 1] = errata[i + 1];
					}
				}

				// Form new errata and errata' with this adjustment
				if ((2 * ro) <= (order - 1)) {
					ro = order - ro;
					for (i = 0; i <= t; i++) {
						if (errata[i] != 0) {
							logIndex = query.logarithm[errata[i]] - mu + query.logarithm[0];
							fieldMask = (1 << query.symbolBits) - 1;
							while (logIndex >= fieldMask) {
								logIndex -= fieldMask;
								logIndex = (logIndex >> query.symbolBits) + (logIndex & fieldMask);
							}
							errw[i] = logIndex;
						} else {
							errw[i] = query.logarithm[0];
						}
					}
				} else {
					// keep the same divisor
					tmppoly = new int[errw.length + 1];

					for (i = 0; i < errw.length; i++) {
						tmppoly[i + 1] = errw[i];
					}

					tmppoly[0] = query.logarithm[0];
					errw = tmppoly;
				}
				// Copy next iteration
				for (i = 0; i < t + 1; i++) {
					errata[i] = errorP[i];
				}
			}
		}

		// convert the locator to log form and find its degree
		for (i = 0; i < t + 1; i++) {
			errata[i] = query.logarithm[errata[i]];
			if (errata[i] != query.logarithm[0]) {
				degree = i;
			}
		}

		locator = new int[t + 1];
		errataRoots = new int[t];
		errataPositions = new int[t];

		// locator takes coefficients 1 to t. The constant term 1 enters the search below as d1 =
		// 1, so locator[0] is never read.
		System.arraycopy(errata, 1, locator, 1, t);

		// Chien search for the roots of the locator
		find = 0;
		// Chien search: for each i from logarithm[0] down over query.length values, evaluates the
		// locator at 2^i as 1 plus the sum of locator[j] * 2^(i*j). A zero result marks a root,
		// and the position is length - 1 minus (logarithm[0] - i) reduced. With 8-bit symbols and
		// length 26, i = 255 gives position 25 and i = 254 gives 24.
		for (i = query.logarithm[0]; i >= query.logarithm[0]
				- query.length + 1; i--) {
			d1 = 1;
			for (j = degree; j > 0; j--) {
				if (locator[j] != query.logarithm[0]) {
					// multiply by current index
					logIndex = locator[j] + i * j;
					fieldMask = (1 << query.symbolBits) - 1;
					while (logIndex >= fieldMask) {
						logIndex -= fieldMask;
						logIndex = (logIndex >> query.symbolBits) + (logIndex & fieldMask);
					}
					d1 ^= query.exponent[logIndex];
				}
			}

			if (d1 == 0) {
				errataRoots[find] = i;
				logIndex = query.logarithm[0] - i;
				fieldMask = (1 << query.symbolBits) - 1;
				while (logIndex >= fieldMask) {
					logIndex -= fieldMask;
					logIndex = (logIndex >> query.symbolBits) + (logIndex & fieldMask);
				}
				errataPositions[find] = query.length - 1 - logIndex;
				// Stops once as many roots as the degree are found.
				if (++find == degree) {
					break;
				}
			}
		}

		// Fewer roots than the degree means the locator does not describe errors within the block.
		// More than t / 2 errors exceed what t syndromes can correct; for t = 10, at most 5 errors
		// pass.
		if (degree != find || find > t / 2) {
			return -1;
		}

		// Form the error evaluator polynomial
		errors = new int[t + 1];
		last = degree - 1;

		for (i = 0; i <= last; i++) {
			d1 = 0;
			for (j = i; j >= 0; j--) {
				if (syndromes[i - j] != query.logarithm[0]
						&& errata[j] != query.logarithm[0]) {
					logIndex = syndromes[i - j] + errata[j];
					fieldMask = (1 << query.symbolBits) - 1;
					while (logIndex >= fieldMask) {
						logIndex -= fieldMask;
						logIndex = (logIndex >> query.symbolBits) + (logIndex & fieldMask);
					}
					d1 ^= query.exponent[logIndex];
				}
			}
			errors[i] = query.logarithm[d1];
		}

		// now form the numerator of the error term - Forney algorithm
		for (i = find - 1; i >= 0; i--) {
			d1 = 0;

			for (j = last; j >= 0; j--) {
				if (errors[j] != query.logarithm[0]) {
					logIndex = errors[j] + j * errataRoots[i];
					fieldMask = (1 << query.symbolBits) - 1;
					while (logIndex >= fieldMask) {
						logIndex -= fieldMask;
						logIndex = (logIndex >> query.symbolBits) + (logIndex & fieldMask);
					}
					d1 ^= query.exponent[logIndex];
				}
			}

			// adjust for non-fundamental solutions
			logIndex = errataRoots[i] * (query.firstRoot - 1) + query.logarithm[0];
			fieldMask = (1 << query.symbolBits) - 1;
			while (logIndex >= fieldMask) {
				logIndex -= fieldMask;
				logIndex = (logIndex >> query.symbolBits) + (logIndex & fieldMask);
			}
			d2 = query.exponent[logIndex];

			// denominator: derivative of the locator at the root
			dmu = 0;
			// In characteristic 2 the derivative keeps only odd-power terms, so coefficient j + 1
			// is paired with x^j for even j. Starting at the largest even j not above
			// CodecState.min(degree, t - 1) keeps j + 1 within errata's t + 1 entries. For degree
			// 3 and t = 10 this gives j = 2, then 0.
			for (j = CodecState.min(degree, t - 1) & ~1; j >= 0; j -= 2) { // odd entries are zero
				if (errata[j + 1] != query.logarithm[0]) {
					logIndex = errata[j + 1] + j * errataRoots[i];
					fieldMask = (1 << query.symbolBits) - 1;
					while (logIndex >= fieldMask) {
						logIndex -= fieldMask;
						logIndex = (logIndex >> query.symbolBits) + (logIndex & fieldMask);
					}
					dmu ^= query.exponent[logIndex];
				}
			}

			// A zero derivative leaves the magnitude undefined, so the block is rejected.
			if (dmu == 0) {
				return -1;
			}
			// A zero numerator leaves the word unchanged, and positions below padding have no slot
			// in dataI, so both are skipped. The magnitude d1 * d2 / dmu is formed by adding and
			// subtracting logs, with logarithm[0] added to stay nonnegative, and is then XORed
			// into the word.
			if (d1 != 0 && errataPositions[i] >= query.padding)
			{
				logIndex = query.logarithm[d1] + query.logarithm[d2]
						+ query.logarithm[0] - query.logarithm[dmu];
				fieldMask = (1 << query.symbolBits) - 1;
				while (logIndex >= fieldMask) {
					logIndex -= fieldMask;
					logIndex = (logIndex >> query.symbolBits) + (logIndex & fieldMask);
				}
				dataI[errataPositions[i] - query.padding] ^= query.exponent[logIndex]; // recover original values
			}
		}

		// Counts every located root, including any whose value came out zero and left its word
		// unchanged.
		return find;
	}
}
