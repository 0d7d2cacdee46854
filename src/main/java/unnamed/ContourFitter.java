/*
 * Turns four corner points of a located square symbol into a row-major grid of module values: 1
 * where a 3 x 3 sample window holds enough 0-valued pixels, 0 where it does not, and 2 where
 * nothing was decided. Each public entry point fits a projective map from a reference square onto
 * the corners, scores every candidate size by comparing projected fixed patterns with the
 * thresholded image (0 and 255), then builds a lattice of module centres for the winning size and
 * classifies it. sampleModules may first refit from searched pattern centres, while
 * sampleDataMatrix refits on the given corners. Every table, point array and coefficient lives in
 * instance fields that each call overwrites, so an instance serves one call at a time.
 */
package unnamed;

/**
 * Samples the module grid of a located symbol. A homography is fitted to the
 * four detected corners with exact Fraction arithmetic, the symbol size is
 * estimated by scoring the expected pattern edges against the image, the
 * corners are refined, and every module is classified by a majority vote over
 * a small pixel window.
 */
public final class ContourFitter {
	/**
	 * Constant 1 added to each projective denominator, because the ninth homography coefficient is
	 * fixed at 1. It is also the numerator of every reciprocal w = 1 / denominator used in the
	 * projections.
	 */
	private Fraction one = Fraction.one();
	/**
	 * Per-point offsets into a term table for the u axis. Each offset names a (w, x, y) triple, so
	 * 0, 3, 6, 9, 12 and 15 pick the first to the sixth triple. mAlignBrY does the same for the v
	 * axis.
	 */
	private int mAlignBrX[];
	private int mAlignBrY[];
	/**
	 * Scratch copy of the four corners passed to scoreEdges or scoreEdgesUnchecked, used only to
	 * find the topmost and bottommost corner and the two side corners.
	 */
	private Point[] quadCorners;
	/**
	 * Image-side corner points: the caller's pX/pY, or three times the refined corners when the
	 * finer fit runs.
	 */
	private Point[] mImagePoints;
	/**
	 * Reference-side points, paired index by index with mImagePoints when the homography is
	 * solved.
	 */
	private Point[] mDstPoints;
	/**
	 * Corners used for the second fit, in image pixels before they are multiplied by 3.
	 */
	private Point[] refinedCorners;
	/**
	 * Eight homography coefficients H0..H7 with the ninth fixed at 1. A reference point (u, v)
	 * lands at x = (H0 u + H1 v + H2) / (H6 u + H7 v + 1) and y = (H3 u + H4 v + H5) / (H6 u + H7
	 * v + 1); every projection in the class uses this layout.
	 */
	private Fraction[] mH;
	/**
	 * Augmented 8 x 9 system stored row by row, two rows per corner pair. Entry (r, c) is at r * 9
	 * + c, so 70 and 71 are columns 7 and 8 of the last row.
	 */
	private Fraction[] mM;
	/**
	 * Scratch values for the elimination. During back substitution rowI and the two temporaries
	 * are reassigned to fresh results, so they hold no value between calls.
	 */
	private Fraction pivotRow;
	private Fraction rowI;
	private Fraction rowJ;
	private Fraction tmpR2;
	private Fraction tmpS2;
	/**
	 * The 20 finder edge points for one candidate size near the reference origin. The two far sets
	 * hold the same shape moved to the far v edge and to the far u edge.
	 */
	private Point[] patternPoints;
	private Point[] patternPointsFarY;
	private Point[] patternPointsFarX;
	/**
	 * Projection terms for u: triple t holds (u H6, u H0, u H3) at indices 3t..3t+2. Triples 0 to
	 * 5 cover u = 0, 1, 2, 5, 6, 7 modules and triples 6 to 11 cover span minus 7, 6, 5, 2, 1, 0
	 * modules. yTerms holds the same for v with H7, H1 and H4.
	 */
	private Fraction[] xTerms;
	private Fraction[] yTerms;
	/**
	 * Scratch corners for scoreSpanQuad, ordered so that top, sideB, sideA, bottom walks the quad
	 * boundary.
	 */
	private Point spanTop, spanBottom, spanSideA, spanSideB;
	/**
	 * Scratch corners for the split-quad scorers, reordered so that splitP1 and splitP3 are the
	 * pair with the larger vertical extent.
	 */
	private Point splitP1, splitP2, splitP3, splitP4;
	/**
	 * Term caches for computeCornerPoints, computeColumnEdges and computeRowEdges. Each triple is
	 * the (w, x, y) contribution of one axis offset.
	 */
	private Fraction[] cornerStepTerms;
	private Fraction[] cornerEdgeTerms;
	private Fraction[] columnEdgeTerms;
	private Fraction[] columnStepTerms;
	private Fraction[] rowStepTermsX;
	private Fraction[] rowStepTermsY;
	/**
	 * Inclusive row and column bounds of the three regions read by classifyQrModules; the fixed
	 * patterns are drawn over them afterwards.
	 */
	private int[] regionRowStart;
	private int[] regionColStart;
	private int[] regionRowEnd;
	private int[] regionColEnd;
	/**
	 * Projected alignment and finder points. Indices 0..19 are the edge points and index 20 is the
	 * pattern centre, hence 21 entries; the shifted copies hold only the 20 edge points moved by
	 * the trial offset.
	 */
	private Point[] alignBase;
	private Point[] alignShifted;
	private Point[] finderBase;
	private Point[] finderShifted;
	/**
	 * Per-axis term tables built like xTerms, but only the six near triples, measured from the
	 * pattern origin rather than from the reference origin.
	 */
	private Fraction[] finderXTerms;
	private Fraction[] finderYTerms;
	private Fraction[] alignXTerms;
	private Fraction[] alignYTerms;
	/**
	 * Region bounds for classifyQrModulesScaled, set to the same values as the regionRow and
	 * regionCol arrays.
	 */
	private int[] scaledRowStart;
	private int[] scaledColStart;
	private int[] scaledRowEnd;
	private int[] scaledColEnd;

	// Offsets into the x and y term tables for the 20 pattern points,
	// three entries (w, x, y) per module step.
	public ContourFitter() {
		// Point i sits at (u, v) = (table[mAlignBrX[i] / 3], table[mAlignBrY[i] / 3]) modules,
		// where table is 0, 1, 2, 5, 6, 7 for the finder and 0, 1, 2, 3, 4, 5 for the alignment
		// pattern. For the finder, point 0 is (0, 0), point 1 is (7, 0), points 8 to 11 are the
		// centre square corners (2, 2), (5, 2), (2, 5), (5, 5) and point 19 is (7, 7).
		this.mAlignBrX = new int[20];
		this.mAlignBrX[1] = 15;
		this.mAlignBrX[3] = 3; this.mAlignBrX[4] = 6;
		this.mAlignBrX[5] = 9; this.mAlignBrX[6] = 12; this.mAlignBrX[7] = 15;
		this.mAlignBrX[8] = 6; this.mAlignBrX[9] = 9;
		this.mAlignBrX[10] = 6; this.mAlignBrX[11] = 9;
		this.mAlignBrX[13] = 3; this.mAlignBrX[14] = 6; this.mAlignBrX[15] = 9;
		this.mAlignBrX[16] = 12; this.mAlignBrX[17] = 15; this.mAlignBrX[19] = 15;
		this.mAlignBrY = new int[20];
		this.mAlignBrY[2] = 3; this.mAlignBrY[3] = 3; this.mAlignBrY[4] = 3;
		this.mAlignBrY[5] = 3; this.mAlignBrY[6] = 3; this.mAlignBrY[7] = 3;
		this.mAlignBrY[8] = 6; this.mAlignBrY[9] = 6;
		this.mAlignBrY[10] = 9; this.mAlignBrY[11] = 9;
		this.mAlignBrY[12] = 12; this.mAlignBrY[13] = 12; this.mAlignBrY[14] = 12;
		this.mAlignBrY[15] = 12; this.mAlignBrY[16] = 12; this.mAlignBrY[17] = 12;
		this.mAlignBrY[18] = 15; this.mAlignBrY[19] = 15;

		// Every scratch structure is allocated once here and refilled on each call: 4 corners, 20
		// pattern points, 36 terms for 12 triples, 72 matrix entries.
		this.quadCorners = Point.createArray(4);
		this.mImagePoints = Point.createArray(4);
		this.mDstPoints = Point.createArray(4);
		this.refinedCorners = Point.createArray(4);
		this.mH = new Fraction[8];
		this.mM = new Fraction[72];
		this.pivotRow = new Fraction();
		this.rowI = new Fraction();
		this.rowJ = new Fraction();
		this.tmpR2 = new Fraction();
		this.tmpS2 = new Fraction();
		this.patternPoints = Point.createArray(20);
		this.patternPointsFarY = Point.createArray(20);
		this.patternPointsFarX = Point.createArray(20);
		this.xTerms = new Fraction[36];
		this.yTerms = new Fraction[36];
		this.spanTop = new Point();
		this.spanBottom = new Point();
		this.spanSideA = new Point();
		this.spanSideB = new Point();
		this.splitP1 = new Point();
		this.splitP2 = new Point();
		this.splitP3 = new Point();
		this.splitP4 = new Point();
		this.cornerStepTerms = new Fraction[3];
		this.cornerEdgeTerms = new Fraction[6];
		this.columnEdgeTerms = new Fraction[6];
		this.columnStepTerms = new Fraction[3];
		this.rowStepTermsX = new Fraction[3];
		this.rowStepTermsY = new Fraction[3];
		this.regionRowStart = new int[3];
		this.regionColStart = new int[3];
		this.regionRowEnd = new int[3];
		this.regionColEnd = new int[3];
		this.alignBase = Point.createArray(21);
		this.alignShifted = Point.createArray(20);
		this.finderBase = Point.createArray(21);
		this.finderShifted = Point.createArray(20);
		this.finderXTerms = new Fraction[18];
		this.finderYTerms = new Fraction[18];
		this.alignXTerms = new Fraction[18];
		this.alignYTerms = new Fraction[18];
		this.scaledRowStart = new int[3];
		this.scaledColStart = new int[3];
		this.scaledRowEnd = new int[3];
		this.scaledColEnd = new int[3];
	}

	/**
	 * Returns the symbol size 17 + 4 k, for the best k in minVersion..maxVersion, and fills
	 * matrixBits row by row with size * size values, or returns -1 when matrixBits is shorter than
	 * that. The size comes from the coarse 600-unit fit; symbols larger than 25 modules are refit
	 * from searched pattern centres in a space scaled by 3, smaller ones are sampled on the coarse
	 * fit in image pixels.
	 */
	public final int sampleModules(byte[] byteMatrix, int width, int height, int rowStride,
			int[] pX, int[] pY,
			short minVersion, short maxVersion, byte[] matrixBits) {
		// Side of the reference square in units; reset to 10 units per module when the finer fit
		// runs.
		int matrixSpan = 600;

		// Map a 600x600 reference square onto the detected corners
		this.mImagePoints[0].x = pX[0];
		this.mImagePoints[0].y = pY[0];
		this.mImagePoints[1].x = pX[1];
		this.mImagePoints[1].y = pY[1];
		this.mImagePoints[2].x = pX[2];
		this.mImagePoints[2].y = pY[2];
		this.mImagePoints[3].x = pX[3];
		this.mImagePoints[3].y = pY[3];
		// Corner 0 maps to reference (0, 0), corner 1 to (0, 600), corner 2 to (600, 600) and
		// corner 3 to (600, 0). refineCorners fills its corners in this same order.
		this.mDstPoints[0].x = 0;
		this.mDstPoints[0].y = 0;
		this.mDstPoints[1].x = 0;
		this.mDstPoints[1].y = 600;
		this.mDstPoints[2].x = 600;
		this.mDstPoints[2].y = 600;
		this.mDstPoints[3].x = 600;
		this.mDstPoints[3].y = 0;
		buildInverseHomography(this.mDstPoints, this.mImagePoints, this.mH);
		// Example: minVersion 1 and maxVersion 3 test 21, 25 and 29 modules.
		int qrMatrixSize = estimateSize(byteMatrix, rowStride, this.mH, 600, minVersion, maxVersion);
		int moduleCount = qrMatrixSize * qrMatrixSize;
		// One lattice point per module, indexed row * size + column.
		Point[] pTmp = Point.createArray(moduleCount);
		if (matrixBits.length >= moduleCount) {
			// 2 marks a module that has not been classified yet
			for (int idx = 0; idx < moduleCount; ++idx) {
				matrixBits[idx] = 2;
			}

			// Each source pixel spans three sub-samples in both directions
			int brXIndex = 0;
			// Sub-sample maps: brX[3 x + c] = x for c = 0..2, so a coordinate in the space scaled
			// by 3 becomes a pixel column by table lookup. Example: sub-sample 7 maps to pixel 2.
			int mapWidth = 3 * width;
			int mapHeight = 3 * height;
			int[] brX = new int[mapWidth];
			int[] brY = new int[mapHeight];
			for (int x = 0; x < width; ++x)
				for (int copy = 0; copy < 3; ++copy)
					brX[brXIndex++] = x;

			int brYIndex = 0;
			for (int y = 0; y < height; ++y)
				for (int copy = 0; copy < 3; ++copy)
					brY[brYIndex++] = y;

			// For sizes of the form 17 + 4 k this branch covers 29 modules and up.
			if (qrMatrixSize > 25) {
				// Refine the corners and refit at three times the resolution on a 10x finer grid
				refineCorners(byteMatrix, width, height, rowStride, this.mH, 600, qrMatrixSize, this.refinedCorners);
				// Refined corners are multiplied by 3 so they match the sub-sample space that brX
				// and brY translate back to pixels.
				this.mImagePoints[0].x = 3 * this.refinedCorners[0].x;
				this.mImagePoints[0].y = 3 * this.refinedCorners[0].y;
				this.mImagePoints[1].x = 3 * this.refinedCorners[1].x;
				this.mImagePoints[1].y = 3 * this.refinedCorners[1].y;
				this.mImagePoints[2].x = 3 * this.refinedCorners[2].x;
				this.mImagePoints[2].y = 3 * this.refinedCorners[2].y;
				this.mImagePoints[3].x = 3 * this.refinedCorners[3].x;
				this.mImagePoints[3].y = 3 * this.refinedCorners[3].y;
				// Each module is 10 units here. Finder centres lie 3.5 modules in, hence 35 and
				// span - 35; the bottom-right point is the alignment centre at 6.5 modules from
				// the far edge, hence span - 65. Example: size 29 gives span 290 and reference
				// points (35, 35), (35, 255), (225, 225), (255, 35).
				matrixSpan = 10 * qrMatrixSize;
				this.mDstPoints[0].x = 35;
				this.mDstPoints[0].y = 35;
				this.mDstPoints[1].x = 35;
				this.mDstPoints[1].y = matrixSpan - 35;
				this.mDstPoints[2].x = matrixSpan - 65;
				this.mDstPoints[2].y = this.mDstPoints[2].x;
				this.mDstPoints[3].x = matrixSpan - 35;
				this.mDstPoints[3].y = 35;
				buildInverseHomography(this.mDstPoints, this.mImagePoints, this.mH);
			}

			// On the coarse path the lattice is in image pixels; on the fine path it is in
			// sub-sample units.
			computeLattice(this.mH, qrMatrixSize, matrixSpan, pTmp);

			// Clamping to 2 keeps the 3 x 3 window, offsets -1..1, at non-negative indices. Index
			// 0 is skipped; it is row 0, column 0, which none of the sampled regions read.
			for (int idx = 1; idx < moduleCount; ++idx) {
				if (pTmp[idx].x < 2)
					pTmp[idx].x = 2;
				if (pTmp[idx].y < 2)
					pTmp[idx].y = 2;
			}

			// Both classifiers use window 3. In sub-sample units a 3-wide window spans one or two
			// source pixels per axis once brX and brY map it back; the scaled classifier stops at
			// mapHeight.
			if (qrMatrixSize > 25)
				classifyQrModulesScaled(byteMatrix, rowStride, pTmp, brX, brY, mapHeight, qrMatrixSize, 3, matrixBits);
			else
				classifyQrModules(byteMatrix, rowStride, pTmp, qrMatrixSize, 3, matrixBits);

			return qrMatrixSize;
		}
		return -1;
	}

