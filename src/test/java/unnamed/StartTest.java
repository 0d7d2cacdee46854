/*
 * Checks that the app starts at the main menu, that keys move the highlighted icon with
 * wrap-around, and that a first touch selects an entry and a second opens it. selected finds the
 * highlight by painting the screen and sampling each of the five icons' colours. iconTop finds an
 * icon by scanning menuItemAt down the centre line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class StartTest {
    private AppContext app;

    @Before
    public void menu() throws Exception {
        app = Phone.start();
    }

    /** The colour at the middle of menu icon i, found by touching down the centre line. */
    private int iconColour(int[] screen, int i) {
        // Samples 5 pixels below the icon's top row; the mask drops the alpha byte.
        return screen[(iconTop(i) + 5) * app.getWidth() + FileManagerView.centerX] & 0xFFFFFF;
    }

    private int iconTop(int i) {
        for (int y = 0; y < app.getHeight(); y++) {
            if (app.view.menuItemAt(FileManagerView.centerX, y) == i) {
                return y;
            }
        }
        // -1 when no row on the centre line hits that icon.
        return -1;
    }

    /** The one icon painted in another colour than the others. */
    private int selected() throws Exception {
        int[] screen = Phone.screen();
        for (int i = 0; i < 5; i++) {
            int c = iconColour(screen, i);
            // Only the highlighted icon differs from both of the next two. For example, with icon
            // 2 highlighted, icon 1 differs from 2 but matches 3, while icon 2 differs from both 3
            // and 4.
            if (c != iconColour(screen, (i + 1) % 5) && c != iconColour(screen, (i + 2) % 5)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void startShowsTheMainMenuAndKeysMoveItsSelection() throws Exception {
        assertEquals(AppContext.MENU, app.state);
        assertSame(app, Phone.current());
        int s = selected();
        Phone.press(Canvas.DOWN);
        assertEquals((s + 1) % 5, selected());
        while (selected() != 4) {
            Phone.press(Canvas.DOWN);
        }
        // DOWN on the last entry wraps to entry 0, and UP from there wraps back to 4.
        Phone.press(Canvas.DOWN);
        assertEquals(0, selected());
        Phone.press(Canvas.UP);
        assertEquals(4, selected());
    }

    @Test
    public void touchSelectsAnEntryThenOpensIt() throws Exception {
        Phone.touch(FileManagerView.centerX, iconTop(4) + 5);
        assertEquals(AppContext.MENU, app.state);
        // The first touch only selects the entry and the second opens it.
        Phone.touch(FileManagerView.centerX, iconTop(4) + 5);
        assertEquals(AppContext.HELP, app.state);
        // the right soft key goes back to the menu
        Phone.touch(app.getWidth() - 30, app.getHeight() - 5);
        assertEquals(AppContext.MENU, app.state);
    }
}
