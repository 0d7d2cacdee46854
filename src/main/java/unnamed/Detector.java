/*
 * Finds the four corners of a code region in a byte image in which -1 is a light pixel and 0 a
 * dark one. detect calls findPatterns, which sweeps every tenth row from both sides, follows two
 * edges of each dark shape, and fits and intersects lines with fitLine and intersectLines to get
 * L-shaped corner candidates. detect groups the candidates, looks for right-angled triples,
 * extrapolates a fourth corner and refines the quad with refineQuad, falling back to refineFinder
 * on single candidates. Both refiners trace sides with traceLine and gather edge points through
 * the scan helpers into shared buffers. Results go out through static fields of CodecState.
 */
package unnamed;

/**
 * Locates the corner points of a code region in a binarized image.
 */
public final class Detector {
    /**
     * Caps the points one traced segment can hold. traceLine stores at most max(|dx|, |dy|)
     * points, so tmpPoints and the edge buffers in findPatterns fit any segment whose longer axis
     * spans fewer than 2000 pixels; the edge-following loops in findPatterns also stop at 2000
     * points.
     */
    private static final int MAX_LINE_LENGTH = 2000;
    /**
     * Capacity of traceBuffer, the list of edge points handed to fitLine for one side; every scan
     * helper and refiner stops adding points once numRuns reaches it.
     */
    private static final int MAX_PATTERNS = 100;

    /**
     * The four lines of the quad being refined: index 0 is side 0-3, 1 is side 2-3, 2 is arm 0-1
     * and 3 is arm 1-2. Each holds a slope a and intercept b scaled by the caller's scale, with
     * orientation 0 for y = a·x + b and 1 for x = a·y + b; an a of -10001 marks a line not yet
     * fitted.
     */
    private static final Triple[] fittedLines;
    /**
     * Pixels of the side currently being examined, written by traceLine and read by the scan
     * helpers over their first numEntries entries.
     */
    private static final Point[] tmpPoints;
    /**
     * Edge points gathered for one side, at most one per flushed group of runs, then passed to
     * fitLine; numRuns is its fill level.
     */
    private static final Point[] traceBuffer;

    private int minEdgePoints;  // minimum number of edge points for a line fit
    private int extrapolation;  // extrapolation factor * 10
    private int minRuns;        // minimum number of runs before a segment is flushed
    private int threshold;      // min score threshold
    private int maxY;           // last valid row
    private int maxX;           // last valid column
    private int[] runLengths;   // run length per collected run
    /**
     * runEnds[k] is the far end of the k-th run and pairs with runLengths[k]. refineQuad allocates
     * 300 entries and refineFinder 200, each before its own scans, and the scan helpers they call
     * cap their indices to match.
     */
    private Point[] runEnds;
    private int numEntries;     // number of points on the traced line
    private int runLen;         // current number of runs
    private int numRuns;        // number of edge points collected
    private int bestIdx;        // index of best (longest) run
    /**
     * Reset before each side in refineQuad; the non-inverse flush loops add the lengths of the
     * runs they turn into edge points.
     */
    private int cumulative;     // cumulative score

    static {
        // A static initializer runs once per class load, so these arrays exist before any instance
        // and are shared by every instance; refineQuad and refineFinder overwrite their contents
        // on each call.
        fittedLines = Triple.createArray(4);
        tmpPoints = Point.createArray(MAX_LINE_LENGTH);
        traceBuffer = Point.createArray(MAX_PATTERNS);
    }

