/*
 * Turns a grayscale byte image, stored row by row with a given stride, into 0/255 values in place.
 * Both public methods pick a block size from the width and call thresholdBlocks. thresholdBlocks
 * takes one pixel per block, smooths those samples with boxBlur, and sets each pixel to 0 or 255
 * by comparing it with its block's smoothed value minus binar. For widths above 160,
 * binarizeMultiPass first runs adjustTone, which stretches contrast around blurred block means, so
 * the thresholds come from the stretched pixels. Bytes are read as unsigned 0..255 throughout.
 */
package unnamed;

public final class ImageBinarizer {

    // 二值化（图片尺寸，每行字节数，二值化阀值）
    public final void binarize(final byte[] img, final int height, final int width, final int stride, final int binar) {
        int blockSize = 0;

        // Width 640 gives 4×4 blocks, 200 gives 2×2 and 160 gives 1×1; larger blocks mean fewer
        // samples to blur.
        if (width >= 320) {
            blockSize = 4;
        }
        else if (width > 160) {
            blockSize = 2;
        }
        else {
            blockSize = 1;
        }

        // 分块二值化
        thresholdBlocks(img, height, width, stride, 20, binar, blockSize);
    }

    // 二值化流程：图片尺寸，每行字节数，二值化阀值
    public final void binarizeMultiPass(byte[] image, final int picHeight, final int picWidth, final int stride, final int binar) {

        // 图片宽度大于320的情况
        if (picWidth > 320) {
            // 调整图片色调：2分块
            this.adjustTone(image, picHeight, picWidth, stride, 10, 2);
            // 分块二值化：4分块
            this.thresholdBlocks(image, picHeight, picWidth, stride, 20, binar, 4);
            // adjustTone must run before thresholdBlocks because thresholdBlocks samples whatever
            // pixel values the buffer holds when it is called.
            return;
        }

        // 图片宽度大于160不大于320的情况
        if (picWidth > 160) {
            // 调整图片色调：1分块
            this.adjustTone(image, picHeight, picWidth, stride, 10, 1);
            // 分块二值化：2分块
            this.thresholdBlocks(image, picHeight, picWidth, stride, 20, binar, 2);
            // Reached for widths 161 to 320, so width 320 is thresholded in 2×2 blocks here,
            // whereas binarize gives it 4×4 blocks.
            return;
        }

        // 图片宽度不大于160的情况
        if (picWidth <= 160) {
            // 分块二值化：1分块
            this.thresholdBlocks(image, picHeight, picWidth, stride, 20, binar, 1);
            // Widths up to 160 skip tone adjustment; the condition above always holds here, since
            // wider images have already returned.
            return;
        }
    }