	/**
	 * Builds the 8 x 9 system for H from four pairs, dst as the reference point (u, v) and src as
	 * the image point (x, y). Each pair gives H0 u + H1 v + H2 - H6 u x - H7 v x - x = 0 and the
	 * matching y row, so the last column holds -x or -y and the solver negates its quotients back.
	 */
	private void buildHomography(Point[] dst, Point[] src, Fraction[] H) {
		int cnt = 0;

		for (int i = 0; i < 4; ++i) {
			// First row of the pair: the x equation, with columns for H0, H1, H2, zeros for
			// H3..H5, then H6, H7 and the right-hand -x.
			this.mM[cnt++] = new Fraction(dst[i].x);
			this.mM[cnt++] = new Fraction(dst[i].y);
			this.mM[cnt++] = Fraction.one();
			this.mM[cnt++] = Fraction.zero();
			this.mM[cnt++] = Fraction.zero();
			this.mM[cnt++] = Fraction.zero();
			this.mM[cnt++] = new Fraction(-dst[i].x * src[i].x);
			this.mM[cnt++] = new Fraction(-dst[i].y * src[i].x);
			this.mM[cnt++] = new Fraction(-src[i].x);

			this.mM[cnt++] = Fraction.zero();
			this.mM[cnt++] = Fraction.zero();
			this.mM[cnt++] = Fraction.zero();
			// Second row of the pair: the y equation, H3 u + H4 v + H5 - H6 u y - H7 v y - y = 0.
			this.mM[cnt++] = new Fraction(dst[i].x);
			this.mM[cnt++] = new Fraction(dst[i].y);
			this.mM[cnt++] = Fraction.one();
			this.mM[cnt++] = new Fraction(-dst[i].x * src[i].y);
			this.mM[cnt++] = new Fraction(-dst[i].y * src[i].y);
			this.mM[cnt++] = new Fraction(-src[i].y);
		}

		solveSystem(this.mM, H);
	}

	// Gaussian elimination with partial pivoting on the 8x9 augmented matrix,
	// followed by back substitution.
	private void solveSystem(Fraction[] M, Fraction[] H) {
		// index starts at 54, the first entry of row 6, because back substitution reads H[7] from
		// row 7 first and then walks rows 6 down to 0.
		int index = 54;
		int offset_i = 0;

		for (int i = 0; i < 8; ++i) {

			// pivoting
			Fraction pivot = M[offset_i + i];
			// The pivot search compares magnitudes: the copies have their sign field forced to 1,
			// and the row with the largest magnitude in column i is chosen.
			this.pivotRow.parts[0] = pivot.parts[0];
			this.pivotRow.parts[1] = pivot.parts[1];
			this.pivotRow.scale = pivot.scale;
			this.pivotRow.sign = 1;
			int col_i = i;
			int row_i = offset_i + 9 + i; /* first elem in next row */
			for (int j = i + 1; j < 8; ++j) {
				Fraction candidate = M[row_i];
				this.rowI.parts[0] = candidate.parts[0];
				this.rowI.parts[1] = candidate.parts[1];
				this.rowI.scale = candidate.scale;
				this.rowI.sign = 1;
				if (Fraction.greaterThan(this.rowI, this.pivotRow)) {
					col_i = j;
					this.pivotRow.parts[0] = this.rowI.parts[0];
					this.pivotRow.parts[1] = this.rowI.parts[1];
					this.pivotRow.scale = this.rowI.scale;
					this.pivotRow.sign = this.rowI.sign;
				}
				row_i += 9;
			}
			// col_i holds the chosen row index despite its name. Only columns i..8 are swapped,
			// because entries left of column i are no longer read. Fraction.swap receives the two
			// objects, so it exchanges their contents rather than the array slots.
			int row_mod = col_i * 9;
			for (int j = i; j < 9; ++j)
				Fraction.swap(M[offset_i + j], M[row_mod + j]);

			// eliminate the pivot column from the rows below
			row_i = offset_i;
			// Elimination cross-multiplies instead of dividing: each lower entry becomes lower *
			// pivot - upper * lead, where lead is that row's entry in column i. Column i of the
			// lower rows is left as it is, since later passes start at column i + 1. Example:
			// pivot 2, lead 3, lower 5, upper 4 gives 5 * 2 - 4 * 3 = -2.
			row_mod = offset_i + 9;
			for (int j = i + 1; j < 8; ++j) {
				Fraction upper = M[row_i + i];
				this.rowI.parts[0] = upper.parts[0];
				this.rowI.parts[1] = upper.parts[1];
				this.rowI.scale = upper.scale;
				this.rowI.sign = upper.sign;
				Fraction lower = M[row_mod + i];
				this.rowJ.parts[0] = lower.parts[0];
				this.rowJ.parts[1] = lower.parts[1];
				this.rowJ.scale = lower.scale;
				this.rowJ.sign = lower.sign;
				for (int k = i + 1; k < 9; ++k) {
					this.tmpR2 = Fraction.multiply(M[row_mod + k], this.rowI);
					this.tmpS2 = Fraction.multiply(M[row_i + k], this.rowJ);
					M[row_mod + k] = Fraction.subtract(this.tmpR2, this.tmpS2);
				}
				row_mod += 9;
			}

			offset_i += 9;
		}

		// H7 = -M[7][8] / M[7][7]; flipping the sign field negates the quotient to undo the -x /
		// -y right-hand column.
		H[7] = Fraction.divide(M[71], M[70]);
		H[7].sign = -H[7].sign;

		// Back substitution: H[i] = -(sum over j > i of M[i][j] H[j] + M[i][8]) / M[i][i], with
		// index stepping back one row of 9 each time.
		for (int i = 6; i >= 0; --i) {
			this.rowI = Fraction.zero();
			for (int j = i + 1; j < 8; ++j) {
				this.tmpR2 = new Fraction(Fraction.multiply(M[index + j], H[j]));
				Fraction.addTo(this.rowI, this.tmpR2);
			}
			Fraction.addTo(this.rowI, M[index + 8]);
			H[i] = Fraction.divide(this.rowI, M[index + i]);
			H[i].sign = -H[i].sign;
			index -= 9;
		}
	}

	/**
	 * Builds the same equations as buildHomography and hands them to solveInverseSystem.
	 * sampleModules uses it, so its H also maps reference points to image points.
	 */
	private void buildInverseHomography(Point[] dst, Point[] src, Fraction[] H) {
		int cnt = 0;

		for (int i = 0; i < 4; ++i) {
			this.mM[cnt++] = new Fraction(dst[i].x);
			this.mM[cnt++] = new Fraction(dst[i].y);
			this.mM[cnt++] = Fraction.one();
			this.mM[cnt++] = Fraction.zero();
			this.mM[cnt++] = Fraction.zero();
			this.mM[cnt++] = Fraction.zero();
			this.mM[cnt++] = new Fraction(-dst[i].x * src[i].x);
			this.mM[cnt++] = new Fraction(-dst[i].y * src[i].x);
			this.mM[cnt++] = new Fraction(-src[i].x);

			this.mM[cnt++] = Fraction.zero();
			this.mM[cnt++] = Fraction.zero();
			this.mM[cnt++] = Fraction.zero();
			this.mM[cnt++] = new Fraction(dst[i].x);
			this.mM[cnt++] = new Fraction(dst[i].y);
			this.mM[cnt++] = Fraction.one();
			this.mM[cnt++] = new Fraction(-dst[i].x * src[i].y);
			this.mM[cnt++] = new Fraction(-dst[i].y * src[i].y);
			this.mM[cnt++] = new Fraction(-src[i].y);
		}

		solveInverseSystem(this.mM, H);
	}

	/**
	 * Same pivoting, elimination and back substitution as solveSystem; the back substitution here
	 * adds each product as returned, without copying it into a new Fraction first.
	 */
	private void solveInverseSystem(Fraction[] M, Fraction[] H) {
		int index = 54;
		int offset_i = 0;

		for (int i = 0; i < 8; ++i) {

			// pivoting
			Fraction pivot = M[offset_i + i];
			this.pivotRow.parts[0] = pivot.parts[0];
			this.pivotRow.parts[1] = pivot.parts[1];
			this.pivotRow.scale = pivot.scale;
			this.pivotRow.sign = 1;
			int col_i = i;
			int row_i = offset_i + 9 + i; /* first elem in next row */
			for (int j = i + 1; j < 8; ++j) {
				Fraction candidate = M[row_i];
				this.rowI.parts[0] = candidate.parts[0];
				this.rowI.parts[1] = candidate.parts[1];
				this.rowI.scale = candidate.scale;
				this.rowI.sign = 1;
				if (Fraction.greaterThan(this.rowI, this.pivotRow)) {
					col_i = j;
					this.pivotRow.parts[0] = this.rowI.parts[0];
					this.pivotRow.parts[1] = this.rowI.parts[1];
					this.pivotRow.scale = this.rowI.scale;
					this.pivotRow.sign = this.rowI.sign;
				}
				row_i += 9;
			}
			int row_mod = col_i * 9;
			for (int j = i; j < 9; ++j)
				Fraction.swap(M[offset_i + j], M[row_mod + j]);

			// eliminate the pivot column from the rows below
			row_i = offset_i;
			row_mod = offset_i + 9;
			for (int j = i + 1; j < 8; ++j) {
				Fraction upper = M[row_i + i];
				this.rowI.parts[0] = upper.parts[0];
				this.rowI.parts[1] = upper.parts[1];
				this.rowI.scale = upper.scale;
				this.rowI.sign = upper.sign;
				Fraction lower = M[row_mod + i];
				this.rowJ.parts[0] = lower.parts[0];
				this.rowJ.parts[1] = lower.parts[1];
				this.rowJ.scale = lower.scale;
				this.rowJ.sign = lower.sign;
				for (int k = i + 1; k < 9; ++k) {
					this.tmpR2 = Fraction.multiply(M[row_mod + k], this.rowI);
					this.tmpS2 = Fraction.multiply(M[row_i + k], this.rowJ);
					M[row_mod + k] = Fraction.subtract(this.tmpR2, this.tmpS2);
				}
				row_mod += 9;
			}

			offset_i += 9;
		}

		H[7] = Fraction.divide(M[71], M[70]);
		H[7].sign = -H[7].sign;

		for (int i = 6; i >= 0; --i) {
			this.rowI = Fraction.zero();
			for (int j = i + 1; j < 8; ++j) {
				this.tmpR2 = Fraction.multiply(M[index + j], H[j]);
				Fraction.addTo(this.rowI, this.tmpR2);
			}
			Fraction.addTo(this.rowI, M[index + 8]);
			H[i] = Fraction.divide(this.rowI, M[index + i]);
			H[i].sign = -H[i].sign;
			index -= 9;
		}
	}

	// Module centres on the border follow from the homography directly; the inner
	// ones are the intersections of the lines between opposite border centres.
	private void computeLattice(Fraction[] H, int extended_size, int matrixSpan, Point[] module_corners) {
		// avg_len is the index of the last row and the last column.
		int avg_len = extended_size - 1;
		Fraction span = new Fraction(matrixSpan);
		// halfStep is half a module, so the centre of module j lies at (2 j + 1) * halfStep.
		// Example: span 600 and size 21 give halfStep 600 / 42, about 14.29, and the centre of
		// module 1 at about 42.86.
		Fraction halfStep = Fraction.divide(span, new Fraction(extended_size + extended_size));
		Fraction ux = Fraction.multiply(halfStep, H[0]);
		Fraction uy = Fraction.multiply(halfStep, H[3]);
		Fraction uw = Fraction.multiply(halfStep, H[6]);
		// The start terms keep u at column 0's centre; the far terms hold u or v at the last
		// centre, span - halfStep.
		Fraction startX = new Fraction(ux);
		Fraction startY = new Fraction(uy);
		Fraction startW = new Fraction(uw);
		Fraction stepUx = Fraction.add(ux, ux);
		Fraction stepUy = Fraction.add(uy, uy);
		Fraction stepUw = Fraction.add(uw, uw);
		Fraction farEdge = Fraction.subtract(span, halfStep);
		Fraction farUy = Fraction.multiply(farEdge, H[3]);
		Fraction farUw = Fraction.multiply(farEdge, H[6]);
		Fraction farVw = Fraction.add(Fraction.multiply(farEdge, H[7]), this.one);
		Fraction farVx = Fraction.add(Fraction.multiply(farEdge, H[1]), H[2]);
		Fraction farVy = Fraction.add(Fraction.multiply(farEdge, H[4]), H[5]);
		Fraction farUx = Fraction.multiply(farEdge, H[0]);
		Fraction vw = Fraction.multiply(halfStep, H[7]);
		Fraction vx = Fraction.multiply(halfStep, H[1]);
		Fraction vy = Fraction.multiply(halfStep, H[4]);
		Fraction stepVw = Fraction.add(vw, vw);
		Fraction stepVx = Fraction.add(vx, vx);
		Fraction stepVy = Fraction.add(vy, vy);
		// The row-0 v terms absorb the constant parts (+1 in w, H2 in x, H5 in y), so each
		// projection is just (u + v terms) divided by (uw + vw).
		Fraction.addTo(vw, this.one);
		Fraction.addTo(vx, H[2]);
		Fraction.addTo(vy, H[5]);

		// top and bottom rows
		int mat_index = extended_size * avg_len;
		// Top row entries are j and bottom row entries size * (size - 1) + j for j = 1..size - 2.
		// u advances one module before each projection, so iteration j lands on column j's centre.
		for (int j = 1; j < avg_len; ++j) {
			Fraction.addTo(ux, stepUx);
			Fraction.addTo(uy, stepUy);
			Fraction.addTo(uw, stepUw);
			Fraction w = Fraction.divide(this.one, Fraction.add(uw, vw));
			module_corners[j].x = Fraction.toInt(Fraction.multiply(Fraction.add(ux, vx), w));
			module_corners[j].y = Fraction.toInt(Fraction.multiply(Fraction.add(uy, vy), w));
			Fraction wBottom = Fraction.divide(this.one, Fraction.add(uw, farVw));
			mat_index++;
			module_corners[mat_index].x = Fraction.toInt(Fraction.multiply(Fraction.add(ux, farVx), wBottom));
			module_corners[mat_index].y = Fraction.toInt(Fraction.multiply(Fraction.add(uy, farVy), wBottom));
		}

		// left and right columns
		int index = extended_size;
		// Left column entries are j * size and right column entries j * size + size - 1 for rows
		// 1..size - 2. The top-left, top-right and bottom-left entries are never written, and the
		// classifiers that read this lattice never sample them.
		for (int j = 1; j < avg_len; ++j) {
			Fraction.addTo(vw, stepVw);
			Fraction.addTo(vx, stepVx);
			Fraction.addTo(vy, stepVy);
			Fraction w = Fraction.divide(this.one, Fraction.add(startW, vw));
			module_corners[index].x = Fraction.toInt(Fraction.multiply(Fraction.add(startX, vx), w));
			module_corners[index].y = Fraction.toInt(Fraction.multiply(Fraction.add(startY, vy), w));
			Fraction wRight = Fraction.divide(this.one, Fraction.add(farUw, vw));
			module_corners[index + avg_len].x = Fraction.toInt(Fraction.multiply(Fraction.add(farUx, vx), wRight));
			module_corners[index + avg_len].y = Fraction.toInt(Fraction.multiply(Fraction.add(farUy, vy), wRight));
			index += extended_size;
		}

		// Inner centre (i, j) is the intersection of the line joining row i's left and right
		// border centres with the line joining column j's top and bottom border centres; a
		// projective map keeps straight lines straight, so the centre lies on both.
		mat_index = extended_size;
		int midcnt1 = extended_size * (extended_size - 1);
		for (int i = 1; i < avg_len; ++i) {
			int leftY = module_corners[mat_index].y;
			int leftX = module_corners[mat_index].x;
			int rightY = module_corners[mat_index + avg_len].y;
			int rightX = module_corners[mat_index + avg_len].x;
			for (int j = 1; j < avg_len; ++j) {
				int topY = module_corners[j].y;
				int topX = module_corners[j].x;
				int bottomY = module_corners[midcnt1 + j].y;
				intersectLines(leftX, leftY, rightX, rightY, topX, topY, module_corners[midcnt1 + j].x, bottomY,
						module_corners[i * extended_size + j]);
			}
			mat_index += extended_size;
		}

		// The bottom-right centre is extrapolated: the line through the last column's centres in
		// rows 1 and size - 2 meets the line through the bottom row's centres in columns 1 and
		// size - 2.
		int rightY = module_corners[2 * extended_size - 1].y;
		int rightX = module_corners[2 * extended_size - 1].x;
		int leftY = module_corners[midcnt1 - 1].y;
		int leftX = module_corners[midcnt1 - 1].x;
		int bottomY = module_corners[midcnt1 + 1].y;
		int bottomX = module_corners[midcnt1 + 1].x;
		int lastY = module_corners[midcnt1 + extended_size - 2].y;
		intersectLines(rightX, rightY, leftX, leftY, bottomX, bottomY, module_corners[midcnt1 + extended_size - 2].x,
				lastY, module_corners[extended_size * extended_size - 1]);
	}