    /**
     * Leaves the chosen quad in CodecState.cornerX[0..3] and cornerY[0..3] and sets
     * CodecState.found to 1. symbology is 0 when the quad comes from grouped patterns and 1 when it
     * comes from the single-pattern fallback. The pixels buffer is changed in place, because
     * findPatterns marks traced dark pixels with -56 or 100. Returns true only when
     * CodecState.symbolSize ends at 21 or more.
     */
    public final boolean detect(byte[] pixels, int width, int height, int stride, int scale) {
        // The image centre is used only at the end, to choose among several stored quads by how
        // far the midpoint of a diagonal lies from it.
        int centerX = width >> 1;
        int centerY = height >> 1;
        // Thresholds in units of scale, compared with ratios that are themselves multiplied by
        // scale. With scale 100 they are 25, 200, 300, 400, 500, 600 and 900, and some tests
        // divide them by 10, so nineScale / 10 stands for 0.9 and sixScale / 10 for 0.6.
        int quarterScale = scale >> 2;
        int doubleScale = scale << 1;
        int tripleScale = scale * 3;
        int quadrupleScale = scale << 2;
        int fiveScale = scale * 5;
        int sixScale = scale * 6;
        int nineScale = scale * 9;
        // lineC and lineD hold the squared first-arm and second-arm lengths of the candidate being
        // placed; they are recomputed for each group compared and copied into a new group when
        // none matches.
        int lineC = 0;
        int lineD = 0;
        // m and n keep the indices into filteredA and filteredB of the best pair for the current
        // centre group; they are read only after that search has set them.
        int m = 0;               // match index A
        int n = 0;               // match index B
        // A one-element array lets findPatterns return the candidate count alongside its boolean.
        int[] patternCount = new int[1];
        patternCount[0] = 0;
        Point centerPt = new Point();

        // symbolSize must be 21 before any early return, because callers and the final test read it.
        CodecState.symbolSize = 21;   // initial size

        // Four entries per candidate, x in finderBuf and y in alignBuf, so 400 entries fit the 100
        // candidates findPatterns allows before it gives up.
        int[] finderBuf = new int[400];
        int[] alignBuf = new int[400];

        // findPatterns returns false both when it finds no candidate and when it would exceed 100
        // candidates; either ends detection here with symbolSize still 21.
        if (!findPatterns(pixels, width, height, stride, finderBuf, alignBuf, scale, patternCount)) {
            return false;
        }

        // filteredA and filteredB collect, for one centre group at a time, up to 20 groups lying
        // along its first or second arm; groups holds up to 50 merged candidates. moduleEstimates
        // and sizeRatios are indexed by the quad count, which the storing step keeps below 20.
        Block[] filteredA = Block.createArray(20);
        Block[] filteredB = Block.createArray(20);
        Block[] groups = Block.createArray(50);
        int[] quadX = new int[4];
        int[] quadY = new int[4];
        int[] moduleEstimates = new int[50];
        int[] sizeRatios = new int[50];

        // found counts the quads stored so far. It starts at 0 so the first quad lands in slots
        // 0..3.
        CodecState.found = 0;

        // With fewer than three candidates, or fewer than three groups below, CodecState.found
        // stays 0 and control falls through to the single-pattern fallback.
        if (patternCount[0] >= 3) {
            // Create initial group from first 4 points
            Block g0 = groups[0];
            // Candidate k occupies entries 4k..4k+3 of finderBuf (x) and alignBuf (y): first arm
            // end, shared corner, second arm end, then the midpoint of the two arm ends. p1 is
            // that midpoint, p2 and p3 are the arm vectors from the shared corner, and lengthSqA and
            // lengthSqB are the squared arm lengths.
            g0.p1.x = finderBuf[3];
            g0.p1.y = alignBuf[3];
            g0.p2.x = finderBuf[0] - finderBuf[1];
            g0.p2.y = alignBuf[0] - alignBuf[1];
            g0.p3.x = finderBuf[2] - finderBuf[1];
            g0.p3.y = alignBuf[2] - alignBuf[1];
            g0.lengthSqA = g0.p2.x * g0.p2.x + g0.p2.y * g0.p2.y;
            g0.lengthSqB = g0.p3.x * g0.p3.x + g0.p3.y * g0.p3.y;

            // Entries groups[0] up to groupCount are live; the seeded group counts as the first.
            int groupCount = 1;

            // Build groups from remaining points, merging those with nearly the same center
            for (int i = 1; i < patternCount[0]; i++) {
                // Candidate i's midpoint sits at 4i+3, so baseIdx-3, baseIdx-2 and baseIdx-1
                // address its first arm end, shared corner and second arm end. Example: candidate
                // 2 uses entries 8 to 11.
                int baseIdx = (i << 2) + 3;
                int j = 0;
                while (j < groupCount) {
                    Block g = groups[j];
                    // A squared midpoint distance under 20 puts the two centres within about 4.5
                    // pixels, which counts as the same pattern found twice.
                    int distSq = (g.p1.x - finderBuf[baseIdx]) * (g.p1.x - finderBuf[baseIdx])
                               + (g.p1.y - alignBuf[baseIdx]) * (g.p1.y - alignBuf[baseIdx]);
                    lineC = (finderBuf[baseIdx - 3] - finderBuf[baseIdx - 2])
                          * (finderBuf[baseIdx - 3] - finderBuf[baseIdx - 2])
                          + (alignBuf[baseIdx - 3] - alignBuf[baseIdx - 2])
                          * (alignBuf[baseIdx - 3] - alignBuf[baseIdx - 2]);
                    lineD = (finderBuf[baseIdx - 1] - finderBuf[baseIdx - 2])
                          * (finderBuf[baseIdx - 1] - finderBuf[baseIdx - 2])
                          + (alignBuf[baseIdx - 1] - alignBuf[baseIdx - 2])
                          * (alignBuf[baseIdx - 1] - alignBuf[baseIdx - 2]);
                    if (distSq < 20) {
                        // Within a merged group the candidate with the longer first arm wins: a
                        // later candidate whose squared first arm exceeds the stored lengthSqA
                        // replaces every field, and a shorter one is dropped. Either way the
                        // search stops at the first matching group, so a candidate never joins two
                        // groups.
                        if (lineC > g.lengthSqA) {
                            // Replace this group's data with new points
                            g.p1.x = finderBuf[baseIdx];
                            g.p1.y = alignBuf[baseIdx];
                            g.p2.x = finderBuf[baseIdx - 3] - finderBuf[baseIdx - 2];
                            g.p2.y = alignBuf[baseIdx - 3] - alignBuf[baseIdx - 2];
                            g.p3.x = finderBuf[baseIdx - 1] - finderBuf[baseIdx - 2];
                            g.p3.y = alignBuf[baseIdx - 1] - alignBuf[baseIdx - 2];
                            g.lengthSqA = lineC;
                            g.lengthSqB = lineD;
                        }
                        break;
                    }
                    j++;
                }

                // Reaching the end of the list means no group centre lay within range, so the
                // candidate opens a new group with its own arm vectors.
                if (j == groupCount) {
                    if (groupCount >= groups.length) {
                        // More than 50 distinct groups ends detection with false.
                        return false;
                    }
                    Block gn = groups[groupCount];
                    gn.p1.x = finderBuf[baseIdx];
                    gn.p1.y = alignBuf[baseIdx];
                    gn.p2.x = finderBuf[baseIdx - 3] - finderBuf[baseIdx - 2];
                    gn.p2.y = alignBuf[baseIdx - 3] - alignBuf[baseIdx - 2];
                    gn.p3.x = finderBuf[baseIdx - 1] - finderBuf[baseIdx - 2];
                    gn.p3.y = alignBuf[baseIdx - 1] - alignBuf[baseIdx - 2];
                    gn.lengthSqA = lineC;
                    gn.lengthSqB = lineD;
                    groupCount++;
                }
            }

            // Filter groups by spatial relationships
            if (groupCount >= 3) {
                // Each group takes a turn as the shared corner of a possible triple. Every other
                // group whose first arm has a comparable length is classified by direction: it
                // joins list A if it lies along the centre's first arm and list B if it lies along
                // the second.
                for (int ci = 0; ci < groupCount; ci++) {
                    int countA = 0;
                    int countB = 0;
                    for (int oj = 0; oj < groupCount; oj++) {
                        int ratio;
                        // As lengthSqA values are squared lengths, a ratio strictly between
                        // scale/4 and 4·scale therefore keeps the two first-arm lengths within a
                        // factor of 2 of each other.
                        if (oj != ci && (ratio = scale * groups[oj].lengthSqA / groups[ci].lengthSqA) > quarterScale
                                && ratio < quadrupleScale) {
                            // refX and refY point from the centre group's midpoint to the other
                            // group's midpoint; both arm tests measure against this direction.
                            Block center = groups[ci];
                            int refX = groups[oj].p1.x - center.p1.x;
                            int refY = groups[oj].p1.y - center.p1.y;
                            int distSq = refX * refX + refY * refY;
                            // Guards the divisions below against a zero distance.
                            if (distSq == 0) {
                                distSq = 1;
                            }
                            int dotA = center.p2.x * refX + center.p2.y * refY;
                            // alignA is scale·cos² of the angle between the centre group's first
                            // arm and the direction to the other group. Example at scale 100:
                            // p2=(10,0), lengthSqA=100, ref=(20,5) gives distSq 425, dot 200 and
                            // alignA 40000/425 = 94.
                            int alignA = dotA * dotA / (distSq * center.lengthSqA / scale);
                            int dotB = center.p3.x * refX + center.p3.y * refY;
                            // Same measure for the second arm, so the larger of alignA and alignB
                            // tells which arm the other group lies along.
                            int alignB = dotB * dotB / (distSq * center.lengthSqB / scale);
                            if (alignA > alignB) {
                                // Acceptance needs cos² above 0.9, which keeps the direction
                                // within roughly 18 degrees of the arm; the worked value 94 above
                                // passes the threshold 90 at scale 100.
                                if (alignA > nineScale / 10) {
                                    if (countA >= 20) {
                                        // A full list ends the search over other groups for this
                                        // centre, not just additions to this one list.
                                        break;
                                    }
                                    filteredA[countA].p1.x = groups[oj].p1.x;
                                    filteredA[countA].p1.y = groups[oj].p1.y;
                                    filteredA[countA].p2.x = groups[oj].p2.x;
                                    filteredA[countA].p2.y = groups[oj].p2.y;
                                    filteredA[countA].p3.x = groups[oj].p3.x;
                                    filteredA[countA].p3.y = groups[oj].p3.y;
                                    filteredA[countA].lengthSqA = groups[oj].lengthSqA;
                                    filteredA[countA].lengthSqB = groups[oj].lengthSqB;
                                    countA++;
                                }
                            } else if (alignB > nineScale / 10) {
                                if (countB >= 20) {
                                    break;
                                }
                                filteredB[countB].p1.x = groups[oj].p1.x;
                                filteredB[countB].p1.y = groups[oj].p1.y;
                                filteredB[countB].p2.x = groups[oj].p2.x;
                                filteredB[countB].p2.y = groups[oj].p2.y;
                                filteredB[countB].p3.x = groups[oj].p3.x;
                                filteredB[countB].p3.y = groups[oj].p3.y;
                                filteredB[countB].lengthSqA = groups[oj].lengthSqA;
                                filteredB[countB].lengthSqB = groups[oj].lengthSqB;
                                countB++;
                            }
                        }
                    }

                    // A triple needs a neighbour on each arm; a centre with either list empty
                    // yields nothing.
                    if (countA > 0 && countB > 0) {
                        // Find best matching pair from A and B lists
                        int bestDist = -100;
                        // The score is the smaller squared centre distance over the larger, times
                        // scale, so equal distances give scale. Starting the best at -100, below
                        // any possible score, guarantees the first pair is recorded. Example at
                        // scale 100: dA 400 and dB 300 give 100·300/400 = 75.
                        for (int ai = 0; ai < countA; ai++) {
                            for (int bi = 0; bi < countB; bi++) {
                                Block center = groups[ci];
                                // dA and dB are squared distances from the centre's midpoint to
                                // each neighbour's midpoint.
                                int dA = (filteredA[ai].p1.x - center.p1.x) * (filteredA[ai].p1.x - center.p1.x)
                                       + (filteredA[ai].p1.y - center.p1.y) * (filteredA[ai].p1.y - center.p1.y);
                                int dB = (filteredB[bi].p1.x - center.p1.x) * (filteredB[bi].p1.x - center.p1.x)
                                       + (filteredB[bi].p1.y - center.p1.y) * (filteredB[bi].p1.y - center.p1.y);
                                int score;
                                if (dA > dB) {
                                    score = scale * dB / dA;
                                } else {
                                    score = scale * dA / dB;
                                }
                                // Only a strictly higher score replaces the best, so among ties
                                // the first pair in list order is kept.
                                if (score > bestDist) {
                                    bestDist = score;
                                    m = ai;
                                    n = bi;
                                }
                            }
                        }

                        // Above 0.6·scale the two squared distances differ by less than a factor
                        // of 1/0.6, so the farther neighbour is at most about 1.29 times as far as
                        // the nearer.
                        if (bestDist > sixScale / 10) {
                            // Build quad from best pair, fourth corner extrapolated
                            Block center = groups[ci];
                            // The quad is neighbour A, centre, neighbour B, and corner 3 opposite
                            // the centre. Its formula equals refineQuad's extrapolation of 9, so
                            // refineQuad recomputes the same starting corner 3.
                            quadX[0] = filteredA[m].p1.x;
                            quadX[1] = center.p1.x;
                            quadX[2] = filteredB[n].p1.x;
                            quadX[3] = (19 * (quadX[0] + quadX[2]) / 2 - 9 * quadX[1]) / 10;
                            quadY[0] = filteredA[m].p1.y;
                            quadY[1] = center.p1.y;
                            quadY[2] = filteredB[n].p1.y;
                            quadY[3] = (19 * (quadY[0] + quadY[2]) / 2 - 9 * quadY[1]) / 10;

                            // refineQuad writes quadX and quadY only when it succeeds, so a
                            // rejected triple stores nothing and the next centre rebuilds the
                            // arrays from its own groups.
                            if (refineQuad(pixels, width, height, stride, quadX, quadY, scale)) {
                                // A neighbour's own first arm may run either way, so its arms are
                                // matched to the centre's by comparing their absolute x and y
                                // components.
                                Block sideA = filteredA[m];
                                Block sideB = filteredB[n];
                                // Which axis the centre's first arm mostly follows decides which
                                // components are compared. spanA and spanB add the centre's arm
                                // extent to the matching neighbour arm's extent along each side,
                                // and sizeRatios adds the two centre-to-neighbour arm ratios.
                                if (CodecState.abs(center.p2.x) > CodecState.abs(center.p2.y)) {
                                    // Horizontal stroke dominant
                                    int spanA;
                                    int spanB;
                                    if (CodecState.abs(sideA.p2.x) > CodecState.abs(sideA.p2.y)) {
                                        if (CodecState.abs(sideB.p2.y) > CodecState.abs(sideB.p2.x)) {
                                            spanA = CodecState.abs(center.p2.x) + CodecState.abs(sideA.p2.x);
                                            spanB = CodecState.abs(center.p3.y) + CodecState.abs(sideB.p2.y);
                                            // With all arms equal each ratio is scale, so
                                            // sizeRatios is 2·scale, the value the selection below
                                            // prefers. Example at scale 100: centre x-arm 30
                                            // against 30 and centre y-arm 30 against 20 give 100 +
                                            // 150 = 250.
                                            sizeRatios[CodecState.found] = scale * CodecState.abs(center.p2.x) / CodecState.abs(sideA.p2.x)
                                                    + scale * CodecState.abs(center.p3.y) / CodecState.abs(sideB.p2.y);
                                        } else {
                                            spanA = CodecState.abs(center.p2.x) + CodecState.abs(sideA.p2.x);
                                            spanB = CodecState.abs(center.p3.y) + CodecState.abs(sideB.p3.y);
                                            sizeRatios[CodecState.found] = scale * CodecState.abs(center.p2.x) / CodecState.abs(sideA.p2.x)
                                                    + scale * CodecState.abs(center.p3.y) / CodecState.abs(sideB.p3.y);
                                        }
                                    } else if (CodecState.abs(sideB.p2.y) > CodecState.abs(sideB.p2.x)) {
                                        spanA = CodecState.abs(center.p2.x) + CodecState.abs(sideA.p3.x);
                                        spanB = CodecState.abs(center.p3.y) + CodecState.abs(sideB.p2.y);
                                        sizeRatios[CodecState.found] = scale * CodecState.abs(center.p2.x) / CodecState.abs(sideA.p3.x)
                                                + scale * CodecState.abs(center.p3.y) / CodecState.abs(sideB.p2.y);
                                    } else {
                                        spanA = CodecState.abs(center.p2.x) + CodecState.abs(sideA.p3.x);
                                        spanB = CodecState.abs(center.p3.y) + CodecState.abs(sideB.p3.y);
                                        sizeRatios[CodecState.found] = scale * CodecState.abs(center.p2.x) / CodecState.abs(sideA.p3.x)
                                                + scale * CodecState.abs(center.p3.y) / CodecState.abs(sideB.p3.y);
                                    }
                                    // Each term is seven times a quad side length divided by the
                                    // summed arm extents along that side, and the two sides are
                                    // added. Example: a side of 140 over a span of 70 gives 14;
                                    // two such sides give 28, which the single-quad path later
                                    // turns into 29.
                                    moduleEstimates[CodecState.found] = 7 * CodecState.abs(quadX[0] - quadX[1]) / spanA
                                            + 7 * CodecState.abs(quadY[1] - quadY[2]) / spanB;
                                } else {
                                    // Vertical stroke dominant
                                    int spanA;
                                    int spanB;
                                    if (CodecState.abs(sideA.p2.y) > CodecState.abs(sideA.p2.x)) {
                                        if (CodecState.abs(sideB.p2.x) > CodecState.abs(sideB.p2.y)) {
                                            spanA = CodecState.abs(center.p2.y) + CodecState.abs(sideA.p2.y);
                                            spanB = CodecState.abs(center.p3.x) + CodecState.abs(sideB.p2.x);
                                            sizeRatios[CodecState.found] = scale * CodecState.abs(center.p2.y) / CodecState.abs(sideA.p2.y)
                                                    + scale * CodecState.abs(center.p3.x) / CodecState.abs(sideB.p2.x);
                                        } else {
                                            spanA = CodecState.abs(center.p2.y) + CodecState.abs(sideA.p2.y);
                                            spanB = CodecState.abs(center.p3.x) + CodecState.abs(sideB.p3.x);
                                            sizeRatios[CodecState.found] = scale * CodecState.abs(center.p2.y) / CodecState.abs(sideA.p2.y)
                                                    + scale * CodecState.abs(center.p3.x) / CodecState.abs(sideB.p3.x);
                                        }
                                    } else if (CodecState.abs(sideB.p2.x) > CodecState.abs(sideB.p2.y)) {
                                        spanA = CodecState.abs(center.p2.y) + CodecState.abs(sideA.p3.y);
                                        spanB = CodecState.abs(center.p3.x) + CodecState.abs(sideB.p2.x);
                                        sizeRatios[CodecState.found] = scale * CodecState.abs(center.p2.y) / CodecState.abs(sideA.p3.y)
                                                + scale * CodecState.abs(center.p3.x) / CodecState.abs(sideB.p2.x);
                                    } else {
                                        spanA = CodecState.abs(center.p2.y) + CodecState.abs(sideA.p3.y);
                                        spanB = CodecState.abs(center.p3.x) + CodecState.abs(sideB.p3.x);
                                        sizeRatios[CodecState.found] = scale * CodecState.abs(center.p2.y) / CodecState.abs(sideA.p3.y)
                                                + scale * CodecState.abs(center.p3.x) / CodecState.abs(sideB.p3.x);
                                    }
                                    // Same estimate as the horizontal case with the axes
                                    // exchanged: the y distance from neighbour A to the centre and
                                    // the x distance from the centre to neighbour B.
                                    moduleEstimates[CodecState.found] = 7 * CodecState.abs(quadY[0] - quadY[1]) / spanA
                                            + 7 * CodecState.abs(quadX[1] - quadX[2]) / spanB;
                                }

                                // Orientation check
                                if ((quadX[0] - quadX[1]) * (quadY[2] - quadY[1])
                                        < (quadY[0] - quadY[1]) * (quadX[2] - quadX[1])) {
                                    // Swap points 0 and 2
                                    int tmp = quadX[0];
                                    // Reached when the cross product of the vectors from the
                                    // centre to corners 0 and 2 has the sign the test rejects;
                                    // swapping 0 and 2 gives every stored quad the same turning
                                    // direction, while corners 1 and 3 stay in place.
                                    quadX[0] = quadX[2];
                                    quadX[2] = tmp;
                                    tmp = quadY[0];
                                    quadY[0] = quadY[2];
                                    quadY[2] = tmp;
                                }

                                // Store result
                                int baseVal = CodecState.found << 2;
                                // Twenty quads fill 80 entries; a twenty-first ends detection with
                                // false.
                                if (baseVal >= 80) {
                                    return false;
                                }
                                // Quads are stored as centre, corner 2, corner 3, corner 0, so
                                // slot base holds the shared corner and base+2 the extrapolated
                                // corner; the selection below averages exactly these two diagonal
                                // ends.
                                CodecState.cornerX[baseVal++] = quadX[1];
                                CodecState.cornerX[baseVal++] = quadX[2];
                                CodecState.cornerX[baseVal++] = quadX[3];
                                CodecState.cornerX[baseVal++] = quadX[0];
                                baseVal -= 4;
                                CodecState.cornerY[baseVal++] = quadY[1];
                                CodecState.cornerY[baseVal++] = quadY[2];
                                CodecState.cornerY[baseVal++] = quadY[3];
                                CodecState.cornerY[baseVal] = quadY[0];
                                CodecState.found++;
                            }
                        }
                    }
                }
            }
        }

        // Three outcomes: a single quad is used as it is, several are narrowed to one, and none
        // sends control to the single-candidate fallback.
        if (CodecState.found != 1) {
            if (CodecState.found > 1) {
                // Select the quad closest to the image center
                CodecState.symbology = 0;
                // bestDist and bestScore start far above any real value so the first quad examined
                // is always accepted.
                int bestDist = 10000000;
                int bestScore = 10000000;
                for (int fi = 0; fi < CodecState.found; fi++) {
                    int base = fi << 2;
                    centerPt.x = (CodecState.cornerX[base] + CodecState.cornerX[base + 2]) >> 1;
                    centerPt.y = (CodecState.cornerY[base] + CodecState.cornerY[base + 2]) >> 1;
                    int dist = (centerPt.x - centerX) * (centerPt.x - centerX)
                             + (centerPt.y - centerY) * (centerPt.y - centerY);
                    // A later quad replaces the current choice only if its centre distance is
                    // below the current best plus 100 and its sizeRatios lies strictly closer to
                    // 2·scale. bestDist moves only on acceptance, so the outcome can depend on
                    // storage order.
                    if (dist < bestDist + 100 && CodecState.abs(sizeRatios[fi] - doubleScale) < bestScore) {
                        bestDist = dist;
                        bestScore = CodecState.abs(sizeRatios[fi] - doubleScale);
                        CodecState.cornerX[0] = CodecState.cornerX[base];
                        CodecState.cornerY[0] = CodecState.cornerY[base];
                        CodecState.cornerX[1] = CodecState.cornerX[base + 1];
                        CodecState.cornerY[1] = CodecState.cornerY[base + 1];
                        CodecState.cornerX[2] = CodecState.cornerX[base + 2];
                        CodecState.cornerY[2] = CodecState.cornerY[base + 2];
                        CodecState.cornerX[3] = CodecState.cornerX[base + 3];
                        CodecState.cornerY[3] = CodecState.cornerY[base + 3];
                        // Rounds down to a multiple of four and adds one, as for a single quad.
                        moduleEstimates[0] = (moduleEstimates[fi] >> 2 << 2) + 1;
                    }
                }
                // The estimate of the chosen quad becomes symbolSize, which the return value
                // requires to be at least 21.
                CodecState.symbolSize = moduleEstimates[0];
            } else {
                // No quads found — fall back to single-pattern detection
                boolean[] insideFlag = new boolean[100];
                // One flag per candidate, 100 matching findPatterns' cap; every flag starts true
                // and the pairwise tests clear them.
                for (int p = 0; p < patternCount[0]; p++) {
                    insideFlag[p] = true;
                }

                // Pairs with bi before ai and midpoints within squared distance 20 are compared by
                // first-arm squared lengths and the city-block distance between first-arm ends. A
                // ratio between 0.2 and 5 with ends under 20 apart marks ai a duplicate and drops
                // it; a ratio between 0.3 and 4 with ends over 20 apart drops both. A distance of
                // exactly 20 matches neither. Example at scale 100: distAB 400, distBC 300 and
                // ends 10 apart give 133, so ai goes.
                for (int ai = 1; ai < patternCount[0]; ai++) {
                    // idxA and idxB address the two midpoints; subtracting 3 reaches the first-arm
                    // ends and 2 the shared corners.
                    int idxA = 4 * ai + 3;
                    for (int bi = 0; bi < ai; bi++) {
                        int idxB = 4 * bi + 3;
                        int distSq = (finderBuf[idxA] - finderBuf[idxB]) * (finderBuf[idxA] - finderBuf[idxB])
                                   + (alignBuf[idxA] - alignBuf[idxB]) * (alignBuf[idxA] - alignBuf[idxB]);
                        if (distSq < 20) {
                            int distAB = (finderBuf[idxA - 3] - finderBuf[idxA - 2]) * (finderBuf[idxA - 3] - finderBuf[idxA - 2])
                                       + (alignBuf[idxA - 3] - alignBuf[idxA - 2]) * (alignBuf[idxA - 3] - alignBuf[idxA - 2]);
                            int distBC = (finderBuf[idxB - 3] - finderBuf[idxB - 2]) * (finderBuf[idxB - 3] - finderBuf[idxB - 2])
                                       + (alignBuf[idxB - 3] - alignBuf[idxB - 2]) * (alignBuf[idxB - 3] - alignBuf[idxB - 2]);
                            int finderDist = CodecState.abs(finderBuf[idxA - 3] - finderBuf[idxB - 3])
                                           + CodecState.abs(alignBuf[idxA - 3] - alignBuf[idxB - 3]);
                            if (CodecState.abs(scale * distAB / distBC) > doubleScale / 10
                                    && CodecState.abs(scale * distAB / distBC) < fiveScale
                                    && finderDist < 20) {
                                insideFlag[ai] = false;
                            } else if (CodecState.abs(scale * distAB / distBC) > tripleScale / 10
                                    && CodecState.abs(scale * distAB / distBC) < quadrupleScale
                                    && finderDist > 20) {
                                insideFlag[ai] = false;
                                insideFlag[bi] = false;
                            }
                        }
                    }
                }

                // Refine each kept pattern
                CodecState.found = 0;
                for (int p = 0; p < patternCount[0]; p++) {
                    if (insideFlag[p]) {
                        // The candidate gives three corners directly and corner 3 completes a
                        // parallelogram as p0 + p2 − p1. Example: (0,100), (0,0), (100,0) give
                        // (100,100). refineFinder keeps this corner whenever it returns true
                        // without running its passes to the end.
                        int baseP = 4 * p;
                        quadX[0] = finderBuf[baseP];
                        quadX[1] = finderBuf[baseP + 1];
                        quadX[2] = finderBuf[baseP + 2];
                        quadX[3] = quadX[0] + quadX[2] - quadX[1];
                        quadY[0] = alignBuf[baseP];
                        quadY[1] = alignBuf[baseP + 1];
                        quadY[2] = alignBuf[baseP + 2];
                        quadY[3] = quadY[0] + quadY[2] - quadY[1];

                        if (refineFinder(pixels, width, height, stride, quadX, quadY, scale)) {
                            // Fallback quads are stored in their own order 0 to 3, unlike the
                            // rotated order of the grouped path, so slots base and base+2 here are
                            // the two arm ends.
                            int baseVal = CodecState.found << 2;
                            CodecState.cornerX[baseVal++] = quadX[0];
                            CodecState.cornerX[baseVal++] = quadX[1];
                            CodecState.cornerX[baseVal++] = quadX[2];
                            CodecState.cornerX[baseVal++] = quadX[3];
                            baseVal -= 4;
                            CodecState.cornerY[baseVal++] = quadY[0];
                            CodecState.cornerY[baseVal++] = quadY[1];
                            CodecState.cornerY[baseVal++] = quadY[2];
                            CodecState.cornerY[baseVal] = quadY[3];
                            CodecState.found++;
                        }
                    }
                }

                // With no refinable candidate detection ends with false, even though symbolSize
                // still holds 21.
                if (CodecState.found == 0) {
                    return false;
                }
                if (CodecState.found == 1) {
                    CodecState.symbology = 1;
                } else if (CodecState.found > 1) {
                    CodecState.symbology = 1;
                    // Picks the stored quad whose arm-end midpoint is strictly nearest the image
                    // centre; ties keep the earlier quad.
                    int bestDist = 10000000;
                    for (int fi = 0; fi < CodecState.found; fi++) {
                        int base = fi << 2;
                        centerPt.x = (CodecState.cornerX[base] + CodecState.cornerX[base + 2]) >> 1;
                        centerPt.y = (CodecState.cornerY[base] + CodecState.cornerY[base + 2]) >> 1;
                        int dist = (centerPt.x - centerX) * (centerPt.x - centerX)
                                 + (centerPt.y - centerY) * (centerPt.y - centerY);
                        if (dist < bestDist) {
                            bestDist = dist;
                            CodecState.cornerX[0] = CodecState.cornerX[base];
                            CodecState.cornerY[0] = CodecState.cornerY[base];
                            CodecState.cornerX[1] = CodecState.cornerX[base + 1];
                            CodecState.cornerY[1] = CodecState.cornerY[base + 1];
                            CodecState.cornerX[2] = CodecState.cornerX[base + 2];
                            CodecState.cornerY[2] = CodecState.cornerY[base + 2];
                            CodecState.cornerX[3] = CodecState.cornerX[base + 3];
                            CodecState.cornerY[3] = CodecState.cornerY[base + 3];
                        }
                    }
                }
            }
        } else {
            // Exactly 1 quad
            CodecState.symbology = 0;
            // Rounds down to a multiple of four and adds one: an estimate of 28 gives 29, and 30
            // also gives 29.
            CodecState.symbolSize = moduleEstimates[0] / 4 * 4 + 1;
        }

        // On every path that reaches here the chosen quad sits in slots 0 to 3, and found is set
        // to 1 so readers see exactly one quad.
        CodecState.found = 1;
        // The fallback path never touches symbolSize, so it keeps the initial 21 and succeeds whenever a
        // pattern was refined.
        return CodecState.symbolSize >= 21;
    }