    // 调整图片色调：按模糊后的分块均值拉伸对比度
    private void adjustTone(final byte[] image, final int picHeight, final int picWidth, final int stride, final int blurLevel, final int blockSize) {

        // 分块后的行数
        final int blockRows = picHeight / blockSize;
        // 分块后的列数
        final int blockCols = picWidth / blockSize;
        // blockStride equals blockCols, so the sample grid has no padding and rowSkip is always 0.
        final int blockStride = blockCols;
        // 图像块数据
        final byte[] array = new byte[blockRows * blockStride];

        int srcRow = 0;
        final int rowSkip = blockStride - blockCols;
        // 均分块移动单元
        final int xIncr = stride * blockSize;
        int dstIdx = 0;

        // 每个分块取左上角像素
        for (int y = 0; y < blockRows; ++y) {
            // Each block contributes only its top-left pixel, not an average; the blur then turns
            // these samples into local means. For blockSize 2, sample (y, x) comes from
            // image[y·2·stride + x·2].
            int xIdx2 = 0;
            for (int xIdx = 0; xIdx < blockCols; ++xIdx) {
                array[dstIdx++] = image[srcRow + xIdx2];
                xIdx2 += blockSize;
            }
            srcRow += xIncr;
        }

        // blurLevel 10 becomes a blur radius of 5 samples, and the grid is overwritten with the
        // smoothed means.
        boxBlur(array, blockRows, blockCols, blurLevel);

        int blockIdx = 0;
        int colOffset = 0;
        int rowOffset = 0;
        // After one row of a block is written, adding lineSkip moves pixelIdx from the block's
        // right edge to its left edge on the next image row.
        final int lineSkip = stride - blockSize;

        // 查找表：下溢取0，上溢取255
        final int[] array2 = new int[2000];

        // array2[v + 1000] is v clamped to 0..255, so the stretch below needs no branches; its
        // indices stay within 490..1765.
        for (int n10 = 0; n10 < 1000; ++n10) {
            array2[n10] = 0;
        }

        for (int n10 = 1000; n10 < 1256; ++n10) {
            array2[n10] = n10 - 1000;
        }

        for (int n10 = 1256; n10 < 2000; ++n10) {
            array2[n10] = 255;
        }

        // 2×2 path: two image rows of two pixels per block. With an odd height or width, the last
        // row or column lies outside every block and is left unchanged.
        if (blockSize == 2) {
            for (int i = 0; i < blockRows; i++) {
                for (int xIdx = 0; xIdx < blockCols; ++xIdx) {
                    byte b = array[blockIdx];
                    final int mean = (b < 0) ? (256 + b) : b;
                    // The index works out to 3·p − 2·mean + 1000, so the output is 3p − 2·mean
                    // clamped. Example: mean 100 turns p 120 into 160, p 80 into 40, and p 200
                    // into 400, which clamps to 255.
                    final int toneShift = (mean << 1) - 1000;
                    int pixelIdx = rowOffset + colOffset;

                    for (int j = 0; j < blockSize; ++j) {
                        b = image[pixelIdx];
                        image[pixelIdx++] = (byte) array2[((b < 0) ? (256 + b) : b) * 3 - toneShift];
                        b = image[pixelIdx];
                        image[pixelIdx++] = (byte) array2[((b < 0) ? (256 + b) : b) * 3 - toneShift];
                        pixelIdx += lineSkip;
                    }

                    ++blockIdx;
                    colOffset += blockSize;
                }
                // rowSkip is 0, so blockIdx continues straight into the next block row while
                // rowOffset moves down blockSize image rows.
                blockIdx += rowSkip;
                rowOffset += xIncr;
                colOffset = 0;
            }
            return;
        }

        // With blockSize 1, the size binarizeMultiPass passes here, each block is a single pixel,
        // so this path visits every pixel of the sampled grid.
        for (int k = 0; k < blockRows; k++) {
            for (int n17 = 0; n17 < blockCols; ++n17) {
                byte b = array[blockIdx];
                final int mean = (b < 0) ? (256 + b) : b;
                int pixelIdx = rowOffset + colOffset;
                final int toneShift = (mean << 1) - 1000;
                for (int l = 0; l < blockSize; ++l) {
                    b = image[pixelIdx];
                    image[pixelIdx++] = (byte) array2[((b < 0) ? (256 + b) : b) * 3 - toneShift];
                    pixelIdx += lineSkip;
                }
                ++blockIdx;
                colOffset += blockSize;
            }
            blockIdx += rowSkip;
            rowOffset += xIncr;
            colOffset = 0;
        }
    }


