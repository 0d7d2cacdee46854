/*
 * Splits a text body into lines that fit the screen width minus 44 pixels, measured with
 * FileManagerView's body font, and records the pixel height the block needs. The layout runs only
 * in the constructor, so later changes to body re-wrap neither the lines nor the height.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Holds a named text body pre-wrapped into lines for the body font, plus the pixel height those
 * lines take.
 */
public final class TextBlock {
    public String name;
    public String body;
    public Vector lines = new Vector();
    public String label;
    public String note;
    public int height;

    /**
     * The body must not be null, since layout reads its length at once.
     */
    public TextBlock(String name, String body) {
        this.name = name;
        this.body = body;
        label = "";
        layout();
    }

    private void layout() {
        int i = 0;
        lines = new Vector();
        StringBuffer stringBuffer = new StringBuffer();
        Font f = FileManagerView.bodyFont;
        int wrapWidth = FileManagerView.screenWidth - 44;

        for (int pos = 0; pos < body.length(); ++pos) {
            final char ch = body.charAt(pos);
            // Wrapping follows the same rules as ScrollText.wrap: newlines force breaks, a tab
            // becomes two separately wrapped spaces, and a line breaks before any character that
            // would reach the width.
            if (ch == '\n') {
                if (stringBuffer.length() > 0) {
                    this.lines.addElement(stringBuffer.toString());
                } else {
                    this.lines.addElement("");
                }
                stringBuffer = new StringBuffer();
                i = 0;
                continue;
            } else if (ch == '\t') {
                // a tab is rendered as two spaces, each of which may wrap
                int cw = f.charWidth(' ');
                if (i + cw >= wrapWidth) {
                    lines.addElement(stringBuffer.toString());
                    stringBuffer = new StringBuffer();
                    i = 0;
                }

                stringBuffer.append(' ');

                int next = i + cw;
                if (next + cw >= wrapWidth) {
                    lines.addElement(stringBuffer.toString());
                    stringBuffer = new StringBuffer();
                    next = 0;
                }

                stringBuffer.append(' ');
                i = next + cw;
            } else {
                int cw = f.charWidth(ch);
                if (i + cw >= wrapWidth) {
                    lines.addElement(stringBuffer.toString());
                    stringBuffer = new StringBuffer();
                    i = 0;
                }

                stringBuffer.append(ch);
                i += cw;
            }
        }

        if (stringBuffer.length() > 0) {
            lines.addElement(stringBuffer.toString());
        }

        // The height allows one pixel plus a font height per line, and a further font-height row
        // plus two pixels; 3 lines of a 12-pixel font give 3*13+1+12+1 = 53.
        height = (lines.size() * (1 + FileManagerView.bodyFont.getHeight())) + 1 + FileManagerView.bodyFont.getHeight() + 1;
    }

    public final String toString() {
        // String.valueOf turns a null name into the text null instead of throwing.
        return new StringBuffer(String.valueOf(name)).append(" ").append(body).append("\n").toString();
    }
}
