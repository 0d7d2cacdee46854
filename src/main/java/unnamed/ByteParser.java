/*
 * Reads the codewords of a square symbol: readCodewords looks up the data and error-correction
 * counts for the given side length, drops the two-module border of every region to build a compact
 * dimension-by-dimension matrix, then walks that matrix along alternating diagonals, taking one
 * 8-module codeword at each unvisited anchor. readWordAt and the four corner readers build each
 * codeword from visitBit calls. visitBit marks a module in one array and returns the value from
 * the other, so the shared visited array lets the walk skip anchors already consumed. The result
 * lists codewords in walk order, or is null for an unlisted size or a count mismatch.
 */
package unnamed;

public final class ByteParser {
    // Marks the module as visited and returns its value; negative coordinates wrap around.
    private static short visitBit(int x, int y, short[] target, short[] visited, short size) {
        short module = 0;
        // A negative row moves to the bottom by adding size, and the column shifts by 4 - ((size +
        // 4) & 7), since + binds tighter than &; with size 10, 14 & 7 is 6 and the column moves by
        // -2, while size 12 gives 16 & 7 = 0 and a shift of +4.
        if (x < 0) {
            x += size;
            y += 4 - (size + 4 & 7);
        }

        // Checked after the row fix, so a row wrap that pushes the column negative is handled here
        // too; a negative column moves right by size and the row shifts by the same 4 - ((size +
        // 4) & 7).
        if (y < 0) {
            y += size;
            x += 4 - (size + 4 & 7);
        }
        // Row-major index; after wrapping, both coordinates must lie in 0..size-1 or the array
        // access throws.
        int coord = x * size + y;
        // The first array is written and the second only read; readCodewords passes its visited
        // array first and the module matrix second, so this marks the module as taken and returns
        // its module value.
        target[coord] = 1;
        module = visited[coord];

        return module;
    }

    // Packs the eight modules of a codeword, most significant bit first.
    private int readWordAt(int i, int j, short[] target, short[] visited, short size) {
        short module = 0;

        // The anchor (i, j) is the bottom-right module; the eight reads cover rows i-2 to i and
        // columns j-2 to j, leaving out (i-2, j), and wrap through visitBit when the anchor is
        // near the top or left edge; reordering the calls changes the bit order of every codeword.
        module = (short) (visitBit(i - 2, j - 2, target, visited, size) << 7);

        module |= (visitBit(i - 2, j - 1, target, visited, size) << 6);

        module |= (visitBit(i - 1, j - 2, target, visited, size) << 5);

        module |= (visitBit(i - 1, j - 1, target, visited, size) << 4);

        module |= (visitBit(i - 1, j, target, visited, size) << 3);

        module |= (visitBit(i, j - 2, target, visited, size) << 2);

        module |= (visitBit(i, j - 1, target, visited, size) << 1);

        module |= visitBit(i, j, target, visited, size);

        return module;
    }

    /**
     * Fixed corner codeword: the last row at columns 0 to 2, the top row at columns size-2 and
     * size-1, then rows 1 to 3 of the last column.
     */
    private int readCornerPattern1(short[] target, short[] visited, short size)
    {
        short module = 0;

        module = (short) (visitBit(size - 1, 0, target, visited, size) << 7);

        module |= (visitBit(size - 1, 1, target, visited, size) << 6);

        module |= (visitBit(size - 1, 2, target, visited, size) << 5);

        module |= (visitBit(0, size - 2, target, visited, size) << 4);

        module |= (visitBit(0, size - 1, target, visited, size) << 3);

        module |= (visitBit(1, size - 1, target, visited, size) << 2);

        module |= (visitBit(2, size - 1, target, visited, size) << 1);

        module |= visitBit(3, size - 1, target, visited, size);

        return module;
    }

    /**
     * Fixed corner codeword: column 0 at rows size-3 to size-1, the top row at columns size-4 to
     * size-1, then row 1 of the last column.
     */
    private int readCornerPattern2(short[] target, short[] visited, short size)
    {
        short module = 0;

        module = (short) (visitBit(size - 3, 0, target, visited, size) << 7);

        module |= (visitBit(size - 2, 0, target, visited, size) << 6);

        module |= (visitBit(size - 1, 0, target, visited, size) << 5);

        module |= (visitBit(0, size - 4, target, visited, size) << 4);

        module |= (visitBit(0, size - 3, target, visited, size) << 3);

        module |= (visitBit(0, size - 2, target, visited, size) << 2);

        module |= (visitBit(0, size - 1, target, visited, size) << 1);

        module |= visitBit(1, size - 1, target, visited, size);

        return module;
    }

