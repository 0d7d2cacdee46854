/*
 * Draws a small-screen file-manager UI onto a `Graphics` and maps taps back to what was drawn. It
 * covers a bottom soft-key bar, a tiled title background, a vertical icon menu, an options popup,
 * scrolling text panels, a two-tab bookmark/history view and a saved-records list. `initMenu`
 * loads the menu images and calls `layout`, which fills the panel rectangle, `headerHeight` and
 * the other geometry fields. `initPanels` builds the help panels from that geometry, so it gets
 * proper bounds only after `initMenu` has run. Screen size, `centerX` and the panel rectangle are
 * static, so static helpers such as `fillScreen` share them, and each hit-test method recomputes
 * its paint method's geometry.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileManagerView {

	/**
	 * Controller whose `leftLabel` and `rightLabel` are drawn by `paint`; it is also handed to
	 * every list built in `createPanels`.
	 */
	private AppContext host;

    public static final Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	/**
	 * Font of the soft-key labels; `layout` derives `bottomBarHeight` from its height, so changing
	 * it moves the bar and shrinks or grows the content area.
	 */
	private Font statusFont = titleFont;
	private Font menuFont = plainFont;
	private Font itemFont = plainFont;

    /**
     * Static and written through `this` by every init method, so the latest call sets the size for
     * all instances and all static helpers.
     */
    public static int screenWidth;
	public static int screenHeight;

	public static int centerX;
	private int listCenterY;

	private Image leftArrow;
	private Image rightArrow;
	private Image titleBar;
	private Image titleText;
	private Image backBar;
	private Image buttonStatic;
	private Image buttonNormal;
	private Image hintNormal;
	public static Image cardIcon;
	public static Image textIcon;
	public static Image smsIcon;
	public static Image wadIcon;
	public static Image iiadIcon;
	public static Image isadIcon;
	public static Image mailIcon;

	/**
	 * Parallel arrays: entry i is menu item i in its selected or plain look, and their length is
	 * the number of menu rows that are drawn and hit-tested.
	 */
	private Image[] selectedIcons;
	private Image[] normalIcons;

    private int titleHeight;
	private int titleWidth;
	private int bottomBarHeight;
	private int iconWidth;
	private int iconHeight;
	private int iconGap;
	private int listStartY;
	private int contentTop;
	private int contentHeight;
	private int headerHeight;
	private int itemHeight;

	/**
	 * Panel rectangle inset 2px from the screen sides and from the title and bottom bars; most
	 * paint and hit-test methods position themselves from these.
	 */
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelHeight;

	public ScrollList bookmarkList;
	public ScrollList historyList;
	
	public RecordListView savedList;
	public ScrollText contentPanel;
	public ScrollText inputHelpPanel;
	public ScrollText scanHelpPanel;
	public ScrollText typesHelpPanel;

	/**
	 * Loads the arrows, title, title text and back-bar images plus five icon pairs, then computes
	 * the layout, which reads sizes from `titleBar` and `selectedIcons[0]`.
	 */
	public final void initMenu(AppContext controller, int screenWidth, int screenHeight) {
		this.host = controller;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		try {
			this.leftArrow = Image.createImage("/left.png");
			this.rightArrow = Image.createImage("/right.png");
			this.titleBar = Image.createImage("/title.png");
			this.titleText = Image.createImage("/text.png");
			this.backBar = Image.createImage("/back.png");

			this.selectedIcons = new Image[5];
			this.normalIcons = new Image[5];

			for (int i = 0; i < 5; i++) {
				// For i = 2 this yields "2.png", so the files loaded are "/select2.png" and
				// "/normal2.png".
				String suffix = new StringBuffer(Integer.toString(i)).append(".png").toString();
				selectedIcons[i] = Image.createImage(new StringBuffer("/select").append(suffix).toString());
				normalIcons[i] = Image.createImage(new StringBuffer("/normal").append(suffix).toString());
			}
		} catch (Exception e) {
		}

		this.layout(screenWidth, screenHeight);
	}

	/**
	 * Loads the button, hint and type icons (the type icons go to static fields), then builds the
	 * panels and lists from geometry that `layout` already computed.
	 */
	public final void initPanels(AppContext controller, int screenWidth, int screenHeight) {
		this.host = controller;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		try {
			this.buttonStatic = Image.createImage("/bstatic.png");
			this.buttonNormal = Image.createImage("/bnormal.png");
			this.hintNormal = Image.createImage("/hnormal.png");
			this.cardIcon = Image.createImage("/icard.png");
			this.textIcon = Image.createImage("/itext.png");
			this.smsIcon = Image.createImage("/isms.png");
			this.wadIcon = Image.createImage("/iwad.png");
			this.isadIcon = Image.createImage("/isad.png");
			this.iiadIcon = Image.createImage("/iiad.png");
			this.mailIcon = Image.createImage("/imail.png");
		} catch (Exception e) {
		}

		this.createPanels(screenWidth, screenHeight);
	}

	/**
	 * With a 320px screen, a 30px title, a 22px bar and 40px icons: contentHeight = 268 and
	 * iconGap = (268 - 200 - 50) / 4 = 4. listCenterY = 164, and listStartY = 164 - (44*5 + 4)/2 +
	 * 4 = 56.
	 */
	private void layout(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
        this.titleHeight = this.titleBar.getHeight();
		this.titleWidth = this.titleBar.getWidth();
		this.iconWidth = this.selectedIcons[0].getWidth();
		this.iconHeight = this.selectedIcons[0].getHeight();
		// Row height is the item font plus 4px; the header band is the menu font plus 8px; both
		// also size the options popup.
		this.itemHeight = this.itemFont.getHeight() + 4;
		this.headerHeight = this.menuFont.getHeight() + 8;
		this.bottomBarHeight = this.statusFont.getHeight() + 6;
		this.contentTop = this.titleHeight;
		this.contentHeight = screenHeight - this.titleHeight - this.bottomBarHeight;
		this.centerX = screenWidth / 2;
		this.listCenterY = this.contentTop + this.contentHeight / 2;
		// Reserves 50px of the content height and spreads the rest as four gaps; if five icons
		// plus 50px exceed the content height, the gap goes negative and the icons overlap.
		this.iconGap = (this.contentHeight - this.iconHeight * this.selectedIcons.length - 50) / 4;
		this.listStartY = listCenterY - ((iconGap + iconHeight) * selectedIcons.length + iconGap) / 2 + iconGap;
		this.panelX = 2;
		this.panelY = titleHeight + 2;
		this.panelWidth = screenWidth - 4;
		// With the numbers above: panelY = 32, panelHeight = 320 - 30 - 4 - 22 = 264, and
		// panelWidth is screenWidth - 4.
		this.panelHeight = screenHeight - titleHeight - 4 - bottomBarHeight;
	}

	/**
	 * The three help panels share one caption and differ only in text; each list gets the host, a
	 * string key and a title.
	 */
	private void createPanels(int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.scanHelpPanel = createPanel(Strings.helpCaption, Strings.scanHelpText);
		this.inputHelpPanel = createPanel(Strings.helpCaption, Strings.inputHelpText);
		this.typesHelpPanel = createPanel(Strings.helpCaption, Strings.typesHelpText);
		this.savedList = new RecordListView(this.host, "FILEMANAGER", Strings.titles[1], false, null, null);
		this.bookmarkList = new ScrollList(this.host, "BOOKMARK", Strings.bookmarkTitle, false, null, null);
		this.historyList = new ScrollList(this.host, "HISTORY", Strings.historyTitle, false, null, null);
	}

	/**
	 * Uses the same bounds as `createPanel` but sets no caption or text and does not wrap, leaving
	 * the content to the caller. The bounds sit 4px inside the panel and below the header
	 * separator at panelY + headerHeight + 1.
	 */
	public final ScrollText createContentPanel() {
		ScrollText contentPanel = new ScrollText();

        contentPanel.lineSpacing = 4;
		contentPanel.font = this.itemFont;
		contentPanel.setBounds(panelX + 4, panelY + headerHeight + 1 + 4, panelWidth - 8, panelHeight - headerHeight - 3 - 8);
		return contentPanel;
	}

	private ScrollText createPanel(String caption, String text) {
		ScrollText panel = new ScrollText(caption);

		panel.text = text;
		panel.lineSpacing = 4;
		panel.font = this.itemFont;
		panel.setBounds(panelX + 4, panelY + headerHeight + 1 + 4, panelWidth - 8, panelHeight - headerHeight - 3 - 8);
		// Wrapping runs last, after text, font and bounds have all been assigned.
		panel.wrap();
        return panel;
	}

	/**
	 * Paints only the bottom bar and the soft-key labels; it sets `statusFont` first because the
	 * right label's position depends on that font's `stringWidth`.
	 */
	public final void paint(Graphics g) {
		setFont(g, this.statusFont);
		// Widens the clip to the whole screen, so the bar is drawn even after a narrower clip from
		// an earlier paint.
		resetClip(g);
		g.setColor(16713479);
		g.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
		g.setColor(1648954);

		String leftSoft = this.host.leftLabel;
		String rightSoft = this.host.rightLabel;

		// Labels equal to `Strings.emptyLabel` are skipped in both passes.
		if (!Strings.emptyLabel.equals(leftSoft)) {
			g.drawString(leftSoft, 20, screenHeight - bottomBarHeight + 3, 0);
		}
		if (!Strings.emptyLabel.equals(rightSoft)) {
			g.drawString(rightSoft, screenWidth - 20 - g.getFont().stringWidth(rightSoft),
					screenHeight - bottomBarHeight + 3, 0);
		}

		// The second pass redraws each label 1px left and up in another color, so the first pass
		// shows as an offset shadow.
		g.setColor(16777215);
		if (!Strings.emptyLabel.equals(leftSoft)) {
			g.drawString(leftSoft, 19, screenHeight - bottomBarHeight + 3 - 1, 0);
		}
		if (!Strings.emptyLabel.equals(rightSoft)) {
			g.drawString(rightSoft, screenWidth - 20 - g.getFont().stringWidth(rightSoft) - 1,
					screenHeight - bottomBarHeight + 3 - 1, 0);
		}
	}

	// 996: left soft key area, 997: right soft key area, 999: nothing hit
	public final int softKeyAt(int x, int y) {
		// Tests strictly below the bar top. On a 240px screen the left zone is x 1..99 and the
		// right zone is x 141..239. Under 200px wide the zones overlap, and the left one wins
		// because it is tested first.
		if (y > screenHeight - bottomBarHeight) {
			if (x > 0 && x < 100) {
				return 996;
			}
			if (x < screenWidth && x > screenWidth - 40 - 60) {
				return 997;
			}
		}
		return 999;
	}

	/**
	 * Clears the screen, then tiles the title bar and back bar across it. Each loop runs while x <
	 * width + tile width, so the last tile may overhang the right edge, which the clip cuts off.
	 */
	public final void paintBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);

		for (int x = 0; x < screenWidth + titleWidth; x += titleWidth) {
			g.drawImage(titleBar, x, 0, 0);
		}

		g.drawImage(titleText, (screenWidth - titleText.getWidth()) / 2, (titleHeight - titleText.getHeight()) / 2, 0);

		for (int x = 0; x < screenWidth + backBar.getWidth(); x += backBar.getWidth()) {
			g.drawImage(backBar, x, titleHeight, 0);
		}

		// The left arrow sits at the top-left of the content area and the right arrow at its
		// bottom-right, just above the bar.
		g.drawImage(leftArrow, 0, contentTop, 0);
		g.drawImage(rightArrow, screenWidth - rightArrow.getWidth(),
				screenHeight - bottomBarHeight - rightArrow.getHeight(), 0);
	}

	/**
	 * Any `selectedIndex` outside 0..4, such as -1, draws every icon in its plain form.
	 */
	public final void paintMenu(Graphics g, int selectedIndex) {
		paintBackground(g);
		for (int i = 0; i < selectedIcons.length; i++) {
			if (i == selectedIndex) {
				g.drawImage(selectedIcons[i], centerX - iconWidth / 2, listStartY + i * (iconHeight + iconGap), 0);
			} else {
				g.drawImage(normalIcons[i], centerX - iconWidth / 2, listStartY + i * (iconHeight + iconGap), 0);
			}
		}
	}

	/**
	 * Bounds are strict, so icon edges and the gaps between icons return -1. With listStartY 56,
	 * height 40 and gap 4, row 1 spans y 100..140 exclusive: y = 100 gives -1 and y = 101 gives 1.
	 */
	public final int menuItemAt(int x, int y) {
		if (x > centerX - iconWidth / 2 && x < centerX + iconWidth / 2) {
            for (int i = 0; i < selectedIcons.length; i++) {
				if (y > listStartY + i * (iconHeight + iconGap)
						&& y < listStartY + i * (iconHeight + iconGap) + iconHeight) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * The popup is 150px wide at x = 1, sized from the item count and placed 2px above the bottom
	 * bar. With headerHeight 24, itemHeight 20 and 3 items, panelHeight is 87 and panelY is 320 -
	 * 22 - 87 - 2 = 209.
	 */
	public final void paintOptions(Graphics g, Selector selector) {
		int panelHeight = headerHeight + itemHeight * selector.size() + 3;
		int panelY = screenHeight - bottomBarHeight - panelHeight - 2;
		String title = selector.title;
		String[] items = selector.items;

        // The clip is one pixel wider and taller than the fill because `drawRect` covers width + 1
        // by height + 1 pixels; otherwise the right and bottom border lines would be cut.
        g.setClip(1, panelY, 151, panelHeight + 1);
		g.setColor(16777215);
		g.fillRect(1, panelY, 150, panelHeight);
		g.setColor(0);
		g.drawRect(1, panelY, 150, panelHeight);
		g.drawLine(1, panelY + headerHeight, 151, panelY + headerHeight);
		g.setColor(23196);
		setFont(g, menuFont);
		// x = 76 is the middle of the popup's 1..151 span, so the title is centered in the popup
		// rather than on the screen.
		g.drawString(title, 76 - g.getFont().stringWidth(title) / 2, panelY + 1 + 4, 0);

		for (int i = 0; i < items.length; i++) {
			g.setColor(1648954);
			// The selected row gets a filled highlight, and disabled items get their own text
			// color whether selected or not.
			if (i == selector.index) {
				g.setColor(16737637);
				g.fillRect(2, panelY + 2 + headerHeight + i * itemHeight, 148, itemHeight);
				if (selector.enabled[i]) {
					g.setColor(16777215);
				} else {
					g.setColor(13947101);
				}
			} else {
				if (selector.enabled[i]) {
					g.setColor(1648954);
				} else {
					g.setColor(13947080);
				}
			}
			g.drawString(items[i], 21, panelY + 2 + headerHeight + 2 + i * itemHeight, 0);
		}
	}

	public final int optionAt(Selector selector, int x, int y) {
		// Must match paintOptions's geometry exactly, or taps select the wrong row.
		int panelHeight = headerHeight + itemHeight * selector.size() + 3;
		// With the popup example (panelY 209, headerHeight 24, itemHeight 20), row 0 spans y
		// 235..255 exclusive.
		int panelY = screenHeight - bottomBarHeight - panelHeight - 2;

		if (x > 1 && x < 151) {
            for (int i = 0; i < selector.size(); i++) {
				if (y > panelY + 2 + headerHeight + i * itemHeight
						&& y < panelY + 2 + headerHeight + i * itemHeight + itemHeight) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Clears and frames the panel, draws the header separator and the centered caption, and lets
	 * the panel draw its own text. It then resets the clip so later drawing is not confined to the
	 * panel.
	 */
	public final void paintPanel(Graphics g, ScrollText panel) {
		g.setClip(panelX, panelY, panelWidth, panelHeight);
		g.setColor(16777215);
		g.fillRect(panelX, panelY, panelWidth, panelHeight);
		g.setColor(0);
		g.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
		g.drawLine(panelX, panelY + 1 + headerHeight, panelX + panelWidth, panelY + 1 + headerHeight);
		g.setColor(23196);
		setFont(g, menuFont);
		String caption = panel.caption;
		g.drawString(caption, centerX - g.getFont().stringWidth(caption) / 2, panelY + 1 + 4, 0);
		panel.paint(g, 1648954, 1648954, 16737637);
		resetClip(g);
	}

	/**
	 * Forwards a tap straight to the panel; coordinates are screen coordinates as received.
	 */
	public static void scrollPanel(ScrollText panel, int x, int y) {
		panel.pointerPressed(x, y);
	}

	public static void handlePanelKey(ScrollText panel, int keyCode) {
		// Only UP and DOWN act; every other key is ignored.
		switch (keyCode) {
		case Canvas.UP:
			panel.pageUp();
			break;
		case Canvas.DOWN:
			panel.pageDown();
			break;
		}
	}

	/**
	 * The left bookmark tab is active: white, full height and wider. The right history tab is
	 * shaded and starts 2px lower. With panelWidth 236, the left tab is 126px wide, and the right
	 * tab starts at x = 136 and is 94px wide.
	 */
	public final void paintBookmarks(Graphics g) {
		int outerX = panelX + 8;
		int outerY = panelY;
		int outerWidth = panelWidth / 2 - 8 + 16;
		int outerHeight = headerHeight + 2;

		int innerX = outerX + outerWidth;
		int innerY = panelY + 2;
		int innerWidth = outerWidth - 16 - 16;
		int innerHeight = outerHeight - 2;

		// The list body below the tabs is drawn first, then each tab under its own narrower clip.
		g.setClip(panelX, outerY + outerHeight, panelWidth, panelHeight - outerHeight);
		g.setColor(16777215);
		g.fillRect(panelX, outerY + outerHeight, panelWidth, panelHeight - outerHeight);
		g.setColor(0);
		g.drawRect(panelX, outerY + outerHeight, panelWidth - 1, panelHeight - outerHeight - 1);

		g.setClip(outerX, outerY, outerWidth + 1, outerHeight + 1);
		g.setColor(16777215);
		g.fillRect(outerX, outerY, outerWidth, outerHeight);
		g.setColor(0);
		g.drawRect(outerX, outerY, outerWidth, outerHeight);
		g.setColor(16777215);
		// A white line over the active tab's bottom border opens that tab into the body below it.
		g.drawLine(outerX, outerY + outerHeight, outerX + outerWidth, outerY + outerHeight);
		g.setColor(23196);
		setFont(g, menuFont);
		String leftTitle = bookmarkList.title;
		g.drawString(leftTitle, outerX + outerWidth / 2 - g.getFont().stringWidth(leftTitle) / 2,
				outerY + outerHeight / 2 - g.getFont().getHeight() / 2, 0);

		g.setClip(innerX, innerY, innerWidth + 1, innerHeight + 1);
		g.setColor(13947080);
		g.fillRect(innerX, innerY, innerWidth, innerHeight);
		g.setColor(0);
		g.drawRect(innerX, innerY, innerWidth, innerHeight);
		g.setColor(1648954);
		setFont(g, menuFont);
		String rightTitle = historyList.title;
		g.drawString(rightTitle, innerX + innerWidth / 2 - g.getFont().stringWidth(rightTitle) / 2,
				innerY + innerHeight / 2 - g.getFont().getHeight() / 2, 0);

		// The list fills the body inside its 1px border; its layout is set on every paint, so it
		// follows the current geometry.
		int listX = panelX + 1;
		int listY = outerY + outerHeight + 1;
		int listWidth = panelWidth - 2;
		int listHeight = panelHeight - outerHeight - 2;
		bookmarkList.setLayout(listX, listY, listWidth, listHeight, itemFont);
		bookmarkList.paint(g, 1648954, 16737637, buttonStatic, buttonNormal);
	}

	/**
	 * True when the inactive history tab is hit, meaning a switch to the history list; geometry
	 * must match paintBookmarks.
	 */
	public final boolean hitsHistoryTab(int x, int y) {
		// Bounds are inclusive, unlike the strict bounds of `menuItemAt` and `optionAt`. With
		// panelWidth 236, the tab spans x 136..230.
		int outerX = panelX + 8;
		int outerWidth = panelWidth / 2 - 8 + 16;
		int outerHeight = headerHeight + 2;
        int innerX = outerX + outerWidth;
		int innerY = panelY + 2;
		int innerWidth = outerWidth - 16 - 16;
		int innerHeight = outerHeight - 2;

		if (x >= innerX && x <= innerX + innerWidth && y >= innerY && y <= innerY + innerHeight) {
			return true;
		}
		return false;
    }

	/**
	 * Mirror of paintBookmarks with the right tab active: the left tab shrinks by 32px and the
	 * right takes the rest.
	 */
	public final void paintHistory(Graphics g) {
		// With panelWidth 236, the left tab is now 94px wide at x = 10, and the right tab starts
		// at x = 104 and is 126px wide, so the two tabs swap widths with `paintBookmarks`.
		int outerX = panelX + 8;
		int outerY = panelY + 2;
		int outerWidth = panelWidth / 2 - 8 - 16;
		int outerHeight = headerHeight + 2 - 2;

		int innerX = outerX + outerWidth;
		int innerY = panelY;
		int innerWidth = panelWidth - outerWidth - 16;
		int innerHeight = outerHeight + 2;

		g.setClip(panelX, innerY + innerHeight, panelWidth, panelHeight - innerHeight);
		g.setColor(16777215);
		g.fillRect(panelX, innerY + innerHeight, panelWidth, panelHeight - innerHeight);
		g.setColor(0);
		g.drawRect(panelX, innerY + innerHeight, panelWidth - 1, panelHeight - innerHeight - 1);

		g.setClip(outerX, outerY, outerWidth + 1, outerHeight + 1);
		g.setColor(13947080);
		g.fillRect(outerX, outerY, outerWidth, outerHeight);
		g.setColor(0);
		g.drawRect(outerX, outerY, outerWidth, outerHeight);
		g.setColor(1648954);
		setFont(g, menuFont);
		String leftTitle = bookmarkList.title;
		g.drawString(leftTitle, outerX + outerWidth / 2 - g.getFont().stringWidth(leftTitle) / 2,
				outerY + outerHeight / 2 - g.getFont().getHeight() / 2, 0);

        g.setClip(innerX, innerY, innerWidth + 1, innerHeight + 1);
		g.setColor(16777215);
		g.fillRect(innerX, innerY, innerWidth, innerHeight);
		g.setColor(0);
		g.drawRect(innerX, innerY, innerWidth, innerHeight);
		g.setColor(16777215);
		g.drawLine(innerX, innerY + innerHeight, innerX + innerWidth, innerY + innerHeight);
		g.setColor(23196);
		setFont(g, menuFont);
		String rightTitle = historyList.title;
		g.drawString(rightTitle, innerX + innerWidth / 2 - g.getFont().stringWidth(rightTitle) / 2,
				innerY + innerHeight / 2 - g.getFont().getHeight() / 2, 0);

		int listX = panelX + 1;
        // Since outerY here is panelY + 2 and outerHeight is headerHeight, the list rectangle
        // comes out identical to the one in `paintBookmarks`, despite the different expressions.
        int listY = outerY + outerHeight + 1;
		int listWidth = panelWidth - 2;
        int listHeight = panelHeight - outerHeight - 4;

        historyList.setLayout(listX, listY, listWidth, listHeight, itemFont);
        // The history list is given `hintNormal` for both of its image arguments, where
        // `paintBookmarks` passes two button images.
        historyList.paint(g, 1648954, 16737637, hintNormal, hintNormal);
    }

	/**
	 * True when the inactive left tab in paintHistory's layout is hit; bounds are inclusive and
	 * must match that method.
	 */
	public final boolean hitsBookmarkTab(int x, int y) {
		// With panelWidth 236 and the inclusive bounds, the tab spans x 10..104.
		int outerX = panelX + 8;
		int outerY = panelY + 2;
		int outerWidth = panelWidth / 2 - 8 - 16;
		int outerHeight = headerHeight + 2 - 2;

        if (x >= outerX && x <= outerX + outerWidth && y >= outerY && y <= outerY + outerHeight) {
            return true;
        }
        return false;
    }

	/**
	 * Frames the body, then clears and frames the whole panel with the header separator and the
	 * centered title. The list is laid out last, just below the separator.
	 */
	public final void paintSavedList(Graphics g) {
		int contentY = panelY + 2;

		g.setClip(panelX, panelY + headerHeight + 2, panelWidth, panelHeight - headerHeight - 2);
		g.setColor(16777215);
		g.fillRect(panelX, panelY + headerHeight + 2, panelWidth, panelHeight - headerHeight - 2);
		g.setColor(0);
		g.drawRect(panelX, panelY + headerHeight + 2, panelWidth - 1, panelHeight - headerHeight - 2 - 1);

		g.setClip(panelX, panelY, panelWidth, panelHeight);
		g.setColor(16777215);
		g.fillRect(panelX, panelY, panelWidth, panelHeight);
		g.setColor(0);
		g.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
		g.drawLine(panelX, panelY + 1 + this.headerHeight, panelX + panelWidth, panelY + 1 + this.headerHeight);
		g.setColor(23196);
		setFont(g, menuFont);
		String listTitle = savedList.title;
        g.drawString(listTitle, centerX - g.getFont().stringWidth(listTitle) / 2, panelY + 1 + 4, 0);

        int listX = panelX + 1;
		// contentY is panelY + 2, so the list starts at panelY + headerHeight + 3, one pixel below
		// the separator line at panelY + headerHeight + 1.
		int listY = contentY + headerHeight + 1;
		int listWidth = panelWidth - 2;
		int listHeight = panelHeight - headerHeight - 2 - 2;

        savedList.setLayout(listX, listY, listWidth, listHeight, itemFont);
		savedList.paint(g, 1648954, 16737637);
    }

	/**
	 * Every tap goes to both item selection and the scrollbar drag, with the same point, in that
	 * order.
	 */
	public static void pressList(ScrollList list, int x, int y) {
        list.pressAt(x, y);
		list.dragScrollbar(x, y);
	}

	/**
	 * Only UP and DOWN move the selection; every other key is ignored.
	 */
	public static void handleListKey(ScrollList list, int keyCode) {
        switch (keyCode) {
		case Canvas.UP:
			list.selectPrevious();
			break;
		case Canvas.DOWN:
			list.selectNext();
			break;
		}
	}

	/**
	 * The clip is reset before filling so the whole screen is covered, and it stays full-screen
	 * afterwards.
	 */
	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * All font changes in this class go through this helper.
	 */
	private static void setFont(Graphics g, Font font) {
		g.setFont(font);
	}
}
