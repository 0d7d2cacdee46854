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
        modules = 0;
        count = 0;
        index = 0;
        errorCount = 0;
        buffer = new short[1024];
        syndromeBuf = new int[80];
        locatorBuf = new int[80];
        flags = 0;
        step = 0;
        limit = 0;
        offset = 0;
        phase = 0;
    }

    public static int modules;
    public static int count;
    public static int index;
    public static int errorCount;
    public static short[] buffer;
    public static int[] syndromeBuf;
    public static int[] locatorBuf;
    public static int flags;
    public static int step;
    public static int limit;
    public static int offset;
    public static int phase;
}
