/*
 * Serves as the app's only canvas and controller. The byte state picks what paint draws and how
 * key and touch input is handled. keyPressed and pointerPressed both feed action and then repaint.
 * The camera reports through post, and decoded codes arrive through postResult and showResult,
 * which choose a result screen from VIEW_STATES. An options menu can cover any non-camera screen
 * and takes all input until it closes. TextInput boxes report back through commandAction, which
 * reads inputPurpose. The constructor sets the static instance, so start and any other class that
 * uses instance must run after it.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 程序的控制中心：按状态绘制界面、处理按键和触摸、在各个窗口之间切换
 */
public final class AppContext extends Canvas implements CommandListener {
    // 状态（拍摄相关的事件号和结果窗口号来自各个窗口的调用）
    public static final byte MENU = 1;
    public static final byte FILES = 2;
    public static final byte BOOKMARKS = 3;
    public static final byte HISTORY = 4;
    public static final byte HELP = 5;
    /**
     * CONTENT shows plain-text results in view.contentPanel. FORM does not show this canvas;
     * navigate hands the display to dialog instead.
     */
    public static final byte CONTENT = 42;
    public static final byte FORM = 40;

    // 拍摄窗口的事件
    public static final byte LEAVE_CAMERA = 0;
    /**
     * The values 19 through 24 also serve as state while the camera is in use. action ignores
     * every key in that range except the right soft key during PREVIEW.
     */
    public static final byte LATE_RESULT = 19;
    public static final byte PREVIEW = 20;
    public static final byte SNAPSHOT = 21;
    public static final byte NOT_DECODED = 22;
    public static final byte CAMERA_ERROR = 24;

    // 软键映射后的键值
    public static final int LEFT_SOFT_KEY = 996;
    /**
     * These values lie outside the small Canvas game-action codes, so action can tell soft keys
     * from game actions. softKeyAt returns 999 for a touch outside the soft-key area.
     */
    public static final int RIGHT_SOFT_KEY = 997;

    // 各类型编码的结果窗口，下标为 Message.detectType 的结果
    private static final byte[] VIEW_STATES = {CONTENT, 0, 26, 30, 36, 34, 32, 38, 28};

    // 输入框的用途
    private static final byte INPUT_CODE = 0;
    private static final byte INPUT_BOOKMARK = 1;
    private static final byte INPUT_RENAME = 2;

    /**
     * Set by the constructor; MmsSender uses it to show its failure alert.
     */
    public static AppContext instance;

    // 正在进行中的号码表单
    public static PhoneNumberForm dialog;

    public MIDlet midlet;
    public FileManagerView view = new FileManagerView();
    public SearchRequest fetcher;

    /**
     * One of the constants above, a result view in 26..38, or a camera event in 19..24. paint,
     * action and pointerPressed all branch on it.
     */
    public byte state;
    /**
     * Set to false on entering the camera and to true on leaving it.
     */
    public boolean finished;
    /**
     * Overwritten on every paint according to state and whether the options menu is open.
     */
    public String leftLabel = Strings.emptyLabel;
    public String rightLabel = Strings.emptyLabel;

    /**
     * Main menu selection, always 0..4, because it wraps modulo 5.
     */
    private int menuIndex;
    /**
     * Help page, always 0..2, wrapped modulo 3 by the left and right keys.
     */
    private int helpPage;
    /**
     * Where the right soft key goes from a result or content view. It is MENU after a fresh scan
     * and FILES when a saved message was opened.
     */
    private byte backState = MENU;
    public Message result;
    /**
     * Non-null while the options menu is open. navigate and every closing path set it back to
     * null.
     */
    private Selector options;
    private TextInput input;
    private byte inputPurpose;
    private CameraCanvas camera;
    // 多段编码中已识别的各段
    private short[][] parts;

    /**
     * Sets up no screen here; start builds the layouts and shows the menu.
     */
    public AppContext(MIDlet midlet) {
        this.midlet = midlet;
        instance = this;
    }

