package unnamed;

/**
 * The steps Decoder runs on a frame: binarize and locate, then sample and decode a QR code
 * (decodeQr) or a Data Matrix code (decodeDataMatrix), and the resamplers that enlarge a crop.
 */
public final class FrameProcessor {

	private Detector detector = new Detector();
	private ContourFitter fitter = new ContourFitter();
	private QrMatrixReader reader = new QrMatrixReader();
	private SequenceDecoder sequence = new SequenceDecoder();

	// Sampled modules, 1 dark and 0 light, room for the largest QR symbol (93x93).
	private byte[] matrixBits = new byte[93 * 93];

	/**
	 * Binarizes gray in place and looks for a code in it. Leaves the corners in
	 * CodecState.cornerX/cornerY[0..3], symbology and symbolSize, and sets found to 1 when found.
	 * The detector marks the pixels it traces, so it works on a copy: the samplers read gray.
	 */
	public final void locate(int width, int height, int stride, byte[] gray) {
		// gray is binarized in place, so the caller's array holds the binarized image afterwards.
		new ImageBinarizer().binarize(gray, height, width, stride, 10);
		byte[] traced = new byte[gray.length];
		System.arraycopy(gray, 0, traced, 0, gray.length);
		// found is set on both paths, so it never keeps a value from an earlier frame.
		if (detector.detect(traced, width, height, stride, 100)) {
			CodecState.found = 1;
		} else {
			CodecState.found = 0;
		}
	}

	/**
	 * Data Matrix: samples the symbol within the corners and corrects and decodes it, which sets
	 * resultLength and buffer.
	 */
	public final void decodeDataMatrix(int width, int height, int stride, byte[] gray) {
		int size = fitter.sampleDataMatrix(gray, width, height, stride, CodecState.cornerX,
				CodecState.cornerY, (short) 1, (short) 40, matrixBits);
		// A size of 0 or less means sampling failed, and nothing is corrected.
		if (size > 0) {
			ErrorCorrector.correct(matrixBits, size);
		}
	}

	/**
	 * QR: samples the symbol within the corners, trying versions near the detector's estimate,
	 * then reads, corrects and decodes it into buffer. found becomes 0 when no version fits.
	 */
	public final void decodeQr(int width, int height, int stride, byte[] gray) {
		// Versions within 2 of the detector's estimate, kept inside 1..19
		int version = (CodecState.symbolSize - 17) / 4;
		// QR size is 17 + 4 * version. An estimate of 37 gives version 5 and tries 3 to 7; at the
		// ends the range shrinks, so 21 gives 1 to 3.
		int vmin = CodecState.min(CodecState.max(version - 2, 1), 19);
		int vmax = CodecState.max(CodecState.min(version + 2, 19), 1);
		int size = fitter.sampleModules(gray, width, height, stride, CodecState.cornerX,
				CodecState.cornerY, (short) vmin, (short) vmax, matrixBits);
		// Cleared before the early return, so a failed attempt leaves no earlier length.
		CodecState.resultLength = 0;
		version = QrMatrixReader.versionFromSize(size);
		if (version == 0) {
			CodecState.found = 0;
			return;
		}
		CodecState.found = 1;

		// readCodewords takes the modules in reverse scan order
		int count = size * size;
		byte[] modules = new byte[count];
		for (int k = 0; k < count; k++) {
			modules[k] = matrixBits[count - 1 - k];
		}
		int[] bits = new int[count];
		int[] level = new int[1];
		// level is a one-element array whose first value goes on to decode.
		int n = reader.readCodewords(version, bits, modules, level);
		// When no codewords are read, found stays 1 and resultLength stays 0.
		if (n > 0) {
			CodecState.resultLength = sequence.decode(version, bits, n, level[0]);
		}
	}

	// The resamplers enlarge the block at (x0, y0) 8, 4, 2 or 1 times by repeating pixels:
	// dst[y * dstStride + x] takes the source pixel at (x0 + x / f, y0 + y / f).
	public static void interpolate8x8(byte[] src, int srcStride, int x0, int y0, byte[] dst,
			int dw, int dh, int dstStride) {
		resample(src, srcStride, x0, y0, dst, dw, dh, dstStride, 8);
	}

	public static void interpolate4x4(byte[] src, int srcStride, int x0, int y0, byte[] dst,
			int dw, int dh, int dstStride) {
		resample(src, srcStride, x0, y0, dst, dw, dh, dstStride, 4);
	}

	public static void interpolate2x2(byte[] src, int srcStride, int x0, int y0, byte[] dst,
			int dw, int dh, int dstStride) {
		resample(src, srcStride, x0, y0, dst, dw, dh, dstStride, 2);
	}

	// Copies a dw x dh block, its rows dw apart.
	public static void cropBlock(byte[] src, int srcStride, int x0, int y0, byte[] dst, int dw, int dh) {
		resample(src, srcStride, x0, y0, dst, dw, dh, dw, 1);
	}

	private static void resample(byte[] src, int srcStride, int x0, int y0, byte[] dst,
			int dw, int dh, int dstStride, int factor) {
		for (int y = 0; y < dh; y++) {
			// Example with factor 4: dst (5, 9) takes src (x0 + 1, y0 + 2). src must reach x0 +
			// (dw - 1) / factor and y0 + (dh - 1) / factor.
			int from = (y0 + y / factor) * srcStride + x0;
			int to = y * dstStride;
			for (int x = 0; x < dw; x++) {
				dst[to + x] = src[from + x / factor];
			}
		}
	}
}
