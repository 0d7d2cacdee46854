/*
 * A mutable pair of int coordinates. createArray fills an array with fresh points at (0, 0).
 */
package unnamed;

public final class Point {

	public int x;
	public int y;

	public static Point[] createArray(int n) {
		Point[] pairs = new Point[n];
		for (int k = n - 1; k >= 0; k--) {
			pairs[k] = new Point();
		}
		return pairs;
	}
}
