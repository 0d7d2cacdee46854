/*
 * Drives the running app through Phone to check codes typed by hand, bookmarks, history and the
 * help pages. Each test gets the single AppContext back at the menu, and the lists are emptied
 * first so that stored entries do not carry over between tests. reloaded builds a new ScrollList
 * from a named record store, so assertions check what was persisted rather than the list on
 * screen. Menu entries are opened by index with Phone.open, and 996 presses the left soft key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** Entering a code by hand, bookmarks and history, and the help pages. */
public class InputTest {
    private AppContext app;

    @Before
    public void emptyLists() throws Exception {
        app = Phone.start();
        // Emptied before each test, because the app and its record stores live for the whole run.
        app.view.bookmarkList.reset();
        app.view.historyList.reset();
    }

    private ScrollList reloaded(String store) {
        return new ScrollList(app, store, "", false, null, null);
    }

    @Test
    public void aTypedCodeOpensItsSearchAddressAndGoesOnTopOfTheHistory() throws Exception {
        // Seeded so the test can show that a new code goes on top of older entries.
        app.view.historyList.add("old", "old");
        Phone.open(2);
        Phone.type(" 12345 ", "确定");
        // The surrounding spaces are trimmed, and an all-digit code goes into the mo parameter.
        assertEquals("http://localhost/search?m=input&os=java&v=v2.0_java&mo=12345&f=c&pid=0002&p=E&bt=1",
                Phone.url());
        assertEquals(AppContext.MENU, app.state);
        // Reading the store again shows the newest entry at index 0 and the seeded one after it.
        ScrollList history = reloaded("HISTORY");
        assertEquals("12345", history.getItem(0));
        assertEquals("old", history.getItem(1));

        // the history tab opens it again, in input mode
        Phone.open(3);
        // open(3) starts on the bookmarks tab, and RIGHT moves to the history tab.
        Phone.press(Canvas.RIGHT);
        assertEquals(AppContext.HISTORY, app.state);
        // Cleared so that url() waits for the request made by FIRE instead of returning the
        // earlier one.
        Phone.urls.removeAllElements();
        Phone.press(Canvas.FIRE);
        assertTrue(Phone.url().indexOf("m=input") > 0);

        // a character beyond the basic plane goes into the address as its UTF-8 bytes
        Phone.urls.removeAllElements();
        Phone.open(2);
        Phone.type("\uD842\uDFB7野家", "确定");
        // The surrogate pair becomes the 4 bytes F0 A0 AE B7 and each following character 3 bytes;
        // unlike the all-digit code, this text goes into kw.
        assertTrue(Phone.url().indexOf("&kw=%F0%A0%AE%B7%E9%87%8E%E5%AE%B6&") > 0);
    }

    @Test
    public void bookmarksAreAddedRenamedOpenedAndDeleted() throws Exception {
        Phone.open(3);
        assertEquals(AppContext.BOOKMARKS, app.state);
        // The second entry of the soft-key menu asks for a code in a text box, and the typed code
        // becomes a bookmark.
        Phone.press(996);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.type("abc", "确定");
        assertEquals(AppContext.BOOKMARKS, app.state);

        Phone.press(996);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        // The third entry opens a text box already holding the bookmark's text, and the typed name
        // replaces only the label.
        Phone.press(Canvas.FIRE);
        assertEquals("abc", ((TextBox) Phone.shown(TextBox.class)).getString());
        Phone.type("我的书签", "确定");
        ScrollList bookmarks = reloaded("BOOKMARK");
        assertEquals("我的书签", bookmarks.getItem(0));
        // The label changes while the stored value stays "abc", and that value is what gets sent.
        assertEquals("abc", bookmarks.values.elementAt(0));

        Phone.press(Canvas.FIRE);
        assertEquals("http://localhost/search?m=bookmark&os=java&v=v2.0_java&kw=abc&f=c&pid=0002&p=E&bt=1",
                Phone.url());

        Phone.open(3);
        Phone.press(996);
        // UP from the first entry selects the entry that deletes, which removes the only bookmark.
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        assertEquals(0, reloaded("BOOKMARK").getSize());
    }

    @Test
    public void clearingTheHistoryEmptiesItsStore() throws Exception {
        app.view.historyList.add("1", "1");
        Phone.open(3);
        // Touches near the top-right corner of the panel, which switches to the history tab.
        Phone.touch(FileManagerView.panelX + FileManagerView.panelWidth - 40, FileManagerView.panelY + 6);
        assertEquals(AppContext.HISTORY, app.state);
        Phone.press(996);
        Phone.press(Canvas.DOWN);
        // On the history tab, the second soft-key entry clears the whole store, not just the
        // selected item.
        Phone.press(Canvas.FIRE);
        assertEquals(0, reloaded("HISTORY").getSize());
    }

    @Test
    public void helpPagesTurnWithLeftAndRightAndScrollWithUpAndDown() throws Exception {
        Phone.open(4);
        int[] first = Phone.screen();
        Phone.press(Canvas.RIGHT);
        int[] second = Phone.screen();
        // Screens are compared pixel by pixel: RIGHT turns to another page and LEFT brings back
        // the first.
        assertFalse(Arrays.equals(first, second));
        Phone.press(Canvas.LEFT);
        assertTrue(Arrays.equals(first, Phone.screen()));
        Phone.press(Canvas.LEFT);
        Phone.press(Canvas.DOWN);
        int[] scrolled = Phone.screen();
        Phone.press(Canvas.UP);
        // DOWN scrolls the page and UP scrolls it back, so the screen must differ from the
        // scrolled one.
        assertFalse(Arrays.equals(scrolled, Phone.screen()));
    }
}
