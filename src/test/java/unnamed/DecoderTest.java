/*
 * Checks that Decoder reads QR and Data Matrix symbols drawn by ZXing writers into 640x480
 * grayscale frames, including a frame turned by 45 degrees, a window copied out with padded rows,
 * a segment placed in the last data codewords, and a frame with no symbol. frame draws the symbol,
 * turned resamples it, and decode runs a new Decoder and copies the result out of the static
 * CodecState fields. Because those fields are shared and static, each result must be read before
 * the next decode runs. A return of zero or less counts as failure.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.qrcode.QRCodeWriter;

/** Decodes generated codes from 640x480 grayscale frames, as CameraCanvas does. */
public class DecoderTest {
    /**
     * Size of every full frame; frame, turned and decode also use W as the row stride.
     */
    private static final int W = 640, H = 480;

    /** A light frame with the code's modules drawn dark, scale pixels each, in the middle. */
    private static byte[] frame(Writer writer, BarcodeFormat format, String text, String charset, int scale)
            throws Exception {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, charset);
        hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
        // Width and height 0 let the writer choose its smallest matrix, so each matrix cell is one
        // module and scale alone sets the size in pixels.
        BitMatrix code = writer.encode(text, format, 0, 0, hints);
        byte[] gray = new byte[W * H];
        // Light background at 210 and dark modules at 40 give the decoder a clear contrast to
        // threshold.
        Arrays.fill(gray, (byte) 210);
        // Centres the symbol, for example a 29-cell matrix at scale 6 is 174 pixels wide, so left
        // = (640 - 174) / 2 = 233; a symbol wider than the frame would index outside gray.
        int left = (W - code.getWidth() * scale) / 2, top = (H - code.getHeight() * scale) / 2;
        for (int y = 0; y < code.getHeight() * scale; y++) {
            for (int x = 0; x < code.getWidth() * scale; x++) {
                // Integer division maps each pixel back to its module, so every module becomes a
                // scale by scale square.
                if (code.get(x / scale, y / scale)) {
                    gray[(top + y) * W + left + x] = (byte) 40;
                }
            }
        }
        return gray;
    }

    /** The frame turned by degrees about its middle, light where it comes from outside. */
    private static byte[] turned(byte[] gray, double degrees) {
        // Inverse mapping: each output pixel looks up its source pixel, so no output pixel is left
        // unwritten.
        double c = Math.cos(Math.toRadians(degrees)), s = Math.sin(Math.toRadians(degrees));
        byte[] out = new byte[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Rotates about the centre (320, 240); floor keeps small negatives negative so the
                // range test catches them. At 45 degrees, output (0, 0) gives u = 320 - 226.3 -
                // 169.7, about -76, so it is filled with the light background.
                int u = (int) Math.floor(W / 2 + c * (x - W / 2) + s * (y - H / 2));
                int v = (int) Math.floor(H / 2 - s * (x - W / 2) + c * (y - H / 2));
                out[y * W + x] = u >= 0 && u < W && v >= 0 && v < H ? gray[v * W + u] : (byte) 210;
            }
        }
        return out;
    }

    /** The bytes the decoder leaves in CodecState.buffer, or null when it reports a failure. */
    private static byte[] decode(byte[] gray) {
        // Arguments are the pixels, width, height and row stride.
        if (new Decoder(1).decode(gray, W, H, W) <= 0) {
            return null;
        }
        // Only the first resultLength entries belong to this result; the cast keeps the low 8 bits
        // of each entry.
        byte[] bytes = new byte[CodecState.resultLength];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) CodecState.buffer[i];
        }
        return bytes;
    }

    @Test
    public void decodesQrCodes() throws Exception {
        String chinese = "二维码识别测试：你好，世界";
        assertArrayEquals(chinese.getBytes("GB2312"),
                decode(frame(new QRCodeWriter(), BarcodeFormat.QR_CODE, chinese, "GB2312", 6)));
        // Every character is in the QR alphanumeric set, so the result is compared with plain
        // ASCII bytes.
        String alphanumeric = "HELLO WORLD 2024 $%*+-./:";
        assertArrayEquals(alphanumeric.getBytes("US-ASCII"),
                decode(frame(new QRCodeWriter(), BarcodeFormat.QR_CODE, alphanumeric, "ISO-8859-1", 7)));
        // byte mode after an ECI 1 (ISO-8859-1) segment
        String address = "http://example.com/a";
        assertArrayEquals(address.getBytes("ISO-8859-1"),
                decode(frame(new QRCodeWriter(), BarcodeFormat.QR_CODE, address, "ISO-8859-1", 6)));
        // a larger symbol (version 9) at 5 pixels a module
        StringBuilder letters = new StringBuilder();
        // Since 7 and 26 share no factor, (i * 7) % 26 walks through all 26 letters, giving 200
        // lower-case letters with no long runs.
        for (int i = 0; i < 200; i++) {
            letters.append((char) ('a' + i * 7 % 26));
        }
        assertArrayEquals(letters.toString().getBytes("US-ASCII"),
                decode(frame(new QRCodeWriter(), BarcodeFormat.QR_CODE, letters.toString(), "GB2312", 5)));
    }

    @Test
    public void decodesQrCodeTurnedByFortyFiveDegrees() throws Exception {
        String address = "http://example.com/a";
        assertArrayEquals(address.getBytes("ISO-8859-1"),
                decode(turned(frame(new QRCodeWriter(), BarcodeFormat.QR_CODE, address, "ISO-8859-1", 6), 45)));
    }

    @Test
    public void decodesDataMatrix() throws Exception {
        String text = "Data Matrix 12345";
        assertArrayEquals(text.getBytes("US-ASCII"),
                decode(frame(new DataMatrixWriter(), BarcodeFormat.DATA_MATRIX, text, "ISO-8859-1", 8)));
    }

    @Test
    public void decodesDataMatrixX12() throws Exception {
        // upper-case letters, digits and '>' are encoded in X12 (latch 238)
        String text = "ABC>ABC123>AB";
        assertArrayEquals(text.getBytes("US-ASCII"),
                decode(frame(new DataMatrixWriter(), BarcodeFormat.DATA_MATRIX, text, "ISO-8859-1", 8)));
    }

    @Test
    public void decodesASmallFrameWithPaddedRows() throws Exception {
        // a 160x160 part of the frame (one-pixel blocks), each row 176 bytes apart
        byte[] frame = frame(new QRCodeWriter(), BarcodeFormat.QR_CODE, "HELLO 123", "ISO-8859-1", 4);
        // Destination rows are 176 bytes apart but only 160 are copied, so the last 16 bytes of
        // each row stay 0 and the decoder has to honour the stride.
        byte[] gray = new byte[176 * 160];
        for (int y = 0; y < 160; y++) {
            // The window starts at row H / 2 - 80 = 160 and column W / 2 - 80 = 240, around the
            // centre where frame placed the symbol.
            System.arraycopy(frame, (H / 2 - 80 + y) * W + W / 2 - 80, gray, y * 176, 160);
        }
        // The success code expected here is exactly 5000, not just a positive value.
        assertEquals(5000, new Decoder(1).decode(gray, 160, 160, 176));
        // 9 is the length of "HELLO 123".
        assertEquals(9, CodecState.resultLength);
        assertEquals('H', CodecState.buffer[0]);
    }

    @Test
    public void decodesASegmentInTheLastDataCodewords() throws Exception {
        // letters then digits in two segments (version 16 H); the digits start in the last 13
        // data codewords, the extra words of the longer blocks
        Writer compactH = new Writer() {
            // frame only calls the five-argument encode, so this form is never reached.
            public BitMatrix encode(String text, BarcodeFormat format, int w, int h) {
                return null;
            }

            public BitMatrix encode(String text, BarcodeFormat format, int w, int h,
                    Map<EncodeHintType, ?> hints) throws WriterException {
                // Copies the caller's hints so the added compact and level H settings do not
                // change the caller's map.
                Map<EncodeHintType, Object> more = new HashMap<EncodeHintType, Object>(hints);
                more.put(EncodeHintType.QR_COMPACT, "true");
                more.put(EncodeHintType.ERROR_CORRECTION, "H");
                return new QRCodeWriter().encode(text, format, w, h, more);
            }
        };
        StringBuilder text = new StringBuilder();
        // 239 letters followed by 20 digits, the two segments the comment above describes.
        for (int i = 0; i < 239; i++) {
            text.append((char) ('a' + i * 7 % 26));
        }
        text.append("01234567890123456789");
        assertArrayEquals(text.toString().getBytes("US-ASCII"),
                decode(frame(compactH, BarcodeFormat.QR_CODE, text.toString(), "ISO-8859-1", 5)));
    }

    @Test
    public void findsNothingInAFrameWithoutCode() {
        byte[] gray = new byte[W * H];
        for (int i = 0; i < gray.length; i++) {
            // A smooth ramp starting at 60 in the top-left corner, one level higher every 4
            // columns and every 8 rows, with no module pattern to find.
            gray[i] = (byte) (60 + (i % W) / 4 + (i / W) / 8);
        }
        // A frame without a symbol must give a negative result and leave resultLength at 0, not
        // the length from an earlier test.
        assertTrue(new Decoder(1).decode(gray, W, H, W) < 0);
        assertEquals(0, CodecState.resultLength);
    }
}