    /**
     * 显示主菜单
     */
    public static void start() {
        AppContext c = instance;
        // Full-screen mode is set and the canvas shown before the menu and panel layouts read
        // getWidth and getHeight.
        c.setFullScreenMode(true);
        c.show(c);
        c.view.initMenu(c, c.getWidth(), c.getHeight());
        c.view.initPanels(c, c.getWidth(), c.getHeight());
        // The search address comes from the MoMID-Search-URL application property.
        c.fetcher = new SearchRequest(c, c.midlet.getAppProperty("MoMID-Search-URL"), null);
        c.navigate(MENU);
    }

    public final void show(Displayable d) {
        Display.getDisplay(midlet).setCurrent(d);
    }

    /**
     * 提示框排在此前要求显示的窗口之后
     */
    final void tell(String title, String text, final Displayable next) {
        final Alert alert = new Alert(title, text, null, AlertType.INFO);
        // Two seconds. After that, setCurrent(alert, next) moves the display on to next.
        alert.setTimeout(2000);
        final Display display = Display.getDisplay(midlet);
        display.callSerially(new Runnable() {
            public void run() {
                display.setCurrent(alert, next);
            }
        });
    }

    /**
     * 切换到状态 s 的窗口
     */
    public final void navigate(byte s) {
        state = s;
        // Dropping options means a newly shown screen never opens with a leftover menu.
        options = null;
        // dialog must already hold the form to show. The canvas is not shown here and is not
        // repainted.
        if (s == FORM) {
            dialog.buildForm();
            return;
        }
        show(this);
        repaint();
    }

    public final void dial(String number) {
        openUrl("tel:" + number);
    }

    /**
     * 交给手机打开网址，手机接受时返回 true
     */
    public final boolean openUrl(String url) {
        try {
            // Success is judged only by the absence of ConnectionNotFoundException; the boolean
            // that platformRequest returns is not read.
            midlet.platformRequest(url);
            return true;
        } catch (ConnectionNotFoundException e) {
            return false;
        }
    }

    public final void showMenu() {
        navigate(MENU);
    }

