package unnamed;

/**
 * 编解码相关的状态信息
 */
public final class CodecState {
    // 返回绝对值
    public static int abs(int x) {
        return x < 0 ? -x : x;
    }

    // 返回两者最大
    public static int max(int x, int y) {
        return x > y ? x : y;
    }

    // 返回两者最小
    public static int min(int x, int y) {
        return x < y ? x : y;
    }

    // 将字节转换为正数
    public static short toUnsignedShort(byte x) {
        // Maps a signed byte into 0..255, for example -1 becomes 255.
        return (short) (x < 0 ? (256 + x) : x);
    }

    // 将字节转换为正数
    public static int unsigned(byte x) {
        return x < 0 ? (256 + x) : x;
    }

    // 重置当前状态
    public static void reset() {
        found = 0;
        part = 0;
        partCount = 0;
        resultLength = 0;
        buffer = new short[1024];
        cornerX = new int[80];
        cornerY = new int[80];
        symbology = 0;
        symbolSize = 0;
        limit = 0;
        offset = 0;
        phase = 0;
    }

    public static int found;
    // Structured append: this symbol's place in the sequence (from 1) and the number of symbols
    public static int part;
    public static int partCount;
    // How many decoded codes (byte values) buffer holds
    public static int resultLength;
    public static short[] buffer;
    public static int[] cornerX;
    public static int[] cornerY;
    public static int symbology;
    public static int symbolSize;
    // limit and offset are 0 while Decoder works on the frame and 1 on the enlarged crop, and
    // phase is only cleared; nothing reads the three.
    public static int limit;
    public static int offset;
    public static int phase;
}
