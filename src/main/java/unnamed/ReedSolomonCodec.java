/*
 * Reed-Solomon decoding over GF(2^m) using log and antilog tables, where logarithm[0] (equal to
 * 2^m - 1) marks the zero element. initGaloisTables fills the tables. decodeBlocks de-interleaves
 * codewords into per-block words, runs correctBlock on each and writes the symbols back.
 * correctBlock computes syndromes, finds the error locator with Berlekamp-Massey, locates roots by
 * Chien search and gets magnitudes with Forney's formula. The tables must be built with the same
 * symbol size that is later passed to decodeBlocks.
 */
package unnamed;

/**
 * Reed-Solomon编解码器
 * 完成检错过程中的校验工作
 */

public final class ReedSolomonCodec {

    /**
     * 生成有限域
     *
     * @param m             次数
     * @param h             本原多项式
     * @param galoisTable   Galois对照表
     * @param revGaloisList 反向索引表
     * @return 总是返回1
     */
    public static int initGaloisTables(int m, int h, int galoisTable[], int revGaloisList[]) {
        int size = 1 << m;
        int sizem = size - 1;
        int index, index2;
        // Zero has no logarithm, so slot 0 holds sizem (255 for m = 8) as a sentinel, and
        // revGaloisList[sizem] = 0 maps that sentinel back to zero.
        galoisTable[0] = sizem;
        revGaloisList[sizem] = 0;
        index = 1;
        for (int i = 0; i < sizem; ++i) {
            galoisTable[index] = i;
            revGaloisList[i] = index;
            index2 = index << 1;
            // A carry into bit m is reduced by XOR with h. With m = 8 and h = 301, 128 doubles to
            // 256, and 256 ^ 301 = 45, so alpha^8 = 45.
            if ((index2 & size) != 0) {
                index2 ^= h;

            }
            index = index2 & sizem;
        }

        return 1;
    }

