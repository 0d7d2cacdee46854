/*
 * Checks scanning from start to finish: each picture is written to a temporary PNG whose path goes
 * in the camera.image property, which the camera reads when it takes its picture. capture opens
 * menu entry 0, waits for the camera preview and presses the capture command. waitForState then
 * polls until the app reaches the expected state. The tests cover a contact card, a picture with
 * no code, a file that is not a picture, a camera failure, a code split into two parts, scrolling
 * a tall item, and plain or irregular codes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.encoder.StructuredAppend;

/** Scanning with the camera (the stand-in camera photographs the file named by camera.image). */
public class ScanTest {
    private AppContext app;

    @Before
    public void menu() throws Exception {
        app = Phone.start();
    }

    /** A 640x480 picture, white, with the QR code of text in the middle. */
    private static String picture(String text) throws Exception {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        // GB2312 lets the Chinese text go into the symbol as bytes in that character set.
        hints.put(EncodeHintType.CHARACTER_SET, "GB2312");
        return picture(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints));
    }

    /** A 640x480 picture, white, with code in the middle (or no code at all). */
    private static String picture(BitMatrix code) throws Exception {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                image.setRGB(x, y, 0xFFFFFF);
            }
        }
        if (code != null) {
            // The symbol is drawn 6 pixels per module around the centre (320, 240).
            int scale = 6, left = 320 - code.getWidth() * scale / 2, top = 240 - code.getHeight() * scale / 2;
            for (int y = 0; y < code.getHeight() * scale; y++) {
                for (int x = 0; x < code.getWidth() * scale; x++) {
                    if (code.get(x / scale, y / scale)) {
                        image.setRGB(left + x, top + y, 0x202020);
                    }
                }
            }
        }
        // Each picture gets its own temporary file, deleted when the JVM exits.
        File file = File.createTempFile("camera", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    private void waitForState(int state) throws Exception {
        // Polls for up to 600 times 50 ms, that is 30 seconds; the assertion then reports the
        // state that was actually reached.
        for (int i = 0; i < 600 && app.state != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, app.state);
    }

    private void capture(String picture) throws Exception {
        // Set before capture so the camera reads this picture when it shoots.
        System.setProperty("camera.image", picture);
        Phone.open(0);
        waitForState(20);
        Phone.command(Strings.captureLabel);
    }

    @Test
    public void aScannedCardShowsTheCardView() throws Exception {
        capture(picture("CARD:N:张三;TEL:010-12345678;M:13800000000;"));
        waitForState(28);
        // A card result gives a ContactManager whose first three items hold the name and the two
        // numbers, in the order they appear in the code.
        assertTrue(app.result instanceof ContactManager);
        assertEquals("张三", ((TextBlock) app.result.items.elementAt(0)).body);
        assertEquals("010-12345678", ((TextBlock) app.result.items.elementAt(1)).body);
        assertEquals("13800000000", ((TextBlock) app.result.items.elementAt(2)).body);
        // After decoding, the controller itself must be the screen shown, not the camera.
        assertEquals(app, Phone.current());
    }

    @Test
    public void aPictureWithoutCodeSaysSoAndPreviewsAgain() throws Exception {
        capture(picture((BitMatrix) null));
        assertEquals(Strings.notFoundText, ((Alert) Phone.shown(Alert.class)).getString());
        // After the alert, the camera preview comes back so the user can try again.
        Phone.shown(CameraCanvas.class);
        waitForState(20);
        Phone.command(Strings.exitLabel);
        waitForState(AppContext.MENU);
    }

    @Test
    public void aSnapshotThatIsNoPictureSaysSoAndTheNextCaptureIsRead() throws Exception {
        // An empty file, which cannot be read as a picture.
        File file = File.createTempFile("camera", ".png");
        file.deleteOnExit();
        capture(file.getPath());
        assertEquals(Strings.notFoundText, ((Alert) Phone.shown(Alert.class)).getString());
        Phone.shown(CameraCanvas.class);
        waitForState(20);
        // Only the property changes; the next capture from the same preview must read the new
        // picture.
        System.setProperty("camera.image", picture("SMS:SM:10086;TXT:CXYE;"));
        Phone.command(Strings.captureLabel);
        waitForState(36);
    }

    @Test
    public void aCameraFailureIsShownThenTheMenu() throws Exception {
        // A path to a file that does not exist makes the camera fail.
        System.setProperty("camera.image", new File("no-such-picture.png").getAbsolutePath());
        Phone.open(0);
        waitForState(20);
        final CameraCanvas camera = (CameraCanvas) Phone.current();
        // as the soft key menu does on the display's thread: it shows the camera screen again, then
        // gives the controller 拍摄, and the camera fails before the display gets back to its queue
        final Display display = Display.getDisplay(app.midlet);
        // The whole runnable runs on the display's event thread, and the loop holds that thread
        // until the state reaches MENU or 30 seconds pass, so the display cannot handle its queue
        // in the meantime.
        display.callSerially(new Runnable() {
            public void run() {
                display.setCurrent(camera);
                app.commandAction(camera.captureCommand, camera);
                for (int i = 0; i < 600 && app.state != AppContext.MENU; i++) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early instead of holding the event thread.
                        return;
                    }
                }
            }
        });
        // the alert stays for its timeout, then the menu follows
        assertEquals(Strings.errorText, ((Alert) Phone.shown(Alert.class)).getString());
        // After the alert's timeout, the controller is shown again, at the menu.
        assertSame(app, Phone.shown(AppContext.class));
        assertEquals(AppContext.MENU, app.state);
    }

    @Test
    public void aMultiPartCodeIsShownOnceAllPartsCame() throws Exception {
        byte[] text = "SMS:SM:10086;TXT:短信内容;".getBytes("GB2312");
        int parity = 0;
        for (byte b : text) {
            // The parity is the XOR of every byte of the whole message, and both symbols must
            // carry the same value.
            parity ^= b & 0xFF;
        }
        // The second part (index 1 of 2) is scanned first; splitting at byte 11 falls inside the
        // ASCII prefix, so no two-byte character is cut in half.
        capture(picture(StructuredAppend.symbol(1, 2, parity, Arrays.copyOfRange(text, 11, text.length))));
        assertEquals(Strings.partText, ((Alert) Phone.shown(Alert.class)).getString());
        // previewing again for the other part
        Phone.shown(CameraCanvas.class);
        waitForState(20);
        System.setProperty("camera.image", picture(StructuredAppend.symbol(0, 2, parity, Arrays.copyOfRange(text, 0, 11))));
        Phone.command(Strings.captureLabel);
        waitForState(36);
        // The text joined from both parts is decoded as GB2312 and lands in the SMS view's second
        // item.
        assertEquals("短信内容", ((TextBlock) app.result.items.elementAt(1)).body);
    }

    @Test
    public void scrollingUpToATallItemShowsItsEnd() throws Exception {
        StringBuffer intro = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            // 40 copies make the second item taller than the view.
            intro.append("这是一段很长的业务介绍。");
        }
        app.showResult("SAD:BN:音乐;INTR:" + intro + ";DG:KT88;SID:10086;");
        Message view = app.result;
        // Steps down to item 2 so that UP has to scroll back onto the tall item 1.
        while (view.selectedIndex < 2) {
            Phone.press(Canvas.DOWN);
        }
        Phone.press(Canvas.UP);
        assertEquals(1, view.selectedIndex);
        int end = ((TextBlock) view.items.elementAt(0)).height + ((TextBlock) view.items.elementAt(1)).height;
        // The end of item 1 (the heights of items 0 and 1 added up) must lie within the visible
        // window from scrollOffset to scrollOffset + viewHeight.
        assertTrue(view.scrollOffset < end && view.scrollOffset + view.viewHeight >= end);
    }

    @Test
    public void plainCodesGoToTheSearchServiceAndIrregularOnesShowAsText() throws Exception {
        app.showResult("ABC123");
        // A code without a recognised prefix is sent to the search service with m=cam and the code
        // as kw.
        assertEquals("http://localhost/search?m=cam&os=java&v=v2.0_java&kw=ABC123&f=c&pid=0002&p=E&bt=1",
                Phone.url());
        app.showResult("x=1");
        // A code containing '=' is not sent; it is shown as text under the irregular-code caption.
        assertEquals(AppContext.CONTENT, app.state);
        assertEquals("不规范的编码", app.view.contentPanel.caption);
        assertEquals("x=1", app.view.contentPanel.text);
    }
}
