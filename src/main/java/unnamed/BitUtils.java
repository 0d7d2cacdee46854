/*
 * Treats int arrays as one bit per element, packing bits into numbers and masking 15 of them.
 */
package unnamed;

public final class BitUtils {
	public static int bitsToInt(int[] source, int start, int length) {
		int result = 0;

		for (int i = 0; i < length; i++)
			result += (source[start + i] << (length - 1 - i));

		return result;

	}
	
	public static void xorWithPattern(int[] blocks) {
		int[] pattern = { 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0};

		for (int i = 0; i < 15; i++) {
			blocks[i] = (blocks[i] == pattern[i]) ? 0 : 1;
		}

	}
}