	/* Tries every version in the range and returns the matrix size whose
	 finder pattern edges fit the thresholded image best.
	 */
	private int estimateSize(byte matrix[], int rowStride, Fraction[] H, int matrixSize, short start, short end) {
		// One score per candidate; a lower score means fewer mismatching samples.
		int sizeCount = end - start + 1;
		int[] scores = new int[sizeCount];

		// The far sets depend on the module count, since they are placed 7 modules from the far
		// edge of the reference square, so they only land on the patterns when the count fits.
		// indexOfMin then keeps the first minimum, so ties go to the smaller size.
		for (int k = 0; k < sizeCount; ++k) {
			projectFinderPoints(H, matrixSize, 17 + (start + k) * 4, this.patternPoints, this.patternPointsFarY,
					this.patternPointsFarX);
			scores[k] = scoreSample(matrix, rowStride, this.patternPoints)
					+ scoreSample(matrix, rowStride, this.patternPointsFarY)
					+ scoreSample(matrix, rowStride, this.patternPointsFarX);
		}

		// convert the best version to matrix size
		return 17 + (indexOfMin(scores, sizeCount) + start) * 4;
	}

	// Mismatching pixels per thousand over the dark and light bands of the pattern.
	private int scoreSample(byte[] thrsholdBits, int rowStride, Point[] hPoints) {
		// allPixB starts at 1 so the final division is defined even when no band contributes any
		// sampled rows.
		int[] allPixB = new int[1];
		int[] offPixB = new int[1];
		allPixB[0] = 1;
		offPixB[0] = 0;
		// Five bands are scored against 0: the top, left, right and bottom sides of the outer ring
		// and the centre square. Four bands are scored against 255: the sides of the inner ring.
		// Example for the finder: points 0, 1, 7, 2 are (0, 0), (7, 0), (7, 1), (0, 1), the top
		// outer band.
		scoreEdges(thrsholdBits, rowStride, hPoints[0], hPoints[1], hPoints[7], hPoints[2], 0, allPixB, offPixB);
		scoreEdges(thrsholdBits, rowStride, hPoints[2], hPoints[3], hPoints[13], hPoints[12], 0, allPixB, offPixB);
		scoreEdges(thrsholdBits, rowStride, hPoints[6], hPoints[7], hPoints[17], hPoints[16], 0, allPixB, offPixB);
		scoreEdges(thrsholdBits, rowStride, hPoints[8], hPoints[9], hPoints[11], hPoints[10], 0, allPixB, offPixB);
		scoreEdges(thrsholdBits, rowStride, hPoints[12], hPoints[17], hPoints[19], hPoints[18], 0, allPixB, offPixB);
		scoreEdges(thrsholdBits, rowStride, hPoints[3], hPoints[4], hPoints[14], hPoints[13], 255, allPixB, offPixB);
		scoreEdges(thrsholdBits, rowStride, hPoints[5], hPoints[6], hPoints[16], hPoints[15], 255, allPixB, offPixB);
		scoreEdges(thrsholdBits, rowStride, hPoints[4], hPoints[5], hPoints[9], hPoints[8], 255, allPixB, offPixB);
		scoreEdges(thrsholdBits, rowStride, hPoints[10], hPoints[11], hPoints[15], hPoints[14], 255, allPixB, offPixB);
		// The ratio is scaled by 1000 and truncated so scores for different sizes compare as
		// integers.
		return offPixB[0] * 1000 / allPixB[0];
	}

	// Projects the finder pattern points for a symbol of moduleCount modules; the
	// two far sets are the same points shifted to the opposite edge in y or x.
	private void projectFinderPoints(Fraction[] H, int matrixSize, int moduleCount, Point[] points, Point[] farY,
			Point[] farX) {
		// step is one module in reference units; matrixSize 600 with 21 modules gives 600 / 21.
		Fraction step = Fraction.divide(new Fraction(matrixSize), new Fraction(moduleCount));
		this.xTerms[0] = Fraction.zero();
		this.xTerms[1] = Fraction.zero();
		this.xTerms[2] = Fraction.zero();
		this.xTerms[3] = Fraction.multiply(step, H[6]);
		this.xTerms[4] = Fraction.multiply(step, H[0]);
		this.xTerms[5] = Fraction.multiply(step, H[3]);
		// Triples grow by one module each, except triple 3, which is triple 2 doubled plus one
		// module, 5 modules. The near triples therefore cover 0, 1, 2, 5, 6 and 7 modules, the
		// band boundaries of a 7-module finder.
		this.xTerms[6] = Fraction.add(this.xTerms[3], this.xTerms[3]);
		this.xTerms[7] = Fraction.add(this.xTerms[4], this.xTerms[4]);
		this.xTerms[8] = Fraction.add(this.xTerms[5], this.xTerms[5]);
		this.xTerms[9] = Fraction.add(Fraction.add(this.xTerms[6], this.xTerms[6]), this.xTerms[3]);
		this.xTerms[10] = Fraction.add(Fraction.add(this.xTerms[7], this.xTerms[7]), this.xTerms[4]);
		this.xTerms[11] = Fraction.add(Fraction.add(this.xTerms[8], this.xTerms[8]), this.xTerms[5]);
		this.xTerms[12] = Fraction.add(this.xTerms[9], this.xTerms[3]);
		this.xTerms[13] = Fraction.add(this.xTerms[10], this.xTerms[4]);
		this.xTerms[14] = Fraction.add(this.xTerms[11], this.xTerms[5]);
		this.xTerms[15] = Fraction.add(this.xTerms[12], this.xTerms[3]);
		this.xTerms[16] = Fraction.add(this.xTerms[13], this.xTerms[4]);
		this.xTerms[17] = Fraction.add(this.xTerms[14], this.xTerms[5]);
		// Entries 33..35 first hold the full-span terms so the far triples from index 18 can be
		// built as span - 7 modules and up; afterwards they are overwritten with triple 10 plus
		// one module, which is again the full span.
		this.xTerms[33] = Fraction.multiply(new Fraction(matrixSize), H[6]);
		this.xTerms[34] = Fraction.multiply(new Fraction(matrixSize), H[0]);
		this.xTerms[35] = Fraction.multiply(new Fraction(matrixSize), H[3]);
		this.xTerms[18] = Fraction.subtract(this.xTerms[33], this.xTerms[15]);
		this.xTerms[19] = Fraction.subtract(this.xTerms[34], this.xTerms[16]);
		this.xTerms[20] = Fraction.subtract(this.xTerms[35], this.xTerms[17]);
		this.xTerms[21] = Fraction.add(this.xTerms[18], this.xTerms[3]);
		this.xTerms[22] = Fraction.add(this.xTerms[19], this.xTerms[4]);
		this.xTerms[23] = Fraction.add(this.xTerms[20], this.xTerms[5]);
		this.xTerms[24] = Fraction.add(this.xTerms[21], this.xTerms[3]);
		this.xTerms[25] = Fraction.add(this.xTerms[22], this.xTerms[4]);
		this.xTerms[26] = Fraction.add(this.xTerms[23], this.xTerms[5]);
		this.xTerms[27] = Fraction.add(this.xTerms[18], this.xTerms[9]);
		this.xTerms[28] = Fraction.add(this.xTerms[19], this.xTerms[10]);
		this.xTerms[29] = Fraction.add(this.xTerms[20], this.xTerms[11]);
		this.xTerms[30] = Fraction.add(this.xTerms[27], this.xTerms[3]);
		this.xTerms[31] = Fraction.add(this.xTerms[28], this.xTerms[4]);
		this.xTerms[32] = Fraction.add(this.xTerms[29], this.xTerms[5]);
		this.xTerms[33] = Fraction.add(this.xTerms[30], this.xTerms[3]);
		this.xTerms[34] = Fraction.add(this.xTerms[31], this.xTerms[4]);
		this.xTerms[35] = Fraction.add(this.xTerms[32], this.xTerms[5]);

		// yTerms mirrors xTerms with H7, H1 and H4, but its far triples are built downward from
		// the full span: 30 is span - 1, 27 span - 2, 24 span - 5, 21 span - 6 and 18 span - 7
		// modules.
		this.yTerms[0] = Fraction.zero();
		this.yTerms[1] = Fraction.zero();
		this.yTerms[2] = Fraction.zero();
		this.yTerms[3] = Fraction.multiply(step, H[7]);
		this.yTerms[4] = Fraction.multiply(step, H[1]);
		this.yTerms[5] = Fraction.multiply(step, H[4]);
		this.yTerms[6] = Fraction.add(this.yTerms[3], this.yTerms[3]);
		this.yTerms[7] = Fraction.add(this.yTerms[4], this.yTerms[4]);
		this.yTerms[8] = Fraction.add(this.yTerms[5], this.yTerms[5]);
		this.yTerms[9] = Fraction.add(Fraction.add(this.yTerms[6], this.yTerms[6]), this.yTerms[3]);
		this.yTerms[10] = Fraction.add(Fraction.add(this.yTerms[7], this.yTerms[7]), this.yTerms[4]);
		this.yTerms[11] = Fraction.add(Fraction.add(this.yTerms[8], this.yTerms[8]), this.yTerms[5]);
		this.yTerms[12] = Fraction.add(this.yTerms[9], this.yTerms[3]);
		this.yTerms[13] = Fraction.add(this.yTerms[10], this.yTerms[4]);
		this.yTerms[14] = Fraction.add(this.yTerms[11], this.yTerms[5]);
		this.yTerms[15] = Fraction.add(this.yTerms[12], this.yTerms[3]);
		this.yTerms[16] = Fraction.add(this.yTerms[13], this.yTerms[4]);
		this.yTerms[17] = Fraction.add(this.yTerms[14], this.yTerms[5]);
		this.yTerms[33] = Fraction.multiply(new Fraction(matrixSize), H[7]);
		this.yTerms[34] = Fraction.multiply(new Fraction(matrixSize), H[1]);
		this.yTerms[35] = Fraction.multiply(new Fraction(matrixSize), H[4]);
		this.yTerms[30] = Fraction.subtract(this.yTerms[33], this.yTerms[3]);
		this.yTerms[31] = Fraction.subtract(this.yTerms[34], this.yTerms[4]);
		this.yTerms[32] = Fraction.subtract(this.yTerms[35], this.yTerms[5]);
		this.yTerms[27] = Fraction.subtract(this.yTerms[30], this.yTerms[3]);
		this.yTerms[28] = Fraction.subtract(this.yTerms[31], this.yTerms[4]);
		this.yTerms[29] = Fraction.subtract(this.yTerms[32], this.yTerms[5]);
		this.yTerms[24] = Fraction.subtract(this.yTerms[33], this.yTerms[9]);
		this.yTerms[25] = Fraction.subtract(this.yTerms[34], this.yTerms[10]);
		this.yTerms[26] = Fraction.subtract(this.yTerms[35], this.yTerms[11]);
		this.yTerms[21] = Fraction.subtract(this.yTerms[24], this.yTerms[3]);
		this.yTerms[22] = Fraction.subtract(this.yTerms[25], this.yTerms[4]);
		this.yTerms[23] = Fraction.subtract(this.yTerms[26], this.yTerms[5]);
		this.yTerms[18] = Fraction.subtract(this.yTerms[21], this.yTerms[3]);
		this.yTerms[19] = Fraction.subtract(this.yTerms[22], this.yTerms[4]);
		this.yTerms[20] = Fraction.subtract(this.yTerms[23], this.yTerms[5]);

		// Near set: the offsets select the u and v triples directly; the +1 in the denominator and
		// H2 and H5 in the numerators are the constant terms.
		for (int index = 0; index < 20; ++index) {
			int b4 = this.mAlignBrX[index];
			int b2 = this.mAlignBrY[index];
			Fraction w = Fraction.divide(this.one,
					Fraction.add(Fraction.add(this.xTerms[b4], this.yTerms[b2]), this.one));
			b4++;
			b2++;
			points[index].x = Fraction.toInt(Fraction.multiply(
					Fraction.add(Fraction.add(this.xTerms[b4], this.yTerms[b2]), H[2]), w));
			b4++;
			b2++;
			points[index].y = Fraction.toInt(Fraction.multiply(
					Fraction.add(Fraction.add(this.xTerms[b4], this.yTerms[b2]), H[5]), w));
		}

		// Far-u set: adding 18 moves the u offset into the far triples, so u becomes span - 7 +
		// the near u while v stays as is.
		for (int index = 0; index < 20; ++index) {
			int b4 = this.mAlignBrX[index] + 18;
			int b2 = this.mAlignBrY[index];
			Fraction w = Fraction.divide(this.one,
					Fraction.add(Fraction.add(this.xTerms[b4], this.yTerms[b2]), this.one));
			b4++;
			b2++;
			farX[index].x = Fraction.toInt(Fraction.multiply(
					Fraction.add(Fraction.add(this.xTerms[b4], this.yTerms[b2]), H[2]), w));
			b4++;
			b2++;
			farX[index].y = Fraction.toInt(Fraction.multiply(
					Fraction.add(Fraction.add(this.xTerms[b4], this.yTerms[b2]), H[5]), w));
		}

		// Far-v set: the v offset moves into the far triples while u keeps the near offsets.
		for (int index = 0; index < 20; ++index) {
			int b4 = this.mAlignBrY[index] + 18;
			int b2 = this.mAlignBrX[index];
			Fraction w = Fraction.divide(this.one,
					Fraction.add(Fraction.add(this.xTerms[b2], this.yTerms[b4]), this.one));
			b2++;
			b4++;
			farY[index].x = Fraction.toInt(Fraction.multiply(
					Fraction.add(Fraction.add(this.xTerms[b2], this.yTerms[b4]), H[2]), w));
			b2++;
			b4++;
			farY[index].y = Fraction.toInt(Fraction.multiply(
					Fraction.add(Fraction.add(this.xTerms[b2], this.yTerms[b4]), H[5]), w));
		}
	}

