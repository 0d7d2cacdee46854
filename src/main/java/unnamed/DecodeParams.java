package unnamed;

/**
 * Parameters of one Reed-Solomon block correction, filled by ReedSolomonCodec (Data Matrix) and
 * ReedSolomonDecoder (QR), each under its own field names.
 */
public final class DecodeParams {
	// ReedSolomonCodec
	public int symbolBits;
	public int totalSymbols;
	public int parityCount;
	public int offsetBase;
	public int stride;
	public int firstRoot;
	public int[] expTable;
	public int[] logTable;

	// ReedSolomonDecoder (symbolBits and firstRoot too)
	public int length;
	public int syndromeCount;
	public int rootStep;
	public int padding;
	public int[] exponent;
	public int[] logarithm;
}
