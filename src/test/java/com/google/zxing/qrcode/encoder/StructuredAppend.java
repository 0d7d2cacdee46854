package com.google.zxing.qrcode.encoder;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

/**
 * One symbol of a structured-append QR message (version 2, level M, mask 0): zxing's public API
 * writes no structured-append header, so this puts the symbol together from its encoder's steps.
 */
public final class StructuredAppend {
    /** Symbol position (0-based) of total, holding the bytes data; parity is the whole message's. */
    public static BitMatrix symbol(int position, int total, int parity, byte[] data) throws WriterException {
        Version version = Version.getVersionForNumber(2);
        ErrorCorrectionLevel level = ErrorCorrectionLevel.M;
        BitArray bits = new BitArray();
        // The structured-append header must come before the byte segment it describes.
        Encoder.appendModeInfo(Mode.STRUCTURED_APPEND, bits);
        // Position and total-1 take four bits each, so up to 16 symbols; the second of three
        // writes 1 and 2.
        bits.appendBits(position, 4);
        bits.appendBits(total - 1, 4);
        // Parity is the same eight-bit value in every symbol of one message.
        bits.appendBits(parity, 8);
        Encoder.appendModeInfo(Mode.BYTE, bits);
        Encoder.appendLengthInfo(data.length, version, Mode.BYTE, bits);
        for (byte b : data) {
            bits.appendBits(b & 0xFF, 8);
        }
        Version.ECBlocks blocks = version.getECBlocksForLevel(level);
        // Version 2-M has 44 codewords, 16 of them error correction, leaving 28 data bytes.
        int dataBytes = version.getTotalCodewords() - blocks.getTotalECCodewords();
        // The header, mode and length take 32 bits, so data fits up to 24 bytes; more makes
        // terminateBits throw.
        Encoder.terminateBits(dataBytes, bits);
        ByteMatrix matrix = new ByteMatrix(version.getDimensionForVersion(), version.getDimensionForVersion());
        MatrixUtil.buildMatrix(Encoder.interleaveWithECBytes(bits, version.getTotalCodewords(), dataBytes,
                blocks.getNumBlocks()), level, version, 0, matrix);
        BitMatrix code = new BitMatrix(matrix.getWidth());
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Only value 1 in the ByteMatrix becomes a dark module.
                if (matrix.get(x, y) == 1) {
                    code.set(x, y);
                }
            }
        }
        return code;
    }
}