    /**
     * Fixed corner codeword: column 0 at rows size-3 to size-1, the top row at columns size-2 and
     * size-1, then rows 1 to 3 of the last column.
     */
    private int readCornerPattern3(short[] target, short[] visited, short size)
    {
        short module = 0;

        module = (short) (visitBit(size - 3, 0, target, visited, size) << 7);

        module |= (visitBit(size - 2, 0, target, visited, size) << 6);

        module |= (visitBit(size - 1, 0, target, visited, size) << 5);

        module |= (visitBit(0, size - 2, target, visited, size) << 4);

        module |= (visitBit(0, size - 1, target, visited, size) << 3);

        module |= (visitBit(1, size - 1, target, visited, size) << 2);

        module |= (visitBit(2, size - 1, target, visited, size) << 1);

        module |= visitBit(3, size - 1, target, visited, size);

        return module;
    }

    /**
     * Fixed corner codeword: the bottom-left and bottom-right modules, then columns size-3 to
     * size-1 of row 0 and of row 1.
     */
    private int readCornerPattern4(short[] target, short[] visited, short size)
    {
        short module = 0;

        module = (short) (visitBit(size - 1, 0, target, visited, size) << 7);

        module |= (visitBit(size - 1, size - 1, target, visited, size) << 6);

        module |= (visitBit(0, size - 3, target, visited, size) << 5);

        module |= (visitBit(0, size - 2, target, visited, size) << 4);

        module |= (visitBit(0, size - 1, target, visited, size) << 3);

        module |= (visitBit(1, size - 3, target, visited, size) << 2);

        module |= (visitBit(1, size - 2, target, visited, size) << 1);

        module |= visitBit(1, size - 1, target, visited, size);

        return module;
    }