    /**
     * 尝试进行差错校正
     *
     * @param decodeParams 纠错所需要的参数
     * @param received     存放接收到的数据
     * @return 返回值>0表示能够做出校正，数字为存在的错误次数；
     * 返回值==0表示没有遇到错误；
     * 返回值==-1表示有错误但是不能校正；
     * 返回值==-2表示参数为空
     */
    private static int correctBlock(DecodeParams decodeParams, int[] received) {
        int ro = 0;
        int lambda_opt = 0;
        int error_degree = 0;
        int error_value = 0;
        int discrepancy = 0;
        int denominator = 0;
        int index = 0, index2 = 0;
        int max1 = 0, temp_deg = 0;
        int syndrome_flag = 0;

        int syndrome[] = null;
        int locator[] = null;
        int lambda_old[] = null;
        int lambda_new[] = null;
        int shifted[] = null;
        int error_root[] = null;
        int error_poly[] = null;
        int error_index[] = null;
        int error_value2[] = null;

        if (decodeParams == null || received == null) {
            return -2;
        }

        // Every syndrome starts from received[0], because lambda_opt is 0 here; this is the
        // leading coefficient for Horner's rule.
        syndrome = new int[decodeParams.parityCount];
        lambda_opt = 0;
        for (int i = 0; i < decodeParams.parityCount; ++i) {
            syndrome[i] = received[lambda_opt];
        }

        // Horner evaluation of the received polynomial at each root: syndrome = syndrome *
        // alpha^((firstRoot+i)*rootStep) + next symbol.
        for (lambda_opt = 1;
             lambda_opt < (decodeParams.length - decodeParams.padding); ++lambda_opt) {

            for (int i = 0; i < decodeParams.parityCount; ++i) {
                // A zero accumulator has no logarithm and times anything stays zero, so only the
                // next symbol is taken.
                if (syndrome[i] == 0) {
                    syndrome[i] = received[lambda_opt];
                } else {
                    if (syndrome[i] >= decodeParams.logarithm.length) {
                        continue;
                    }

                    index = decodeParams.logarithm[syndrome[i]] +
                            ((decodeParams.firstRoot + i) * decodeParams.rootStep);

                    // max1 = 2^symbolBits - 1 is the multiplicative order, and the loop reduces an
                    // exponent modulo max1 without division. With 8 bits, 300 becomes 45, and 510
                    // becomes 255 and then 0. The same reduction recurs throughout.
                    max1 = (1 << decodeParams.symbolBits) - 1;
                    while (index >= max1) {
                        temp_deg = index - max1;
                        index = (temp_deg >> decodeParams.symbolBits) + (temp_deg & max1);
                    }

                    syndrome[i] = received[lambda_opt] ^ decodeParams.exponent[index];
                }
            }

        }

        // OR-ing the syndromes tests whether all are zero, meaning no detectable error. Each is
        // converted to log form in the same pass, with zero becoming logarithm[0].
        syndrome_flag = 0;
        for (lambda_opt = 0; lambda_opt < decodeParams.parityCount; ++lambda_opt) {

            if (syndrome[lambda_opt] < decodeParams.logarithm.length) {
                syndrome_flag |= syndrome[lambda_opt];
                syndrome[lambda_opt] = decodeParams.logarithm[syndrome[lambda_opt]];
            }
        }
        if (syndrome_flag == 0) {
            return 0;
        }

        locator = new int[decodeParams.parityCount + 1];
        lambda_old = new int[decodeParams.parityCount + 1];
        lambda_new = new int[decodeParams.parityCount + 1];
        locator[0] = 1;
        for (lambda_opt = 0; lambda_opt < (decodeParams.parityCount + 1); ++lambda_opt) {

            // B(x) is kept in log form, so it starts as {0, sentinel, sentinel, ...}.
            lambda_old[lambda_opt] = decodeParams.logarithm[locator[lambda_opt]];
        }

        error_degree = 0;
        for (lambda_opt = 1; lambda_opt <= decodeParams.parityCount; ++lambda_opt) {

            discrepancy = 0;
            for (int j = 0; j < lambda_opt; ++j) {
                if (locator[j] != 0 && syndrome[lambda_opt - j - 1] != decodeParams.logarithm[0]) {
                    index = decodeParams.logarithm[locator[j]] + syndrome[lambda_opt - j - 1];

                    max1 = (1 << decodeParams.symbolBits) - 1;
                    while (index >= max1) {
                        temp_deg = index - max1;
                        index = (temp_deg >> decodeParams.symbolBits) + (temp_deg & max1);
                    }
                    discrepancy ^= decodeParams.exponent[index];
                }

            }
            discrepancy = decodeParams.logarithm[discrepancy];
            // A zero discrepancy means the locator already fits this step, so B(x) is only
            // multiplied by x: it is shifted one place with the zero sentinel put in front.
            if (discrepancy == decodeParams.logarithm[0]) {
                shifted = new int[lambda_old.length + 1];
                System.arraycopy(lambda_old, 0, shifted, 1, lambda_old.length);
                shifted[0] = decodeParams.logarithm[0];
                lambda_old = shifted;
                continue;
            } else {
                lambda_new[0] = locator[0];
                // Computes lambda_new = locator - discrepancy * x * B(x); subtraction is XOR in
                // GF(2^m), and writing to index + 1 supplies the factor x.
                for (index = 0; index < decodeParams.parityCount; ++index) {

                    if (lambda_old[index] != decodeParams.logarithm[0]) {
                        index2 = discrepancy + lambda_old[index];

                        max1 = (1 << decodeParams.symbolBits) - 1;
                        while (index2 >= max1) {
                            temp_deg = index2 - max1;
                            index2 = (temp_deg >> decodeParams.symbolBits) +
                                    (temp_deg & max1);
                        }

                        lambda_new[index + 1] = locator[index + 1] ^
                                decodeParams.exponent[index2];
                    } else {
                        lambda_new[index + 1] = locator[index + 1];
                    }
                }
                // When 2L <= r - 1, L becomes r - L and B(x) becomes the old locator divided by
                // the discrepancy. Adding logarithm[0] keeps the log difference non-negative
                // before reduction.
                if (2 * error_degree <= lambda_opt - 1) {
                    error_degree = lambda_opt - error_degree;
                    for (int i = 0; i <= decodeParams.parityCount; ++i) {
                        index = decodeParams.logarithm[locator[i]] -
                                discrepancy + decodeParams.logarithm[0];

                        max1 = (1 << decodeParams.symbolBits) - 1;
                        while (index >= max1) {
                            temp_deg = index - max1;
                            index = (temp_deg >> decodeParams.symbolBits) + (temp_deg & max1);
                        }

                        lambda_old[i] = (locator[i] == 0) ?
                                decodeParams.logarithm[0] : index;
                    }
                } else {
                    shifted = new int[lambda_old.length + 1];
                    System.arraycopy(lambda_old, 0, shifted, 1,
                            lambda_old.length);
                    shifted[0] = decodeParams.logarithm[0];
                    lambda_old = shifted;

                }
                System.arraycopy(lambda_new, 0, locator, 0,
                        decodeParams.parityCount + 1);
            }
        }

        // error_degree becomes the index of the highest non-zero coefficient, which is the number
        // of errors the locator claims.
        error_degree = 0;
        for (int i = 0; i < (decodeParams.parityCount + 1); ++i) {

            locator[i] = decodeParams.logarithm[locator[i]];
            if (locator[i] != decodeParams.logarithm[0]) {
                error_degree = i;
            }
        }

        error_root = new int[decodeParams.parityCount + 1];
        error_poly = new int[decodeParams.parityCount];
        error_index = new int[decodeParams.parityCount];
        ro = 0;
        System.arraycopy(locator, 1, error_root, 1, decodeParams.parityCount);
        // Chien search over every symbol position; a root locates an error at
        // length-1-error_value.
        for (lambda_opt = decodeParams.logarithm[0];
             lambda_opt >= decodeParams.logarithm[0] - decodeParams.length + 1;
             --lambda_opt) {

            // The constant term 1 seeds the sum, and term i adds antilog(error_root[i] + i *
            // lambda_opt).
            discrepancy = 1;
            for (int i = error_degree; i > 0; --i) {
                if (error_root[i] != decodeParams.logarithm[0]) {
                    index = error_root[i] + (i * lambda_opt);
                    max1 = (1 << decodeParams.symbolBits) - 1;
                    while (index >= max1) {
                        temp_deg = index - max1;
                        index = (temp_deg >> decodeParams.symbolBits) +
                                (temp_deg & max1);
                    }
                    discrepancy ^= decodeParams.exponent[index];

                }

            }
            // A zero sum is a root. With 8 bits, lambda_opt = 255 gives error_value 0 and position
            // length-1, and 254 gives position length-2, counted in the padded length.
            if (discrepancy == 0) {
                error_poly[ro] = lambda_opt;
                error_value = decodeParams.logarithm[0] - lambda_opt;

                max1 = (1 << decodeParams.symbolBits) - 1;
                while (error_value >= max1) {
                    temp_deg = error_value - max1;
                    error_value = (temp_deg >> decodeParams.symbolBits) + (temp_deg & max1);
                }
                error_index[ro] = decodeParams.length - 1 - error_value;
                ++ro;
                if (ro == error_degree) {
                    break;
                }
            }
        }

        // The block is uncorrectable when the roots found differ from the degree or exceed
        // parityCount/2; for example, 10 check words allow at most 5 errors.
        if ((error_degree != ro) || (ro > (decodeParams.parityCount / 2))) {

            return -1;
        }

        error_value2 = new int[decodeParams.parityCount + 1];

        // Builds the error evaluator Omega = S(x) * Lambda(x), truncated to error_degree terms and
        // stored in log form.
        for (lambda_opt = 0; lambda_opt < error_degree; ++lambda_opt) {
            discrepancy = 0;
            for (int j = 0; j <= lambda_opt; ++j) {
                if ((syndrome[lambda_opt - j] != decodeParams.logarithm[0])
                        && (locator[j] != decodeParams.logarithm[0])) {

                    index = syndrome[lambda_opt - j] +
                            locator[j];
                    max1 = (1 << decodeParams.symbolBits) - 1;
                    while (index >= max1) {
                        temp_deg = index - max1;
                        index = (temp_deg >> decodeParams.symbolBits) + (temp_deg & max1);
                    }
                    discrepancy ^= decodeParams.exponent[index];

                }
            }
            error_value2[lambda_opt] = decodeParams.logarithm[discrepancy];

        }

        for (int j = ro - 1; j >= 0; --j) {

            discrepancy = 0;
            for (lambda_opt = error_degree - 1; lambda_opt >= 0; --lambda_opt) {
                if (error_value2[lambda_opt] != decodeParams.logarithm[0]) {
                    index = error_value2[lambda_opt] + (lambda_opt *
                            error_poly[j]);
                    max1 = (1 << decodeParams.symbolBits) - 1;
                    while (index >= max1) {
                        temp_deg = index - max1;
                        index = (temp_deg >> decodeParams.symbolBits) + (temp_deg & max1);
                    }
                    discrepancy ^= decodeParams.exponent[index];

                }
            }

            // Computes the factor X^(firstRoot-1) as an exponent. With firstRoot 1 it reduces from
            // logarithm[0] to 0, giving exponent[0] = 1.
            max1 = error_poly[j] * (decodeParams.firstRoot - 1) +
                    decodeParams.logarithm[0];
            while (max1 >= (1 << decodeParams.symbolBits) - 1) {
                temp_deg = max1 - ((1 << decodeParams.symbolBits) - 1);
                max1 = (temp_deg >> decodeParams.symbolBits) + (temp_deg & ((1 << decodeParams.symbolBits) - 1));
            }

            lambda_opt = decodeParams.exponent[max1];
            denominator = 0;
            // 只累加奇数次项
            for (int i = (CodecState.min(error_degree, decodeParams.parityCount -
                    1) & ~0x1); i >= 0; i -= 2) {

                // The denominator is the formal derivative, which in characteristic 2 keeps only
                // odd terms. i steps over even values and reads locator[i+1]; with error_degree 3
                // it reads locator[3] and then locator[1].
                if (locator[i + 1] != decodeParams.logarithm[0]) {
                    index = locator[i + 1] + (i * error_poly[j]);
                    max1 = (1 << decodeParams.symbolBits) - 1;
                    while (index >= max1) {
                        temp_deg = index - max1;
                        index = (temp_deg >> decodeParams.symbolBits) +
                                (temp_deg & max1);
                    }
                    denominator ^= decodeParams.exponent[index];

                }
            }
            if (denominator == 0) {

                return -1;
            }
            // The magnitude is Omega * factor / derivative, with logarithm[0] added before the
            // subtraction. Padding positions are not stored in received, so they are skipped, and
            // other positions shift back by padding.
            if (discrepancy != 0 && error_index[j] >= decodeParams.padding) {
                index = decodeParams.logarithm[discrepancy] + decodeParams.logarithm[lambda_opt] +
                        decodeParams.logarithm[0] - decodeParams.logarithm[denominator];
                max1 = (1 << decodeParams.symbolBits) - 1;
                while (index >= max1) {
                    temp_deg = index - max1;
                    index = (temp_deg >> decodeParams.symbolBits) + (temp_deg & max1);
                }

                received[error_index[j] - decodeParams.padding] ^=
                        decodeParams.exponent[index];

            }
        }
        return ro;

    }