    /**
     * 分块二值化
     *
     * @param image 图片
     * @param picHeight 图片高度
     * @param picWidth 图片宽度
     * @param stride 图片每行字节数
     * @param blurLevel 模糊处理强度
     * @param binar 二值化阀值基准
     * @param blockSize 分块大小
     */
    private void thresholdBlocks(final byte[] image, final int picHeight, final int picWidth, final int stride, final int blurLevel, final int binar, final int blockSize) {

        // 图片有多少高分块
        final int blockRows = picHeight / blockSize;
        // 图片有多少宽分块
        final int blockCols = picWidth / blockSize;
        final int blockStride = blockCols;

        // 分块采样数据
        final byte[] array = new byte[blockRows * blockStride];
        final int rowSkip = blockStride - blockCols;
        // xIncr moves down one block row in the image; for stride 640 and blockSize 4 it is 2560
        // bytes.
        final int xIncr = stride * blockSize;
        int dstIdx = 0;
        int srcRow = 0;

        // 每个分块取左上角像素
        for (int j = 0; j < blockRows; ++j) {
            int srcCol = 0;
            for (int k = 0; k < blockCols; ++k) {
                array[dstIdx++] = image[srcRow + srcCol];
                srcCol += blockSize;
            }
            srcRow += xIncr;
        }

        // blurLevel 20 becomes 21 inside boxBlur, a radius of 10 samples, so each threshold
        // follows the sample neighbourhood, not a single pixel.
        boxBlur(array, blockRows, blockCols, blurLevel);

        int blockIdx = 0;
        int colOffset = 0;
        int rowOffset = 0;
        final int lineSkip = stride - blockSize;

        if (blockSize == 4) {
            for (int j = 0; j < blockRows; ++j) {
                for (int l = 0; l < blockCols; ++l) {
                    byte b = array[blockIdx];
                    // Threshold is the unsigned smoothed sample minus binar. Example: with mean
                    // 150 and binar 20 it is 130, so pixel 129 becomes 0 and 130 becomes 255. At 0
                    // or below every pixel becomes 255; above 255 every pixel becomes 0.
                    final int threshold = (b < 0) ? (256 + b - binar) : (b - binar);
                    int pixelIdx = rowOffset + colOffset;

                    for (int n13 = 0; n13 < blockSize; ++n13) {
                        b = image[pixelIdx];
                        image[pixelIdx++] = (byte) ((((b < 0) ? (256 + b) : b) < threshold) ? 0 : 255);
                        b = image[pixelIdx];
                        image[pixelIdx++] = (byte) ((((b < 0) ? (256 + b) : b) < threshold) ? 0 : 255);
                        b = image[pixelIdx];
                        image[pixelIdx++] = (byte) ((((b < 0) ? (256 + b) : b) < threshold) ? 0 : 255);
                        b = image[pixelIdx];
                        image[pixelIdx++] = (byte) ((((b < 0) ? (256 + b) : b) < threshold) ? 0 : 255);
                        pixelIdx += lineSkip;
                    }

                    ++blockIdx;
                    colOffset += blockSize;
                }

                blockIdx += rowSkip;
                rowOffset += xIncr;
                colOffset = 0;
            }

            // 余下不足一个分块的行沿用最后一行分块的阀值
            if (blockRows * blockSize < picHeight) {
                // Leftover rows start just below the last full block row. Example: height 103 with
                // blockSize 4 gives blockRows 25, so rows 100 to 102 use block row 24's
                // thresholds, four pixels per block column.
                int lineStart = blockRows * blockSize * stride;
                // Each leftover row restarts idx at this same sample row, while lineStart advances
                // by one stride.
                final int lastRowIdx = (blockRows - 1) * blockStride;
                for (int n14 = blockRows * blockSize; n14 < picHeight; ++n14) {
                    int pixelIdx = lineStart;
                    int idx = lastRowIdx;
                    for (int n16 = 0; n16 < blockCols; ++n16) {
                        byte b = array[idx];
                        final int threshold = (b < 0) ? (256 + b - binar) : (b - binar);
                        b = image[pixelIdx];
                        image[pixelIdx++] = (byte) ((((b < 0) ? (256 + b) : b) < threshold) ? 0 : 255);
                        b = image[pixelIdx];
                        image[pixelIdx++] = (byte) ((((b < 0) ? (256 + b) : b) < threshold) ? 0 : 255);
                        b = image[pixelIdx];
                        image[pixelIdx++] = (byte) ((((b < 0) ? (256 + b) : b) < threshold) ? 0 : 255);
                        b = image[pixelIdx];
                        image[pixelIdx++] = (byte) ((((b < 0) ? (256 + b) : b) < threshold) ? 0 : 255);
                        idx++;
                    }
                    lineStart += stride;
                }
                return;
            }
            return;
        }

        // The 2×2 path mirrors the 4×4 one, with two pixels per block row and the same
        // leftover-row handling.
        if (blockSize == 2) {
            for (int j = 0; j < blockRows; ++j) {
                for (int l = 0; l < blockCols; ++l) {
                    byte b = array[blockIdx];
                    final int threshold = (b < 0) ? (256 + b - binar) : (b - binar);
                    int pixelIdx = rowOffset + colOffset;
                    for (int n13 = 0; n13 < blockSize; ++n13) {
                        b = image[pixelIdx];
                        image[pixelIdx++] = (byte) ((((b < 0) ? (256 + b) : b) < threshold) ? 0 : 255);
                        b = image[pixelIdx];
                        image[pixelIdx++] = (byte) ((((b < 0) ? (256 + b) : b) < threshold) ? 0 : 255);
                        pixelIdx += lineSkip;
                    }
                    ++blockIdx;
                    colOffset += blockSize;
                }
                blockIdx += rowSkip;
                rowOffset += xIncr;
                colOffset = 0;
            }
            if (blockRows * blockSize < picHeight) {
                int lineStart = blockRows * blockSize * stride;
                final int lastRowIdx = (blockRows - 1) * blockStride;
                for (int n14 = blockRows * blockSize; n14 < picHeight; ++n14) {
                    int pixelIdx = lineStart;
                    int idx = lastRowIdx;
                    for (int n16 = 0; n16 < blockCols; ++n16) {
                        byte b = array[idx];
                        final int threshold = (b < 0) ? (256 + b - binar) : (b - binar);
                        b = image[pixelIdx];
                        image[pixelIdx++] = (byte) ((((b < 0) ? (256 + b) : b) < threshold) ? 0 : 255);
                        b = image[pixelIdx];
                        image[pixelIdx++] = (byte) ((((b < 0) ? (256 + b) : b) < threshold) ? 0 : 255);
                        idx++;
                    }
                    lineStart += stride;
                }
                return;
            }
            return;
        }

        // With blockSize 1, samples map one to one onto pixels, so blockIdx walks the grid in step
        // with idx and each pixel gets its own smoothed threshold.
        int idx = 0;
        // rowPadding skips the stride bytes past picWidth at the end of each image row; blockIdx
        // needs no skip because the grid has no padding.
        final int rowPadding = stride - picWidth;
        for (int n17 = 0; n17 < picHeight; ++n17) {
            for (int n18 = 0; n18 < picWidth; ++n18) {
                byte b = array[blockIdx++];
                final int threshold = (b < 0) ? (256 + b - binar) : (b - binar);
                b = image[idx];
                image[idx++] = (byte) ((((b < 0) ? (256 + b) : b) < threshold) ? 0 : 255);
            }
            idx += rowPadding;
        }
        if (blockRows * blockSize < picHeight) {
            int lineStart = blockRows * blockSize * stride;
            for (int n20 = blockRows * blockSize; n20 < picHeight; ++n20) {
                int pixelIdx = lineStart;
                for (int n14 = 0; n14 < blockCols; ++n14) {
                    byte b = array[pixelIdx];
                    final int threshold = (b < 0) ? (256 + b - binar) : (b - binar);
                    b = image[pixelIdx];
                    image[pixelIdx++] = (byte) ((((b < 0) ? (256 + b) : b) < threshold) ? 0 : 255);
                }
                lineStart += stride;
            }
        }
    }