    /**
     * source_module_activity must be row-major with symbol_version_code modules per row; the three
     * int arrays are one-slot out parameters whose element 0 receives the data count, the
     * error-correction count and a third value from the size table.
     */
    public final int[] readCodewords(byte[] source_module_activity, short symbol_version_code, int[] data_codewords_value, int[] ecc_codewords_value, int[] ecc_level_value)
    {
        int[] error_correction_codewords;
        short dimension;
        short[] source_matrix;
        int regionsPerSide;

        // Nineteen side lengths are listed; any other returns null before the out arrays are
        // written. regionsPerSide, 1, 2 or 4, is the count of bordered regions along one side.
        switch (symbol_version_code) {
            case 10:
                data_codewords_value[0] = 3;
                ecc_codewords_value[0] = 5;
                ecc_level_value[0] = 1;
                regionsPerSide = 1;
                break;
            case 12:
                data_codewords_value[0] = 5;
                ecc_codewords_value[0] = 7;
                ecc_level_value[0] = 1;
                regionsPerSide = 1;
                break;
            case 14:
                data_codewords_value[0] = 8;
                ecc_codewords_value[0] = 10;
                ecc_level_value[0] = 1;
                regionsPerSide = 1;
                break;
            case 16:
                data_codewords_value[0] = 12;
                ecc_codewords_value[0] = 12;
                ecc_level_value[0] = 1;
                regionsPerSide = 1;
                break;
            case 18:
                data_codewords_value[0] = 18;
                ecc_codewords_value[0] = 14;
                ecc_level_value[0] = 1;
                regionsPerSide = 1;
                break;
            case 20:
                data_codewords_value[0] = 22;
                ecc_codewords_value[0] = 18;
                ecc_level_value[0] = 1;
                regionsPerSide = 1;
                break;
            case 22:
                data_codewords_value[0] = 30;
                ecc_codewords_value[0] = 20;
                ecc_level_value[0] = 1;
                regionsPerSide = 1;
                break;
            case 24:
                data_codewords_value[0] = 36;
                ecc_codewords_value[0] = 24;
                ecc_level_value[0] = 1;
                regionsPerSide = 1;
                break;
            case 26:
                data_codewords_value[0] = 44;
                ecc_codewords_value[0] = 28;
                ecc_level_value[0] = 1;
                regionsPerSide = 1;
                break;
            case 32:
                data_codewords_value[0] = 62;
                ecc_codewords_value[0] = 36;
                ecc_level_value[0] = 1;
                regionsPerSide = 2;
                break;
            case 36:
                data_codewords_value[0] = 86;
                ecc_codewords_value[0] = 42;
                ecc_level_value[0] = 1;
                regionsPerSide = 2;
                break;
            case 40:
                data_codewords_value[0] = 114;
                ecc_codewords_value[0] = 48;
                ecc_level_value[0] = 1;
                regionsPerSide = 2;
                break;
            case 44:
                data_codewords_value[0] = 144;
                ecc_codewords_value[0] = 56;
                ecc_level_value[0] = 1;
                regionsPerSide = 2;
                break;
            case 48:
                data_codewords_value[0] = 174;
                ecc_codewords_value[0] = 68;
                ecc_level_value[0] = 1;
                regionsPerSide = 2;
                break;
            case 52:
                data_codewords_value[0] = 204;
                ecc_codewords_value[0] = 84;
                ecc_level_value[0] = 2;
                regionsPerSide = 2;
                break;
            case 64:
                data_codewords_value[0] = 280;
                ecc_codewords_value[0] = 112;
                ecc_level_value[0] = 2;
                regionsPerSide = 4;
                break;
            case 72:
                data_codewords_value[0] = 368;
                ecc_codewords_value[0] = 144;
                ecc_level_value[0] = 4;
                regionsPerSide = 4;
                break;
            case 80:
                data_codewords_value[0] = 456;
                ecc_codewords_value[0] = 192;
                ecc_level_value[0] = 4;
                regionsPerSide = 4;
                break;
            case 88:
                data_codewords_value[0] = 576;
                ecc_codewords_value[0] = 224;
                ecc_level_value[0] = 4;
                regionsPerSide = 4;
                break;
            default:
                return null;
        }

        // Have to remove the borders: two modules for each region along a side
        dimension = (short) (symbol_version_code - 2 * regionsPerSide);

        source_matrix = new short[dimension * dimension];

        // Offset i and j
        // The offset is used to skip over the border of each region
        int blockSize = dimension / regionsPerSide;
        int ioffset = 1; // Start at +1 because of border
        for (int i = 0; i < dimension; i++)
        {
            if (i % blockSize == 0 && i > 0) {
                ioffset += 2; // Add +2 each block (because of border)
            }
            // Reset for each row, because the column offset depends only on j.
            int joffset = 1;
            for (int j = 0; j < dimension; j++)
            {
                if (j % blockSize == 0 && j > 0)
                    joffset += 2; // Add +2 each block (because of border)
                source_matrix[i * dimension + j] = CodecState.toUnsignedShort(source_module_activity[(i + ioffset) * symbol_version_code + (j + joffset)]);
            }
        }

        // Starts all zero; visitBit sets an entry to 1 when its module is read, which lets the
        // walk skip anchors already used.
        short[] visited_where_module_is_set = new short[dimension * dimension];
        // Sized to the exact expected total, the same count the check after the walk demands.
        error_correction_codewords = new int[data_codewords_value[0] + ecc_codewords_value[0]];
        int error_correction_codeword_x = 0;
        // i1 is the row and j the column of the anchor; the walk starts at row 4, column 0.
        int i1 = 4;
        int j = 0; // Note: Moves along a diagonal pattern
        do
        {
            // Special corner patterns, read only at fixed positions
            if (i1 == dimension && j == 0)
            {
                error_correction_codewords[error_correction_codeword_x++] = readCornerPattern1(visited_where_module_is_set, source_matrix, dimension);
            }
            // Patterns 2 and 3 share this trigger, but 2 needs dimension % 4 != 0 and 3 needs
            // dimension % 8 == 4, so at most one of them fires.
            if (i1 == dimension - 2 && j == 0 && dimension % 4 != 0)
            {
                error_correction_codewords[error_correction_codeword_x++] = readCornerPattern2(visited_where_module_is_set, source_matrix, dimension);
            }
            if (i1 == dimension - 2 && j == 0 && dimension % 8 == 4)
            {
                error_correction_codewords[error_correction_codeword_x++] = readCornerPattern3(visited_where_module_is_set, source_matrix, dimension);
            }
            // Triggered only after the walk has run four rows past the bottom, and only when
            // dimension is a multiple of 8.
            if (i1 == dimension + 4 && j == 2 && dimension % 8 == 0)
            {
                error_correction_codewords[error_correction_codeword_x++] = readCornerPattern4(visited_where_module_is_set, source_matrix, dimension);
            }
            do
            {
                // Anchors outside the matrix are skipped but the walk still steps, since a
                // diagonal must run off the edge before the next one can start.
                if ((i1 < dimension && j >= 0) && (visited_where_module_is_set[i1 * dimension + j] == 0))
                {
                    error_correction_codewords[error_correction_codeword_x++] = readWordAt(i1, j, visited_where_module_is_set, source_matrix, dimension);
                }
                // Moves diagonally up and to the right.
                i1 -= 2;
                j += 2;
            }
            while (i1 >= 0 && j < dimension);
            // The up-right pass ends past an edge; one row down and three columns right starts the
            // next diagonal, e.g. stopping at (-2, 6) leads to (-1, 9).
            i1 += 1;
            j += 3;

            do
            {
                // Mirrors the bounds check of the up-right pass for the down-left direction.
                if ((i1 >= 0 && j < dimension) && (visited_where_module_is_set[i1 * dimension + j] == 0))
                {
                    error_correction_codewords[error_correction_codeword_x++] = readWordAt(i1, j, visited_where_module_is_set, source_matrix, dimension);
                }
                i1 += 2;
                j -= 2;
            }
            // Moves diagonally down and to the left.
            while (i1 < dimension && j >= 0);
            // Three rows down and one column right turns the walk back to an up-right diagonal.
            i1 += 3;
            j += 1;
        }
        while (i1 < dimension || j < dimension); // Have move entire image width and height yet?

        // Null when the walk's count differs from the table total for this size.
        if (error_correction_codeword_x != ecc_codewords_value[0] + data_codewords_value[0]) {
            return null;
        }

        return error_correction_codewords;
    }
}