    /**
     * 把一块缓冲区中的内容按批量进行差错校正。
     *
     * @param codewords      保存接收到的做过校验的数据，并保存校验后的结果
     * @param dataBytes      需要进行检验的数据总字节数
     * @param ecBytes        需要进行检验的检错码总字节数
     * @param blocks         dataBytes和ecBytes由多少个块构成
     * @param symbolBits     每个符号的位数
     * @param firstRoot      生成多项式首个根的偏移
     * @param rootStep       生成多项式根之间的间隔
     * @param padding        数据开头被省略的符号个数
     * @param logarithm      有限域对数表
     * @param exponent       有限域指数表
     * @return 如果发现差错则返回所遇到的次数，如果不能校正则返回-1
     */
    public final int decodeBlocks(int[] codewords, int dataBytes, int ecBytes,
                                  int blocks, int symbolBits,
                                  int firstRoot, int rootStep, int padding,
                                  int[] logarithm, int[] exponent) {
        // 定义若干临时变量，便于在计算中重复使用
        int ret = 0;
        int corrected = 0;
        int block = 0;

        int k = 0;
        // Integer division gives the per-block sizes; for example, 20 data and 10 check bytes in 2
        // blocks give 10 + 5 per block. One DecodeParams instance serves every block.
        int dataWords = dataBytes / blocks;
        int ecWords = ecBytes / blocks;
        int words[] = new int[dataWords + ecWords]; // 每次参与校验的数组
        DecodeParams decodeParams;

        decodeParams = new DecodeParams();

        decodeParams.symbolBits = symbolBits;
        decodeParams.length = dataWords + ecWords + padding;
        decodeParams.parityCount = ecWords;
        decodeParams.firstRoot = firstRoot;
        decodeParams.rootStep = rootStep;
        decodeParams.padding = padding;
        decodeParams.logarithm = logarithm;
        decodeParams.exponent = exponent;

        for (block = 0; block < blocks; ++block) {
            for (k = 0; k < (dataWords + ecWords); ++k) {
                // Codewords are interleaved, with symbol k of block b at index b + k*blocks. With
                // 2 blocks, block 0 reads 0, 2, 4, ... and block 1 reads 1, 3, 5, ...
                words[k] = codewords[block + (k * blocks)];
            }
            corrected = correctBlock(decodeParams, words);
            // Returns -1 at once, so earlier blocks stay written back and later ones are
            // untouched. The -2 result cannot arise here because both arguments are non-null.
            if (corrected == -1) {
                return corrected;
            }

            ret += corrected;
            for (k = 0; k < (dataWords + ecWords); ++k) {
                codewords[block + (k * blocks)] = words[k];

            }
        }
        return ret;
    }
}
