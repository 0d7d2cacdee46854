package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * MoMID started once for the whole test run in MicroEmulator's headless mode, as the phone starts
 * it, with the keys and the screen a user has.
 */
final class Phone {
    static AppContext app;

    static AppContext start() throws Exception {
        if (app == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", "target/MoMID.jad",
                    "mo.MoMID"});
            for (int i = 0; i < 100 && (AppContext.instance == null || AppContext.instance.state == 0); i++) {
                Thread.sleep(50);
            }
            app = AppContext.instance;
        }
        return app;
    }

    /** A key given as a game action (Canvas.UP, FIRE, ...) or 996 / 997 for the soft keys. */
    static void press(int key) {
        app.keyPressed(key == 996 ? -6 : key == 997 ? -7 : app.getKeyCode(key));
    }

    static Displayable current() {
        return Display.getDisplay(app.midlet).getCurrent();
    }

    /** Paints the controller's screen into an image, as the phone does. */
    static Image screen() {
        Image image = Image.createImage(app.getWidth(), app.getHeight());
        app.paint(image.getGraphics());
        return image;
    }
}
