package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * MoMID started once for the whole test run in MicroEmulator's headless mode, as the phone starts
 * it, with the keys, touch, soft keys and screen a user has; it records what the phone is asked
 * to open (platformRequest) and what is printed (the SMS and contacts stand-ins print there).
 */
final class Phone {
    /**
     * Started once per test run and shared by every test.
     */
    static AppContext app;
    static final Vector urls = new Vector();
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static AppContext start() throws Exception {
        if (app == null) {
            final PrintStream out = System.out;
            // Everything printed is also kept in printed, as UTF-8, so printedLine can find it;
            // printing comes from other threads, hence the lock.
            System.setOut(new PrintStream(out, true, "UTF-8") {
                public void write(byte[] b, int off, int len) {
                    super.write(b, off, len);
                    synchronized (printed) {
                        printed.write(b, off, len);
                    }
                }
            });
            // Runs a 240x320 device with the JAD from target, so the MIDlet must be built first.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                    "--propertiesjad", "target/MoMID.jad", "mo.MoMID"});
            // Waits up to 600 x 50 ms = 30 s for the controller to exist and leave state 0.
            for (int i = 0; i < 600 && (AppContext.instance == null || AppContext.instance.state == 0); i++) {
                Thread.sleep(50);
            }
            app = AppContext.instance;
            final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
            // Every platformRequest is recorded instead of opened; FALSE tells the MIDlet it need
            // not exit first.
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                    new Class[] {MicroEmulator.class}, new InvocationHandler() {
                        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                            if (m.getName().equals("platformRequest")) {
                                urls.addElement(args[0]);
                                return Boolean.FALSE;
                            }
                            // Every other call goes to the real emulator.
                            return m.invoke(emulator, args);
                        }
                    }));
        }
        // Each test starts with no recorded URLs and the menu shown.
        urls.removeAllElements();
        app.navigate(AppContext.MENU);
        return app;
    }

    /**
     * A key given as a game action (Canvas.UP, FIRE, ...) or 996 / 997 for the soft keys, pressed on
     * the screen shown as the phone's keypad does: on the display's event thread, waited for.
     */
    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess(app.midlet).getDisplayAccess()
                .keyPressed(key == 996 ? -6 : key == 997 ? -7 : app.getKeyCode(key));
        // Waits until the key has been handled.
        current();
    }

    /** Touches the screen shown at (x, y) as the phone's touch screen does, and waits for it. */
    static void touch(int x, int y) throws Exception {
        MIDletBridge.getMIDletAccess(app.midlet).getDisplayAccess().pointerPressed(x, y);
        current();
    }

    /** Opens menu entry i as a user does: a touch selects it, one more opens it while the menu is shown. */
    static void open(int i) throws Exception {
        app.navigate(AppContext.MENU);
        int y = 0;
        // Scans down the centre column for entry i; i must be an entry, or this never ends.
        while (app.view.menuItemAt(FileManagerView.centerX, y) != i) {
            y++;
        }
        touch(FileManagerView.centerX, y + 1);
        // The first touch may only select the entry; a second opens it if the menu is still shown.
        if (current() == app && app.state == AppContext.MENU) {
            touch(FileManagerView.centerX, y + 1);
        }
    }

    /** Runs r on the display's event thread once it has done what it was asked before, and waits for it. */
    private static void serially(final Runnable r) throws Exception {
        // An array so the inner Runnable can set the flag.
        final boolean[] done = new boolean[1];
        Display.getDisplay(app.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notify();
                    }
                }
            }
        });
        synchronized (done) {
            // At most 60 one-second waits; the loop also covers early wakeups.
            for (int i = 0; i < 60 && !done[0]; i++) {
                done.wait(1000);
            }
        }
        if (!done[0]) {
            throw new AssertionError("the display's event thread does not answer");
        }
    }

    /** The screen shown, once the display has done what it was asked before (on its own thread). */
    static Displayable current() throws Exception {
        // An empty task works as a barrier: it runs only after every event queued before it.
        serially(new Runnable() {
            public void run() {
            }
        });
        return Display.getDisplay(app.midlet).getCurrent();
    }

    /** Waits for a screen of this kind to be shown (the display changes on its own thread). */
    static Displayable shown(Class type) throws Exception {
        // Waits up to 30 s.
        for (int i = 0; i < 600 && !type.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        return current();
    }

    /** Types text into the text box on the screen and presses its command labelled ok. */
    static void type(String text, String ok) throws Exception {
        ((TextBox) shown(TextBox.class)).setString(text);
        command(ok);
    }

    /** Presses the command with this label on the screen shown. */
    static void command(String label) throws Exception {
        Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(d);
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            if (c.getLabel().equals(label)) {
                // The command is handled on the test's thread, not the event thread; its label
                // must match exactly.
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Waits for the phone to be asked to open an address. */
    static String url() throws Exception {
        for (int i = 0; i < 600 && urls.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The most recent address, or null after 30 s.
        return urls.isEmpty() ? null : (String) urls.lastElement();
    }

    /** Waits for a printed line that starts with prefix, and returns it. */
    static String printedLine(String prefix) throws Exception {
        for (int i = 0; i < 600; i++) {
            String all;
            synchronized (printed) {
                all = new String(printed.toByteArray(), "UTF-8");
            }
            // lastIndexOf takes the latest print; it is returned only once its newline has
            // arrived.
            int at = all.lastIndexOf(prefix);
            if (at >= 0 && all.indexOf('\n', at) > 0) {
                // trim also drops trailing spaces and a carriage return.
                return all.substring(at, all.indexOf('\n', at)).trim();
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Paints the controller's screen into an image, as the phone does: on the display's event thread. */
    static int[] screen() throws Exception {
        final Image image = Image.createImage(app.getWidth(), app.getHeight());
        serially(new Runnable() {
            public void run() {
                // Painting runs on the event thread so it does not race key handling.
                app.paint(image.getGraphics());
            }
        });
        int[] rgb = new int[app.getWidth() * app.getHeight()];
        image.getRGB(rgb, 0, app.getWidth(), 0, 0, app.getWidth(), app.getHeight());
        return rgb;
    }
}