	// Intersection of the line (x1,y1)-(x2,y2) with the line (x3,y3)-(x4,y4);
	// falls back to (x1,y1) for parallel or degenerate lines.
	private static void intersectLines(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, Point out) {
		// The point is P1 + t (P2 - P1) with t = num / den, num = (P3 - P1) x (P4 - P3) and den =
		// (P2 - P1) x (P4 - P3); adding den / 2 before the integer division rounds the result.
		// Example: (0, 0)-(10, 0) with (5, -5)-(5, 5) gives num 50, den 100, x = (500 + 50) / 100
		// = 5 and y = 0.
		int d5 = x2 - x1;
		int d2 = x4 - x3;
		int e5 = y2 - y1;
		int e2 = y4 - y3;
		int num = (x3 - x1) * e2 - (y3 - y1) * d2;
		int den = d5 * e2 - d2 * e5;
		// num == 0 means t == 0, so (x1, y1) is already the intersection; den == 0 means the lines
		// are parallel.
		if (num != 0 && den != 0) {
			if (num > 0 && den > 0 || num < 0 && den < 0) {
				out.x = x1 + (d5 * num + (den >> 1)) / den;
				out.y = y1 + (e5 * num + (den >> 1)) / den;
				return;
			}
			out.x = x1 + (d5 * num + (den >> 1)) / den;
			out.y = y1 + (e5 * num + (den >> 1)) / den;
			return;
		}
		out.x = x1;
		out.y = y1;
	}

	// Same intersection as intersectLines, computed with Fraction arithmetic.
	private static void intersectLinesPrecise(int x1, int y1, int x2, int y2, int x3,
			int y3, int x4, int y4, Point out) {
		// The signs of the x and y directions, of the numerator and of the denominator are
		// recorded; offX and offY combine them to choose whether each converted quotient is added
		// to or subtracted from (x1, y1).
		int signDx = 1;
		int signDy = 1;
		int signNum = 1;
		int signDen = 1;
		int d5 = x2 - x1;
		int d2 = x4 - x3;
		int e5 = y2 - y1;
		int e2 = y4 - y3;
		int determinant1 = (x3 - x1) * e2 - (y3 - y1) * d2;
		int determinant2 = d5 * e2 - d2 * e5;
		if (d5 < 0) signDx = -1;
		if (e5 < 0) signDy = -1;
		if (determinant1 < 0) signNum = -1;
		if (determinant2 < 0) signDen = -1;
		int offX = signDx * signNum * signDen;
		int offY = signDy * signNum * signDen;

		if (determinant1 == 0 || determinant2 == 0) {
			/* degenerate lines */
			Fraction dimnd1 = new Fraction(d5);
			Fraction dimnm10 = new Fraction(determinant1);
			Fraction.multiply(dimnd1, dimnm10);
			Fraction qn = Fraction.divide(dimnm10, new Fraction(determinant2));
			if (offX == 1)
				out.x = x1 + Fraction.toInt(qn);
			else
				out.x = x1 - Fraction.toInt(qn);
			Fraction dimnd2 = new Fraction(e5);
			Fraction dimnm11 = new Fraction(determinant1);
			Fraction.multiply(dimnd2, dimnm11);
			Fraction qn2 = Fraction.divide(dimnm11, new Fraction(determinant2));
			if (offX == 1)
				out.y = y1 + Fraction.toInt(qn2);
			else
				out.y = y1 - Fraction.toInt(qn2);
		}

		// When both determinants share a sign, half of determinant2 is added to d5 * determinant1
		// before the division; in the other branch it is subtracted.
		if (determinant1 > 0 && determinant2 > 0 || determinant1 < 0 && determinant2 < 0) {
			Fraction qn = Fraction.divide(Fraction.add(Fraction.multiply(new Fraction(d5), new Fraction(determinant1)),
					new Fraction(determinant2 / 2)), new Fraction(determinant2));
			if (offX == 1)
				out.x = x1 + Fraction.toInt(qn);
			else
				out.x = x1 - Fraction.toInt(qn);
			Fraction qn2 = Fraction.divide(Fraction.add(Fraction.multiply(new Fraction(e5), new Fraction(determinant1)),
					new Fraction(determinant2 / 2)), new Fraction(determinant2));
			if (offY == 1) {
				out.y = y1 + Fraction.toInt(qn2);
				return;
			}
			out.y = y1 - Fraction.toInt(qn2);
			return;
		}
		Fraction qn = Fraction.divide(Fraction.subtract(Fraction.multiply(new Fraction(d5), new Fraction(determinant1)),
				new Fraction(determinant2 / 2)), new Fraction(determinant2));
		if (offX == 1)
			out.x = x1 + Fraction.toInt(qn);
		else
			out.x = x1 - Fraction.toInt(qn);
		Fraction qn2 = Fraction.divide(Fraction.subtract(Fraction.multiply(new Fraction(e5), new Fraction(determinant1)),
				new Fraction(determinant2 / 2)), new Fraction(determinant2));
		if (offY == 1) {
			out.y = y1 + Fraction.toInt(qn2);
			return;
		}
		out.y = y1 - Fraction.toInt(qn2);
	}

	/* gets the index of the minimum in the first length elements of dim. */
	private static int indexOfMin(int[] dim, int length)
	{
		// Strict < keeps the earliest index among equal minima; length must be at least 1, since
		// dim[0] is read unconditionally.
		int min = dim[0];
		int mindex = 0;
		for (int i = 1; i < length; ++i)
			if (dim[i] < min)
			{
				min = dim[i];
				mindex = i;
			}
		return (mindex);
	}

	// Scores the quadrilateral p1..p4 against the expected colour, splitting it
	// at its topmost and bottommost corners.
	private void scoreEdges(byte[] bits, int rowStride, Point p1, Point p2, Point p3, Point p4, int color,
			int[] total, int[] mismatches) {
		// top becomes the first corner with the smallest y and bottom the first with the largest
		// y; both start at index 0, so when all four y are equal the gap is 0.
		int top = 0;
		int bottom = 0;
		this.quadCorners[0].x = p1.x;
		this.quadCorners[0].y = p1.y;
		this.quadCorners[1].x = p2.x;
		this.quadCorners[1].y = p2.y;
		this.quadCorners[2].x = p3.x;
		this.quadCorners[2].y = p3.y;
		this.quadCorners[3].x = p4.x;
		this.quadCorners[3].y = p4.y;
		int maxY = -1;
		int minY = 2000000;
		for (int k = 0; k < 4; k++) {
			if (this.quadCorners[k].y < minY) {
				minY = this.quadCorners[k].y;
				top = k;
			}
			if (this.quadCorners[k].y > maxY) {
				maxY = this.quadCorners[k].y;
				bottom = k;
			}
		}
		int gap;
		// The corners are in boundary order, so indices two apart are opposite corners, and such a
		// quad is scored by scoreSplitQuad instead.
		if ((gap = CodecState.abs(top - bottom)) == 2) {
			scoreSplitQuad(bits, rowStride, p1, p2, p3, p4, color, total, mismatches);
			return;
		}
		this.spanTop.x = this.quadCorners[top].x;
		this.spanTop.y = this.quadCorners[top].y;
		this.spanBottom.x = this.quadCorners[bottom].x;
		this.spanBottom.y = this.quadCorners[bottom].y;
		// Otherwise top and bottom are adjacent (gap 1, or gap 3 for the pair 0 and 3). sideB is
		// top's other neighbour and sideA bottom's other neighbour, so top, sideB, sideA, bottom
		// walks the boundary. Example: top 1, bottom 2 gives sideA 3 and sideB 0; top 0, bottom 3
		// gives sideA 2 and sideB 1.
		int sideA;
		int sideB;
		if (gap == 1) {
			if (top < bottom) {
				sideA = (bottom + 1) % 4;
				sideB = (bottom + 2) % 4;
			} else {
				sideA = (bottom - 1 + 4) % 4;
				sideB = (top + 1) % 4;
			}
		} else if (top < bottom) {
			sideA = 2;
			sideB = 1;
		} else {
			sideA = 1;
			sideB = 2;
		}
		this.spanSideA.x = this.quadCorners[sideA].x;
		this.spanSideA.y = this.quadCorners[sideA].y;
		this.spanSideB.x = this.quadCorners[sideB].x;
		this.spanSideB.y = this.quadCorners[sideB].y;
		scoreSpanQuad(bits, rowStride, this.spanTop, this.spanBottom, this.spanSideA, this.spanSideB, color, total,
				mismatches);
	}

	// Scores a quadrilateral whose topmost and bottommost corners are opposite.
	private void scoreSplitQuad(byte[] bits, int rowStride, Point p1, Point p2, Point p3, Point p4, int color,
			int[] total, int[] mismatches) {
		// The corners are copied into fields and, when needed, rotated so that the pair with the
		// larger vertical extent, the topmost and bottommost corners, becomes splitP1 and splitP3;
		// the chains P1-P2-P3 and P1-P4-P3 then both cover every row.
		int[] countA = new int[1];
		int[] countB = new int[1];
		int span13 = CodecState.abs(p3.y - p1.y);
		int span24 = CodecState.abs(p4.y - p2.y);
		this.splitP1.x = p1.x;
		this.splitP1.y = p1.y;
		this.splitP2.x = p2.x;
		this.splitP2.y = p2.y;
		this.splitP3.x = p3.x;
		this.splitP3.y = p3.y;
		this.splitP4.x = p4.x;
		this.splitP4.y = p4.y;
		if (span13 < span24) {
			this.splitP1.x = p2.x;
			this.splitP1.y = p2.y;
			this.splitP3.x = p4.x;
			this.splitP3.y = p4.y;
			this.splitP2.x = p1.x;
			this.splitP2.y = p1.y;
			this.splitP4.x = p3.x;
			this.splitP4.y = p3.y;
		}
		int maxSpan;
		// Each chain records about one x per row; traceLine stops writing at the array end, and
		// the extra 4 entries leave room for the closing entry each segment may append.
		int[] edgeA = new int[(maxSpan = CodecState.max(span13, span24)) + 4];
		int[] edgeB = new int[maxSpan + 4];
		countA[0] = 0;
		countB[0] = 0;
		// The sign of the cross product of P1 - P2 and P3 - P2 decides which chain is traced with
		// mode 1, keeping the smaller x per row, and which with mode 0, keeping the larger.
		if ((this.splitP1.x - this.splitP2.x) * (this.splitP3.y - this.splitP2.y)
				- (this.splitP3.x - this.splitP2.x) * (this.splitP1.y - this.splitP2.y) > 0) {
			traceLine(this.splitP1.x, this.splitP1.y, this.splitP2.x, this.splitP2.y, 1, edgeA, countA);
			traceLine(this.splitP2.x, this.splitP2.y, this.splitP3.x, this.splitP3.y, 1, edgeA, countA);
			traceLine(this.splitP1.x, this.splitP1.y, this.splitP4.x, this.splitP4.y, 0, edgeB, countB);
			traceLine(this.splitP4.x, this.splitP4.y, this.splitP3.x, this.splitP3.y, 0, edgeB, countB);
		} else {
			traceLine(this.splitP1.x, this.splitP1.y, this.splitP2.x, this.splitP2.y, 0, edgeA, countA);
			traceLine(this.splitP2.x, this.splitP2.y, this.splitP3.x, this.splitP3.y, 0, edgeA, countA);
			traceLine(this.splitP1.x, this.splitP1.y, this.splitP4.x, this.splitP4.y, 1, edgeB, countB);
			traceLine(this.splitP4.x, this.splitP4.y, this.splitP3.x, this.splitP3.y, 1, edgeB, countB);
		}
		int rows;
		// Fewer than 2 rows leaves no interior row to sample.
		if ((rows = CodecState.abs(this.splitP1.y - this.splitP3.y)) < 2) {
			return;
		}
		int dir = this.splitP1.y < this.splitP3.y ? 1 : -1;
		int row = this.splitP1.y + dir;
		int rowStep = dir * 2;
		// Comparing the two edges at the middle row decides which array is the lower x bound, so
		// the scan does not depend on the winding.
		int order = edgeA[rows >> 1] <= edgeB[rows >> 1] ? 1 : -1;
		int[] lower = edgeA;
		int[] upper = edgeB;
		if (order == -1) {
			lower = edgeB;
			upper = edgeA;
		}
		// every second row and every second pixel is sampled
		for (int k = 1; k < rows; k += 2) {
			int width;
			// A row narrower than 2 ends the whole quad, not only that row. Each sampled row adds
			// width - 1 to total but counts mismatches at every second pixel from the lower edge.
			// Example: lower 10 and upper 15 sample 10, 12 and 14 and add 4.
			if ((width = upper[k] - lower[k]) < 2) {
				return;
			}
			width--;
			int rowOffset = row * rowStride;
			int start = rowOffset + lower[k];
			int end = rowOffset + upper[k];
			for (int p = start; p < end && p < bits.length; p += 2) {
				if (CodecState.unsigned(bits[p]) != color) {
					mismatches[0]++;
				}
			}
			total[0] += width;
			row += rowStep;
		}
	}

	// Scores a quadrilateral given its topmost corner, bottommost corner and the other two.
	private void scoreSpanQuad(byte[] bits, int rowStride, Point top, Point bottom, Point sideA, Point sideB,
			int color, int[] total, int[] mismatches) {
		// The single edge top-bottom forms edge A and the three-edge path top, sideB, sideA,
		// bottom forms edge B; both run over every row between top and bottom.
		int[] countA = new int[1];
		int[] countB = new int[1];
		int span;
		int[] edgeA = new int[(span = CodecState.abs(bottom.y - top.y)) + 4];
		int[] edgeB = new int[span + 4];
		countA[0] = 0;
		countB[0] = 0;
		// The cross product of top - sideA and bottom - sideA decides which chain keeps the
		// smaller x per row, mode 1, and which the larger.
		if ((top.x - sideA.x) * (bottom.y - sideA.y) - (bottom.x - sideA.x) * (top.y - sideA.y) > 0) {
			traceLine(top.x, top.y, bottom.x, bottom.y, 1, edgeA, countA);
			traceLine(top.x, top.y, sideB.x, sideB.y, 0, edgeB, countB);
			traceLine(sideB.x, sideB.y, sideA.x, sideA.y, 0, edgeB, countB);
			traceLine(sideA.x, sideA.y, bottom.x, bottom.y, 0, edgeB, countB);
		} else {
			traceLine(top.x, top.y, bottom.x, bottom.y, 0, edgeA, countA);
			traceLine(top.x, top.y, sideB.x, sideB.y, 1, edgeB, countB);
			traceLine(sideB.x, sideB.y, sideA.x, sideA.y, 1, edgeB, countB);
			traceLine(sideA.x, sideA.y, bottom.x, bottom.y, 1, edgeB, countB);
		}
		int rows;
		if ((rows = CodecState.abs(top.y - bottom.y)) < 2) {
			return;
		}
		int dir = top.y < bottom.y ? 1 : -1;
		int row = top.y + dir;
		int rowStep = dir * 2;
		int order = edgeA[rows >> 1] <= edgeB[rows >> 1] ? 1 : -1;
		int[] lower = edgeA;
		int[] upper = edgeB;
		if (order == -1) {
			lower = edgeB;
			upper = edgeA;
		}
		// Unlike the split version, sampling starts one pixel inside the lower edge and stops
		// after width - 1 pixels. Example: lower 10 and upper 15 give width 4 and samples at 11
		// and 13.
		for (int k = 1; k < rows; k += 2) {
			int width;
			if ((width = upper[k] - lower[k]) < 2) {
				return;
			}
			width--;
			int rowOffset = row * rowStride;
			int p = rowOffset + lower[k] + 1;
			int end = width + p;
			for (; p < end && p < bits.length; p += 2) {
				if (CodecState.unsigned(bits[p]) != color) {
					mismatches[0]++;
				}
			}
			total[0] += width;
			row += rowStep;
		}
	}

