/*
 * Checks how results are saved into the "FILEMANAGER" record store, reloaded, opened from the
 * saved list, deleted one at a time or all together, read from a store cut short, and how options
 * are greyed. saveResult saves through the result's soft-key menu and waits for the notice to go
 * away. reloaded reads the store again so that assertions see what was persisted. The saved list
 * is emptied before each test because the app and its stores live for the whole run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Result options and the saved list (record store "FILEMANAGER"). */
public class SavedListTest {
    private static final String CARD = "CARD:N:王五;M:13700000000;";
    private static final String SMS = "SMS:SM:10086;TXT:CXYE;";
    private AppContext app;

    @Before
    public void emptyList() throws Exception {
        app = Phone.start();
        app.view.savedList.reset();
    }

    private void saveResult(String code) throws Exception {
        // The first option of the left soft-key menu saves the result shown.
        app.showResult(code);
        Phone.press(996);
        Phone.press(Canvas.FIRE);
        // the notice goes by itself, back to the result
        Phone.shown(AppContext.class);
    }

    private RecordListView reloaded() {
        // A new view reads the record store from scratch rather than using the list in memory.
        return new RecordListView(app, "FILEMANAGER", Strings.titles[1], false, null, null);
    }

    @Test
    public void savedResultsComeBackFromTheRecordStoreAndOpenIntoTheirViews() throws Exception {
        saveResult(CARD);
        saveResult(SMS);
        RecordListView list = reloaded();
        assertEquals(2, list.getSize());
        Message card = (Message) list.values.elementAt(0);
        // The parsed type, the raw content and the split-out fields all survive the round trip
        // through the store.
        assertEquals(8, card.type);
        assertEquals(CARD, card.content);
        assertEquals("13700000000", ((TextBlock) card.items.elementAt(1)).body);
        assertEquals(SMS, ((Message) list.values.elementAt(1)).content);

        // Installs the reloaded list so the menu shows the entries that came from the store.
        app.view.savedList = list;
        Phone.open(1);
        assertEquals(AppContext.FILES, app.state);
        Phone.press(Canvas.DOWN);
        // DOWN selects the second entry, the SMS, and FIRE opens its result view.
        Phone.press(Canvas.FIRE);
        assertEquals(36, app.state);
        // back to the saved list it was opened from
        Phone.press(997);
        assertEquals(AppContext.FILES, app.state);
    }

    @Test
    public void deletingOneEntryKeepsTheOthers() throws Exception {
        saveResult(CARD);
        saveResult(SMS);
        app.navigate(AppContext.FILES);
        Phone.press(996);
        // The second soft-key option deletes only the selected entry, the first one, so the SMS is
        // left.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        RecordListView list = reloaded();
        assertEquals(1, list.getSize());
        assertEquals(SMS, ((Message) list.values.elementAt(0)).content);
    }

    @Test
    public void deletingAllThenSavingAgainOpensTheNewEntry() throws Exception {
        saveResult(CARD);
        saveResult(SMS);
        app.navigate(AppContext.FILES);
        Phone.press(Canvas.DOWN);
        Phone.press(996);
        Phone.press(Canvas.DOWN);
        // The third soft-key option deletes every entry.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals(0, reloaded().getSize());
        saveResult(SMS);
        app.navigate(AppContext.FILES);
        // After a full delete, the new save must be the first entry, and it must open.
        Phone.press(Canvas.FIRE);
        assertEquals(36, app.state);
    }

    @Test
    public void aStoredListCutShortKeepsTheEntriesBeforeTheCut() throws Exception {
        saveResult(CARD);
        saveResult(SMS);
        byte[] stored = RecordStoreHelper.loadRecord("FILEMANAGER");
        // Cutting the last 5 bytes leaves the second entry incomplete; loading keeps the complete
        // entries before the cut and drops the rest.
        RecordStoreHelper.saveRecord("FILEMANAGER", Arrays.copyOf(stored, stored.length - 5));
        RecordListView list = reloaded();
        assertEquals(1, list.getSize());
        assertEquals(CARD, ((Message) list.values.elementAt(0)).content);
    }

    @Test
    public void optionsThatDoNotApplyAreGreyed() throws Exception {
        app.showResult(SMS);
        Phone.press(996);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        // "add to the contacts" is greyed on an SMS: the popup stays open and nothing is added
        assertEquals(36, app.state);
        Phone.press(997);
        // 997, the right soft key, closes the popup and leaves the result on screen.
        assertEquals(36, app.state);
        app.navigate(AppContext.FILES);
        Phone.press(996);
        Phone.press(Canvas.FIRE);
        assertEquals(AppContext.FILES, app.state);
        // With the saved list empty, the first option stays in FILES and adds nothing to the
        // store.
        assertEquals(0, reloaded().getSize());
    }
}