    /**
     * Scan upward from each line point, collecting dark runs.
     */
    private void scanUp(byte[] pixels, int stride) {
        // For each point on the traced line that is dark, this walks upward to the last dark row
        // and records that end and the run length. At each light point, runs collected so far are
        // flushed into traceBuffer: the longest of every three consecutive runs, with ties going
        // to the later run. Example: lengths 4,7,7,2,9 flush indices 2 and 4. Runs still open when
        // the points end are left for the caller. runEnds and runLengths must hold at least 300
        // entries.
        for (int i = 0; i < numEntries; i++) {
            int cx = tmpPoints[i].x;
            int y = tmpPoints[i].y;
            int byteIndex = y * stride + cx;
            // Only -1 counts as light here; any other value, including the -56 and 100 marks from
            // findPatterns, counts as dark.
            if (pixels[byteIndex] != -1) {
                // Walk up while dark
                for (int j = byteIndex; pixels[j] != -1 && y > 0; j -= stride, y--) {
                }
                // The walk stops on the first light row above, so y++ steps back to the last dark
                // row. Example: rows 50 down to 46 dark and row 45 light give an end at row 46 and
                // a run length of 4. A walk that reaches row 0 stops there and records row 1.
                y++;
                // At 300 open runs the scan stops at once, leaving them in runEnds for the
                // caller's final pick.
                if (runLen >= 300) {
                    return;
                }
                runEnds[runLen].x = cx;
                runEnds[runLen].y = y;
                runLengths[runLen] = CodecState.abs(y - tmpPoints[i].y);
                runLen++;
            } else {
                // Flush best runs, one per group of 3
                if (runLen >= minRuns) {
                    // With minRuns at 1, any non-empty set of runs is flushed.
                    int start = 0;
                    // Runs are flushed in consecutive groups of three, the last group possibly
                    // shorter, and each group adds one edge point.
                    while (start < runLen) {
                        int bestVal = 0;
                        int k = 0;
                        for (; start < runLen && k < 3; start++, k++) {
                            if (runLengths[start] >= bestVal) {
                                bestVal = runLengths[start];
                                bestIdx = start;
                            }
                        }
                        // A full traceBuffer abandons the remaining groups, but runLen is still
                        // reset below.
                        if (bestIdx >= 300 || numRuns >= MAX_PATTERNS) {
                            break;
                        }
                        traceBuffer[numRuns].x = runEnds[bestIdx].x;
                        traceBuffer[numRuns].y = runEnds[bestIdx].y;
                        // refineQuad later divides this sum by the number of edge points to reject
                        // sides whose runs are too short.
                        cumulative += bestVal;
                        numRuns++;
                    }
                }
                // Every light point clears the open runs, so runs are grouped only within one
                // unbroken stretch of dark points.
                runLen = 0;
            }
        }
    }

    /**
     * Scan downward from each line point, collecting dark runs.
     */
    private void scanDown(byte[] pixels, int stride) {
        // Mirror of scanUp walking downward and bounded by maxY instead of row 0; y-- steps back
        // from the first light row to the last dark one, and a walk reaching maxY records maxY −
        // 1. Flushing, caps and cumulative follow scanUp.
        for (int i = 0; i < numEntries; i++) {
            int cx = tmpPoints[i].x;
            int y = tmpPoints[i].y;
            int byteIndex = y * stride + cx;
            if (pixels[byteIndex] != -1) {
                // Walk down while dark
                for (int j = byteIndex; pixels[j] != -1 && y < maxY; j += stride, y++) {
                }
                y--;
                if (runLen >= 300) {
                    return;
                }
                runEnds[runLen].x = cx;
                runEnds[runLen].y = y;
                runLengths[runLen] = CodecState.abs(y - tmpPoints[i].y);
                runLen++;
            } else {
                if (runLen >= minRuns) {
                    int start = 0;
                    while (start < runLen) {
                        int bestVal = 0;
                        int k = 0;
                        for (; start < runLen && k < 3; start++, k++) {
                            if (runLengths[start] >= bestVal) {
                                bestVal = runLengths[start];
                                bestIdx = start;
                            }
                        }
                        if (bestIdx >= 300 || numRuns >= MAX_PATTERNS) {
                            break;
                        }
                        traceBuffer[numRuns].x = runEnds[bestIdx].x;
                        traceBuffer[numRuns].y = runEnds[bestIdx].y;
                        cumulative += bestVal;
                        numRuns++;
                    }
                }
                runLen = 0;
            }
        }
    }

    /**
     * Scan leftward from each line point, collecting dark runs.
     */
    private void scanLeft(byte[] pixels, int stride) {
        // Mirror of scanUp that walks left along the row, bounded by column 0. runLengths records
        // the horizontal run length.
        for (int i = 0; i < numEntries; i++) {
            int x = tmpPoints[i].x;
            int cy = tmpPoints[i].y;
            int byteIndex = cy * stride + x;
            if (pixels[byteIndex] != -1) {
                // Walk left while dark
                for (int j = byteIndex; pixels[j] != -1 && x > 0; j--, x--) {
                }
                // As in scanUp, x++ undoes the step onto the first light column, and a walk that
                // reaches column 0 records column 1.
                x++;
                if (runLen >= 300) {
                    return;
                }
                runEnds[runLen].x = x;
                runEnds[runLen].y = cy;
                runLengths[runLen] = CodecState.abs(x - tmpPoints[i].x);
                runLen++;
            } else {
                if (runLen >= minRuns) {
                    int start = 0;
                    while (start < runLen) {
                        int bestVal = 0;
                        int k = 0;
                        for (; start < runLen && k < 3; start++, k++) {
                            if (runLengths[start] >= bestVal) {
                                bestVal = runLengths[start];
                                bestIdx = start;
                            }
                        }
                        if (bestIdx >= 300 || numRuns >= MAX_PATTERNS) {
                            break;
                        }
                        traceBuffer[numRuns].x = runEnds[bestIdx].x;
                        traceBuffer[numRuns].y = runEnds[bestIdx].y;
                        cumulative += bestVal;
                        numRuns++;
                    }
                }
                runLen = 0;
            }
        }
    }

    /**
     * Scan rightward from each line point, collecting dark runs.
     */
    private void scanRight(byte[] pixels, int stride) {
        // Mirror of scanLeft walking right and bounded by maxX; x-- returns to the last dark
        // column, and a walk reaching maxX records maxX − 1. runLengths holds horizontal run
        // lengths.
        for (int i = 0; i < numEntries; i++) {
            int x = tmpPoints[i].x;
            int cy = tmpPoints[i].y;
            int byteIndex = cy * stride + x;
            if (pixels[byteIndex] != -1) {
                // Walk right while dark
                for (int j = byteIndex; pixels[j] != -1 && x < maxX; j++, x++) {
                }
                x--;
                if (runLen >= 300) {
                    return;
                }
                runEnds[runLen].x = x;
                runEnds[runLen].y = cy;
                runLengths[runLen] = CodecState.abs(x - tmpPoints[i].x);
                runLen++;
            } else {
                if (runLen >= minRuns) {
                    int start = 0;
                    while (start < runLen) {
                        int bestVal = 0;
                        int k = 0;
                        for (; start < runLen && k < 3; start++, k++) {
                            if (runLengths[start] >= bestVal) {
                                bestVal = runLengths[start];
                                bestIdx = start;
                            }
                        }
                        if (bestIdx >= 300 || numRuns >= MAX_PATTERNS) {
                            break;
                        }
                        traceBuffer[numRuns].x = runEnds[bestIdx].x;
                        traceBuffer[numRuns].y = runEnds[bestIdx].y;
                        cumulative += bestVal;
                        numRuns++;
                    }
                }
                runLen = 0;
            }
        }
    }

