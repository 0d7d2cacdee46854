package unnamed;

public final class IntPair {

	public int first;
	public int second;

	public static IntPair[] createArray(int n) {
		IntPair[] pairs = new IntPair[n];
		for (int k = n - 1; k >= 0; k--) {
			pairs[k] = new IntPair();
		}
		return pairs;
	}
}
