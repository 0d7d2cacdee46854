package unnamed;

public final class Decoder { 
	
	public Decoder(int mode) {
		this.mode = mode;
	}
	
	public int mode;

	private byte[] grayBuffer = null;
	private byte[] binBuffer = null;


	private FrameProcessor processor = new FrameProcessor();

	/**
	 * Runs detection twice: once on a copy of the full frame, then on an enlarged crop around the
	 * four corner points found there. Negative returns are failures, 0 means nothing decoded, and
	 * positive codes (4000, 5000, 6000) report a decode with resultLength codes in
	 * CodecState.buffer.
	 */
	public final int decode(byte[] image, int width, int height, int stride) {

		CodecState.reset();
		CodecState.symbology = -1;
		int filterWidth = 0;
		CodecState.symbolSize = 0;
		CodecState.limit = 0;
		CodecState.offset = 0;
		int i, j;
		int t1 = 0;
		int t2 = 0;
		int t3 = 0;
		int t4 = 0;
		int t5 = 0;
		int t6 = 0;
		int t7 = 0;

		int[] itp = new int[4];
		int[] jtp = new int[4];

		CodecState.part = 0;
		CodecState.partCount = 0;
		CodecState.limit = 0;
		

		// The buffer is reused across calls and reallocated only when stride*height changes. The
		// copy below assumes image.length is no larger than stride*height.
		if (grayBuffer == null) {
			grayBuffer = new byte[stride * height];
		} else if (grayBuffer.length != (stride*height)) {
			grayBuffer = new byte[stride * height];
		}

		System.arraycopy(image, 0, grayBuffer, 0, image.length);

		filterWidth = width;

		processor.locate(width, height, stride, grayBuffer);

		// Clamps each corner to [2, width-3] x [2, height-3] so later neighbourhood reads stay
		// inside the frame.
		for (i = 0; i < 4; i++) {
			if (CodecState.cornerX[i] < 2) {
				CodecState.cornerX[i] = 2;
			}
			if (CodecState.cornerY[i] < 2) {
				CodecState.cornerY[i] = 2;
			}

			if (CodecState.cornerX[i] > (width - 3)) {
				CodecState.cornerX[i] = width - 3;
			}
			if (CodecState.cornerY[i] > (height - 3)) {
				CodecState.cornerY[i] = height - 3;
			}
		}

		t1 = CodecState.cornerX[3] - CodecState.cornerX[0];
		t2 = CodecState.cornerY[3] - CodecState.cornerY[0];
		t3 = CodecState.cornerX[1] - CodecState.cornerX[2];
		t4 = CodecState.cornerY[1] - CodecState.cornerY[2];

		// Rejects the frame when either diagonal (corner 0 to 3, corner 1 to 2) spans fewer than 5
		// pixels in Manhattan distance, which means the corners have collapsed together.
		if (((CodecState.abs(t1) + CodecState.abs(t2)) < 5)
				|| ((CodecState.abs(t3) + CodecState.abs(t4)) < 5)) {
			CodecState.resultLength = 0;
			CodecState.symbology = -1;
			return -20005;
		}

		t1 = 0;
		t2 = 0;
		t3 = 0;
		t4 = 0;
		t5 = 0;
		t6 = 0;
		t7 = 0;
		filterWidth = 0;

		if (CodecState.found == 0) {
			CodecState.resultLength = 0;
			CodecState.symbology = -1;
			CodecState.buffer = null;
			return -20012;
		}

		CodecState.offset = 0;
		// symbology selects the path: 1 decodes Data Matrix, 0 decodes QR (allowed only when mode is
		// non-zero), and any other value skips straight to cropping.
		if (CodecState.symbology == 1) {
			processor.decodeDataMatrix(width, height, stride, grayBuffer);
			if (CodecState.resultLength > 0) {
				return 4000;
			}
		} else if (CodecState.symbology == 0) {
			if (mode == 0) {
				return -8000;
			}
			processor.decodeQr(width, height, stride, grayBuffer);
			if (CodecState.found == 1) {
				if (CodecState.resultLength > 0) {
					return 5000;
				}
			}
			if (CodecState.found == 0) {
				CodecState.resultLength = 0;
				return -20010;
			}

		}

		t1 = CodecState.cornerX[0];
		t2 = CodecState.cornerX[1];
		t3 = CodecState.cornerX[2];
		t4 = CodecState.cornerX[3];

		t1 = CodecState.min(t1, t2);
		t1 = CodecState.min(t1, t3);
		t1 = CodecState.min(t1, t4);

		t2 = CodecState.cornerY[0];
		t3 = CodecState.cornerY[1];
		t4 = CodecState.cornerY[2];
		t5 = CodecState.cornerY[3];

		t2 = CodecState.min(t2, t3);
		t2 = CodecState.min(t2, t4);
		t2 = CodecState.min(t2, t5);

		t3 = CodecState.cornerX[0];
		t4 = CodecState.cornerX[1];
		t5 = CodecState.cornerX[2];
		t6 = CodecState.cornerX[3];

		t3 = CodecState.max(t3, t4);
		t3 = CodecState.max(t3, t5);
		t3 = CodecState.max(t3, t6);

		t4 = CodecState.cornerY[0];
		t5 = CodecState.cornerY[1];
		t6 = CodecState.cornerY[2];
		t7 = CodecState.cornerY[3];

		t4 = CodecState.max(t4, t5);
		t4 = CodecState.max(t4, t6);
		t4 = CodecState.max(t4, t7);

		// Builds the crop box as the corners' bounding box plus a 5-pixel margin. The left and top
		// edges are kept at 2 or more, and the width and height are capped to stay 2 pixels inside
		// the frame.
		t1 = t1 - 5;
		t1 = CodecState.max(t1, 2);

		t2 = t2 - 5;
		t2 = CodecState.max(t2, 2);

		t3 = t3 + 5;
		t4 = t4 + 5;

		t5 = t3 - t1 + 1;
		t6 = t4 - t2 + 1;

		t5 = CodecState.min(t5, width - t1 - 2);
		t6 = CodecState.min(t6, height - t2 - 2);

		// upscaling factor for the cropped region, larger for small regions
		if (t5 >= 50 && t6 >= 50) {
			if (t5 >= 100 && t6 >= 100) {
				t7 = 2;
			} else {
				t7 = 4;
			}
		} else {
			if (CodecState.symbology == 0) {
				t7 = 4;
			} else {
				t7 = 8;
			}
		}

		// Rounds the output row width up to a multiple of 4: t7 = 2 and t5 = 37 give 74, so 76.
		t3 = ((t7 * t5 + 3) / 4) * 4;
		t4 = t7 * t6;

		if (binBuffer == null) {
			binBuffer = new byte[t3 * t4];
		} else if (binBuffer.length != (t3*t4)) {
			binBuffer = new byte[t3 * t4];
		}

		// t7 is only ever 2, 4 or 8 here, so the cropBlock branch for 1 cannot run.
		if (t7 == 8) {
			FrameProcessor.interpolate8x8(image, stride, t1, t2, binBuffer, t3, t4, t3);
		} else if (t7 == 4) {
			FrameProcessor.interpolate4x4(image, stride, t1, t2, binBuffer, t3, t4, t3);
		} else if (t7 == 2) {
			FrameProcessor.interpolate2x2(image, stride, t1, t2, binBuffer, t3, t4, t3);
		} else if (t7 == 1) {
			// Reads from the original image, not from grayBuffer, because locate may have
			// altered grayBuffer in place.
			FrameProcessor.cropBlock(image, width, t1, t2, binBuffer, t3, t4);
		}

		// Only the QR path needs the corners mapped into crop coordinates, (c - origin) * t7,
		// because decodeQr starts from them. The Data Matrix path finds the corners again on its own.
		if (CodecState.symbology == 0) {
			t5 = t1;
			t6 = t2;
			for (j = 0; j <= 3; j++) {
				CodecState.cornerX[j] = t7 * (CodecState.cornerX[j] - t5);
				CodecState.cornerY[j] = t7 * (CodecState.cornerY[j] - t6);
			}
		}

		// From here width, height and stride all refer to the crop, whose stride equals its padded
		// width.
		image = binBuffer;
		CodecState.part = 0;
		CodecState.partCount = 0;
		CodecState.limit = 1;
		CodecState.offset = 1;

		width = t3;
		height = t4;
		filterWidth = width;

		processor.locate(width, height, width, image);

		for (i = 0; i < 4; i++) {
			// itp and jtp keep the unclamped crop-space corners but are never read afterwards.
			itp[i] = CodecState.cornerX[i];
			jtp[i] = CodecState.cornerY[i];
			if (CodecState.cornerX[i] < 2) {
				CodecState.cornerX[i] = 2;
			}
			if (CodecState.cornerY[i] < 2) {
				CodecState.cornerY[i] = 2;
			}

			if (CodecState.cornerX[i] > (width - 3)) {
				CodecState.cornerX[i] = width - 3;
			}
			if (CodecState.cornerY[i] > (height - 3)) {
				CodecState.cornerY[i] = height - 3;
			}
		}

		t1 = CodecState.cornerX[3] - CodecState.cornerX[0];
		t2 = CodecState.cornerY[3] - CodecState.cornerY[0];
		t3 = CodecState.cornerX[1] - CodecState.cornerX[2];
		t4 = CodecState.cornerY[1] - CodecState.cornerY[2];

		if (((CodecState.abs(t1) + CodecState.abs(t2)) < 5)
				|| ((CodecState.abs(t3) + CodecState.abs(t4)) < 5)) {
			CodecState.resultLength = 0;
			CodecState.symbology = -1;
			return -20007;
		}

		t1 = 0;
		t2 = 0;
		t3 = 0;
		t4 = 0;
		t5 = 0;
		t6 = 0;
		t7 = 0;
		filterWidth = 0;
		

		if (CodecState.found == 0) {
			CodecState.resultLength = 0;
			CodecState.symbology = -1;
			return -20013;
		}

		if (CodecState.symbology == 0) {
			if (mode == 0) {
				return -8000;
			}

			processor.decodeQr(width, height, width, image);
			if (CodecState.found == 1) {
				if (CodecState.resultLength > 0) {
					return 5000;
				}
			}
			if (CodecState.found == 0) {
				CodecState.resultLength = 0;
				return -20010;
			}

		} else if (CodecState.symbology == 1) {
			processor.decodeDataMatrix(width, height, width, image);
			if (CodecState.resultLength > 0) {
				return 6000;
			}
		}

		return 0;

	}

}