    /**
     * Refine a quad's corners by tracing each edge with line-fitting
     */
    public final boolean refineQuad(byte[] pixels, int width, int height,
            int stride, int[] quadX, int[] quadY, int scale) {
        // Settings for this refiner: at least 3 edge points per fit, a corner-3 extrapolation
        // factor of 0.9, flushing from a single run, and a scaled mean run length above 20. Fresh
        // 300-entry run buffers match the caps in scanUp, scanDown, scanLeft and scanRight.
        minEdgePoints = 3;
        extrapolation = 9;
        minRuns = 1;
        threshold = 20;
        runEnds = Point.createArray(300);
        runLengths = new int[300];
        maxY = height - 1;
        maxX = width - 1;
        // Counters shared with the scan helpers start at zero; numEntries also serves as the
        // fallback count of the first traceLine call.
        numEntries = 0;
        numRuns = 0;
        bestIdx = 0;
        cumulative = 0;

        // Mark the first fitted line as not yet fitted
        fittedLines[0].a = -10001;

        int ptx0 = quadX[0];
        int pty0 = quadY[0];
        int ptx1 = quadX[1];
        int pty1 = quadY[1];
        int ptx2 = quadX[2];
        int pty2 = quadY[2];

        // extrapolation is the factor times 10, so 9 pushes corner 3 to 0.9 beyond the
        // midpoint of corners 0 and 2. Example: (0,100),(0,0),(100,0) gives (95,95) rather than
        // the parallelogram corner (100,100).
        int ptx3 = ((10 + extrapolation) * (ptx0 + ptx2) / 2 - extrapolation * ptx1) / 10;
        int pty3 = ((10 + extrapolation) * (pty0 + pty2) / 2 - extrapolation * pty1) / 10;

        // A starting corner 3 outside the image rejects the quad before any tracing.
        if (ptx3 < 0 || ptx3 > maxX || pty3 < 0 || pty3 > maxY) {
            return false;
        }

        // Initial line 0-1
        int denom1 = ptx0 - ptx1;
        if (denom1 == 0) denom1 = 1;
        int denom2 = pty0 - pty1;
        if (denom2 == 0) denom2 = 1;

        if (CodecState.abs(ptx0 - ptx1) > CodecState.abs(pty0 - pty1)) {
            fittedLines[2].orientation = 0;
            fittedLines[2].a = scale * (pty0 - pty1) / denom1;
            fittedLines[2].b = scale * pty0 - fittedLines[2].a * ptx0;
        } else {
            fittedLines[2].orientation = 1;
            fittedLines[2].a = scale * (ptx0 - ptx1) / denom2;
            fittedLines[2].b = scale * ptx0 - fittedLines[2].a * pty0;
        }

        // Initial line 1-2
        int denom3 = ptx2 - ptx1;
        if (denom3 == 0) denom3 = 1;
        int denom4 = pty2 - pty1;
        if (denom4 == 0) denom4 = 1;

        if (CodecState.abs(ptx2 - ptx1) > CodecState.abs(pty2 - pty1)) {
            fittedLines[3].orientation = 0;
            fittedLines[3].a = scale * (pty2 - pty1) / denom3;
            fittedLines[3].b = scale * pty2 - fittedLines[3].a * ptx2;
        } else {
            fittedLines[3].orientation = 1;
            fittedLines[3].a = scale * (ptx2 - ptx1) / denom4;
            fittedLines[3].b = scale * ptx2 - fittedLines[3].a * pty2;
        }

        int[] intersection = new int[2];
        for (int iter = 0; iter < 9; iter++) {
            // === Edge 0-3 ===
            numEntries = traceLine(ptx0, pty0, ptx3, pty3, tmpPoints, numEntries) - 2;
            // The count above drops the last two traced points, next to corner 3. For a side under
            // two pixels long traceLine returns the previous count, which is then reduced by two
            // again.
            runLen = 0;
            numRuns = 0;
            cumulative = 0;

            // Side 0-3 runs parallel to arm 1-2. When that arm is mostly vertical the side is
            // scanned horizontally, walking away from corner 1: leftward if corner 0 lies left of
            // corner 1, otherwise rightward.
            if (CodecState.abs(ptx2 - ptx1) <= CodecState.abs(pty2 - pty1)) {
                if (ptx0 < ptx1) scanLeft(pixels, stride);
                else scanRight(pixels, stride);
                // The scan leaves the runs after its last light point unflushed; the longest of
                // all of them becomes one more edge point, with ties going to the later run.
                if (runLen >= minRuns) {
                    int best = 0;
                    for (int k = 0; k < runLen; k++) {
                        if (runLengths[k] >= best) {
                            best = runLengths[k];
                            bestIdx = k;
                        }
                    }
                    // break leaves the pass loop rather than this side, so the method then returns
                    // true with the corners from the previous pass.
                    if (bestIdx >= 300 || numRuns >= MAX_PATTERNS) break;
                    traceBuffer[numRuns].x = runEnds[bestIdx].x;
                    traceBuffer[numRuns].y = runEnds[bestIdx].y;
                    cumulative += best;
                    numRuns++;
                }
                // Swap x/y for vertical fit
                for (int k = numRuns - 1; k >= 0; k--) {
                    int ox = traceBuffer[k].x;
                    traceBuffer[k].x = traceBuffer[k].y;
                    traceBuffer[k].y = ox;
                }
                // The points were swapped to (y, x) so that fitLine, which fits its second
                // coordinate against its first, fits x as a function of y; orientation 1 records
                // that.
                fittedLines[0].orientation = 1;
                if (numRuns >= minEdgePoints) {
                    // cumulative becomes the mean run length times scale, so edge points whose
                    // runs all have zero length give 0 and no refit. Example at scale 100: runs
                    // summing 6 over 3 points give 200, above the threshold 20.
                    cumulative = scale * cumulative / numRuns;
                    if (cumulative > threshold) {
                        fitLine(traceBuffer, numRuns, fittedLines[0], scale);
                    }
                }
            } else {
                // When arm 1-2 is mostly horizontal, side 0-3 is scanned vertically away from
                // corner 1: upward if corner 0 is above corner 1, otherwise downward.
                if (pty0 < pty1) scanUp(pixels, stride);
                else scanDown(pixels, stride);
                if (runLen >= minRuns) {
                    int best = 0;
                    for (int k = 0; k < runLen; k++) {
                        if (runLengths[k] >= best) {
                            best = runLengths[k];
                            bestIdx = k;
                        }
                    }
                    if (bestIdx >= 300 || numRuns >= MAX_PATTERNS) break;
                    traceBuffer[numRuns].x = runEnds[bestIdx].x;
                    traceBuffer[numRuns].y = runEnds[bestIdx].y;
                    cumulative += best;
                    numRuns++;
                }
                fittedLines[0].orientation = 0;
                if (numRuns >= minEdgePoints) {
                    cumulative = scale * cumulative / numRuns;
                    if (cumulative > threshold) {
                        fitLine(traceBuffer, numRuns, fittedLines[0], scale);
                    }
                }
            }

            // === Edge 2-3 ===
            numEntries = traceLine(ptx2, pty2, ptx3, pty3, tmpPoints, numEntries) - 2;
            runLen = 0;
            numRuns = 0;
            cumulative = 0;

            // Side 2-3 runs parallel to arm 0-1, so the scan axis follows that arm's direction,
            // and the walk again goes away from corner 1.
            if (CodecState.abs(ptx1 - ptx0) <= CodecState.abs(pty1 - pty0)) {
                if (ptx2 < ptx1) scanLeft(pixels, stride);
                else scanRight(pixels, stride);
                if (runLen >= minRuns) {
                    int best = 0;
                    for (int k = 0; k < runLen; k++) {
                        if (runLengths[k] >= best) {
                            best = runLengths[k];
                            bestIdx = k;
                        }
                    }
                    if (bestIdx >= 300 || numRuns >= MAX_PATTERNS) break;
                    traceBuffer[numRuns].x = runEnds[bestIdx].x;
                    traceBuffer[numRuns].y = runEnds[bestIdx].y;
                    numRuns++;
                }
                for (int k = numRuns - 1; k >= 0; k--) {
                    int ox = traceBuffer[k].x;
                    traceBuffer[k].x = traceBuffer[k].y;
                    traceBuffer[k].y = ox;
                }
                fittedLines[1].orientation = 1;
                if (numRuns >= minEdgePoints) {
                    cumulative = scale * cumulative / numRuns;
                    if (cumulative > threshold) {
                        fitLine(traceBuffer, numRuns, fittedLines[1], scale);
                    }
                }
            } else {
                if (pty2 < pty1) scanUp(pixels, stride);
                else scanDown(pixels, stride);
                if (runLen >= minRuns) {
                    int best = 0;
                    for (int k = 0; k < runLen; k++) {
                        if (runLengths[k] >= best) {
                            best = runLengths[k];
                            bestIdx = k;
                        }
                    }
                    if (bestIdx >= 300 || numRuns >= MAX_PATTERNS) break;
                    traceBuffer[numRuns].x = runEnds[bestIdx].x;
                    traceBuffer[numRuns].y = runEnds[bestIdx].y;
                    numRuns++;
                }
                fittedLines[1].orientation = 0;
                if (numRuns >= minEdgePoints) {
                    cumulative = scale * cumulative / numRuns;
                    if (cumulative > threshold) {
                        fitLine(traceBuffer, numRuns, fittedLines[1], scale);
                    }
                }
            }

            // === Edge 0-1 ===
            numEntries = traceLine(ptx0, pty0, ptx1, pty1, tmpPoints, numEntries) - 2;
            runLen = 0;
            numRuns = 0;
            cumulative = 0;

            // The arm 0-1 itself is refit, scanning away from corner 2 along whichever axis
            // crosses the arm.
            if (CodecState.abs(ptx0 - ptx1) <= CodecState.abs(pty0 - pty1)) {
                if (ptx1 < ptx2) scanLeft(pixels, stride);
                else scanRight(pixels, stride);
                if (runLen >= minRuns) {
                    int best = 0;
                    for (int k = 0; k < runLen; k++) {
                        if (runLengths[k] >= best) {
                            best = runLengths[k];
                            bestIdx = k;
                        }
                    }
                    if (bestIdx >= 300 || numRuns >= MAX_PATTERNS) break;
                    traceBuffer[numRuns].x = runEnds[bestIdx].x;
                    traceBuffer[numRuns].y = runEnds[bestIdx].y;
                    numRuns++;
                }
                for (int k = numRuns - 1; k >= 0; k--) {
                    int ox = traceBuffer[k].x;
                    traceBuffer[k].x = traceBuffer[k].y;
                    traceBuffer[k].y = ox;
                }
                fittedLines[2].orientation = 1;
                if (numRuns >= minEdgePoints) {
                    cumulative = scale * cumulative / numRuns;
                    if (cumulative > threshold) {
                        fitLine(traceBuffer, numRuns, fittedLines[2], scale);
                    }
                }
            } else {
                if (pty0 < pty2) scanUp(pixels, stride);
                else scanDown(pixels, stride);
                if (runLen >= minRuns) {
                    int best = 0;
                    for (int k = 0; k < runLen; k++) {
                        if (runLengths[k] >= best) {
                            best = runLengths[k];
                            bestIdx = k;
                        }
                    }
                    if (bestIdx >= 300 || numRuns >= MAX_PATTERNS) break;
                    traceBuffer[numRuns].x = runEnds[bestIdx].x;
                    traceBuffer[numRuns].y = runEnds[bestIdx].y;
                    numRuns++;
                }
                fittedLines[2].orientation = 0;
                if (numRuns >= minEdgePoints) {
                    cumulative = scale * cumulative / numRuns;
                    if (cumulative > threshold) {
                        fitLine(traceBuffer, numRuns, fittedLines[2], scale);
                    }
                }
            }

            // === Edge 1-2 ===
            numEntries = traceLine(ptx1, pty1, ptx2, pty2, tmpPoints, numEntries) - 2;
            runLen = 0;
            numRuns = 0;
            cumulative = 0;

            // Arm 1-2 is refit the same way, scanning away from corner 0.
            if (CodecState.abs(ptx2 - ptx1) <= CodecState.abs(pty2 - pty1)) {
                if (ptx1 < ptx0) scanLeft(pixels, stride);
                else scanRight(pixels, stride);
                if (runLen >= minRuns) {
                    int best = 0;
                    for (int k = 0; k < runLen; k++) {
                        if (runLengths[k] >= best) {
                            best = runLengths[k];
                            bestIdx = k;
                        }
                    }
                    if (bestIdx >= 300 || numRuns >= MAX_PATTERNS) break;
                    traceBuffer[numRuns].x = runEnds[bestIdx].x;
                    traceBuffer[numRuns].y = runEnds[bestIdx].y;
                    cumulative += best;
                    numRuns++;
                }
                for (int k = numRuns - 1; k >= 0; k--) {
                    int ox = traceBuffer[k].x;
                    traceBuffer[k].x = traceBuffer[k].y;
                    traceBuffer[k].y = ox;
                }
                fittedLines[3].orientation = 1;
                if (numRuns >= minEdgePoints) {
                    cumulative = scale * cumulative / numRuns;
                    if (cumulative > threshold) {
                        fitLine(traceBuffer, numRuns, fittedLines[3], scale);
                    }
                }
            } else {
                if (pty1 < pty0) scanUp(pixels, stride);
                else scanDown(pixels, stride);
                if (runLen >= minRuns) {
                    int best = 0;
                    for (int k = 0; k < runLen; k++) {
                        if (runLengths[k] >= best) {
                            best = runLengths[k];
                            bestIdx = k;
                        }
                    }
                    if (bestIdx >= 300 || numRuns >= MAX_PATTERNS) break;
                    traceBuffer[numRuns].x = runEnds[bestIdx].x;
                    traceBuffer[numRuns].y = runEnds[bestIdx].y;
                    cumulative += best;
                    numRuns++;
                }
                fittedLines[3].orientation = 0;
                if (numRuns >= minEdgePoints) {
                    cumulative = scale * cumulative / numRuns;
                    if (cumulative > threshold) {
                        fitLine(traceBuffer, numRuns, fittedLines[3], scale);
                    }
                }
            }

            // Check if lines are valid
            if (iter == 0 && (fittedLines[0].a < -10000 || fittedLines[1].a < -10000)) {
                return false;
            }

            // Corner 3 from lines 0 and 1
            intersection[0] = ptx3;
            // Corners are recomputed in the order 3, 0, 2, 1, all from the lines of this pass, and
            // the new corners drive the next pass's tracing.
            intersection[1] = pty3;
            intersectLines(fittedLines[0], fittedLines[1], intersection, scale);
            ptx3 = intersection[0];
            pty3 = intersection[1];

            // Corner 0 from lines 0 and 2
            intersection[0] = ptx0;
            intersection[1] = pty0;
            intersectLines(fittedLines[0], fittedLines[2], intersection, scale);
            ptx0 = intersection[0];
            pty0 = intersection[1];

            // Corner 2 from lines 1 and 3
            intersection[0] = ptx2;
            intersection[1] = pty2;
            intersectLines(fittedLines[1], fittedLines[3], intersection, scale);
            ptx2 = intersection[0];
            pty2 = intersection[1];

            // Corner 1 from lines 2 and 3
            intersection[0] = ptx1;
            intersection[1] = pty1;
            intersectLines(fittedLines[2], fittedLines[3], intersection, scale);
            ptx1 = intersection[0];
            pty1 = intersection[1];

            // Any corner leaving the image ends refinement with false, and the caller's arrays
            // keep their input values.
            if (ptx3 < 0 || ptx3 > maxX || pty3 < 0 || pty3 > maxY) return false;
            if (ptx0 < 0 || ptx0 > maxX || pty0 < 0 || pty0 > maxY) return false;
            if (ptx2 < 0 || ptx2 > maxX || pty2 < 0 || pty2 > maxY) return false;
            if (ptx1 < 0 || ptx1 > maxX || pty1 < 0 || pty1 > maxY) return false;
        }

        // Output results
        quadX[0] = ptx0;
        // Only a completed run of passes, or a break out of one, reaches here, so quadX and quadY
        // change only on a true return.
        quadY[0] = pty0;
        quadX[1] = ptx1;
        quadY[1] = pty1;
        quadX[2] = ptx2;
        quadY[2] = pty2;
        quadX[3] = ptx3;
        quadY[3] = pty3;
        return true;
    }

