package unnamed;

/**
 * Parameters of one Reed-Solomon block correction, filled by ReedSolomonCodec (Data Matrix) and
 * ReedSolomonDecoder (QR). logarithm maps a field element to its exponent, exponent maps back;
 * padding counts the symbols a shortened block leaves out in front.
 */
public final class DecodeParams {
	public int symbolBits;
	public int length;
	// parityCount (ReedSolomonCodec) and syndromeCount (ReedSolomonDecoder): the syndromes computed
	public int parityCount;
	public int syndromeCount;
	public int firstRoot;
	public int rootStep;
	public int padding;
	/**
	 * exponent and logarithm are inverses: exponent[logarithm[x]] == x for every nonzero element
	 * x.
	 */
	public int[] exponent;
	public int[] logarithm;
}