    //  原始图片，目标行数， 目标列数， 从垂直和水平两个方向的模糊像素范围
    private static void boxBlur(final byte[] image, final int resizeHeight, final int resizeWidth, int blurSize) {

        // 模糊范围取奇数
        if (blurSize % 2 == 0) {
            // An even size is raised to the next odd one so the window has a centre: 10 becomes 11
            // and 20 becomes 21.
            blurSize++;
        }

        final int radius;
        // Shift binds looser than subtraction, so radius is (blurSize − 1) / 2. Sizes 0 and 1 give
        // radius 0, and the samples are returned unchanged.
        if ((radius = blurSize - 1 >> 1) < 1) {
            return;
        }

        final int total = resizeWidth * resizeHeight;
        // 两边向中间靠，之后再加上本身
        final int windowSize = radius + radius + 1;

        //模糊处理主算法

        final byte[] array = new byte[total];

        // 求均值查找表
        final int length = windowSize << 8;
        // array2[sum] equals sum / windowSize, which replaces a division per output. Sums stay at
        // or below 255·windowSize, under the table length. Example: radius 5 and sum 1100 give
        // 100.
        final byte[] array2 = new byte[length];

        for (int i = 0; i < length; ++i) {
            array2[i] = (byte) (i / windowSize);
        }

        final int radiusRows = radius * resizeWidth;
        final int lastRow = (resizeHeight - 1) * resizeWidth;
        final int lastCol = resizeWidth - 1;

        int index = 0;
        int rowStart = 0;

        // 水平方向模糊
        for (int row = 0; row < resizeHeight; row++) {
            // The first sample is counted radius + 1 times to stand in for the missing left side.
            // Each later step adds one sample and removes one, so the sum always holds windowSize
            // terms.
            byte b = image[index];
            int sum = (b < 0) ? (radius + 1) * (256 + b) : (radius + 1) * b;
            final int end = index + radius;
            for (int k = index + 1; k <= end; k++) {
                b = image[k];
                sum += (b < 0) ? (256 + b) : b;
            }
            int addIdx = index + radius;
            // Leading outputs always remove the row's first sample, continuing the edge
            // repetition, and each output is read before the sum moves on. Additions reach
            // 2·radius − 1 samples past the row start, so on the last row a width under 2·radius
            // would index past the array.
            for (int x = 0; x < radius; x++) {
                array[index] = array2[sum];
                final byte added = image[addIdx++];
                final byte removed = image[rowStart];
                sum += ((added < 0) ? (256 + added) : added) - ((removed < 0) ? (256 + removed) : removed);
                index++;
            }
            addIdx = index + radius;
            int subIdx = index - radius;
            final int middleEnd = resizeWidth - radius;
            // Interior outputs: one sample enters at addIdx and one leaves at subIdx per step.
            for (int x = radius; x < middleEnd; x++) {
                array[index] = array2[sum];
                final byte added = image[addIdx++];
                final byte removed = image[subIdx++];
                sum += ((added < 0) ? (256 + added) : added) - ((removed < 0) ? (256 + removed) : removed);
                index++;
            }
            subIdx = index - radius;
            final int lastIdx = rowStart + lastCol;
            // Trailing outputs add the row's last sample each time, repeating the right edge.
            for (int x = resizeWidth - radius; x < resizeWidth; x++) {
                array[index] = array2[sum];
                final byte added = image[lastIdx];
                final byte removed = image[subIdx++];
                sum += ((added < 0) ? (256 + added) : added) - ((removed < 0) ? (256 + removed) : removed);
                index++;
            }
            rowStart += resizeWidth;
        }

        // 垂直方向模糊
        for (int j = 0; j < resizeWidth; ++j) {
            // The vertical pass reads the horizontally blurred temp array column by column and
            // writes back into image, so the caller's grid ends up blurred in both directions.
            byte b3 = array[j];
            int sum = (b3 < 0) ? (radius + 1) * (256 + b3) : (radius + 1) * b3;
            int offset = resizeWidth;
            for (int k = 1; k <= radius; ++k) {
                final int idx = offset + j;
                offset += resizeWidth;
                b3 = array[idx];
                sum += (b3 < 0) ? (256 + b3) : b3;
            }
            int dst = j;
            int addIdx = j + radiusRows;
            // At the top edge the removed value stays at the column's first row, while addIdx
            // starts radius rows down.
            for (int l = 0; l < radius; ++l) {
                image[dst] = array2[sum];
                final byte added = array[addIdx];
                final byte removed = array[j];
                sum += ((added < 0) ? (256 + added) : added) - ((removed < 0) ? (256 + removed) : removed);
                dst += resizeWidth;
                addIdx += resizeWidth;
            }
            final int middleEnd = resizeHeight - radius;
            addIdx = dst + radiusRows;
            int subIdx = dst - radiusRows;
            for (int y = radius; y < middleEnd; ++y) {
                image[dst] = array2[sum];
                final byte added = array[addIdx];
                final byte removed = array[subIdx];
                sum += ((added < 0) ? (256 + added) : added) - ((removed < 0) ? (256 + removed) : removed);
                dst += resizeWidth;
                addIdx += resizeWidth;
                subIdx += resizeWidth;
            }
            final int lastIdx = j + lastRow;
            subIdx = dst - radiusRows;
            for (int y = resizeHeight - radius; y < resizeHeight; ++y) {
                image[dst] = array2[sum];
                final byte added = array[lastIdx];
                final byte removed = array[subIdx];
                sum += ((added < 0) ? (256 + added) : added) - ((removed < 0) ? (256 + removed) : removed);
                dst += resizeWidth;
                subIdx += resizeWidth;
            }
        }
    }
}