    /**
     * Least-squares line fit of y = a*x + b (scaled by scaleFactor) into targetLine.
     * Returns whether the mean residual is small enough.
     */
    private static boolean fitLine(Point[] points, int numPoints,
            Triple targetLine, int scaleFactor) {
        // sums is the 2×2 normal-equation matrix of the fit, holding ΣX², ΣX, ΣX and N, and inv
        // its adjugate.
        int[][] sums = new int[2][2];
        int[][] inv = new int[2][2];

        sums[0][0] = 0;
        sums[0][1] = 0;
        sums[1][0] = 0;
        sums[1][1] = 0;

        // Sample step: every Nth point
        int step = numPoints < 100 ? 1 : (numPoints / 100 + 1);
        // With 99 points or fewer every point is used; beyond that every step-th point, keeping
        // roughly 100 samples. Example: 250 points give step 3 and 84 samples, 2000 give step 21
        // and 96.
        int sampleCount = 0;

        for (int i = 0; i < numPoints; i += step) {
            sums[0][1] += points[i].x;                // sum of X
            sums[0][0] += points[i].x * points[i].x;  // sum of X*X
            sampleCount++;
        }

        sums[1][0] = sums[0][1];    // sum of X
        sums[1][1] = sampleCount;   // N

        // det is N·ΣX² − (ΣX)², zero when every sampled first coordinate is equal or only one
        // sample exists.
        int det = sums[0][0] * sums[1][1] - sums[1][0] * sums[0][1];
        inv[0][0] = sums[1][1];     // N
        inv[1][1] = sums[0][0];     // sum X2
        inv[0][1] = -sums[0][1];    // -sum X
        inv[1][0] = inv[0][1];

        int sumXY = 0;
        int sumY = 0;
        for (int i = 0; i < numPoints; i += step) {
            sumXY += points[i].x * points[i].y;
            sumY += points[i].y;
        }

        // A degenerate set returns false before anything is written to targetLine.
        if (det == 0) return false;

        // The slope is scale·(N·ΣXY − ΣX·ΣY) / det; for large det both the scale factor and det
        // are divided by 10, keeping the numerator product smaller. Example at scale 100: points
        // (0,0), (1,2), (2,4) give det 6 and a = 100·12/6 = 200.
        if (det < 20000000) {
            targetLine.a = (scaleFactor * (inv[0][0] * sumXY + inv[0][1] * sumY)) / det;
        } else {
            int det2 = det / 10;
            targetLine.a = ((scaleFactor / 10) * (inv[0][0] * sumXY + inv[0][1] * sumY)) / det2;
        }

        // Slopes steeper than 1.5 are refused; callers swap axes so the fitted coordinate is the
        // one that changes less. targetLine.a is already written here, and b before the residual
        // test, so a false return can still leave the line altered.
        if (CodecState.abs(targetLine.a) > (15 * scaleFactor / 10)) return false;

        // Compute intercept b
        targetLine.b = 0;
        // The intercept is the mean of scale·y − a·x over the samples, so b carries the same scale
        // as a; in the example above b is 0.
        for (int i = 0; i < numPoints; i += step) {
            targetLine.b += (scaleFactor * points[i].y - targetLine.a * points[i].x);
        }
        targetLine.b /= sampleCount;

        // Verify fit
        int totalError = 0;
        // The mean absolute residual in scaled units must stay under scale·numPoints / 30, a bound
        // that grows with the full point count rather than the sample count. Example: the three
        // exact points above give 0 against a bound of 10.
        for (int i = 0; i < numPoints; i += step) {
            totalError += CodecState.abs(targetLine.a * points[i].x + targetLine.b - scaleFactor * points[i].y);
        }
        totalError /= sampleCount;

        if (totalError < (scaleFactor * numPoints / 30)) return true;

        return false;
    }

    /**
     * Compute intersection of two lines.
     * If orientation==0, the line is y = a*x + b; if orientation==1, x = a*y + b.
     */
    private static void intersectLines(Triple line1, Triple line2,
            int[] point, int scaleFactor) {
        // Slopes and intercepts are scaled by scaleFactor, so each formula divides by it once to
        // return pixel coordinates. The values already in point are never read; both entries are
        // overwritten.
        if (line1.orientation == 0) {
            if (line2.orientation == 0) {
                // both y = ax + b
                int denom = (line1.a == line2.a) ? 1 : (line1.a - line2.a);
                // x = (b2 − b1)/(a1 − a2), where the scale cancels; equal slopes use a denominator
                // of 1 instead of failing. Example at scale 100: a 50, b 0 and a −50, b 1000 give
                // x 10, then y 500/100 = 5.
                point[0] = (line2.b - line1.b) / denom;
                point[1] = line1.a * point[0] + line1.b;
                point[1] /= scaleFactor;
                return;
            }
            // line1: y = a1*x + b1, line2: x = a2*y + b2
            point[1] = (line1.a * line2.b + scaleFactor * line1.b)
                     / (scaleFactor * scaleFactor - line1.a * line2.a);
            point[0] = line2.a * point[1] + line2.b;
            point[0] /= scaleFactor;
            return;
        }
        if (line2.orientation == 0) {
            // line1: x = a1*y + b1, line2: y = a2*x + b2
            point[1] = (line2.a * line1.b + scaleFactor * line2.b)
                     / (scaleFactor * scaleFactor - line1.a * line2.a);
            point[0] = line1.a * point[1] + line1.b;
            point[0] /= scaleFactor;
            return;
        }
        // both x = ay + b
        int denom = (line1.a == line2.a) ? 1 : (line1.a - line2.a);
        // Both lines are x-of-y, so this mirrors the first case with the axes exchanged, including
        // the equal-slope denominator of 1.
        point[1] = (line2.b - line1.b) / denom;
        point[0] = line1.a * point[1] + line1.b;
        point[0] /= scaleFactor;
    }

    /**
     * Trace a line from (x1,y1) to (x2,y2) using Bresenham, storing points.
     * Returns fallbackCount unchanged when the line is too short.
     */
    private static int traceLine(int x1, int y1, int x2, int y2,
            Point[] points, int fallbackCount) {
        int numPoints = 0;
        int x = x1;
        int y = y1;
        int dx = x2 - x1;
        int dy = y2 - y1;
        int absDx = CodecState.abs(dx);
        int absDy = CodecState.abs(dy);
        int n = CodecState.max(absDx, absDy);

        // Segments shorter than two steps leave points untouched and hand back the caller's
        // previous count.
        if (n < 2) return fallbackCount;        // too short

        // Two error terms decide on each step whether x and whether y advance, and a point is
        // stored whenever either moved. The loop runs n − 1 times, so the end point itself is
        // never stored. Example: (0,0) to (4,2) stores (0,0), (1,1), (2,1), (3,2) and returns 4.
        int errX = -absDy;
        int errY = -absDx;
        int dx2 = absDx << 1;
        int dy2 = absDy << 1;

        // Store first point
        points[0].x = x1;
        points[0].y = y1;
        numPoints++;

        n--;
        for (int i = 0; i < n; i++) {
            boolean stepped = false;
            errX += dx2;
            errY += dy2;

            if (errX >= 0) {
                stepped = true;
                errX -= dy2;
                if (dx > 0) x++;
                else x--;
            }
            if (errY >= 0) {
                stepped = true;
                errY -= dx2;
                if (dy > 0) y++;
                else y--;
            }

            if (stepped) {
                points[numPoints].x = x;
                points[numPoints].y = y;
                numPoints++;
            }
        }

        return numPoints;
    }