	// Walks the line from (x0,y0) to (x1,y1) and records one x per row in edges;
	// mode 1 keeps the smaller x of a row, otherwise the larger one.
	private static void traceLine(int x0, int y0, int x1, int y1, int mode, int[] edges, int[] count) {
		// A horizontal segment covers a single row, so only its start x is recorded.
		if (y0 == y1) {
			edges[count[0]] = x0;
			count[0]++;
			return;
		}
		int rowsWritten = 0;
		int dx = x1 - x0;
		int dy = y1 - y0;
		int adx = CodecState.abs(dx);
		int ady = CodecState.abs(dy);
		// Each loop step advances one pixel along the longer axis: on a steep line every step is a
		// row step and x moves when xError turns non-negative, on a shallow line x moves every
		// step and the row advances when yError does. The loop runs max(|dx|, |dy|) - 1 times.
		int steps = CodecState.max(adx, ady);
		int xError = -ady;
		int yError = -adx;
		int x = x0;
		int twoAdx = adx << 1;
		int twoAdy = ady << 1;
		int prevX = x0;
		int rowX = x0;
		steps--;
		int n = count[0];
		// n continues from count, so successive calls append to the same edge array; writes stop
		// at the array end.
		for (int k = 0; k < steps && n < edges.length; k++) {
			xError += twoAdx;
			yError += twoAdy;
			int rowStepped = 0;
			if (yError >= 0) {
				rowStepped = 1;
				yError -= twoAdx;
				if (dy > 0) {
					rowX = x;
				} else if (dy < 0) {
					rowX = x;
				}
			}
			if (xError >= 0) {
				xError -= twoAdy;
				if (dx > 0) {
					x++;
				} else if (dx < 0) {
					x--;
				}
			}
			if (rowStepped != 0) {
				// At each row step, prevX (the x when the previous entry was written) and rowX
				// (the x at this step) bound the run on that row; mode 1 records the smaller and
				// any other mode the larger.
				if (mode == 1) {
					if (prevX >= rowX) {
						edges[n] = rowX;
					} else {
						edges[n] = prevX;
					}
				} else if (prevX < rowX) {
					edges[n] = rowX;
				} else {
					edges[n] = prevX;
				}
				n++;
				rowsWritten++;
				prevX = x;
			}
		}
		// If the loop wrote fewer entries than the segment has rows, one more entry closes it,
		// choosing between the end x and prevX by the same mode rule.
		if (rowsWritten < CodecState.abs(y1 - y0) + 1 && n < edges.length) {
			if (mode == 1) {
				if (prevX >= x1) {
					edges[n] = x1;
				} else {
					edges[n] = prevX;
				}
			} else if (prevX < x1) {
				edges[n] = x1;
			} else {
				edges[n] = prevX;
			}
			n++;
		}
		count[0] = n;
	}

	private void sampleDataMatrixModules(byte[] bits, int rowStride, Point[] lattice, int[] mapX, int[] mapY,
			int size, int window, byte[] out) {
		// Interior modules, rows and columns 1..size - 1, are classified from the image first and
		// the fixed border is then written over them, so this order must stay.
		int firstRow = 1;
		int lastRow = size - 1;
		int firstCol = 1;
		int lastCol = size - 1;
		thresholdRegionMapped(bits, rowStride, lattice, mapX, mapY, size, window, firstCol, firstRow, lastCol,
				lastRow, out);

		// fixed border: alternating top row and right column, solid left column and bottom row
		int value = 1;
		for (int k = 0; k < size; k++) {
			out[k] = (byte) value;
			value++;
			value %= 2;
		}
		value = 1;
		// index starts at 2 * size, so out[index - 1] is row 1's last column, and the right column
		// alternates from row 1 down. Example: size 10 sets row 0 to 1, 0, 1, ..., 0 and rows 1..9
		// of the last column to 1, 0, 1, ..., 1.
		int index = size + size;
		for (int k = 1; k < size; k++) {
			out[index - 1] = (byte) value;
			value++;
			value %= 2;
			index += size;
		}
		index = size;
		for (int k = 1; k < size; k++) {
			out[index] = 1;
			index += size;
		}
		// The bottom row is written last, so its right end is 1 whatever the right column wrote
		// there.
		int bottom = size * (size - 1);
		for (int k = 0; k < size; k++) {
			out[bottom + k] = 1;
		}
	}

	/**
	 * Returns the module count from estimateDataMatrixSize after filling size * size values of
	 * matrixBits, or 0 when the estimate is 0; matrixBits must hold that many bytes, as no length
	 * test is made. The given corners, scaled by 3 into sub-sample space, are refit so the whole
	 * reference square from 0 to 10 * size maps onto them.
	 */
	public final int sampleDataMatrix(byte[] byteMatrix, int width, int height, int rowStride, int[] pX, int[] pY,
			short minSize, short maxSize, byte[] matrixBits) {
		int brXIndex = 0;
		this.mImagePoints[0].x = pX[0];
		this.mImagePoints[0].y = pY[0];
		this.mImagePoints[1].x = pX[1];
		this.mImagePoints[1].y = pY[1];
		this.mImagePoints[2].x = pX[2];
		this.mImagePoints[2].y = pY[2];
		this.mImagePoints[3].x = pX[3];
		this.mImagePoints[3].y = pY[3];
		this.mDstPoints[0].x = 0;
		this.mDstPoints[0].y = 0;
		this.mDstPoints[1].x = 0;
		this.mDstPoints[1].y = 600;
		this.mDstPoints[2].x = 600;
		this.mDstPoints[2].y = 600;
		this.mDstPoints[3].x = 600;
		this.mDstPoints[3].y = 0;
		// buildHomography and solveSystem produce H with the same layout as in sampleModules:
		// reference (u, v) to image (x, y).
		buildHomography(this.mDstPoints, this.mImagePoints, this.mH);
		int matrixSize;
		if ((matrixSize = estimateDataMatrixSize(byteMatrix, rowStride, this.mH, 600, minSize, maxSize)) == 0) {
			return 0;
		}
		int moduleCount = matrixSize * matrixSize;
		// One lattice point per module, row * size + column, in sub-sample units after the second
		// fit.
		Point[] pTmp = Point.createArray(moduleCount);
		for (int idx = 0; idx < moduleCount; idx++) {
			matrixBits[idx] = 2;
		}
		int[] brX = new int[3 * width];
		int[] brY = new int[3 * height];
		for (int x = 0; x < width; x++) {
			for (int copy = 0; copy < 3; copy++) {
				brX[brXIndex++] = x;
			}
		}
		int brYIndex = 0;
		for (int y = 0; y < height; y++) {
			for (int copy = 0; copy < 3; copy++) {
				brY[brYIndex++] = y;
			}
		}
		// refinedCorners here only carries the original corners; no search runs before they are
		// multiplied by 3.
		this.refinedCorners[0].x = this.mImagePoints[0].x;
		this.refinedCorners[0].y = this.mImagePoints[0].y;
		this.refinedCorners[1].x = this.mImagePoints[1].x;
		this.refinedCorners[1].y = this.mImagePoints[1].y;
		this.refinedCorners[2].x = this.mImagePoints[2].x;
		this.refinedCorners[2].y = this.mImagePoints[2].y;
		this.refinedCorners[3].x = this.mImagePoints[3].x;
		this.refinedCorners[3].y = this.mImagePoints[3].y;
		this.mImagePoints[0].x = 3 * this.refinedCorners[0].x;
		this.mImagePoints[0].y = 3 * this.refinedCorners[0].y;
		this.mImagePoints[1].x = 3 * this.refinedCorners[1].x;
		this.mImagePoints[1].y = 3 * this.refinedCorners[1].y;
		this.mImagePoints[2].x = 3 * this.refinedCorners[2].x;
		this.mImagePoints[2].y = 3 * this.refinedCorners[2].y;
		this.mImagePoints[3].x = 3 * this.refinedCorners[3].x;
		this.mImagePoints[3].y = 3 * this.refinedCorners[3].y;
		// Unlike sampleModules, the reference corners are the square's own corners, so the lattice
		// spans the symbol edge to edge. Example: size 12 gives span 120 and module centres at 5,
		// 15, ..., 115.
		int matrixSpan = 10 * matrixSize;
		this.mDstPoints[0].x = 0;
		this.mDstPoints[0].y = 0;
		this.mDstPoints[1].x = 0;
		this.mDstPoints[1].y = matrixSpan;
		this.mDstPoints[2].x = matrixSpan;
		this.mDstPoints[2].y = this.mDstPoints[2].x;
		this.mDstPoints[3].x = matrixSpan;
		this.mDstPoints[3].y = 0;
		buildHomography(this.mDstPoints, this.mImagePoints, this.mH);
		computeLatticePrecise(this.mH, matrixSize, matrixSpan, pTmp);
		// Window 3 in sub-sample units covers one or two source pixels per axis once brX and brY
		// map it back.
		sampleDataMatrixModules(byteMatrix, rowStride, pTmp, brX, brY, matrixSize, 3, matrixBits);
		return matrixSize;
	}

	// Majority vote per module over a window of mapped sub-samples; modules that
	// are already decided (0 or 1) are left alone.
	private static void thresholdRegionMapped(byte[] bits, int rowStride, Point[] lattice, int[] mapX, int[] mapY,
			int size, int window, int colStart, int rowStart, int colEnd, int rowEnd, byte[] out) {
		// With window 3, halfX and halfY are 1 and threshold is 9 / 2 = 4, so 5 or more samples
		// equal to 0 out of 9 give 1 and 4 or fewer give 0.
		int halfX;
		int halfY = halfX = window / 2;
		int threshold = window * window / 2;
		int rowOffset = rowStart * size;
		for (int row = rowStart; row <= rowEnd; row++) {
			for (int col = colStart; col <= colEnd; col++) {
				int idx = rowOffset + col;
				// Only undecided modules, value above 1, are read, so values already set stay as
				// they are.
				if (CodecState.unsigned(out[idx]) > 1) {
					int dark = 0;
					for (int dy = -halfY; dy <= halfY; dy++) {
						// A window row beyond the y map ends the whole call, leaving every later
						// module of the region at 2.
						if (lattice[idx].y + dy >= mapY.length) {
							return;
						}
						// Lattice coordinates are sub-sample units; mapY and mapX turn them into a
						// pixel row and column before the byte is read.
						int base = mapY[lattice[idx].y + dy] * rowStride;
						for (int dx = -halfX; dx <= halfX; dx++) {
							if (bits[base + mapX[lattice[idx].x + dx]] == 0) {
								dark++;
							}
						}
					}
					if (dark > threshold) {
						out[idx] = 1;
					} else {
						out[idx] = 0;
					}
				}
			}
			rowOffset += size;
		}
	}

	// Scores the strips between consecutive points of two edges with alternating colours.
	private void scoreAlternatingEdge(byte[] bits, int rowStride, Point[] near, Point[] far, int count,
			int startColor, int[] total, int[] mismatches) {
		// Quad k spans near[k], near[k + 1], far[k + 1], far[k], so count points give count - 1
		// quads. The expected value starts at colors[startColor], 0 or 255, and flips after each
		// quad.
		int[] colors = new int[2];
		int colorIndex = startColor;
		int last = count - 1;
		colors[0] = 0;
		colors[1] = 255;
		for (int k = 0; k < last; k++) {
			scoreEdges(bits, rowStride, near[k], near[k + 1], far[k + 1], far[k], colors[colorIndex], total,
					mismatches);
			colorIndex++;
			colorIndex %= 2;
		}
	}

	/**
	 * corner is the image of reference (0, span) and inner the image of (step, span - 1 - step),
	 * one module in from that corner on both axes and one unit short in v. Example: span 600 and
	 * 12 modules give step 50 and inner at (50, 549).
	 */
	private void computeCornerPoints(Fraction[] H, int span, int moduleCount, Point corner, Point inner) {
		Fraction step = Fraction.divide(new Fraction(span), new Fraction(moduleCount));
		this.cornerStepTerms[0] = Fraction.multiply(step, H[6]);
		this.cornerStepTerms[1] = Fraction.multiply(step, H[0]);
		this.cornerStepTerms[2] = Fraction.multiply(step, H[3]);
		this.cornerEdgeTerms[0] = Fraction.multiply(new Fraction(span), H[7]);
		this.cornerEdgeTerms[1] = Fraction.multiply(new Fraction(span), H[1]);
		this.cornerEdgeTerms[2] = Fraction.multiply(new Fraction(span), H[4]);
		this.cornerEdgeTerms[3] = Fraction.multiply(Fraction.subtract(new Fraction(span - 1), step), H[7]);
		this.cornerEdgeTerms[4] = Fraction.multiply(Fraction.subtract(new Fraction(span - 1), step), H[1]);
		this.cornerEdgeTerms[5] = Fraction.multiply(Fraction.subtract(new Fraction(span - 1), step), H[4]);
		// w is the reciprocal of the projective denominator at (0, span), span H7 + 1.
		Fraction w = Fraction.divide(this.one, Fraction.add(this.cornerEdgeTerms[0], this.one));
		corner.x = Fraction.toInt(Fraction.multiply(Fraction.add(this.cornerEdgeTerms[1], H[2]), w));
		corner.y = Fraction.toInt(Fraction.multiply(Fraction.add(this.cornerEdgeTerms[2], H[5]), w));
		Fraction wInner = Fraction.divide(this.one,
				Fraction.add(Fraction.add(this.cornerStepTerms[0], this.cornerEdgeTerms[3]), this.one));
		inner.x = Fraction.toInt(Fraction.multiply(
				Fraction.add(Fraction.add(this.cornerStepTerms[1], this.cornerEdgeTerms[4]), H[2]), wInner));
		inner.y = Fraction.toInt(Fraction.multiply(
				Fraction.add(Fraction.add(this.cornerStepTerms[2], this.cornerEdgeTerms[5]), H[5]), wInner));
	}

	/**
	 * For k = 0..moduleCount, outer[k] is the image of (span, k * step) and inner[k] of (span - 1
	 * - step, k * step): module boundaries along the u = span edge and one module inside it. The
	 * callers' arrays must hold moduleCount + 1 points.
	 */
	private void computeColumnEdges(Fraction[] H, int span, int moduleCount, Point[] inner, Point[] outer) {
		Fraction step = Fraction.divide(new Fraction(span), new Fraction(moduleCount));
		this.columnEdgeTerms[0] = Fraction.multiply(Fraction.subtract(new Fraction(span - 1), step), H[6]);
		this.columnEdgeTerms[1] = Fraction.multiply(Fraction.subtract(new Fraction(span - 1), step), H[0]);
		this.columnEdgeTerms[2] = Fraction.multiply(Fraction.subtract(new Fraction(span - 1), step), H[3]);
		this.columnEdgeTerms[3] = Fraction.multiply(new Fraction(span), H[6]);
		this.columnEdgeTerms[4] = Fraction.multiply(new Fraction(span), H[0]);
		this.columnEdgeTerms[5] = Fraction.multiply(new Fraction(span), H[3]);
		this.columnStepTerms[0] = Fraction.multiply(step, H[7]);
		this.columnStepTerms[1] = Fraction.multiply(step, H[1]);
		this.columnStepTerms[2] = Fraction.multiply(step, H[4]);
		Fraction vw = Fraction.zero();
		Fraction vx = Fraction.zero();
		Fraction vy = Fraction.zero();
		int count = moduleCount + 1;
		// Both points of step k share v = k * step, so one set of accumulated v terms serves the
		// inner and outer column; the terms grow by step times H7, H1, H4 after each pair.
		for (int k = 0; k < count; k++) {
			Fraction w = Fraction.divide(this.one,
					Fraction.add(Fraction.add(this.columnEdgeTerms[0], vw), this.one));
			inner[k].x = Fraction.toInt(Fraction.multiply(
					Fraction.add(Fraction.add(this.columnEdgeTerms[1], vx), H[2]), w));
			inner[k].y = Fraction.toInt(Fraction.multiply(
					Fraction.add(Fraction.add(this.columnEdgeTerms[2], vy), H[5]), w));
			Fraction wOuter = Fraction.divide(this.one,
					Fraction.add(Fraction.add(this.columnEdgeTerms[3], vw), this.one));
			outer[k].x = Fraction.toInt(Fraction.multiply(
					Fraction.add(Fraction.add(this.columnEdgeTerms[4], vx), H[2]), wOuter));
			outer[k].y = Fraction.toInt(Fraction.multiply(
					Fraction.add(Fraction.add(this.columnEdgeTerms[5], vy), H[5]), wOuter));
			Fraction.addTo(vw, this.columnStepTerms[0]);
			Fraction.addTo(vx, this.columnStepTerms[1]);
			Fraction.addTo(vy, this.columnStepTerms[2]);
		}
	}