    /**
     * 去掉号码中书写时用的空格和横线
     */
    public static String normalizePhone(String s) {
        // Example: "010-8888 9999" becomes "01088889999". Only spaces and hyphens are dropped.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != ' ' && c != '-') sb.append(c);
        }
        return sb.toString();
    }

    /**
     * 拍摄窗口的事件：0 退出拍摄，19 退出后才识别完，丢弃，20 预览中，21 已拍照，22 未能识别
     */
    public final void post(byte event) {
        if (event == LEAVE_CAMERA) {
            // Returns to the main menu after marking the camera session finished.
            finished = true;
            navigate(MENU);
        } else if (event == SNAPSHOT) {
            // SNAPSHOT becomes the state, which keeps action ignoring keys while the snapshot
            // decodes.
            state = event;
            camera.decodeSnapshot();
        } else if (event == NOT_DECODED) {
            // The state stays as it is. The alert returns to the camera, and preview restarts for
            // another shot.
            tell(Strings.noticeTitle, Strings.notFoundText, camera);
            camera.startPreview();
        } else if (event != LATE_RESULT) {
            state = event;
        }
    }

    /**
     * 摄像头出错（事件 24）：显示错误，回到主菜单
     */
    public final void post(byte event, String title, String text) {
        // The state is set to MENU before the alert, so the canvas shows the main menu when the
        // alert closes. event is not read.
        state = MENU;
        tell(title, text, this);
    }

    /**
     * 识别出多段编码中的第 part 段（共 total 段），各段到齐后按顺序连接
     */
    public final void postResult(int total, int part, short[] data) {
        // Parts are kept while total stays the same, and a repeated part overwrites the earlier
        // one. A different total throws away the parts already collected. part counts from 1.
        if (parts == null || parts.length != total) {
            parts = new short[total][];
        }
        parts[part - 1] = data;
        int length = 0;
        for (int i = 0; i < total; i++) {
            // While any part is missing, the collected parts stay in place and the camera goes
            // back to preview.
            if (parts[i] == null) {
                tell(Strings.noticeTitle, Strings.partText, camera);
                camera.startPreview();
                return;
            }
            length += parts[i].length;
        }
        short[] all = new short[length];
        // at advances by each part's length. For example, parts of lengths 3 and 5 make an 8-value
        // array with the second part copied in at 3.
        for (int i = 0, at = 0; i < total; at += parts[i++].length) {
            System.arraycopy(parts[i], 0, all, at, parts[i].length);
        }
        // Cleared so the next multi-part code starts from empty.
        parts = null;
        postResult(all, 0);
    }

    /**
     * 识别出的编码，from 起的各值为字节
     */
    public final void postResult(short[] data, int from) {
        // Values before from are skipped, and each remaining short keeps only its low byte.
        byte[] bytes = new byte[data.length - from];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) data[from + i];
        }
        String text;
        try {
            // Decoded as GB2312, or with the platform's default encoding if that encoding is
            // unsupported.
            text = new String(bytes, "GB2312");
        } catch (UnsupportedEncodingException e) {
            text = new String(bytes);
        }
        showResult(text);
    }

    /**
     * 按编码类型显示识别出的文字
     */
    public final void showResult(String text) {
        int type = Message.detectType(text);
        // Type 1 opens no result view. The text goes to the search request with mode 0.
        if (type == 1) {
            fetcher.search(text, 0);
            return;
        }
        result = new Message(type);
        result.content = text;
        // Type 0 is plain text, wrapped into a new content panel.
        if (type == 0) {
            view.contentPanel = view.createContentPanel();
            view.contentPanel.caption = result.typeLabel();
            view.contentPanel.text = text;
            view.contentPanel.wrap();
        } else {
            // Other types are rebuilt with Message.fromBytes from their own bytes. action later
            // tests the object it returns with instanceof SmsForm and ContactManager.
            result = Message.fromBytes(result.toBytes());
        }
        backState = MENU;
        // The type indexes VIEW_STATES. For example, a card scan lands in state 28 and an SMS in
        // 36, as the tests check.
        navigate(VIEW_STATES[type]);
    }

    private boolean isResultView() {
        // The range covers every VIEW_STATES entry except CONTENT.
        return state >= 26 && state <= 38;
    }

    private ScrollList currentList() {
        // Any other state, including result views, falls back to savedList, which choose relies on
        // when saving.
        return state == BOOKMARKS ? view.bookmarkList : state == HISTORY ? view.historyList : view.savedList;
    }

    private ScrollText helpPanel() {
        return helpPage == 0 ? view.scanHelpPanel : helpPage == 1 ? view.inputHelpPanel : view.typesHelpPanel;
    }

    protected final void paint(Graphics g) {
        // These defaults apply unless a state below overrides them. An open options menu overrides
        // everything last.
        leftLabel = Strings.optionsLabel;
        rightLabel = Strings.backLabel;
        if (state == MENU) {
            view.paintMenu(g, menuIndex);
            leftLabel = Strings.selectLabel;
            rightLabel = Strings.exitLabel;
        } else {
            view.paintBackground(g);
            if (state == FILES) {
                view.paintSavedList(g);
            } else if (state == BOOKMARKS) {
                view.paintBookmarks(g);
            } else if (state == HISTORY) {
                view.paintHistory(g);
            } else if (state == HELP) {
                view.paintPanel(g, helpPanel());
                leftLabel = Strings.emptyLabel;
            } else if (state == CONTENT) {
                view.paintPanel(g, view.contentPanel);
                leftLabel = Strings.emptyLabel;
            } else if (isResultView()) {
                result.paint(g, result);
            }
        }
        if (options != null) {
            view.paintOptions(g, options);
            leftLabel = Strings.okLabel;
            rightLabel = Strings.cancelLabel;
        }
        view.paint(g);
    }

    protected final void keyPressed(int keyCode) {
        int key = keyCode;
        // The key codes -6 and -7 are mapped to the soft-key values; other keys become game
        // actions.
        if (keyCode == -6) {
            key = LEFT_SOFT_KEY;
        } else if (keyCode == -7) {
            key = RIGHT_SOFT_KEY;
        } else {
            // getGameAction can throw on a key code it does not know. The raw key code then passes
            // to action unchanged.
            try {
                key = getGameAction(keyCode);
            } catch (Exception e) {
            }
        }
        action(key);
        repaint();
    }

    /**
     * 触摸：软键区、选项菜单、再按各状态的窗口
     */
    protected final void pointerPressed(int x, int y) {
        int soft = view.softKeyAt(x, y);
        // A touch in the soft-key area acts like the matching soft key, whatever the screen.
        if (soft != 999) {
            action(soft);
        } else if (options != null) {
            // Touching an option selects it and fires it. A touch elsewhere while the menu is open
            // does nothing.
            int i = view.optionAt(options, x, y);
            if (i >= 0) {
                options.setIndex(i);
                action(FIRE);
            }
        } else if (state == MENU) {
            int i = view.menuItemAt(x, y);
            // The first tap moves the highlight, and a tap on the item already highlighted opens
            // it.
            if (i == menuIndex) {
                openMenu(i);
            } else if (i >= 0) {
                menuIndex = i;
            }
        } else if (state == BOOKMARKS && view.hitsHistoryTab(x, y)) {
            navigate(HISTORY);
        } else if (state == HISTORY && view.hitsBookmarkTab(x, y)) {
            navigate(BOOKMARKS);
        } else if (state == FILES || state == BOOKMARKS || state == HISTORY) {
            FileManagerView.pressList(currentList(), x, y);
        } else if (state == HELP) {
            FileManagerView.scrollPanel(helpPanel(), x, y);
        } else if (state == CONTENT) {
            FileManagerView.scrollPanel(view.contentPanel, x, y);
        } else if (isResultView()) {
            result.pointerPressed(x, y);
        }
        repaint();
    }

    /**
     * key 是游戏动作，或 996（左软键）、997（右软键）
     */
    private void action(int key) {
        // During the camera states, only the right soft key in PREVIEW does anything, and it exits
        // the camera.
        if (state >= LATE_RESULT && state <= CAMERA_ERROR) {
            // 拍摄中：触摸右软键区和按右软键一样退出拍摄
            if (state == PREVIEW && key == RIGHT_SOFT_KEY) {
                camera.stopAndExit();
            }
            return;
        }
        if (options != null) {
            if (key == UP) {
                options.previous();
            } else if (key == DOWN) {
                options.next();
            } else if (key == RIGHT_SOFT_KEY) {
                options = null;
            } else if ((key == FIRE || key == LEFT_SOFT_KEY) && options.enabled[options.index]) {
                String item = options.items[options.index];
                options = null;
                choose(item);
            }
            return;
        }
        if (state == MENU) {
            if (key == UP) {
                // Adding 4 modulo 5 steps back with wrap-around, for example 0 becomes 4.
                menuIndex = (menuIndex + 4) % 5;
            } else if (key == DOWN) {
                menuIndex = (menuIndex + 1) % 5;
            } else if (key == FIRE || key == LEFT_SOFT_KEY) {
                openMenu(menuIndex);
            } else if (key == RIGHT_SOFT_KEY) {
                midlet.notifyDestroyed();
            }
            return;
        }
        if (key == RIGHT_SOFT_KEY) {
            // Leaves a result or content view for backState; any other screen goes to the menu.
            navigate(isResultView() || state == CONTENT ? backState : MENU);
        } else if (state == HELP) {
            if (key == LEFT) {
                // Adding 2 modulo 3 steps back, for example 0 becomes 2.
                helpPage = (helpPage + 2) % 3;
            } else if (key == RIGHT) {
                helpPage = (helpPage + 1) % 3;
            } else {
                FileManagerView.handlePanelKey(helpPanel(), key);
            }
        } else if (state == CONTENT) {
            FileManagerView.handlePanelKey(view.contentPanel, key);
        } else if (isResultView()) {
            if (key == UP) {
                result.scrollUp();
            } else if (key == DOWN) {
                result.scrollDown();
            } else if (key == FIRE) {
                // FIRE sends the message directly on an SmsForm; any other result gets onClose.
                if (result instanceof SmsForm) {
                    ((SmsForm) result).sendSms();
                } else {
                    result.onClose();
                }
            } else if (key == LEFT_SOFT_KEY) {
                openOptions(Strings.resultOptions);
                // Item 1 (add to contacts) is enabled only for ContactManager results.
                options.enabled[1] = result instanceof ContactManager;
            }
        } else if ((key == LEFT || key == RIGHT) && (state == BOOKMARKS || state == HISTORY)) {
            // The left and right keys switch between the bookmark and history tabs.
            navigate(state == BOOKMARKS ? HISTORY : BOOKMARKS);
        } else if (key == FIRE) {
            choose(Strings.openLabel);
        } else if (key == LEFT_SOFT_KEY) {
            openOptions(state == FILES ? Strings.fileOptions
                    : state == BOOKMARKS ? Strings.bookmarkOptions : Strings.historyOptions);
            // 打开、删除和重命名都要有选中的条目
            for (int i = 0; i < options.size(); i++) {
                // On an empty list, only "add bookmark" stays enabled. The check compares
                // references, so the item must be the very string in bookmarkOptions.
                options.enabled[i] = currentList().getSize() > 0
                        || options.items[i] == Strings.bookmarkOptions[1];
            }
        } else {
            FileManagerView.handleListKey(currentList(), key);
        }
    }

    private void openOptions(String[] items) {
        options = new Selector(Strings.optionsTitle, items, true);
    }

    private void openMenu(int i) {
        if (i == 0) {
            // Created on first use and reused afterwards.
            if (camera == null) {
                camera = new CameraCanvas(this);
            }
            finished = false;
            show(camera);
            camera.startPreview();
        } else if (i == 1) {
            navigate(FILES);
        } else if (i == 2) {
            // Manual code entry starts with an empty box; inputPurpose tells commandAction what to
            // do with the text.
            ask(INPUT_CODE, Strings.titles[2], "");
        } else if (i == 3) {
            navigate(BOOKMARKS);
        } else {
            helpPage = 0;
            navigate(HELP);
        }
    }

    private void ask(byte purpose, String title, String text) {
        inputPurpose = purpose;
        input = new TextInput(this, title);
        input.setText(text);
        show(input.textBox);
    }

    /**
     * 选项菜单或确认键选中了 item 一项
     */
    private void choose(String item) {
        // Taken before branching. In result views this is savedList, which the save branch does
        // not use.
        ScrollList list = currentList();
        // Items are matched by reference against the Strings constants they were taken from.
        if (item == Strings.resultOptions[0]) {
            view.savedList.add(result.buildFileName(), result);
            tell(Strings.noticeTitle, Strings.savedText, this);
        } else if (item == Strings.resultOptions[1]) {
            ((ContactManager) result).addContact();
            tell(Strings.noticeTitle, Strings.contactAddedText, this);
        } else if (item == Strings.bookmarkOptions[1]) {
            ask(INPUT_BOOKMARK, item, "");
        } else if (list.getSize() == 0) {
            return;
        } else if (item == Strings.openLabel && state == FILES) {
            // backState becomes FILES so the right soft key returns to the saved list; resetScroll
            // makes the message open from its top.
            result = (Message) list.getSelectedValue();
            result.resetScroll();
            backState = FILES;
            navigate(VIEW_STATES[result.type]);
        } else if (item == Strings.openLabel) {
            // Bookmark and history entries hold search text. Search mode 2 is used for bookmarks
            // and 1 for history.
            fetcher.search((String) list.getSelectedValue(), state == BOOKMARKS ? 2 : 1);
        } else if (item == Strings.bookmarkOptions[2]) {
            ask(INPUT_RENAME, item, list.getSelected());
        } else if (item == Strings.deleteLabel) {
            list.removeSelected();
        } else {
            // Reached by the items with no branch of their own, such as delete-all files or clear
            // history.
            list.reset();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == camera) {
            if (c == camera.captureCommand) {
                camera.beginCapture();
            } else if (c == camera.exitCommand) {
                camera.stopAndExit();
            }
        } else if (input != null && d == input.textBox) {
            String text = input.getText();
            // Cancel, or OK on empty text, just goes back.
            if (c == input.okCommand && text.length() > 0) {
                if (inputPurpose == INPUT_CODE) {
                    // A manual code is put at the top of the history and searched. The method
                    // returns without navigating, leaving the display to the search request.
                    view.historyList.insert(0, text, text);
                    fetcher.search(text, 1);
                    return;
                } else if (inputPurpose == INPUT_BOOKMARK) {
                    view.bookmarkList.add(text, text);
                } else {
                    view.bookmarkList.replaceSelected(text);
                }
            }
            navigate(inputPurpose == INPUT_CODE ? MENU : BOOKMARKS);
        }
    }
}
