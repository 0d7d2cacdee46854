/*
 * Wraps a string into lines that fit a pixel width and draws them inside a scrollable viewport
 * with a proportional scrollbar on its right edge. Callers set the geometry with setBounds and
 * then call wrap, which fills the line array and the content, scroll-limit and thumb metrics that
 * paint, the page methods and pointerPressed read. Wrap must run before paint, since only wrap
 * assigns the line array. The scroll position is a pixel offset kept between zero and one less
 * than the scroll limit. A separate tick counter is advanced by advanceTick and cleared, together
 * with the scroll offset, by reset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText {

    public int tick;
    public byte flags;
    private int x;
    private int y;
    private int width;
    public String text;
    private String[] lines;
    public int lineSpacing;
    public Font font;
    private int viewHeight;
    public String caption;
    private Vector wrapBuffer;
    private int scrollOffset;
    private int maxScroll;
    private int contentHeight;
    private int thumbHeight;

    public final void reset() {
        this.tick = 0;
        this.scrollOffset = 0;
    }

    public final void advanceTick() {
        ++this.tick;
        // Once past 60000 the counter drops back to 10000 rather than zero, so after the first
        // wrap-around it stays between 10000 and 60000.
        if (this.tick > 60000) {
            this.tick = 10000;
        }
    }

    public ScrollText(String caption) {
        this.caption = caption;
        this.wrapBuffer = new Vector();
        this.font = Font.getDefaultFont();
        this.lineSpacing = 1;
        this.text = "";
        this.x = 0;
        this.y = 0;
        // The default geometry is a 128 by 128 box at the origin until setBounds replaces it.
        this.width = 128;
        this.viewHeight = 128;
    }

    public ScrollText() {
        this("");
    }

    public final void wrap() {
        this.wrapBuffer = new Vector();
        StringBuffer stringBuffer = new StringBuffer();
        int lineWidth = 0;

        for (int pos = 0; pos < this.text.length(); ++pos) {
            final char ch = this.text.charAt(pos);
            // A newline always closes the current line, and an empty one is kept as a blank line
            // so that consecutive newlines leave vertical gaps.
            if (ch == '\n') {
                if (stringBuffer.length() > 0) {
                    this.wrapBuffer.addElement(stringBuffer.toString());
                } else {
                    this.wrapBuffer.addElement("");
                }
                stringBuffer = new StringBuffer();
                lineWidth = 0;
            } else if (ch == '\t') {
                // a tab is rendered as two spaces, each of which may wrap
                int cw = this.font.charWidth(' ');
                // Each of the two spaces is checked for wrapping on its own, so a tab can be split
                // across two lines.
                if (lineWidth + cw >= this.width) {
                    this.wrapBuffer.addElement(stringBuffer.toString());
                    stringBuffer = new StringBuffer();
                    lineWidth = 0;
                }

                stringBuffer.append(' ');

                int next = lineWidth + cw;
                if (next + cw >= this.width) {
                    this.wrapBuffer.addElement(stringBuffer.toString());
                    stringBuffer = new StringBuffer();
                    next = 0;
                }

                stringBuffer.append(' ');
                lineWidth = next + cw;
            } else {
                int cw = this.font.charWidth(ch);
                // A line breaks before a character when adding it would reach or pass the width,
                // so each line that has text stays strictly narrower than width.
                if (lineWidth + cw >= this.width) {
                    this.wrapBuffer.addElement(stringBuffer.toString());
                    stringBuffer = new StringBuffer();
                    lineWidth = 0;
                }

                stringBuffer.append(ch);
                lineWidth += cw;
            }
        }

        // Trailing text is kept, but a final newline adds no empty line after it.
        if (stringBuffer.length() > 0) {
            this.wrapBuffer.addElement(stringBuffer.toString());
        }

        this.lines = new String[this.wrapBuffer.size()];
        for (int pos = 0; pos < this.lines.length; ++pos) {
            this.lines[pos] = (String)this.wrapBuffer.elementAt(pos);
        }

        this.wrapBuffer.removeAllElements();

        this.scrollOffset = 0;
        // Each line takes the font height plus the spacing, with one more spacing at the bottom;
        // 10 lines of a 12-pixel font with spacing 1 give 131 pixels, so a 128-pixel view gets
        // maxScroll 3.
        this.contentHeight = this.lines.length * (this.font.getHeight() + this.lineSpacing) + this.lineSpacing;
        this.maxScroll = this.contentHeight - this.viewHeight;
        if (this.maxScroll > 0) {
            // The thumb height is the visible fraction of the track, at least 5 pixels; with the
            // numbers above, 128*128/131 gives 125. It is only recomputed when the text overflows,
            // and paint draws it only then.
            this.thumbHeight = this.viewHeight * this.viewHeight / this.contentHeight;
            if (this.thumbHeight < 5) {
                this.thumbHeight = 5;
            }
        }

    }

    public final void setBounds(int x, int y, int width, int viewHeight) {
        this.x = x;
        this.y = y;
        // Four pixels are taken off the given width to reserve the scrollbar column, and paint and
        // pointerPressed add them back. Wrap must run again afterwards for the new size to affect
        // the lines and scroll metrics.
        this.width = width - 4;
        this.viewHeight = viewHeight;
    }

    private void setScrollOffset(int offset) {
        this.scrollOffset = offset;
        if (this.scrollOffset <= 0) {
            this.scrollOffset = 0;
            return;
        }

        // The upper clamp is one below the scroll limit, the same bound that scrollDown uses.
        if (this.scrollOffset >= this.contentHeight - this.viewHeight) {
            this.scrollOffset = this.contentHeight - this.viewHeight - 1;
        }

    }

    private void scrollUp(int n) {
        // Scrolling is ignored when all the content fits.
        if (this.maxScroll > 0) {
            this.scrollOffset -= n;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
    }

    private void scrollDown(int n) {
        if (this.maxScroll > 0) {
            this.scrollOffset += n;
            if (this.scrollOffset >= this.contentHeight - this.viewHeight) {
                this.scrollOffset = this.contentHeight - this.viewHeight - 1;
            }
        }
    }

    public final void pageDown() {
        // A page step is the view height minus one font height, so about one line from the
        // previous page stays visible.
        this.scrollDown(this.viewHeight - this.font.getHeight());
    }

    public final void pageUp() {
        this.scrollUp(this.viewHeight - this.font.getHeight());
    }

    public final void paint(Graphics g, int textColor, int scrollTrackColor, int scrollThumbColor) {
        // The clip covers the text area, the 4-pixel scrollbar column and one extra pixel each
        // way, which hides lines scrolled out of view.
        g.setClip(this.x, this.y, this.width + 4 + 1, this.viewHeight + 1);

        g.setFont(this.font);
        g.setColor(textColor);

        for (int i = 0; i < this.lines.length; ++i) {
            // Every line is drawn at its row position minus the scroll offset; MIDP treats anchor
            // 0 as top-left.
            g.drawString(this.lines[i],
                         this.x,
                         this.y + i * (this.lineSpacing + this.font.getHeight()) - this.scrollOffset,
                         0);
        }

        if (this.maxScroll > 0) {
            final int sx = this.x + this.width + 4 - 2;
            g.setColor(scrollTrackColor);
            // The track is a 2-pixel strip at x+width+1, and the 4-pixel thumb moves through
            // viewHeight minus thumbHeight in proportion to scrollOffset over maxScroll.
            g.fillRect(sx - 1, this.y, 2, this.viewHeight);
            g.setColor(scrollThumbColor);
            g.fillRect(this.x + this.width,
                       this.y + this.scrollOffset * (this.viewHeight - this.thumbHeight) / this.maxScroll,
                       4,
                       this.thumbHeight);
        }

    }

    public final void pointerPressed(int x, int y) {
        // The hit area is the scrollbar column, widened by 8 pixels on each side and extended 8
        // pixels above and below the view.
        if (x > this.x + this.width - 8 &&
                x < this.x + this.width + 4 + 8 &&
                y > this.y - 8 && y < this.y + this.viewHeight + 8) {
            y -= this.y;
            int halfThumb = this.thumbHeight >> 1;
            // A tap within half a thumb of either end snaps the view to the top or the bottom.
            if (y < halfThumb) {
                this.setScrollOffset(0);
                return;
            }

            if (y > this.viewHeight - halfThumb) {
                this.setScrollOffset(this.contentHeight - this.viewHeight - 1);
                return;
            }

            // Elsewhere the thumb centre is placed under the tap; viewHeight 100, thumbHeight 20
            // and maxScroll 200 map a tap at 50 to (50-10)*200/80 = 100.
            this.setScrollOffset((y - halfThumb) * this.maxScroll / (this.viewHeight - this.thumbHeight));
        }

    }
}