	/**
	 * For k = 0..moduleCount, outer[k] is the image of (k * step, 0) and inner[k] of (k * step,
	 * step): module boundaries along the v = 0 edge and one module in. rowStepTermsX advances u
	 * each step, while rowStepTermsY is the fixed one-module v offset.
	 */
	private void computeRowEdges(Fraction[] H, int span, int moduleCount, Point[] outer, Point[] inner) {
		Fraction step = Fraction.divide(new Fraction(span), new Fraction(moduleCount));
		this.rowStepTermsX[0] = Fraction.multiply(step, H[6]);
		this.rowStepTermsX[1] = Fraction.multiply(step, H[0]);
		this.rowStepTermsX[2] = Fraction.multiply(step, H[3]);
		this.rowStepTermsY[0] = Fraction.multiply(step, H[7]);
		this.rowStepTermsY[1] = Fraction.multiply(step, H[1]);
		this.rowStepTermsY[2] = Fraction.multiply(step, H[4]);
		Fraction uw = Fraction.zero();
		Fraction ux = Fraction.zero();
		Fraction uy = Fraction.zero();
		int count = moduleCount + 1;
		for (int k = 0; k < count; k++) {
			Fraction w = Fraction.divide(this.one, Fraction.add(uw, this.one));
			outer[k].x = Fraction.toInt(Fraction.multiply(Fraction.add(ux, H[2]), w));
			outer[k].y = Fraction.toInt(Fraction.multiply(Fraction.add(uy, H[5]), w));
			Fraction wInner = Fraction.divide(this.one,
					Fraction.add(Fraction.add(uw, this.rowStepTermsY[0]), this.one));
			inner[k].x = Fraction.toInt(Fraction.multiply(
					Fraction.add(Fraction.add(ux, this.rowStepTermsY[1]), H[2]), wInner));
			inner[k].y = Fraction.toInt(Fraction.multiply(
					Fraction.add(Fraction.add(uy, this.rowStepTermsY[2]), H[5]), wInner));
			Fraction.addTo(uw, this.rowStepTermsX[0]);
			Fraction.addTo(ux, this.rowStepTermsX[1]);
			Fraction.addTo(uy, this.rowStepTermsX[2]);
		}
	}

	// Classifies the data regions and redraws the fixed finder, separator and timing patterns.
	private void classifyQrModules(byte[] bits, int rowStride, Point[] lattice, int size, int window, byte[] out) {
		// Region 0 is rows 0..5 between the top finders, region 1 is columns 0..5 between the left
		// finders, and region 2 is everything from row 6 and column 6 on. Example: size 21 gives
		// region 0 columns 8..12 and region 1 rows 7..14.
		this.regionRowStart[0] = 0;
		this.regionRowEnd[0] = 5;
		this.regionColStart[0] = 8;
		this.regionColEnd[0] = size - 9;
		this.regionRowStart[1] = 7;
		this.regionRowEnd[1] = size - 7;
		this.regionColStart[1] = 0;
		this.regionColEnd[1] = 5;
		this.regionRowStart[2] = 6;
		this.regionRowEnd[2] = size - 1;
		this.regionColStart[2] = 6;
		this.regionColEnd[2] = size - 1;
		for (int k = 0; k < 3; k++) {
			thresholdRegion(bits, rowStride, lattice, size, window, this.regionColStart[k], this.regionRowStart[k],
					this.regionColEnd[k], this.regionRowEnd[k], out);
		}
		// The draws set finder, separator and timing modules unconditionally, including some the
		// regions classified, so they must run after thresholding.
		drawFinderPatterns(out, size);
		drawSeparators(out, size);
		drawTimingPatterns(out, size);
	}

	private static void thresholdRegion(byte[] bits, int rowStride, Point[] lattice, int size, int window,
			int colStart, int rowStart, int colEnd, int rowEnd, byte[] out) {
		// threshold is window * halfX, 3 for window 3, so 4 or more samples equal to 0 out of 9
		// give 1. Lattice points are image pixels here.
		int halfX;
		int halfY = halfX = window >> 1;
		int threshold = window * halfX;
		int rowOffset = rowStart * size;
		for (int row = rowStart; row <= rowEnd; row++) {
			for (int col = colStart; col <= colEnd; col++) {
				if (CodecState.unsigned(out[rowOffset + col]) > 1) {
					int dark = 0;
					// p starts at the window's top-left pixel; each window row reads window pixels
					// and then moves one stride down.
					int p = (lattice[rowOffset + col].y - halfY) * rowStride + lattice[rowOffset + col].x - halfX;
					for (int dy = -halfY; dy <= halfY; dy++) {
						int dx = -halfX;
						// Reads stop at bits.length, so a window at the end of the buffer counts
						// fewer pixels.
						for (int q = p; dx <= halfX && q < bits.length; q++, dx++) {
							if (bits[q] == 0) {
								dark++;
							}
						}
						p += rowStride;
					}
					if (dark > threshold) {
						out[rowOffset + col] = 1;
					} else {
						out[rowOffset + col] = 0;
					}
				}
			}
			rowOffset += size;
		}
	}

	// Like thresholdRegionMapped, but returns 0 when a sample falls outside the maps or the image.
	private static int thresholdRegionMappedChecked(byte[] bits, int rowStride, Point[] lattice, int[] mapX,
			int[] mapY, int mapYLimit, int size, int window, int colStart, int rowStart, int colEnd, int rowEnd,
			byte[] out) {
		// Threshold 3 for window 3, so 4 samples equal to 0 out of 9 give 1. Returns 1 after all
		// modules, or 0 as soon as a window row passes mapYLimit or a mapped index falls outside
		// bits, leaving the rest of the region at 2.
		int halfX;
		int halfY = halfX = window >> 1;
		int threshold = window * halfX;
		int rowOffset = rowStart * size;
		for (int row = rowStart; row <= rowEnd; row++) {
			for (int col = colStart; col <= colEnd; col++) {
				int idx = rowOffset + col;
				if (CodecState.unsigned(out[idx]) > 1) {
					int dark = 0;
					for (int dy = -halfY; dy <= halfY; dy++) {
						if (lattice[idx].y + dy >= mapYLimit) {
							return 0;
						}
						int base = mapY[lattice[idx].y + dy] * rowStride;
						int sx;
						// A column outside mapX ends that window row early instead of failing the
						// call, so such a module is judged on fewer samples against the same
						// threshold.
						for (int dx = -halfX; dx <= halfX && ((sx = lattice[idx].x + dx) >= 0 && sx < mapX.length); dx++) {
							int p;
							if ((p = base + mapX[lattice[idx].x + dx]) < 0 || p >= bits.length) {
								return 0;
							}
							if (bits[p] == 0) {
								dark++;
							}
						}
					}
					if (dark > threshold) {
						out[idx] = 1;
					} else {
						out[idx] = 0;
					}
				}
			}
			rowOffset += size;
		}
		return 1;
	}

