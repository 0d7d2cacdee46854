package unnamed;

/**
 * 差错检测类
 */
public final class ErrorCorrector {

    /**
     * 对数据进行校验，发现错误时需要进行修复。
     *
     * @param buffer 存放待校验的数据
     * @param size   buffer中实际存放多少数据
     */
    public static void correct(byte[] buffer, int size) {
        // One-element arrays act as out parameters that the parser fills with the data and check
        // codeword counts and the block count.
        int[] dataWords = new int[1];
        int[] ecWords = new int[1];
        int[] blockCount = new int[1];
        // Cleared first so that any early return leaves the result length at zero.
        CodecState.resultLength = 0;

        // 根据是否成功设置存放检错码的有限域，完成检错
        int[] logarithm = new int[256];
        int[] exponent = new int[256];
        ReedSolomonCodec codec = new ReedSolomonCodec();
        // Builds GF(2^8) with primitive polynomial 301 (0x12D); initGaloisTables always returns 1,
        // so this return is never taken.
        if (ReedSolomonCodec.initGaloisTables(8, 301, logarithm, exponent) == 0) {
            return;
        }

        // 解析出数据后进行分组纠错
        ByteParser parser = new ByteParser();
        int[] errorCorrectedData = parser.readCodewords(buffer, (short) size,
                dataWords, ecWords, blockCount);

        if (errorCorrectedData == null) {
            return;
        }
        // Symbols are 8 bits, the first root offset is 1, root spacing is 1, and no leading
        // symbols are omitted.
        int result = codec.decodeBlocks(errorCorrectedData, dataWords[0], ecWords[0],
                blockCount[0], 8, 1, 1, 0, logarithm, exponent);

        // 参数无效或是遇到不能校正的错误时返回
        if (result == -2) {
            return;
        } else if (result == -1) {
            return;
        }

        // Only data that passed correction is decoded as text into the shared buffer.
        GsmTextDecoder decoder = new GsmTextDecoder();
        CodecState.resultLength = decoder.decode(errorCorrectedData, dataWords[0],
                CodecState.buffer);
    }
}