    /**
     * Find corner candidates by tracing two edges from dark pixels on every tenth row.
     * Output: scanA/scanB hold 4 entries per candidate: the two outer corners around
     * the shared corner and the midpoint of the outer corners.
     * Traced pixels are marked with -56 or 100 so they are not started from again.
     */
    private boolean findPatterns(byte[] data, int w, int h, int stride,
                                 int[] scanA, int[] scanB, int scale, int[] countOut) {
        // lines[0] holds the fit of the first edge and lines[1] that of the second; lineLen keeps
        // the last diagonal trace length, passed back to traceLine as its fallback.
        Triple[] lines = Triple.createArray(4);
        boolean found = false;
        int lineLen = 0;
        // Start points lie in rows 5, 15, 25 and so on below h − 10, and in columns from 5 up to w
        // − 11.
        final int wm = w - 10;
        final int hm = h - 10;
        final int total = stride * h;
        Point[] edgeA = Point.createArray(MAX_LINE_LENGTH);
        Point[] edgeB = Point.createArray(MAX_LINE_LENGTH);

        // Pass 1: left-to-right sweep
        countOut[0] = 0;
        for (int row = 5; row < hm; row += 10) {
            // After a start on this row no new one is allowed until a light pixel has been passed,
            // so each dark stretch along a row gives at most one start.
            boolean canBegin = true;
            for (int col = 5; col < wm; col++) {
                found = false;
                int pos = row * stride + col;
                // Pass 1 starts only on 0 or -56. A -56 pixel, already visited, uses up the start
                // without tracing; only an unvisited 0 is traced and marked.
                if (data[pos] != 0 && data[pos] != -56 || !canBegin || countOut[0] >= 200) {
                    if (data[pos] == -1) {
                        canBegin = true;
                    }
                } else {
                    canBegin = false;
                    if (data[pos] == 0) {
                        data[pos] = -56;
                        int y = row;
                        int x = col;
                        int idx = y * stride + x;
                        int count = 0;
                        edgeA[0].x = x;
                        edgeA[0].y = y;
                        count++;
                        boolean reversed = false;
                        int sideSteps = 0;
                        boolean done = false;
                        boolean blocked = false;
                        boolean outside = false;
                        boolean tooFlat = false;
                        // The downward walk follows the dark shape's left boundary. Each step goes
                        // one row down: on a 0 pixel it slides left over up to 8 dark pixels, and
                        // on any other value it moves right past up to maxSide − 1 light pixels to
                        // the next non-light one. Nine dark pixels to the left block the
                        // candidate; maxSide light pixels end the edge normally.
                        int maxSide = 4;
                        // Follow the edge downward
                        while (!done && count < 2000) {
                            if (y <= 0 || y >= h - 1 || x <= 0 || x >= w - 1) {
                                outside = true;
                                break;
                            }
                            // After ten points the direction from point 1 to point 9 is judged: a
                            // horizontal drift more than twice the vertical one rejects the edge
                            // as too flat, and a drift to the left marks it reversed and allows
                            // fewer light pixels per rightward step.
                            if (count == 10) {
                                if (CodecState.abs(edgeA[count - 1].x - edgeA[1].x) > 2 * CodecState.abs(edgeA[count - 1].y - edgeA[1].y)) {
                                    tooFlat = true;
                                    break;
                                }
                                if (edgeA[count - 1].x < edgeA[1].x) {
                                    maxSide = 3;
                                    reversed = true;
                                }
                            }
                            idx += stride;
                            if (data[idx] == 0) {
                                int shift = 0;
                                for (int k = idx - 1; k > 0 && (data[k] == 0 || data[k] == -56) && shift < 9; k--, shift++) {
                                }
                                if (shift == 9) {
                                    done = true;
                                    blocked = true;
                                    continue;
                                }
                                y++;
                                x -= shift;
                                if ((idx -= shift) >= 0 && idx < h * stride) {
                                    data[idx] = -56;
                                    edgeA[count].x = x;
                                    edgeA[count].y = y;
                                    count++;
                                    sideSteps = 0;
                                    continue;
                                }
                                outside = true;
                            } else {
                                int shift = 0;
                                for (int k = idx + 1; k < total && data[k] == -1 && shift < maxSide; k++, shift++) {
                                }
                                if (shift == maxSide) {
                                    done = true;
                                    continue;
                                }
                                y++;
                                x += shift + 1;
                                if ((idx += shift + 1) >= 0 && idx < h * stride) {
                                    data[idx] = -56;
                                    edgeA[count].x = x;
                                    edgeA[count].y = y;
                                    count++;
                                    sideSteps++;
                                    // On a reversed edge three rightward moves in a row end the
                                    // walk, which backs up to the point before them and drops
                                    // them.
                                    if (reversed && sideSteps == 3) {
                                        y = edgeA[count - 4].y;
                                        x = edgeA[count - 4].x;
                                        count -= 3;
                                        sideSteps = 0;
                                        done = true;
                                    }
                                    continue;
                                }
                                outside = true;
                            }
                            break;
                        }
                        // The downward walk must end normally, stay inside the image and collect
                        // at least three points.
                        if (!blocked && !outside && !tooFlat && count < 2000 && count > 2) {
                            // A final leftward drift from point 2 also counts as reversed, and a
                            // reversed edge then sheds its trailing rightward moves from the
                            // bottom end (x, y).
                            if (edgeA[count - 2].x < edgeA[2].x) {
                                reversed = true;
                            }
                            if (reversed && sideSteps > 0) {
                                y = edgeA[count - sideSteps].y;
                                x = edgeA[count - sideSteps].x;
                                count -= sideSteps;
                            }
                            // The upward points overwrite the last twentieth of the downward ones:
                            // 100 downward points put the first upward one at index 95. Reversed
                            // edges allow up to 5 dark and 5 light pixels of sideways movement
                            // going up, others 8 dark and 1 light.
                            int count2 = count - count / 20;
                            int maxBack;
                            int maxFwd;
                            if (reversed) {
                                maxBack = 6;
                                maxFwd = 6;
                            } else {
                                maxBack = 9;
                                maxFwd = 2;
                            }
                            int y2 = row;
                            int x2 = col;
                            int idx2 = y2 * stride + x2;
                            int sideSteps2 = 0;
                            // The upward walk restarts at the start pixel and mirrors the downward
                            // one, ending at the top end (x2, y2); a non-reversed edge stops after
                            // three rightward moves in a row and drops them.
                            boolean done2 = false;
                            // Follow the edge upward
                            while (!done2 && count2 < 2000) {
                                if (y2 <= 0 || y2 >= h - 1 || x2 <= 0 || x2 >= w - 1) {
                                    outside = true;
                                    break;
                                }
                                idx2 -= stride;
                                if (data[idx2] == 0) {
                                    int shift = 0;
                                    for (int k = idx2 - 1; k > 0 && (data[k] == 0 || data[k] == -56) && shift < maxBack; k--, shift++) {
                                    }
                                    if (shift == maxBack) {
                                        blocked = true;
                                        done2 = true;
                                        continue;
                                    }
                                    y2--;
                                    x2 -= shift;
                                    if ((idx2 -= shift) >= 0 && idx2 < h * stride) {
                                        data[idx2] = -56;
                                        edgeA[count2].x = x2;
                                        edgeA[count2].y = y2;
                                        count2++;
                                        sideSteps2 = 0;
                                        continue;
                                    }
                                    outside = true;
                                } else {
                                    int shift = 0;
                                    for (int k = idx2 + 1; k < total && data[k] == -1 && shift < maxFwd; k++, shift++) {
                                    }
                                    if (shift == maxFwd) {
                                        done2 = true;
                                        continue;
                                    }
                                    y2--;
                                    x2 += shift + 1;
                                    if ((idx2 += shift + 1) >= 0 && idx2 < h * stride) {
                                        data[idx2] = -56;
                                        edgeA[count2].x = x2;
                                        edgeA[count2].y = y2;
                                        count2++;
                                        sideSteps2++;
                                        if (!reversed && sideSteps2 == 3) {
                                            y2 = edgeA[count2 - 4].y;
                                            x2 = edgeA[count2 - 4].x;
                                            count2 -= 3;
                                            sideSteps2 = 0;
                                            done2 = true;
                                        }
                                        continue;
                                    }
                                    outside = true;
                                }
                                break;
                            }
                            // The first edge now runs from (x2, y2) at the top to (x, y) at the
                            // bottom and must be at least 10 pixels long.
                            if (!blocked && !outside && count2 < 2000) {
                                if (!reversed && sideSteps2 > 0) {
                                    y2 = edgeA[count2 - sideSteps2].y;
                                    x2 = edgeA[count2 - sideSteps2].x;
                                    count2 -= sideSteps2;
                                }
                                int lenSq1 = (y2 - y) * (y2 - y) + (x2 - x) * (x2 - x);
                                if (lenSq1 >= 100) {
                                    // Points are swapped to (y, x) for a mostly vertical edge so
                                    // fitLine fits the coordinate that changes less; the last
                                    // twentieth of the points is left out of the fit.
                                    if (CodecState.abs(y2 - y) > CodecState.abs(x2 - x)) {
                                        for (int k = 0; k < count2; k++) {
                                            int ox = edgeA[k].x;
                                            edgeA[k].x = edgeA[k].y;
                                            edgeA[k].y = ox;
                                        }
                                        lines[0].orientation = 1;
                                    } else {
                                        lines[0].orientation = 0;
                                    }
                                    // A failed fit abandons this start pixel and moves on to the
                                    // next column.
                                    if (!fitLine(edgeA, count2 - count2 / 20, lines[0], scale)) {
                                        continue;
                                    }
                                    // The top end is moved onto the fitted line along the fitted
                                    // coordinate.
                                    if (lines[0].orientation == 1) {
                                        x2 = (lines[0].a * y2 + lines[0].b) / scale;
                                    } else {
                                        y2 = (lines[0].a * x2 + lines[0].b) / scale;
                                    }
                                    // Follow the second edge to the right
                                    int y3 = y;
                                    int x3 = x;
                                    int count3 = 0;
                                    edgeB[0].x = x3;
                                    edgeB[0].y = y3;
                                    count3++;
                                    int idx3 = y3 * stride + x3;
                                    boolean done3 = false;
                                    boolean blocked3 = false;
                                    boolean outside3 = false;
                                    // The second edge is followed rightward from the bottom end
                                    // along the lower boundary. Each step moves one column right:
                                    // on a non-dark pixel it climbs up to 4 rows over light
                                    // pixels, on a dark one it descends through up to 8 dark
                                    // pixels. Four light pixels above end the edge; nine dark
                                    // pixels below block it.
                                    while (!done3 && count3 < 2000) {
                                        if (y3 <= 0 || y3 >= h - 1 || x3 <= 0 || x3 >= w - 1) {
                                            outside3 = true;
                                            break;
                                        }
                                        idx3++;
                                        if (data[idx3] != 0 && data[idx3] != -56) {
                                            int shift = 0;
                                            for (int k = idx3 - stride; k > 0 && data[k] == -1 && shift < 4
                                                    && k < total - stride; k -= stride, shift++) {
                                            }
                                            if (shift == 4) {
                                                done3 = true;
                                                continue;
                                            }
                                            y3 -= shift + 1;
                                            x3++;
                                            idx3 -= (shift + 1) * stride;
                                            edgeB[count3].x = x3;
                                            edgeB[count3].y = y3;
                                            count3++;
                                            continue;
                                        }
                                        int shift = 0;
                                        for (int k = idx3 + stride; k < total && (data[k] == 0 || data[k] == -56)
                                                && shift < 9 && k >= stride; k += stride, shift++) {
                                        }
                                        if (shift == 9) {
                                            blocked3 = true;
                                            done3 = true;
                                            continue;
                                        }
                                        y3 += shift;
                                        x3++;
                                        idx3 += shift * stride;
                                        edgeB[count3].x = x3;
                                        edgeB[count3].y = y3;
                                        count3++;
                                    }
                                    // The second edge also needs 10 pixels and must end normally
                                    // inside the image.
                                    int lenSq2 = (y3 - y) * (y3 - y) + (x3 - x) * (x3 - x);
                                    if (lenSq2 >= 100 && !blocked3 && !outside3 && count2 < 2000) {
                                        if (CodecState.abs(y3 - y) > CodecState.abs(x3 - x)) {
                                            for (int k = 0; k < count3; k++) {
                                                int ox = edgeB[k].x;
                                                edgeB[k].x = edgeB[k].y;
                                                edgeB[k].y = ox;
                                            }
                                            lines[1].orientation = 1;
                                        } else {
                                            lines[1].orientation = 0;
                                        }
                                        if (fitLine(edgeB, count3 - count3 / 10, lines[1], scale)) {
                                            if (lines[1].orientation == 1) {
                                                x3 = (lines[1].a * y3 + lines[1].b) / scale;
                                            } else {
                                                y3 = (lines[1].a * x3 + lines[1].b) / scale;
                                            }
                                            // ratio compares squared lengths, so 1/3 to 3 keeps
                                            // the edges within a factor of about 1.73. ortho is
                                            // scale·sin² of the angle between them, and above
                                            // 0.7·scale needs more than about 57 degrees. Example
                                            // at scale 100: edges of 20 and 25 pixels at right
                                            // angles give ratio 156 and ortho 100, and pass.
                                            int ratio = scale * lenSq2 / lenSq1;
                                            int dot = (y3 - y) * (y2 - y) + (x3 - x) * (x2 - x);
                                            int ortho = scale - dot * dot / (lenSq1 * lenSq2 / scale);
                                            if (ratio > scale * 1 / 3 && ratio < scale * 3 && ortho > scale * 7 / 10) {
                                                int[] corner = new int[2];
                                                corner[0] = x;
                                                corner[1] = y;
                                                // The corner becomes the intersection of the two
                                                // fitted lines in place of the traced bottom end.
                                                intersectLines(lines[0], lines[1], corner, scale);
                                                x = corner[0];
                                                y = corner[1];
                                                found = true;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        // Retry from the other end of the first edge
                                        int tmpY = y2;
                                        // (x, y) and (x2, y2) trade places, and the second edge is
                                        // followed rightward from the top end along the upper
                                        // boundary, with up and down exchanged in the stepping
                                        // rules.
                                        y2 = y;
                                        y = tmpY;
                                        int tmpX = x2;
                                        x2 = x;
                                        x = tmpX;
                                        y3 = y;
                                        x3 = x;
                                        int count4 = 0;
                                        edgeB[0].x = x3;
                                        edgeB[0].y = y3;
                                        count4++;
                                        int idx4 = y3 * stride + x3;
                                        boolean done4 = false;
                                        boolean blocked4 = false;
                                        boolean outside4 = false;
                                        while (!done4 && count4 < 2000) {
                                            if (y3 <= 0 || y3 >= h - 1 || x3 <= 0 || x3 >= w - 1) {
                                                outside4 = true;
                                                break;
                                            }
                                            idx4++;
                                            if (data[idx4] != 0 && data[idx4] != -56) {
                                                int shift = 0;
                                                for (int k = idx4 + stride; k < total && data[k] == -1 && shift < 4
                                                        && k < total - stride; k += stride, shift++) {
                                                }
                                                if (shift == 4) {
                                                    done4 = true;
                                                    continue;
                                                }
                                                y3 += shift + 1;
                                                x3++;
                                                idx4 += (shift + 1) * stride;
                                                edgeB[count4].x = x3;
                                                edgeB[count4].y = y3;
                                                count4++;
                                                continue;
                                            }
                                            int shift = 0;
                                            for (int k = idx4 - stride; k > 0 && (data[k] == 0 || data[k] == -56)
                                                    && shift < 9 && k >= stride; k -= stride, shift++) {
                                            }
                                            if (shift == 9) {
                                                blocked4 = true;
                                                done4 = true;
                                                continue;
                                            }
                                            y3 -= shift;
                                            x3++;
                                            idx4 -= shift * stride;
                                            edgeB[count4].x = x3;
                                            edgeB[count4].y = y3;
                                            count4++;
                                        }
                                        if (blocked4 || outside4 || count2 >= 2000) {
                                            continue;
                                        }
                                        int lenSq3 = (y3 - y) * (y3 - y) + (x3 - x) * (x3 - x);
                                        if (lenSq3 >= 100) {
                                            if (CodecState.abs(y3 - y) > CodecState.abs(x3 - x)) {
                                                for (int k = 0; k < count4; k++) {
                                                    int ox = edgeB[k].x;
                                                    edgeB[k].x = edgeB[k].y;
                                                    edgeB[k].y = ox;
                                                }
                                                lines[1].orientation = 1;
                                            } else {
                                                lines[1].orientation = 0;
                                            }
                                            if (!fitLine(edgeB, count4 - count4 / 10, lines[1], scale)) {
                                                continue;
                                            }
                                            if (lines[1].orientation == 1) {
                                                x3 = (lines[1].a * y3 + lines[1].b) / scale;
                                            } else {
                                                y3 = (lines[1].a * x3 + lines[1].b) / scale;
                                            }
                                            int ratio = scale * lenSq3 / lenSq1;
                                            int dot = (y3 - y) * (y2 - y) + (x3 - x) * (x2 - x);
                                            int ortho = scale - dot * dot / (lenSq1 * lenSq3 / scale);
                                            if (ratio > scale * 1 / 3 && ratio < scale * 3 && ortho > scale * 7 / 10) {
                                                int[] corner = new int[2];
                                                corner[0] = x;
                                                corner[1] = y;
                                                intersectLines(lines[0], lines[1], corner, scale);
                                                x = corner[0];
                                                y = corner[1];
                                                // After this swap (x2, y2) is the upper edge's far
                                                // end and (x3, y3) the bottom end, so the arms are
                                                // listed in the same turning order as in the first
                                                // attempt.
                                                int swapY = y2;
                                                y2 = y3;
                                                y3 = swapY;
                                                int swapX = x2;
                                                x2 = x3;
                                                x3 = swapX;
                                                found = true;
                                            }
                                        }
                                    }
                                    // Short diagonals must cross a mix of dark and light pixels
                                    int diagSq = (x2 - x3) * (x2 - x3) + (y2 - y3) * (y2 - y3);
                                    // Only diagonals under about 31.6 pixels are checked. The
                                    // traced points reuse edgeA, whose first-edge points are no
                                    // longer needed. With scale 100 the thresholds require between
                                    // 15% and 85% of the diagonal's pixels to be light.
                                    if (diagSq < 1000 && found) {
                                        lineLen = traceLine(x2, y2, x3, y3, edgeA, lineLen);
                                        int whiteCount = 0;
                                        for (int k = 0; k < lineLen; k++) {
                                            if (data[edgeA[k].y * stride + edgeA[k].x] == -1) {
                                                whiteCount++;
                                            }
                                        }
                                        if (scale * whiteCount / lineLen < 15 || scale * whiteCount / lineLen > 85) {
                                            found = false;
                                        }
                                    }
                                    if (found) {
                                        // A hundred stored candidates fill the caller's 400-entry
                                        // buffers; one more ends the whole search with false.
                                        if (countOut[0] >= 100) {
                                            return false;
                                        }
                                        int out = countOut[0] << 2;
                                        scanA[out++] = x2;
                                        scanA[out++] = x;
                                        scanA[out++] = x3;
                                        scanA[out++] = (x2 + x3) / 2;
                                        out -= 4;
                                        scanB[out++] = y2;
                                        scanB[out++] = y;
                                        scanB[out++] = y3;
                                        scanB[out] = (y2 + y3) / 2;
                                        countOut[0]++;
                                        found = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Pass 2: right-to-left sweep
        for (int row = 5; row < hm; row += 10) {
            // Pass 2 mirrors pass 1 from the right. It starts on any non-light pixel, including
            // those pass 1 marked, follows the right boundary of each dark shape, traces the
            // second edge leftward, and marks first-edge pixels with 100 or -56.
            boolean canBegin = true;
            for (int col = wm; col > 5; col--) {
                found = false;
                int pos = row * stride + col;
                // A start pixel already marked 100 uses up the row's start without tracing; only 0
                // and -56 are traced.
                if (CodecState.unsigned(data[pos]) < 255 && canBegin) {
                    canBegin = false;
                    if (data[pos] == 0 || data[pos] == -56) {
                        data[pos] = 100;
                        int y = row;
                        int x = col;
                        int idx = y * stride + x;
                        int count = 0;
                        edgeA[0].x = x;
                        edgeA[0].y = y;
                        count++;
                        boolean reversed = false;
                        int sideSteps = 0;
                        boolean done = false;
                        boolean blocked = false;
                        boolean outside = false;
                        boolean tooFlat = false;
                        int maxSide = 4;
                        // Follow the edge downward
                        while (!done && count < 2000) {
                            if (y <= 0 || y >= h - 1 || x <= 0 || x >= w - 1) {
                                outside = true;
                                break;
                            }
                            // The direction test is mirrored: a drift to the right marks the edge
                            // reversed.
                            if (count == 10) {
                                if (CodecState.abs(edgeA[count - 1].x - edgeA[1].x) > 2 * CodecState.abs(edgeA[count - 1].y - edgeA[1].y)) {
                                    tooFlat = true;
                                    break;
                                }
                                if (edgeA[count - 1].x > edgeA[1].x) {
                                    maxSide = 3;
                                    reversed = true;
                                }
                            }
                            idx += stride;
                            // Any non-light value counts as dark in this walk, so the slide goes
                            // right across up to 8 such pixels to the shape's right boundary.
                            if (data[idx] != -1) {
                                int shift = 0;
                                for (int k = idx + 1; k < total && CodecState.unsigned(data[k]) < 255 && shift < 9; k++, shift++) {
                                }
                                if (shift == 9) {
                                    done = true;
                                    blocked = true;
                                    continue;
                                }
                                y++;
                                x += shift;
                                if ((idx += shift) >= 0 && idx < h * stride) {
                                    data[idx] = 100;
                                    edgeA[count].x = x;
                                    edgeA[count].y = y;
                                    count++;
                                    sideSteps = 0;
                                    continue;
                                }
                                outside = true;
                            } else {
                                int shift = 0;
                                // On a light pixel the walk moves left past up to maxSide − 1
                                // light pixels to the next non-light one.
                                for (int k = idx - 1; k > 0 && data[k] == -1 && shift < maxSide; k--, shift++) {
                                }
                                if (shift == maxSide) {
                                    done = true;
                                    continue;
                                }
                                y++;
                                x -= shift + 1;
                                if ((idx -= shift + 1) >= 0 && idx < h * stride) {
                                    data[idx] = -56;
                                    edgeA[count].x = x;
                                    edgeA[count].y = y;
                                    count++;
                                    sideSteps++;
                                    if (reversed && sideSteps == 3) {
                                        y = edgeA[count - 4].y;
                                        x = edgeA[count - 4].x;
                                        count -= 3;
                                        sideSteps = 0;
                                        done = true;
                                    }
                                    continue;
                                }
                                outside = true;
                            }
                            break;
                        }
                        if (!blocked && !outside && !tooFlat && count < 2000 && count > 2) {
                            if (edgeA[count - 2].x > edgeA[2].x) {
                                reversed = true;
                            }
                            if (reversed && sideSteps > 0) {
                                y = edgeA[count - sideSteps].y;
                                x = edgeA[count - sideSteps].x;
                                count -= sideSteps;
                            }
                            int count2 = count - count / 20;
                            int maxBack;
                            int maxFwd;
                            if (reversed) {
                                maxBack = 6;
                                maxFwd = 6;
                            } else {
                                maxBack = 9;
                                maxFwd = 2;
                            }
                            int y2 = row;
                            int x2 = col;
                            int idx2 = y2 * stride + x2;
                            int sideSteps2 = 0;
                            boolean done2 = false;
                            // Follow the edge upward
                            while (!done2 && count2 < 2000) {
                                if (y2 <= 0 || y2 >= h - 1 || x2 <= 0 || x2 >= w - 1) {
                                    outside = true;
                                    break;
                                }
                                idx2 -= stride;
                                if (data[idx2] != -1) {
                                    int shift = 0;
                                    for (int k = idx2 + 1; k < total && CodecState.unsigned(data[k]) < 255 && shift < maxBack; k++, shift++) {
                                    }
                                    if (shift == maxBack) {
                                        blocked = true;
                                        done2 = true;
                                        continue;
                                    }
                                    y2--;
                                    x2 += shift;
                                    if ((idx2 += shift) >= 0 && idx2 < h * stride) {
                                        data[idx2] = 100;
                                        edgeA[count2].x = x2;
                                        edgeA[count2].y = y2;
                                        count2++;
                                        sideSteps2 = 0;
                                        continue;
                                    }
                                    outside = true;
                                } else {
                                    int shift = 0;
                                    for (int k = idx2 - 1; k > 0 && data[k] == -1 && shift < maxFwd; k--, shift++) {
                                    }
                                    if (shift == maxFwd) {
                                        done2 = true;
                                        continue;
                                    }
                                    y2--;
                                    x2 -= shift + 1;
                                    if ((idx2 -= shift + 1) >= 0 && idx2 < h * stride) {
                                        data[idx2] = 100;
                                        edgeA[count2].x = x2;
                                        edgeA[count2].y = y2;
                                        count2++;
                                        sideSteps2++;
                                        if (!reversed && sideSteps2 == 3) {
                                            y2 = edgeA[count2 - 4].y;
                                            x2 = edgeA[count2 - 4].x;
                                            count2 -= 3;
                                            sideSteps2 = 0;
                                            done2 = true;
                                        }
                                        continue;
                                    }
                                    outside = true;
                                }
                                break;
                            }
                            if (!blocked && !outside && count2 < 2000) {
                                if (!reversed && sideSteps2 > 0) {
                                    y2 = edgeA[count2 - sideSteps2].y;
                                    x2 = edgeA[count2 - sideSteps2].x;
                                    count2 -= sideSteps2;
                                }
                                int lenSq1 = (y2 - y) * (y2 - y) + (x2 - x) * (x2 - x);
                                if (lenSq1 >= 100) {
                                    if (CodecState.abs(y2 - y) > CodecState.abs(x2 - x)) {
                                        for (int k = 0; k < count2; k++) {
                                            int ox = edgeA[k].x;
                                            edgeA[k].x = edgeA[k].y;
                                            edgeA[k].y = ox;
                                        }
                                        lines[0].orientation = 1;
                                    } else {
                                        lines[0].orientation = 0;
                                    }
                                    if (!fitLine(edgeA, count2 - count2 / 20, lines[0], scale)) {
                                        continue;
                                    }
                                    if (lines[0].orientation == 1) {
                                        x2 = (lines[0].a * y2 + lines[0].b) / scale;
                                    } else {
                                        y2 = (lines[0].a * x2 + lines[0].b) / scale;
                                    }
                                    // Follow the second edge to the left
                                    int y3 = y;
                                    int x3 = x;
                                    int count3 = 0;
                                    edgeB[0].x = x3;
                                    edgeB[0].y = y3;
                                    count3++;
                                    int idx3 = y3 * stride + x3;
                                    boolean done3 = false;
                                    boolean blocked3 = false;
                                    boolean outside3 = false;
                                    // The second edge follows the lower boundary leftward from the
                                    // bottom end: a non-light pixel makes it descend through up to
                                    // 8 pixels that are 0 or -56, a light one makes it climb up to
                                    // 4 rows.
                                    while (!done3 && count3 < 2000) {
                                        if (y3 <= 0 || y3 >= h - 1 || x3 <= 0 || x3 >= w - 1) {
                                            outside3 = true;
                                            break;
                                        }
                                        idx3--;
                                        if (data[idx3] != -1) {
                                            int shift = 0;
                                            for (int k = idx3 + stride; k < total && (data[k] == 0 || data[k] == -56)
                                                    && shift < 9 && k >= stride; k += stride, shift++) {
                                            }
                                            if (shift == 9) {
                                                blocked3 = true;
                                                done3 = true;
                                                continue;
                                            }
                                            y3 += shift;
                                            x3--;
                                            idx3 += shift * stride;
                                            edgeB[count3].x = x3;
                                            edgeB[count3].y = y3;
                                            count3++;
                                            continue;
                                        }
                                        int shift = 0;
                                        for (int k = idx3 - stride; k > 0 && data[k] == -1 && shift < 4 && k < total - stride; k -= stride, shift++) {
                                        }
                                        if (shift == 4) {
                                            done3 = true;
                                            continue;
                                        }
                                        y3 -= shift + 1;
                                        x3--;
                                        idx3 -= (shift + 1) * stride;
                                        edgeB[count3].x = x3;
                                        edgeB[count3].y = y3;
                                        count3++;
                                    }
                                    int lenSq2 = (y3 - y) * (y3 - y) + (x3 - x) * (x3 - x);
                                    if (lenSq2 >= 100 && !blocked3 && !outside3 && count2 < 2000) {
                                        if (CodecState.abs(y3 - y) > CodecState.abs(x3 - x)) {
                                            for (int k = 0; k < count3; k++) {
                                                int ox = edgeB[k].x;
                                                edgeB[k].x = edgeB[k].y;
                                                edgeB[k].y = ox;
                                            }
                                            lines[1].orientation = 1;
                                        } else {
                                            lines[1].orientation = 0;
                                        }
                                        if (fitLine(edgeB, count3 - count3 / 10, lines[1], scale)) {
                                            if (lines[1].orientation == 1) {
                                                x3 = (lines[1].a * y3 + lines[1].b) / scale;
                                            } else {
                                                y3 = (lines[1].a * x3 + lines[1].b) / scale;
                                            }
                                            // This first attempt accepts squared length ratios
                                            // only between 1/2 and 2, and swaps the arm ends here
                                            // rather than in the retry; for leftward traces that
                                            // gives the same turning order as pass 1.
                                            int ratio = scale * lenSq2 / lenSq1;
                                            int dot = (y3 - y) * (y2 - y) + (x3 - x) * (x2 - x);
                                            int ortho = scale - dot * dot / (lenSq1 * lenSq2 / scale);
                                            if (ratio > scale * 1 / 2 && ratio < scale * 2 && ortho > scale * 7 / 10) {
                                                int[] corner = new int[2];
                                                corner[0] = x;
                                                corner[1] = y;
                                                intersectLines(lines[0], lines[1], corner, scale);
                                                x = corner[0];
                                                y = corner[1];
                                                int swapY = y2;
                                                y2 = y3;
                                                y3 = swapY;
                                                int swapX = x2;
                                                x2 = x3;
                                                x3 = swapX;
                                                found = true;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        // Retry from the other end of the first edge
                                        int tmpY = y2;
                                        y2 = y;
                                        y = tmpY;
                                        int tmpX = x2;
                                        x2 = x;
                                        x = tmpX;
                                        y3 = y;
                                        x3 = x;
                                        int count4 = 0;
                                        edgeB[0].x = x3;
                                        edgeB[0].y = y3;
                                        count4++;
                                        int idx4 = y3 * stride + x3;
                                        boolean done4 = false;
                                        boolean blocked4 = false;
                                        boolean outside4 = false;
                                        // The retry follows the upper boundary leftward from the
                                        // top end, with up and down exchanged.
                                        while (!done4 && count4 < 2000) {
                                            if (y3 <= 0 || y3 >= h - 1 || x3 <= 0 || x3 >= w - 1) {
                                                outside4 = true;
                                                break;
                                            }
                                            idx4--;
                                            if (CodecState.unsigned(data[idx4]) < 255) {
                                                int shift = 0;
                                                for (int k = idx4 - stride; k > 0 && (data[k] == 0 || data[k] == -56)
                                                        && shift < 9 && k >= stride; k -= stride, shift++) {
                                                }
                                                if (shift == 9) {
                                                    blocked4 = true;
                                                    done4 = true;
                                                    continue;
                                                }
                                                y3 -= shift;
                                                x3--;
                                                idx4 -= shift * stride;
                                                edgeB[count4].x = x3;
                                                edgeB[count4].y = y3;
                                                count4++;
                                                continue;
                                            }
                                            int shift = 0;
                                            for (int k = idx4 + stride; k < total && data[k] == -1 && shift < 4
                                                    && k < total - stride; k += stride, shift++) {
                                            }
                                            if (shift == 4) {
                                                done4 = true;
                                                continue;
                                            }
                                            y3 += shift + 1;
                                            x3--;
                                            idx4 += (shift + 1) * stride;
                                            edgeB[count4].x = x3;
                                            edgeB[count4].y = y3;
                                            count4++;
                                        }
                                        if (blocked4 || outside4 || count2 >= 2000) {
                                            continue;
                                        }
                                        int lenSq3 = (y3 - y) * (y3 - y) + (x3 - x) * (x3 - x);
                                        if (lenSq3 >= 100) {
                                            if (CodecState.abs(y3 - y) > CodecState.abs(x3 - x)) {
                                                for (int k = 0; k < count4; k++) {
                                                    int ox = edgeB[k].x;
                                                    edgeB[k].x = edgeB[k].y;
                                                    edgeB[k].y = ox;
                                                }
                                                lines[1].orientation = 1;
                                            } else {
                                                lines[1].orientation = 0;
                                            }
                                            if (!fitLine(edgeB, count4 - count4 / 10, lines[1], scale)) {
                                                continue;
                                            }
                                            if (lines[1].orientation == 1) {
                                                x3 = (lines[1].a * y3 + lines[1].b) / scale;
                                            } else {
                                                y3 = (lines[1].a * x3 + lines[1].b) / scale;
                                            }
                                            int ratio = scale * lenSq3 / lenSq1;
                                            int dot = (y3 - y) * (y2 - y) + (x3 - x) * (x2 - x);
                                            int ortho = scale - dot * dot / (lenSq1 * lenSq3 / scale);
                                            if (ratio > scale * 1 / 3 && ratio < scale * 3 && ortho > scale * 7 / 10) {
                                                int[] corner = new int[2];
                                                corner[0] = x;
                                                corner[1] = y;
                                                intersectLines(lines[0], lines[1], corner, scale);
                                                x = corner[0];
                                                y = corner[1];
                                                found = true;
                                            }
                                        }
                                    }
                                    // Short diagonals must cross a mix of dark and light pixels
                                    int diagSq = (x2 - x3) * (x2 - x3) + (y2 - y3) * (y2 - y3);
                                    if (diagSq < 1000 && found) {
                                        lineLen = traceLine(x2, y2, x3, y3, edgeA, lineLen);
                                        int whiteCount = 0;
                                        for (int k = 0; k < lineLen; k++) {
                                            if (data[edgeA[k].y * stride + edgeA[k].x] == -1) {
                                                whiteCount++;
                                            }
                                        }
                                        if (scale * whiteCount / lineLen < 15 || scale * whiteCount / lineLen > 85) {
                                            found = false;
                                        }
                                    }
                                    if (found) {
                                        // countOut keeps counting across both passes, so the
                                        // 100-candidate limit covers them together.
                                        if (countOut[0] >= 100) {
                                            return false;
                                        }
                                        int out = countOut[0] << 2;
                                        scanA[out++] = x2;
                                        scanA[out++] = x;
                                        scanA[out++] = x3;
                                        scanA[out++] = (x2 + x3) >> 1;
                                        out -= 4;
                                        scanB[out++] = y2;
                                        scanB[out++] = y;
                                        scanB[out++] = y3;
                                        scanB[out] = (y2 + y3) >> 1;
                                        countOut[0]++;
                                        found = true;
                                    }
                                }
                            }
                        }
                    }
                } else if (data[pos] == -1) {
                    canBegin = true;
                }
            }
        }

        // Any candidate stored by either pass makes the result true.
        if (countOut[0] > 0) {
            found = true;
        }
        return found;
    }

    /**
     * Scan upward in inverse mode, collecting runs that stay below 255.
     */
    private void scanUpInverse(byte[] pixels, int stride) {
        // Runs continue while CodecState.abs of the pixel stays below 255 and end at a pixel where
        // it reaches 255. The last two traced points are skipped, since refineFinder does not trim
        // them. Each stretch is flushed as one point, its longest run, with no cumulative length,
        // and the 200 caps match the arrays refineFinder allocates.
        for (int i = 0; i < numEntries - 2; i++) {
            int cx = tmpPoints[i].x;
            int y = tmpPoints[i].y;
            int idx = y * stride + cx;
            // Indices outside the buffer stop the scan before any pixel is read.
            if (idx < 0) break;
            if (idx >= pixels.length) return;

            if (CodecState.abs(pixels[idx]) >= 255) {
                // Flush the best run
                int bestScore = 0;
                for (int k = 0; k < runLen; k++) {
                    if (runLengths[k] >= bestScore) {
                        bestScore = runLengths[k];
                        bestIdx = k;
                    }
                }
                if (bestIdx >= 200) return;
                if (numRuns >= MAX_PATTERNS) return;
                if (runLen >= minRuns) {
                    traceBuffer[numRuns].x = runEnds[bestIdx].x;
                    traceBuffer[numRuns].y = runEnds[bestIdx].y;
                    numRuns++;
                }
                runLen = 0;
            } else {
                for (int j = idx; CodecState.abs(pixels[j]) < 255 && y > 0; j -= stride, y--) {
                }
                // y++ returns to the last row the walk accepted, as in scanUp.
                y++;
                if (runLen >= 200) return;
                runEnds[runLen].x = cx;
                runEnds[runLen].y = y;
                runLengths[runLen] = CodecState.abs(y - tmpPoints[i].y);
                runLen++;
            }
        }
    }

    /**
     * Scan downward in inverse mode, collecting runs that stay below 255.
     */
    private void scanDownInverse(byte[] pixels, int stride) {
        // Mirror of scanUpInverse walking downward and bounded by maxY; y-- steps back from the
        // row where the walk stopped.
        for (int i = 0; i < numEntries - 2; i++) {
            int cx = tmpPoints[i].x;
            int y = tmpPoints[i].y;
            int idx = y * stride + cx;
            if (idx < 0) break;
            if (idx >= pixels.length) return;

            if (CodecState.abs(pixels[idx]) >= 255) {
                int bestScore = 0;
                for (int k = 0; k < runLen; k++) {
                    if (runLengths[k] >= bestScore) {
                        bestScore = runLengths[k];
                        bestIdx = k;
                    }
                }
                if (bestIdx >= 200) return;
                if (numRuns >= MAX_PATTERNS) return;
                if (runLen >= minRuns) {
                    traceBuffer[numRuns].x = runEnds[bestIdx].x;
                    traceBuffer[numRuns].y = runEnds[bestIdx].y;
                    numRuns++;
                }
                runLen = 0;
            } else {
                for (int j = idx; CodecState.abs(pixels[j]) < 255 && y < maxY; j += stride, y++) {
                }
                y--;
                if (runLen >= 200) return;
                runEnds[runLen].x = cx;
                runEnds[runLen].y = y;
                runLengths[runLen] = CodecState.abs(y - tmpPoints[i].y);
                runLen++;
            }
        }
    }

    /**
     * Scan leftward in inverse mode, collecting runs that stay below 255.
     */
    private void scanLeftInverse(byte[] pixels, int stride) {
        // Horizontal counterpart of scanUpInverse walking left to column 0; its flush checks the
        // run count against 200 where the others check bestIdx.
        for (int i = 0; i < numEntries - 2; i++) {
            int x = tmpPoints[i].x;
            int cy = tmpPoints[i].y;
            int idx = cy * stride + x;
            if (idx < 0) break;
            if (idx >= pixels.length) return;

            if (CodecState.abs(pixels[idx]) >= 255) {
                int bestScore = 0;
                for (int k = 0; k < runLen; k++) {
                    if (runLengths[k] >= bestScore) {
                        bestScore = runLengths[k];
                        bestIdx = k;
                    }
                }
                if (runLen >= 200) return;
                if (numRuns >= MAX_PATTERNS) return;
                if (runLen >= minRuns) {
                    traceBuffer[numRuns].x = runEnds[bestIdx].x;
                    traceBuffer[numRuns].y = runEnds[bestIdx].y;
                    numRuns++;
                }
                runLen = 0;
            } else {
                for (int j = idx; CodecState.abs(pixels[j]) < 255 && x > 0; j--, x--) {
                }
                x++;
                if (runLen >= 200) return;
                runEnds[runLen].x = x;
                runEnds[runLen].y = cy;
                runLengths[runLen] = CodecState.abs(x - tmpPoints[i].x);
                runLen++;
            }
        }
    }

    /**
     * Scan rightward in inverse mode, collecting runs that stay below 255.
     */
    private void scanRightInverse(byte[] pixels, int stride) {
        // Horizontal counterpart walking right and bounded by maxX, with x-- stepping back as in
        // scanRight.
        for (int i = 0; i < numEntries - 2; i++) {
            int x = tmpPoints[i].x;
            int cy = tmpPoints[i].y;
            int idx = cy * stride + x;
            if (idx < 0) break;
            if (idx >= pixels.length) return;

            if (CodecState.abs(pixels[idx]) >= 255) {
                int bestScore = 0;
                for (int k = 0; k < runLen; k++) {
                    if (runLengths[k] >= bestScore) {
                        bestScore = runLengths[k];
                        bestIdx = k;
                    }
                }
                if (bestIdx >= 200) return;
                if (numRuns >= MAX_PATTERNS) return;
                if (runLen >= minRuns) {
                    traceBuffer[numRuns].x = runEnds[bestIdx].x;
                    traceBuffer[numRuns].y = runEnds[bestIdx].y;
                    numRuns++;
                }
                runLen = 0;
            } else {
                for (int j = idx; CodecState.abs(pixels[j]) < 255 && x < maxX; j++, x++) {
                }
                x--;
                if (runLen >= 200) return;
                runEnds[runLen].x = x;
                runEnds[runLen].y = cy;
                runLengths[runLen] = CodecState.abs(x - tmpPoints[i].x);
                runLen++;
            }
        }
    }

    /**
     * Refine a single pattern's corners by tracing the two outer edges
     * using line-fitting refinement.
     */
    private boolean refineFinder(byte[] pixels, int width, int height,
            int stride, int[] qX, int[] qY, int scale) {
        // Refits only the two outer sides, 0-3 and 2-3. The two arm lines come from the given
        // points and are never refit, and corner 1 never moves. runEnds and runLengths are
        // replaced with 200 entries, matching the inverse scanners' caps.
        numEntries = 0;
        runLengths = new int[200];
        runEnds = Point.createArray(200);
        minEdgePoints = 3;
        minRuns = 1;
        runLen = 0;
        numRuns = 0;
        bestIdx = 0;
        maxY = height - 1;
        maxX = width - 1;
        fittedLines[0].a = -10001;

        // Small patterns are accepted as they are
        if (scale * ((qX[0] - qX[1]) * (qX[0] - qX[1]) + (qY[0] - qY[1]) * (qY[0] - qY[1])) / (height * height)
                < scale * 15 / 100) {
            // Reached when the squared 0-1 arm over the squared height is below 0.15, an arm under
            // about 0.39 of the height. Example at scale 100, height 480, arm 150:
            // 100·22500/230400 = 9, below 15, so the parallelogram corner from detect only has to
            // lie inside the image.
            if (qX[3] >= 0 && qX[3] <= width - 1 && qY[3] >= 0 && qY[3] <= height - 1) {
                return true;
            }
            return false;
        }

        int ptx0 = qX[0], pty0 = qY[0];
        int ptx1 = qX[1], pty1 = qY[1];
        int ptx2 = qX[2], pty2 = qY[2];

        int len01 = (ptx0 - ptx1) * (ptx0 - ptx1) + (pty0 - pty1) * (pty0 - pty1);
        int iterations;
        // Arms under about 141 pixels, squared length 20000, get extrapolation 7 and 2 passes;
        // longer ones get 5 and 11 passes.
        if (len01 < 20000) {
            extrapolation = 7;
            iterations = 2;
        } else {
            extrapolation = 5;
            iterations = 11;
        }

        // Example with extrapolation 5: (100,0),(0,0),(0,100) gives corner 3 at (75,75). Extrapolation 7
        // gives (85,85).
        int ptx3 = ((10 + extrapolation) * (ptx0 + ptx2) / 2 - extrapolation * ptx1) / 10;
        int pty3 = ((10 + extrapolation) * (pty0 + pty2) / 2 - extrapolation * pty1) / 10;

        if (ptx3 < 0 || ptx3 > width - 1 || pty3 < 0 || pty3 > height - 1) {
            return false;
        }

        int denom1 = ptx0 - ptx1;
        if (denom1 == 0) denom1 = 1;
        int denom2 = pty0 - pty1;
        if (denom2 == 0) denom2 = 1;
        if (CodecState.abs(ptx0 - ptx1) > CodecState.abs(pty0 - pty1)) {
            fittedLines[2].orientation = 0;
            fittedLines[2].a = scale * (pty0 - pty1) / denom1;
            fittedLines[2].b = scale * pty0 - fittedLines[2].a * ptx0;
        } else {
            fittedLines[2].orientation = 1;
            fittedLines[2].a = scale * (ptx0 - ptx1) / denom2;
            fittedLines[2].b = scale * ptx0 - fittedLines[2].a * pty0;
        }
        int denom3 = ptx2 - ptx1;
        if (denom3 == 0) denom3 = 1;
        int denom4 = pty2 - pty1;
        if (denom4 == 0) denom4 = 1;
        if (CodecState.abs(ptx2 - ptx1) > CodecState.abs(pty2 - pty1)) {
            fittedLines[3].orientation = 0;
            fittedLines[3].a = scale * (pty2 - pty1) / denom3;
            fittedLines[3].b = scale * pty2 - fittedLines[3].a * ptx2;
        } else {
            fittedLines[3].orientation = 1;
            fittedLines[3].a = scale * (ptx2 - ptx1) / denom4;
            fittedLines[3].b = scale * ptx2 - fittedLines[3].a * pty2;
        }

        // Each pass traces the two outer sides, fits them and moves corner 3 to their
        // intersection; corners 0 and 2 move only in the last two passes, so with 2 passes they
        // move in both.
        for (int iter = 0; iter < iterations; iter++) {
            // Edge 0-3
            numEntries = traceLine(ptx0, pty0, ptx3, pty3, tmpPoints, numEntries);
            // The side is traced in full; the inverse scanners themselves stop two points short of
            // corner 3.
            runLen = 0;
            numRuns = 0;
            if (CodecState.abs(ptx2 - ptx1) <= CodecState.abs(pty2 - pty1)) {
                if (ptx0 < ptx1) {
                    scanLeftInverse(pixels, stride);
                } else {
                    scanRightInverse(pixels, stride);
                }
                if (runLen >= minRuns) {
                    int bestScore = 0;
                    for (int i = 0; i < runLen; i++) {
                        if (runLengths[i] >= bestScore) {
                            bestScore = runLengths[i];
                            bestIdx = i;
                        }
                    }
                    // Unlike refineQuad, a full buffer here fails the whole refinement.
                    if (bestIdx >= 200 || numRuns >= MAX_PATTERNS) return false;
                    if (runLen >= minRuns) {
                        traceBuffer[numRuns].x = runEnds[bestIdx].x;
                        traceBuffer[numRuns].y = runEnds[bestIdx].y;
                        numRuns++;
                    }
                }
                for (int i = 0; i < numRuns; i++) {
                    int ox = traceBuffer[i].x;
                    traceBuffer[i].x = traceBuffer[i].y;
                    traceBuffer[i].y = ox;
                }
                fittedLines[0].orientation = 1;
                if (numRuns >= minEdgePoints) {
                    // The fit runs without refineQuad's mean-run-length gate, and its result is
                    // not checked.
                    fitLine(traceBuffer, numRuns, fittedLines[0], scale);
                }
            } else {
                if (pty0 < pty1) {
                    scanUpInverse(pixels, stride);
                } else {
                    scanDownInverse(pixels, stride);
                }
                if (runLen >= minRuns) {
                    int bestScore = 0;
                    for (int i = 0; i < runLen; i++) {
                        if (runLengths[i] >= bestScore) {
                            bestScore = runLengths[i];
                            bestIdx = i;
                        }
                    }
                    if (bestIdx >= 200 || numRuns >= MAX_PATTERNS) return false;
                    if (runLen >= minRuns) {
                        traceBuffer[numRuns].x = runEnds[bestIdx].x;
                        traceBuffer[numRuns].y = runEnds[bestIdx].y;
                        numRuns++;
                    }
                }
                fittedLines[0].orientation = 0;
                if (numRuns >= minEdgePoints) {
                    fitLine(traceBuffer, numRuns, fittedLines[0], scale);
                }
            }

            // Edge 2-3
            numEntries = traceLine(ptx2, pty2, ptx3, pty3, tmpPoints, numEntries);
            runLen = 0;
            numRuns = 0;
            if (CodecState.abs(ptx1 - ptx0) <= CodecState.abs(pty1 - pty0)) {
                if (ptx2 < ptx1) {
                    scanLeftInverse(pixels, stride);
                } else {
                    scanRightInverse(pixels, stride);
                }
                if (runLen >= minRuns) {
                    int bestScore = 0;
                    for (int i = 0; i < runLen; i++) {
                        if (runLengths[i] >= bestScore) {
                            bestScore = runLengths[i];
                            bestIdx = i;
                        }
                    }
                    if (bestIdx >= 200 || numRuns >= MAX_PATTERNS) return false;
                    if (runLen >= minRuns) {
                        traceBuffer[numRuns].x = runEnds[bestIdx].x;
                        traceBuffer[numRuns].y = runEnds[bestIdx].y;
                        numRuns++;
                    }
                }
                for (int i = 0; i < numRuns; i++) {
                    int ox = traceBuffer[i].x;
                    traceBuffer[i].x = traceBuffer[i].y;
                    traceBuffer[i].y = ox;
                }
                fittedLines[1].orientation = 1;
                if (numRuns >= minEdgePoints) {
                    fitLine(traceBuffer, numRuns, fittedLines[1], scale);
                }
            } else {
                if (pty2 < pty1) {
                    scanUpInverse(pixels, stride);
                } else {
                    scanDownInverse(pixels, stride);
                }
                if (runLen >= minRuns) {
                    int bestScore = 0;
                    for (int i = 0; i < runLen; i++) {
                        if (runLengths[i] >= bestScore) {
                            bestScore = runLengths[i];
                            bestIdx = i;
                        }
                    }
                    if (bestIdx >= 200 || numRuns >= MAX_PATTERNS) return false;
                    if (runLen >= minRuns) {
                        traceBuffer[numRuns].x = runEnds[bestIdx].x;
                        traceBuffer[numRuns].y = runEnds[bestIdx].y;
                        numRuns++;
                    }
                }
                fittedLines[1].orientation = 0;
                if (numRuns >= minEdgePoints) {
                    fitLine(traceBuffer, numRuns, fittedLines[1], scale);
                }
            }

            // If either outer side lacks a fit on the first pass the quad is accepted as given,
            // corner 3 included, since qX and qY are not written.
            if (iter == 0 && (fittedLines[0].a < -10000 || fittedLines[1].a < -10000)) {
                return true;
            }

            // Corner 3 update
            int[] point = new int[2];
            point[0] = ptx3;
            point[1] = pty3;
            intersectLines(fittedLines[0], fittedLines[1], point, scale);
            ptx3 = point[0];
            pty3 = point[1];

            // Corner 0 comes from side 0-3 and arm 0-1, corner 2 from side 2-3 and arm 1-2.
            if (iter >= iterations - 2) {
                // Corners 0 and 2 update
                point[0] = ptx0;
                point[1] = pty0;
                intersectLines(fittedLines[0], fittedLines[2], point, scale);
                ptx0 = point[0];
                pty0 = point[1];

                point[0] = ptx2;
                point[1] = pty2;
                intersectLines(fittedLines[1], fittedLines[3], point, scale);
                ptx2 = point[0];
                pty2 = point[1];
            }

            // Any moving corner leaving the image fails refinement and leaves qX and qY unchanged.
            if (ptx3 < 0 || ptx3 > width - 1 || pty3 < 0 || pty3 > height - 1
                || ptx0 < 0 || ptx0 > width - 1 || pty0 < 0 || pty0 > height - 1
                || ptx2 < 0 || ptx2 > width - 1 || pty2 < 0 || pty2 > height - 1) {
                return false;
            }
        }

        // save corners
        qX[0] = ptx0;
        qY[0] = pty0;
        // Corner 1 is written back unchanged.
        qX[1] = ptx1;
        qY[1] = pty1;
        qX[2] = ptx2;
        qY[2] = pty2;
        qX[3] = ptx3;
        qY[3] = pty3;
        return true;
    }
}