	// Three 7x7 finder patterns in the top-left, top-right and bottom-left corners.
	private static void drawFinderPatterns(byte[] out, int size) {
		// The first loop sets the outer ring of the top-left pattern: rows 0 and 6 and columns 0
		// and 6 of the 7 x 7 block.
		int rowOffset = 0;
		int row6 = 6 * size;
		for (int k = 0; k < 7; k++) {
			out[rowOffset] = 1;
			out[rowOffset + 6] = 1;
			out[k] = 1;
			out[row6 + k] = 1;
			rowOffset += size;
		}
		// The second loop clears the next ring: rows 1 and 5 and columns 1 and 5, positions 1..5.
		int p = size + 1;
		int row5 = 5 * size;
		for (int k = 1; k < 6; k++) {
			out[p] = 0;
			out[p + 4] = 0;
			out[size + k] = 0;
			out[row5 + k] = 0;
			p += size;
		}
		// The 3 x 3 centre, rows and columns 2..4, is set to 1.
		int centerRow = 2 * size;
		for (int y = 2; y < 5; y++) {
			for (int x = 2; x < 5; x++) {
				out[centerRow + x] = 1;
			}
			centerRow += size;
		}
		// The finished block is copied to columns size - 7..size - 1 of rows 0..6 and to rows size
		// - 7..size - 1 of columns 0..6, so the top-left must be complete first.
		int src = 0;
		int lastRows = (size - 7) * size;
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 7; x++) {
				out[src + size - 7 + x] = out[src + x];
				out[lastRows + src + x] = out[src + x];
			}
			src += size;
		}
	}

	private static void drawSeparators(byte[] out, int size) {
		// Clears an 8-module strip beside each pattern: column 7 and row 7 for the top-left,
		// column size - 8 and row 7 for the top-right, row size - 8 and column 7 for the
		// bottom-left.
		int rowOffset = 0;
		int row7 = 7 * size;
		int rowLast8 = (size - 8) * size;
		for (int k = 0; k < 8; k++) {
			out[rowOffset + 7] = 0;
			out[row7 + k] = 0;
			out[rowOffset + size - 8] = 0;
			out[row7 + size - 8 + k] = 0;
			out[rowLast8 + k] = 0;
			out[rowLast8 + rowOffset + 7] = 0;
			rowOffset += size;
		}
	}

	private static void drawTimingPatterns(byte[] out, int size) {
		// Row 6 and column 6 alternate 1, 0, ... from module 8 to size - 9. Example: size 21
		// writes modules 8..12 as 1, 0, 1, 0, 1.
		int value = 1;
		int row6 = 6 * size;
		int p = 8 * size;
		for (int k = 8; k < size - 8; k++) {
			out[row6 + k] = (byte) value;
			out[p + 6] = (byte) value;
			value++;
			value %= 2;
			p += size;
		}
	}

	// Refines the three finder corners and the bottom-right alignment pattern.
	private void refineCorners(byte[] bits, int width, int height, int rowStride, Fraction[] H, int span, int size,
			Point[] corners) {
		// The corner order matches sampleModules' reference points: 2 is the alignment centre
		// searched at module (size - 7, size - 7); 0, 3 and 1 are finder centres searched at
		// origins (2, 2), (size - 5, 2) and (2, size - 5), which the point builders move back by 2
		// modules to each pattern's first module.
		int[] found = new int[2];
		int alignX;
		int alignY = alignX = size - 7;
		searchAlignment(bits, rowStride, H, span, size, alignX, alignY, found);
		corners[2].x = found[0];
		corners[2].y = found[1];
		searchFinder(bits, width, height, rowStride, H, span, size, 2, 2, found);
		corners[0].x = found[0];
		corners[0].y = found[1];
		searchFinder(bits, width, height, rowStride, H, span, size, size - 5, 2, found);
		corners[3].x = found[0];
		corners[3].y = found[1];
		searchFinder(bits, width, height, rowStride, H, span, size, 2, size - 5, found);
		corners[1].x = found[0];
		corners[1].y = found[1];
	}

	// Shifts the projected finder pattern around its expected place and keeps the best scoring offset.
	private void searchFinder(byte[] bits, int width, int height, int rowStride, Fraction[] H, int span, int size,
			int originX, int originY, int[] result) {
		// n counts filled scores and tested counts offsets tried; the two stay equal.
		int n = 0;
		int tested = 0;
		computeFinderPoints(H, span, size, originX, originY, this.finderBase);
		// Points 8 and 11 are opposite corners of the 3-module centre square, so for an
		// axis-aligned symbol two thirds of their distance is about two modules and the search
		// spans about one module each way. Example: 6-pixel modules give 18, range 12, window 13
		// and offsets -6..6.
		int rangeX = 2 * CodecState.abs(this.finderBase[11].x - this.finderBase[8].x) / 3;
		int rangeY = 2 * CodecState.abs(this.finderBase[11].y - this.finderBase[8].y) / 3;
		int stepsX = CodecState.min(35, rangeX);
		int stepsY = CodecState.min(35, rangeY);
		// Ranges below 2 are widened to 3 steps, giving offsets -1..1; steps never exceed 35.
		if (stepsX < 2) {
			stepsX = 3;
		}
		if (stepsY < 2) {
			stepsY = 3;
		}
		// Windows are made odd so the offsets are symmetric about zero.
		int windowX = 2 * (stepsX / 2) + 1;
		int windowY = 2 * (stepsY / 2) + 1;
		// scores has (windowX + 1)(windowY + 1) slots, more than the windowX * windowY offsets
		// tried; only the first tested entries are read.
		int[] scores = new int[(windowX + 1) * (windowY + 1)];
		int halfX = windowX >> 1;
		int halfY;
		// Offsets are tried dy outer and dx inner, so score index n = (dy + halfY) * windowX + (dx
		// + halfX).
		for (int dy = -(halfY = windowY >> 1); dy <= halfY; dy++) {
			for (int k = 0; k < 20; k++) {
				this.finderShifted[k].y = this.finderBase[k].y + dy;
			}
			for (int dx = -halfX; dx <= halfX; dx++) {
				for (int k = 0; k < 20; k++) {
					this.finderShifted[k].x = this.finderBase[k].x + dx;
				}
				// An offset that puts any of the 20 edge points outside the image scores 20000; as
				// the best search uses strict < against a start of 20000, such offsets never win,
				// and if every offset is outside, best stays 0.
				if (allInside(width, height, this.finderShifted, 20)) {
					scores[n++] = scoreSample(bits, rowStride, this.finderShifted);
				} else {
					scores[n++] = 20000;
				}
				tested++;
			}
		}
		int best = 0;
		int bestScore = 20000;
		for (int k = 0; k < tested; k++) {
			if (scores[k] < bestScore) {
				bestScore = scores[k];
				best = k;
			}
		}
		// The best index is decoded back to an offset and added to the projected centre, point 20.
		// Example: halfX 6, window 13, best 20 give dx = 20 % 13 - 6 = 1 and dy = 20 / 13 - 6 =
		// -5.
		result[0] = this.finderBase[20].x + best % (2 * halfX + 1) - halfX;
		result[1] = this.finderBase[20].y + best / (2 * halfX + 1) - halfY;
	}

	// Projects the 20 finder edge points and the finder centre (index 20).
	private void computeFinderPoints(Fraction[] H, int span, int size, int originX, int originY, Point[] points) {
		// step is one module and halfStep half a module. The pattern's first module is at (originX
		// - 2, originY - 2), and the base terms hold that origin's full projection, so the tables
		// only add offsets from it.
		Fraction halfStep;
		Fraction step = Fraction.add(halfStep = Fraction.divide(new Fraction(span), new Fraction(size + size)),
				halfStep);
		int offsetX = originX - 2;
		int offsetY = originY - 2;
		Fraction originU = Fraction.multiply(step, new Fraction(offsetX));
		Fraction originV = Fraction.multiply(step, new Fraction(offsetY));
		Fraction wBase = Fraction.add(
				Fraction.add(Fraction.multiply(originU, H[6]), Fraction.multiply(originV, H[7])), this.one);
		Fraction vx = Fraction.multiply(originV, H[1]);
		Fraction xBase = Fraction.add(Fraction.add(Fraction.multiply(originU, H[0]), vx), H[2]);
		Fraction vy = Fraction.multiply(originV, H[4]);
		Fraction yBase = Fraction.add(Fraction.add(Fraction.multiply(originU, H[3]), vy), H[5]);
		this.finderXTerms[0] = Fraction.zero();
		this.finderXTerms[1] = Fraction.zero();
		this.finderXTerms[2] = Fraction.zero();
		// As in projectFinderPoints, the six triples cover 0, 1, 2, 5, 6 and 7 modules from the
		// origin.
		this.finderXTerms[3] = Fraction.multiply(step, H[6]);
		this.finderXTerms[4] = Fraction.multiply(step, H[0]);
		this.finderXTerms[5] = Fraction.multiply(step, H[3]);
		this.finderXTerms[6] = Fraction.add(this.finderXTerms[3], this.finderXTerms[3]);
		this.finderXTerms[7] = Fraction.add(this.finderXTerms[4], this.finderXTerms[4]);
		this.finderXTerms[8] = Fraction.add(this.finderXTerms[5], this.finderXTerms[5]);
		this.finderXTerms[9] = Fraction.add(Fraction.add(this.finderXTerms[6], this.finderXTerms[6]),
				this.finderXTerms[3]);
		this.finderXTerms[10] = Fraction.add(Fraction.add(this.finderXTerms[7], this.finderXTerms[7]),
				this.finderXTerms[4]);
		this.finderXTerms[11] = Fraction.add(Fraction.add(this.finderXTerms[8], this.finderXTerms[8]),
				this.finderXTerms[5]);
		this.finderXTerms[12] = Fraction.add(this.finderXTerms[9], this.finderXTerms[3]);
		this.finderXTerms[13] = Fraction.add(this.finderXTerms[10], this.finderXTerms[4]);
		this.finderXTerms[14] = Fraction.add(this.finderXTerms[11], this.finderXTerms[5]);
		this.finderXTerms[15] = Fraction.add(this.finderXTerms[12], this.finderXTerms[3]);
		this.finderXTerms[16] = Fraction.add(this.finderXTerms[13], this.finderXTerms[4]);
		this.finderXTerms[17] = Fraction.add(this.finderXTerms[14], this.finderXTerms[5]);
		this.finderYTerms[0] = Fraction.zero();
		this.finderYTerms[1] = Fraction.zero();
		this.finderYTerms[2] = Fraction.zero();
		this.finderYTerms[3] = Fraction.multiply(step, H[7]);
		this.finderYTerms[4] = Fraction.multiply(step, H[1]);
		this.finderYTerms[5] = Fraction.multiply(step, H[4]);
		this.finderYTerms[6] = Fraction.add(this.finderYTerms[3], this.finderYTerms[3]);
		this.finderYTerms[7] = Fraction.add(this.finderYTerms[4], this.finderYTerms[4]);
		this.finderYTerms[8] = Fraction.add(this.finderYTerms[5], this.finderYTerms[5]);
		this.finderYTerms[9] = Fraction.add(Fraction.add(this.finderYTerms[6], this.finderYTerms[6]),
				this.finderYTerms[3]);
		this.finderYTerms[10] = Fraction.add(Fraction.add(this.finderYTerms[7], this.finderYTerms[7]),
				this.finderYTerms[4]);
		this.finderYTerms[11] = Fraction.add(Fraction.add(this.finderYTerms[8], this.finderYTerms[8]),
				this.finderYTerms[5]);
		this.finderYTerms[12] = Fraction.add(this.finderYTerms[9], this.finderYTerms[3]);
		this.finderYTerms[13] = Fraction.add(this.finderYTerms[10], this.finderYTerms[4]);
		this.finderYTerms[14] = Fraction.add(this.finderYTerms[11], this.finderYTerms[5]);
		this.finderYTerms[15] = Fraction.add(this.finderYTerms[12], this.finderYTerms[3]);
		this.finderYTerms[16] = Fraction.add(this.finderYTerms[13], this.finderYTerms[4]);
		this.finderYTerms[17] = Fraction.add(this.finderYTerms[14], this.finderYTerms[5]);
		// Each point adds its u triple, its v triple and the origin base before dividing, so the
		// whole pattern moves with the origin.
		for (int index = 0; index < 20; index++) {
			int b4 = this.mAlignBrX[index];
			int b2 = this.mAlignBrY[index];
			Fraction w = Fraction.divide(this.one,
					Fraction.add(Fraction.add(this.finderXTerms[b4], this.finderYTerms[b2]), wBase));
			b4++;
			b2++;
			points[index].x = Fraction.toInt(Fraction.multiply(
					Fraction.add(Fraction.add(this.finderXTerms[b4], this.finderYTerms[b2]), xBase), w));
			b4++;
			b2++;
			points[index].y = Fraction.toInt(Fraction.multiply(
					Fraction.add(Fraction.add(this.finderXTerms[b4], this.finderYTerms[b2]), yBase), w));
		}
		// Point 20 is the centre: triples 2 and 1 together give 3 modules, plus half a module, so
		// 3.5 modules from the origin on both axes.
		Fraction halfW = Fraction.multiply(halfStep, H[6]);
		Fraction w = Fraction.divide(this.one, Fraction.add(Fraction.add(
				Fraction.add(Fraction.add(this.finderXTerms[6], this.finderXTerms[3]), halfW),
				Fraction.add(Fraction.add(this.finderYTerms[6], this.finderYTerms[3]),
						Fraction.multiply(halfStep, H[7]))), wBase));
		Fraction centerVx = Fraction.add(Fraction.add(this.finderYTerms[7], this.finderYTerms[4]),
				Fraction.multiply(halfStep, H[1]));
		points[20].x = Fraction.toInt(Fraction.multiply(Fraction.add(Fraction.add(
				Fraction.add(Fraction.add(this.finderXTerms[7], this.finderXTerms[4]),
						Fraction.multiply(halfStep, H[0])), centerVx), xBase), w));
		points[20].y = Fraction.toInt(Fraction.multiply(Fraction.add(Fraction.add(
				Fraction.add(Fraction.add(this.finderXTerms[8], this.finderXTerms[5]),
						Fraction.multiply(halfStep, H[3])),
				Fraction.add(Fraction.add(this.finderYTerms[8], this.finderYTerms[5]),
						Fraction.multiply(halfStep, H[4]))), yBase), w));
	}

	private static boolean allInside(int width, int height, Point[] points, int count) {
		// Only the first count points are tested, so with count 20 the centre at index 20 is not
		// checked.
		int maxX = width - 1;
		int maxY = height - 1;
		for (int k = 0; k < count; k++) {
			if (points[k].x < 0) {
				return false;
			}
			if (points[k].x > maxX) {
				return false;
			}
			if (points[k].y < 0) {
				return false;
			}
			if (points[k].y > maxY) {
				return false;
			}
		}
		return true;
	}

	// Projects the 20 alignment pattern points and the alignment centre (index 20).
	private void computeAlignmentPoints(Fraction[] H, int span, int size, int originX, int originY, Point[] cA)
	{
		// Built like computeFinderPoints, but each triple here adds exactly one module, so offsets
		// 0..15 cover 0..5 modules: a 5-module pattern with a 1-module centre square at points 8
		// to 11, scored by the same nine bands in scoreSample.
		int offsetX = originX - 2;
		int offsetY = originY - 2;
		Fraction halfStep;
		Fraction step = Fraction.add(halfStep = Fraction.divide(new Fraction(span), new Fraction(size + size)),
				halfStep);
		Fraction originU = Fraction.multiply(step, new Fraction(offsetX));
		Fraction originV = Fraction.multiply(step, new Fraction(offsetY));
		Fraction wBase = Fraction.add(
				Fraction.add(Fraction.multiply(originU, H[6]), Fraction.multiply(originV, H[7])), this.one);
		Fraction vx = Fraction.multiply(originV, H[1]);
		Fraction xBase = Fraction.add(Fraction.add(Fraction.multiply(originU, H[0]), vx), H[2]);
		Fraction yBase = Fraction.add(
				Fraction.add(Fraction.multiply(originU, H[3]), Fraction.multiply(originV, H[4])), H[5]);
		this.alignXTerms[0] = Fraction.zero();
		this.alignXTerms[1] = Fraction.zero();
		this.alignXTerms[2] = Fraction.zero();
		this.alignXTerms[3] = Fraction.multiply(step, H[6]);
		this.alignXTerms[4] = Fraction.multiply(step, H[0]);
		this.alignXTerms[5] = Fraction.multiply(step, H[3]);
		this.alignXTerms[6] = Fraction.add(this.alignXTerms[3], this.alignXTerms[3]);
		this.alignXTerms[7] = Fraction.add(this.alignXTerms[4], this.alignXTerms[4]);
		this.alignXTerms[8] = Fraction.add(this.alignXTerms[5], this.alignXTerms[5]);
		this.alignXTerms[9] = Fraction.add(this.alignXTerms[6], this.alignXTerms[3]);
		this.alignXTerms[10] = Fraction.add(this.alignXTerms[7], this.alignXTerms[4]);
		this.alignXTerms[11] = Fraction.add(this.alignXTerms[8], this.alignXTerms[5]);
		this.alignXTerms[12] = Fraction.add(this.alignXTerms[9], this.alignXTerms[3]);
		this.alignXTerms[13] = Fraction.add(this.alignXTerms[10], this.alignXTerms[4]);
		this.alignXTerms[14] = Fraction.add(this.alignXTerms[11], this.alignXTerms[5]);
		this.alignXTerms[15] = Fraction.add(this.alignXTerms[12], this.alignXTerms[3]);
		this.alignXTerms[16] = Fraction.add(this.alignXTerms[13], this.alignXTerms[4]);
		this.alignXTerms[17] = Fraction.add(this.alignXTerms[14], this.alignXTerms[5]);
		this.alignYTerms[0] = Fraction.zero();
		this.alignYTerms[1] = Fraction.zero();
		this.alignYTerms[2] = Fraction.zero();
		this.alignYTerms[3] = Fraction.multiply(step, H[7]);
		this.alignYTerms[4] = Fraction.multiply(step, H[1]);
		this.alignYTerms[5] = Fraction.multiply(step, H[4]);
		this.alignYTerms[6] = Fraction.add(this.alignYTerms[3], this.alignYTerms[3]);
		this.alignYTerms[7] = Fraction.add(this.alignYTerms[4], this.alignYTerms[4]);
		this.alignYTerms[8] = Fraction.add(this.alignYTerms[5], this.alignYTerms[5]);
		this.alignYTerms[9] = Fraction.add(this.alignYTerms[6], this.alignYTerms[3]);
		this.alignYTerms[10] = Fraction.add(this.alignYTerms[7], this.alignYTerms[4]);
		this.alignYTerms[11] = Fraction.add(this.alignYTerms[8], this.alignYTerms[5]);
		this.alignYTerms[12] = Fraction.add(this.alignYTerms[9], this.alignYTerms[3]);
		this.alignYTerms[13] = Fraction.add(this.alignYTerms[10], this.alignYTerms[4]);
		this.alignYTerms[14] = Fraction.add(this.alignYTerms[11], this.alignYTerms[5]);
		this.alignYTerms[15] = Fraction.add(this.alignYTerms[12], this.alignYTerms[3]);
		this.alignYTerms[16] = Fraction.add(this.alignYTerms[13], this.alignYTerms[4]);
		this.alignYTerms[17] = Fraction.add(this.alignYTerms[14], this.alignYTerms[5]);
		for (int index = 0; index < 20; index++) {
			int b4 = this.mAlignBrX[index];
			int b2 = this.mAlignBrY[index];
			Fraction w = Fraction.divide(this.one,
					Fraction.add(Fraction.add(this.alignXTerms[b4], this.alignYTerms[b2]), wBase));
			b4++;
			b2++;
			cA[index].x = Fraction.toInt(Fraction.multiply(
					Fraction.add(Fraction.add(this.alignXTerms[b4], this.alignYTerms[b2]), xBase), w));
			b4++;
			b2++;
			cA[index].y = Fraction.toInt(Fraction.multiply(
					Fraction.add(Fraction.add(this.alignXTerms[b4], this.alignYTerms[b2]), yBase), w));
		}
		// Point 20, the centre, lies at triple 2 plus half a module, 2.5 modules from the origin
		// on both axes.
		Fraction halfW = Fraction.multiply(halfStep, H[6]);
		Fraction centerUw = Fraction.add(this.alignXTerms[6], halfW);
		Fraction halfVw = Fraction.multiply(halfStep, H[7]);
		Fraction w = Fraction.divide(this.one,
				Fraction.add(Fraction.add(centerUw, Fraction.add(this.alignYTerms[6], halfVw)), wBase));
		Fraction halfX = Fraction.multiply(halfStep, H[0]);
		Fraction centerUx = Fraction.add(this.alignXTerms[7], halfX);
		Fraction halfVx = Fraction.multiply(halfStep, H[1]);
		cA[20].x = Fraction.toInt(Fraction.multiply(
				Fraction.add(Fraction.add(centerUx, Fraction.add(this.alignYTerms[7], halfVx)), xBase), w));
		Fraction halfVy = Fraction.multiply(halfStep, H[4]);
		Fraction centerVy = Fraction.add(this.alignYTerms[8], halfVy);
		Fraction halfY = Fraction.multiply(halfStep, H[3]);
		cA[20].y = Fraction.toInt(Fraction.multiply(
				Fraction.add(Fraction.add(Fraction.add(this.alignXTerms[8], halfY), centerVy), yBase), w));
	}

	private void classifyQrModulesScaled(byte[] bits, int rowStride, Point[] lattice, int[] mapX, int[] mapY,
			int mapYLimit, int size, int window, byte[] out) {
		// Same three regions as classifyQrModules, read through the sub-sample maps with bounds
		// tests; the fixed patterns are drawn afterwards for the same reason.
		this.scaledRowStart[0] = 0;
		this.scaledRowEnd[0] = 5;
		this.scaledColStart[0] = 8;
		this.scaledColEnd[0] = size - 9;
		this.scaledRowStart[1] = 7;
		this.scaledRowEnd[1] = size - 7;
		this.scaledColStart[1] = 0;
		this.scaledColEnd[1] = 5;
		this.scaledRowStart[2] = 6;
		this.scaledRowEnd[2] = size - 1;
		this.scaledColStart[2] = 6;
		this.scaledColEnd[2] = size - 1;
		for (int k = 0; k < 3; k++) {
			thresholdRegionMappedChecked(bits, rowStride, lattice, mapX, mapY, mapYLimit, size, window,
					this.scaledColStart[k], this.scaledRowStart[k], this.scaledColEnd[k], this.scaledRowEnd[k], out);
		}
		drawFinderPatterns(out, size);
		drawSeparators(out, size);
		drawTimingPatterns(out, size);
	}

	// Tries every even size in the range and returns the one whose border fits best.
	private int estimateDataMatrixSize(byte[] bits, int rowStride, Fraction[] H, int span, short start, short end) {
		// total is reset to 0 for each size; a size with no sampled rows gets total 1 so the score
		// division is defined.
		Point corner = new Point();
		Point inner = new Point();
		int[] total;
		(total = new int[1])[0] = 1;
		int[] mismatches;
		(mismatches = new int[1])[0] = 0;
		int maxCount;
		// Edge arrays need moduleCount + 1 points and are sized for the largest candidate, 8 + 2 *
		// end, plus one.
		Point[] rowEdgeOuter = Point.createArray(maxCount = 8 + end * 2 + 1);
		Point[] rowEdgeInner = Point.createArray(maxCount);
		Point[] columnEdgeInner = Point.createArray(maxCount);
		Point[] columnEdgeOuter = Point.createArray(maxCount);
		int sizeCount;
		int[] scores = new int[sizeCount = end - start + 1];
		for (int k = 0; k < sizeCount; k++) {
			// Candidates are even, 8 + 2 (start + k). Example: start 1 and end 3 test 10, 12 and
			// 14 modules.
			int moduleCount = 8 + (start + k) * 2;
			computeCornerPoints(H, span, moduleCount, corner, inner);
			computeRowEdges(H, span, moduleCount, rowEdgeOuter, rowEdgeInner);
			computeColumnEdges(H, span, moduleCount, columnEdgeInner, columnEdgeOuter);
			total[0] = 0;
			mismatches[0] = 0;
			// Two solid strips expected at 0, each one module wide and sharing the inner point:
			// along u = 0 from (0, 0) to (0, span), and along v = span from (0, span) to (span,
			// span).
			scoreEdgesUnchecked(bits, rowStride, rowEdgeOuter[0], rowEdgeOuter[1], inner, corner, 0, total,
					mismatches);
			scoreEdgesUnchecked(bits, rowStride, columnEdgeOuter[moduleCount], columnEdgeOuter[moduleCount - 1],
					inner, corner, 0, total, mismatches);
			// Then the alternating cells: along v = 0 starting at 0, and along u = span starting
			// at 255. sampleDataMatrixModules writes the same border into the result.
			scoreAlternatingEdge(bits, rowStride, rowEdgeOuter, rowEdgeInner, moduleCount + 1, 0, total, mismatches);
			scoreAlternatingEdge(bits, rowStride, columnEdgeInner, columnEdgeOuter, moduleCount + 1, 1, total,
					mismatches);
			if (total[0] == 0) {
				total[0] = 1;
			}
			scores[k] = mismatches[0] * 1000 / total[0];
		}
		// indexOfLowest keeps the first lowest score, so ties favour the smaller size.
		return 8 + (indexOfLowest(scores, sizeCount) + start) * 2;
	}

	/**
	 * Picks top, bottom and sides exactly as scoreEdges, but its split case goes to
	 * scoreSplitQuadUnchecked, whose pixel loop has no test against bits.length, so the quad must
	 * lie within the image.
	 */
	private void scoreEdgesUnchecked(byte[] bits, int rowStride, Point p1, Point p2, Point p3, Point p4, int color,
			int[] total, int[] mismatches) {
		int top = 0;
		int bottom = 0;
		this.quadCorners[0].x = p1.x;
		this.quadCorners[0].y = p1.y;
		this.quadCorners[1].x = p2.x;
		this.quadCorners[1].y = p2.y;
		this.quadCorners[2].x = p3.x;
		this.quadCorners[2].y = p3.y;
		this.quadCorners[3].x = p4.x;
		this.quadCorners[3].y = p4.y;
		int maxY = -1;
		int minY = 2000000;
		for (int k = 0; k < 4; k++) {
			if (this.quadCorners[k].y < minY) {
				minY = this.quadCorners[k].y;
				top = k;
			}
			if (this.quadCorners[k].y > maxY) {
				maxY = this.quadCorners[k].y;
				bottom = k;
			}
		}
		int gap;
		if ((gap = CodecState.abs(top - bottom)) == 2) {
			scoreSplitQuadUnchecked(bits, rowStride, p1, p2, p3, p4, color, total, mismatches);
			return;
		}
		this.spanTop.x = this.quadCorners[top].x;
		this.spanTop.y = this.quadCorners[top].y;
		this.spanBottom.x = this.quadCorners[bottom].x;
		this.spanBottom.y = this.quadCorners[bottom].y;
		int sideA;
		int sideB;
		if (gap == 1) {
			if (top < bottom) {
				sideA = (bottom + 1) % 4;
				sideB = (bottom + 2) % 4;
			} else {
				sideA = (bottom - 1 + 4) % 4;
				sideB = (top + 1) % 4;
			}
		} else if (top < bottom) {
			sideA = 2;
			sideB = 1;
		} else {
			sideA = 1;
			sideB = 2;
		}
		this.spanSideA.x = this.quadCorners[sideA].x;
		this.spanSideA.y = this.quadCorners[sideA].y;
		this.spanSideB.x = this.quadCorners[sideB].x;
		this.spanSideB.y = this.quadCorners[sideB].y;
		scoreSpanQuad(bits, rowStride, this.spanTop, this.spanBottom, this.spanSideA, this.spanSideB, color, total,
				mismatches);
	}

	/**
	 * Same rule as indexOfMin: strict <, so the first minimum wins, and length must be at least 1.
	 */
	private static int indexOfLowest(int[] values, int length) {
		int min = values[0];
		int mindex = 0;
		for (int i = 1; i < length; i++) {
			if (values[i] < min) {
				min = values[i];
				mindex = i;
			}
		}
		return mindex;
	}

	// Same as computeLattice, with the inner points intersected in Fraction arithmetic.
	private void computeLatticePrecise(Fraction[] H, int extended_size, int matrixSpan, Point[] module_corners) {
		int avg_len = extended_size - 1;
		Fraction halfStep;
		Fraction ux = Fraction.multiply(
				halfStep = Fraction.divide(new Fraction(matrixSpan), new Fraction(extended_size + extended_size)),
				H[0]);
		Fraction uy = Fraction.multiply(halfStep, H[3]);
		Fraction uw = Fraction.multiply(halfStep, H[6]);
		Fraction startX = new Fraction(ux);
		Fraction startY = new Fraction(uy);
		Fraction startW = new Fraction(uw);
		Fraction stepUx = Fraction.add(ux, ux);
		Fraction stepUy = Fraction.add(uy, uy);
		Fraction stepUw = Fraction.add(uw, uw);
		// farEdge is the last centre, span - halfStep; with sampleDataMatrix's full-square
		// reference that is half a module inside the symbol edge. Example: span 120 and size 12
		// give farEdge 115.
		Fraction farEdge = Fraction.subtract(new Fraction(matrixSpan), halfStep);
		Fraction farUy = Fraction.multiply(farEdge, H[3]);
		Fraction farUw = Fraction.multiply(farEdge, H[6]);
		Fraction farVw = Fraction.add(Fraction.multiply(farEdge, H[7]), this.one);
		Fraction farVx = Fraction.add(Fraction.multiply(farEdge, H[1]), H[2]);
		Fraction farVy = Fraction.add(Fraction.multiply(farEdge, H[4]), H[5]);
		Fraction farUx = Fraction.multiply(farEdge, H[0]);
		Fraction vw = Fraction.multiply(halfStep, H[7]);
		Fraction vx = Fraction.multiply(halfStep, H[1]);
		Fraction vy = Fraction.multiply(halfStep, H[4]);
		Fraction stepVw = Fraction.add(vw, vw);
		Fraction stepVx = Fraction.add(vx, vx);
		Fraction stepVy = Fraction.add(vy, vy);
		Fraction.addTo(vw, this.one);
		Fraction.addTo(vx, H[2]);
		Fraction.addTo(vy, H[5]);

		// top and bottom rows
		int mat_index = extended_size * avg_len;
		for (int j = 1; j < avg_len; ++j) {
			Fraction.addTo(ux, stepUx);
			Fraction.addTo(uy, stepUy);
			Fraction.addTo(uw, stepUw);
			Fraction w = Fraction.divide(this.one, Fraction.add(uw, vw));
			module_corners[j].x = Fraction.toInt(Fraction.multiply(Fraction.add(ux, vx), w));
			module_corners[j].y = Fraction.toInt(Fraction.multiply(Fraction.add(uy, vy), w));
			Fraction wBottom = Fraction.divide(this.one, Fraction.add(uw, farVw));
			mat_index++;
			module_corners[mat_index].x = Fraction.toInt(Fraction.multiply(Fraction.add(ux, farVx), wBottom));
			module_corners[mat_index].y = Fraction.toInt(Fraction.multiply(Fraction.add(uy, farVy), wBottom));
		}

		// left and right columns
		int index = extended_size;
		for (int j = 1; j < avg_len; ++j) {
			Fraction.addTo(vw, stepVw);
			Fraction.addTo(vx, stepVx);
			Fraction.addTo(vy, stepVy);
			Fraction w = Fraction.divide(this.one, Fraction.add(startW, vw));
			module_corners[index].x = Fraction.toInt(Fraction.multiply(Fraction.add(startX, vx), w));
			module_corners[index].y = Fraction.toInt(Fraction.multiply(Fraction.add(startY, vy), w));
			Fraction wRight = Fraction.divide(this.one, Fraction.add(farUw, vw));
			module_corners[index + avg_len].x = Fraction.toInt(Fraction.multiply(Fraction.add(farUx, vx), wRight));
			module_corners[index + avg_len].y = Fraction.toInt(Fraction.multiply(Fraction.add(farUy, vy), wRight));
			index += extended_size;
		}

		// Inner centres come from intersecting row and column lines, as in computeLattice, but
		// through intersectLinesPrecise.
		mat_index = extended_size;
		int midcnt1 = extended_size * (extended_size - 1);
		for (int i = 1; i < avg_len; ++i) {
			int leftY = module_corners[mat_index].y;
			int leftX = module_corners[mat_index].x;
			int rightY = module_corners[mat_index + avg_len].y;
			int rightX = module_corners[mat_index + avg_len].x;
			for (int j = 1; j < avg_len; ++j) {
				int topY = module_corners[j].y;
				int topX = module_corners[j].x;
				int bottomY = module_corners[midcnt1 + j].y;
				intersectLinesPrecise(leftX, leftY, rightX, rightY, topX, topY, module_corners[midcnt1 + j].x,
						bottomY, module_corners[i * extended_size + j]);
			}
			mat_index += extended_size;
		}

		int rightY = module_corners[2 * extended_size - 1].y;
		int rightX = module_corners[2 * extended_size - 1].x;
		int leftY = module_corners[midcnt1 - 1].y;
		int leftX = module_corners[midcnt1 - 1].x;
		int bottomY = module_corners[midcnt1 + 1].y;
		int bottomX = module_corners[midcnt1 + 1].x;
		int lastY = module_corners[midcnt1 + extended_size - 2].y;
		// The bottom-right centre is again extrapolated from the last column and the bottom row.
		intersectLinesPrecise(rightX, rightY, leftX, leftY, bottomX, bottomY,
				module_corners[midcnt1 + extended_size - 2].x, lastY,
				module_corners[extended_size * extended_size - 1]);
	}

	private void scoreSplitQuadUnchecked(byte[] bits, int rowStride, Point p1, Point p2, Point p3, Point p4,
			int color, int[] total, int[] mismatches) {
		// Same split and sampling as scoreSplitQuad, except that rows / 2 replaces rows >> 1,
		// equal for the non-negative row count, and the pixel loop reads bits without a length
		// bound.
		int[] countA = new int[1];
		int[] countB = new int[1];
		int span13 = CodecState.abs(p3.y - p1.y);
		int span24 = CodecState.abs(p4.y - p2.y);
		this.splitP1.x = p1.x;
		this.splitP1.y = p1.y;
		this.splitP2.x = p2.x;
		this.splitP2.y = p2.y;
		this.splitP3.x = p3.x;
		this.splitP3.y = p3.y;
		this.splitP4.x = p4.x;
		this.splitP4.y = p4.y;
		if (span13 < span24) {
			this.splitP1.x = p2.x;
			this.splitP1.y = p2.y;
			this.splitP3.x = p4.x;
			this.splitP3.y = p4.y;
			this.splitP2.x = p1.x;
			this.splitP2.y = p1.y;
			this.splitP4.x = p3.x;
			this.splitP4.y = p3.y;
		}
		int maxSpan;
		int[] edgeA = new int[(maxSpan = CodecState.max(span13, span24)) + 4];
		int[] edgeB = new int[maxSpan + 4];
		countA[0] = 0;
		countB[0] = 0;
		if ((this.splitP1.x - this.splitP2.x) * (this.splitP3.y - this.splitP2.y)
				- (this.splitP3.x - this.splitP2.x) * (this.splitP1.y - this.splitP2.y) > 0) {
			traceLine(this.splitP1.x, this.splitP1.y, this.splitP2.x, this.splitP2.y, 1, edgeA, countA);
			traceLine(this.splitP2.x, this.splitP2.y, this.splitP3.x, this.splitP3.y, 1, edgeA, countA);
			traceLine(this.splitP1.x, this.splitP1.y, this.splitP4.x, this.splitP4.y, 0, edgeB, countB);
			traceLine(this.splitP4.x, this.splitP4.y, this.splitP3.x, this.splitP3.y, 0, edgeB, countB);
		} else {
			traceLine(this.splitP1.x, this.splitP1.y, this.splitP2.x, this.splitP2.y, 0, edgeA, countA);
			traceLine(this.splitP2.x, this.splitP2.y, this.splitP3.x, this.splitP3.y, 0, edgeA, countA);
			traceLine(this.splitP1.x, this.splitP1.y, this.splitP4.x, this.splitP4.y, 1, edgeB, countB);
			traceLine(this.splitP4.x, this.splitP4.y, this.splitP3.x, this.splitP3.y, 1, edgeB, countB);
		}
		int rows;
		if ((rows = CodecState.abs(this.splitP1.y - this.splitP3.y)) < 2) {
			return;
		}
		int dir = this.splitP1.y < this.splitP3.y ? 1 : -1;
		int row = this.splitP1.y + dir;
		int rowStep = dir * 2;
		int order = edgeA[rows / 2] <= edgeB[rows / 2] ? 1 : -1;
		int[] lower = edgeA;
		int[] upper = edgeB;
		if (order == -1) {
			lower = edgeB;
			upper = edgeA;
		}
		for (int k = 1; k < rows; k += 2) {
			int width;
			if ((width = upper[k] - lower[k]) < 2) {
				return;
			}
			width--;
			int rowOffset = row * rowStride;
			int start = rowOffset + lower[k];
			int end = rowOffset + upper[k];
			for (int p = start; p < end; p += 2) {
				if (CodecState.unsigned(bits[p]) != color) {
					mismatches[0]++;
				}
			}
			total[0] += width;
			row += rowStep;
		}
	}

	// Shifts the projected alignment pattern around its expected place and keeps the best scoring offset.
	private void searchAlignment(byte[] bits, int rowStride, Fraction[] H, int span, int size, int originX,
			int originY, int[] result) {
		// Offsets are searched and decoded as in searchFinder, with smaller bounds and no
		// image-bounds test on the shifted points.
		int n = 0;
		computeAlignmentPoints(H, span, size, originX, originY, this.alignBase);
		// Points 0 and 19 are opposite corners of the 5-module pattern, so two fifths of their
		// distance is about two modules. Steps are capped at 9 and raised to at least 3. Example:
		// 5-pixel modules give 25, range 10, steps 9, window 9 and offsets -4..4.
		int rangeX = 2 * CodecState.abs(this.alignBase[19].x - this.alignBase[0].x) / 5;
		int rangeY = 2 * CodecState.abs(this.alignBase[19].y - this.alignBase[0].y) / 5;
		int stepsX = CodecState.min(9, rangeX);
		int stepsY = CodecState.min(9, rangeY);
		if (stepsX < 3) {
			stepsX = 3;
		}
		if (stepsY < 3) {
			stepsY = 3;
		}
		int windowX = 2 * (stepsX / 2) + 1;
		int windowY = 2 * (stepsY / 2) + 1;
		int[] scores = new int[(windowX + 1) * (windowY + 1)];
		int halfX = windowX >> 1;
		int halfY;
		for (int dy = -(halfY = windowY >> 1); dy <= halfY; dy++) {
			for (int k = 0; k < 20; k++) {
				this.alignShifted[k].y = this.alignBase[k].y + dy;
			}
			for (int dx = -halfX; dx <= halfX; dx++) {
				for (int k = 0; k < 20; k++) {
					this.alignShifted[k].x = this.alignBase[k].x + dx;
				}
				scores[n++] = scoreSample(bits, rowStride, this.alignShifted);
			}
		}
		int tested = n;
		int best = 0;
		int bestScore = 20000000;
		// Strict < keeps the first best offset in dy-then-dx order.
		for (int k = 0; k < tested; k++) {
			if (scores[k] < bestScore) {
				bestScore = scores[k];
				best = k;
			}
		}
		// As in searchFinder, index % window gives dx and index / window gives dy, added to the
		// alignment centre, point 20.
		result[0] = this.alignBase[20].x + best % (2 * halfX + 1) - halfX;
		result[1] = this.alignBase[20].y + best / (2 * halfX + 1) - halfY;
	}
}
