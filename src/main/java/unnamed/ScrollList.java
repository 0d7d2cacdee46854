/*
 * Shows a scrollable, selectable list of text rows, each paired with a value in a parallel vector.
 * The first defaultCount rows come from the built-in arrays, and the rest come from a record that
 * load reads and save rewrites after every edit. setLayout must run before paint, scrolling or
 * pointer handling, because it derives rowHeight, contentHeight, maxScroll and thumbHeight from
 * the box size and the item count at that moment. Key navigation changes selectedIndex and then
 * scrollToSelected moves scrollOffset so the row is visible. Pointer input arrives through pressAt
 * and dragScrollbar.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollList
{
  public String title;

  /**
   * Row texts, kept index-aligned with values: add, insert, removeSelected, remove and reset each
   * change both vectors at the same index.
   */
  public Vector items;
  public Vector values;

  /**
   * Key under which RecordStoreHelper loads and saves the user rows.
   */
  public String storageKey;
  /**
   * When true, selectPrevious and selectNext jump from one end of the list to the other instead of
   * stopping.
   */
  public boolean wrap;
  public Font font;
  /**
   * Kept so reset can rebuild the default rows. defaultValues is indexed in the same loop, so it
   * needs at least as many entries as defaultItems.
   */
  public String[] defaultItems;
  public String[] defaultValues;
  public int x;
  public int y;
  public int width;
  public int height;
  /**
   * Pixels the content is shifted up inside the box; 0 shows the first row at the top edge.
   */
  public int scrollOffset;
  public int rowHeight;
  public int contentHeight;
  /**
   * Positive only when the rows are taller than the box; it turns on the scrollbar, narrows the
   * row area and lets scrollUp and scrollDown act.
   */
  public int maxScroll;
  /**
   * Set only while maxScroll is positive; paint and dragScrollbar use it only in that case.
   */
  public int thumbHeight;

  public int selectedIndex;
  public AppContext listener;
  /**
   * Number of leading rows that came from the defaults. save skips them, and removeSelected and
   * replaceSelected leave them untouched.
   */
  public int defaultCount;

  public ScrollList(AppContext listener, String storageKey, String title, boolean wrap, String[] defaultItems, String[] defaultValues)
  {
    this.items = new Vector();
    this.values = new Vector();

    this.listener = listener;
    this.storageKey = storageKey;
    this.title = title;
    this.selectedIndex = 0;
    this.defaultCount = 0;
    this.wrap = wrap;
    this.defaultItems = defaultItems;
    this.defaultValues = defaultValues;

    // Defaults go in before load, so stored user rows are appended after them and always start at
    // index defaultCount.
    if (defaultItems != null) {
      for (int i = 0; i < defaultItems.length; i++) {
        this.items.addElement(defaultItems[i]);
        this.values.addElement(defaultValues[i]);
      }
      this.defaultCount = defaultItems.length;
    }
    load();
  }

  public void setLayout(int x, int y, int width, int height, Font font) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.font = font;

    // Each row is the font height plus 4 pixels; drawing and hit testing step by rowHeight.
    this.rowHeight = (this.font.getHeight() + 4);
    // contentHeight and maxScroll are fixed here from the current item count. For example, font
    // height 12 gives rowHeight 16, 10 items give 160, and a box height of 100 gives maxScroll 60.
    this.contentHeight = (this.rowHeight * this.items.size());
    this.maxScroll = (this.contentHeight - height);
    if (this.maxScroll > 0) {
      // The thumb shows the visible share of the content. Height 100 over content 160 gives
      // 100*100/160 = 62 px; anything shorter is raised to 5 px.
      this.thumbHeight = (height * height / this.contentHeight);
      if (this.thumbHeight < 5)
        this.thumbHeight = 5;
    }
  }

  /**
   * Reads an int count and then that many item/value UTF string pairs, in the format save writes,
   * and appends them after the rows already present.
   */
  public void load()
  {
    try {
      byte[] data = RecordStoreHelper.loadRecord(this.storageKey);

      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream dataStream = new DataInputStream(byteStream);
      int count = dataStream.readInt();
      for (int j = 0; j < count; j++) {
        this.items.addElement(dataStream.readUTF());
        this.values.addElement(dataStream.readUTF());
      }
      dataStream.close();
      byteStream.close();
    }
    catch (Exception e)
    {
    }
  }

  // Only the entries after the built-in defaults are stored.
  public void save()
  {
    try
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      // The count excludes the default rows: 5 rows with 3 defaults writes 2 and then the pairs at
      // indexes 3 and 4.
      int count = this.items.size();
      count -= this.defaultCount;
      dataStream.writeInt(count);
      for (int j = this.defaultCount; j < this.items.size(); j++) {
        dataStream.writeUTF((String)this.items.elementAt(j));
        // Values are cast to String, so a non-String value at a user index throws, and the catch
        // below drops the whole save.
        dataStream.writeUTF((String)this.values.elementAt(j));
      }
      byte[] data = byteStream.toByteArray();
      dataStream.close();
      byteStream.close();
      // The record is written only after both streams are closed. A failure here is ignored, and
      // the in-memory list keeps the change.
      RecordStoreHelper.saveRecord(this.storageKey, data);
    }
    catch (Exception e)
    {
    }
  }

  public final void selectFirst() {
    if (this.items.size() > 0)
      select(0);
  }

  public final void selectPrevious()
  {
    // With fewer than two rows there is nothing to move to.
    if (this.items.size() < 2)
      return;
    this.selectedIndex -= 1;
    // Going above index 0 either wraps to the last row or stays at 0, depending on wrap.
    if (this.selectedIndex < 0) {
      if (this.wrap)
        this.selectedIndex = (this.items.size() - 1);
      else
        this.selectedIndex = 0;
    }
    scrollToSelected();
  }

  public final void selectNext() {
    if (this.items.size() < 2)
      return;
    this.selectedIndex += 1;
    // Passing the last row wraps to 0 or stays on the last row, depending on wrap.
    if (this.selectedIndex > this.items.size() - 1) {
      if (this.wrap)
        this.selectedIndex = 0;
      else
        this.selectedIndex = (this.items.size() - 1);
    }
    scrollToSelected();
  }

  /**
   * A row's top on screen is y - scrollOffset + index*rowHeight. Example with rowHeight 16 and
   * height 100: at offset 40, index 1 has its top 24 px above the box, so scrollUp(24) leaves
   * offset 16. At offset 0, index 7 has its bottom at 128, so scrollDown(28) leaves offset 28.
   */
  private void scrollToSelected() {
    if (this.y - this.scrollOffset + this.selectedIndex * this.rowHeight < this.y)
      scrollUp(this.scrollOffset - this.selectedIndex * this.rowHeight);
    if (this.y - this.scrollOffset + this.selectedIndex * this.rowHeight + this.rowHeight > this.y + this.height)
      scrollDown(this.selectedIndex * this.rowHeight + this.rowHeight - this.height - this.scrollOffset);
  }

  public final void select(int index) {
    if (this.items.size() < 2)
      return;
    // An index outside the list is ignored, leaving the current selection.
    if ((index < 0) || (index >= this.items.size())) {
      return;
    }
    this.selectedIndex = index;
    scrollToSelected();
  }

  public final int getSize() {
    return this.items.size();
  }

  /**
   * Appends after every existing row and writes the record at once.
   */
  public final void add(String item, Object value) {
    this.items.addElement(item);
    this.values.addElement(value);
    save();
  }

  public final void insert(int index, String item, Object value) {
    // An index at or past the end appends instead of inserting; none goes before the defaults.
    if (index < this.defaultCount)
      index = this.defaultCount;
    if (this.items.size() <= index) {
      this.items.addElement(item);
      this.values.addElement(value);
    } else {
      this.items.insertElementAt(item, index);
      this.values.insertElementAt(value, index);
    }
    save();
  }

  public final void removeSelected() {
    // Default rows, those below defaultCount, cannot be removed this way.
    if ((this.items.size() != 0) && (this.selectedIndex >= this.defaultCount)) {
      this.items.removeElementAt(this.selectedIndex);
      this.values.removeElementAt(this.selectedIndex);
      save();
      // If the removed row was the last one, the selection moves to the new last row. For example,
      // 5 rows with index 4 selected become 4 rows with index 3; an emptied list gets index 0.
      if (this.selectedIndex == getSize()) {
        this.selectedIndex -= 1;
        if (this.selectedIndex < 0) {
          this.selectedIndex = 0;
        }
      }
    }
  }

  /**
   * Unlike removeSelected, this removes default rows too, lowering defaultCount.
   */
  public final void remove(int index) {
    if ((this.items.size() <= 0) || (index < 0) || (index >= this.items.size()))
      return;
    this.items.removeElementAt(index);
    this.values.removeElementAt(index);
    // Keeps defaultCount equal to the number of default rows still at the front, so save keeps
    // skipping exactly those.
    if (index < this.defaultCount)
      this.defaultCount -= 1;
    save();
  }

  /**
   * Only the text of a user row changes; its value stays as it was.
   */
  public final void replaceSelected(String item) {
    if ((this.items.size() != 0) && (this.selectedIndex >= this.defaultCount)) {
      this.items.setElementAt(item, this.selectedIndex);
      save();
    }
  }

  /**
   * Any row can be renamed, but a renamed default row is not written by save, which skips the
   * first defaultCount rows.
   */
  public final void setItem(int index, String item) {
    if ((this.items.size() <= 0) || (index < 0) || (index >= this.items.size()))
      return;
    this.items.setElementAt(item, index);
    save();
  }

  public final String getSelected() {
    return (String)this.items.elementAt(this.selectedIndex);
  }

  public final String getItem(int index) {
    // An index outside the list yields Strings.emptyItem instead of throwing.
    if ((this.items.size() <= 0) || (index < 0) || (index >= this.items.size()))
      return Strings.emptyItem;
    return (String)this.items.elementAt(index);
  }

  public final Object getSelectedValue() {
    return this.values.elementAt(this.selectedIndex);
  }

  /**
   * Drops every user entry, selects the first row and rewrites the record with only the count of
   * zero.
   */
  public final void reset() {
    this.items.removeAllElements();
    this.values.removeAllElements();
    this.selectedIndex = 0;
    if (this.defaultItems != null) {
      for (int i = 0; i < this.defaultItems.length; i++) {
        this.items.addElement(this.defaultItems[i]);
        this.values.addElement(this.defaultValues[i]);
      }
      this.defaultCount = this.defaultItems.length;
    } else {
      this.defaultCount = 0;
    }
    save();
  }

  public final void paint(Graphics g, int trackColor, int thumbColor, Image defaultIcon, Image userIcon) {
    // The clip is the box plus one pixel, so rows scrolled partly outside are cut at its edges.
    g.setClip(this.x, this.y, this.width + 1, this.height + 1);

    if (this.maxScroll > 0)
    {
      // The track is a 2 px strip starting at x+width-7, and the 4 px thumb starts at x+width-9.
      int scrollbarX = this.x + this.width - 4 - 2;

      g.setColor(trackColor);
      g.fillRect(scrollbarX - 1, this.y, 2, this.height);
      g.setColor(thumbColor);
      // The thumb top moves from y to y+height-thumbHeight as the offset goes from 0 to maxScroll.
      // For example, offset 30 with height 100, thumb 62 and maxScroll 60 gives y + 30*38/60 =
      // y+19.
      g.fillRect(scrollbarX - 1 - 2, this.y + this.scrollOffset * (this.height - this.thumbHeight) / this.maxScroll, 4, this.thumbHeight);
    }

    // Every row is drawn at its scrolled position, and the clip hides those outside the box.
    for (int row = 0; row < this.items.size(); row++) {
      if (row == this.selectedIndex) {
        g.setColor(16737637);
        // When the scrollbar shows, the highlight stops 14 px short of the right edge so the
        // scrollbar stays visible.
        if (this.maxScroll > 0)
          g.fillRect(this.x, this.y - this.scrollOffset + row * this.rowHeight, this.width - 4 - 8 - 2, this.rowHeight);
        else {
          g.fillRect(this.x, this.y - this.scrollOffset + row * this.rowHeight, this.width, this.rowHeight);
        }
      }
      String text = (String)this.items.elementAt(row);
      StringBuffer buffer = new StringBuffer();
      int textWidth;
      if (this.maxScroll > 0)
        textWidth = this.width - 4 - 8 - 2;
      else
        textWidth = this.width;
      if (row == this.selectedIndex)
        g.setColor(16777215);
      else {
        g.setColor(1648954);
      }
      // Text begins 24 px right of x, after the icon, so that width is taken from the available
      // row width.
      if (g.getFont().stringWidth(text) > textWidth - 8 - 16)
      {
        // Cut the text so that it fits together with the ellipsis.
        int maxWidth = textWidth - 8 - 16;
        maxWidth -= g.getFont().stringWidth(Strings.ellipsis);
        // Characters are added one at a time until the width passes the budget less the ellipsis
        // width. The last character is then dropped and the ellipsis is appended.
        for (int k = 0; k < text.length(); k++) {
          buffer.append(text.charAt(k));
          if (g.getFont().stringWidth(buffer.toString()) <= maxWidth)
            continue;
          buffer.deleteCharAt(buffer.length() - 1);
          buffer.append(Strings.ellipsis); break;
        }

        g.drawString(buffer.toString(), this.x + 8 + 16, this.y - this.scrollOffset + row * this.rowHeight + 2, 0);
      } else {
        g.drawString(text, this.x + 8 + 16, this.y - this.scrollOffset + row * this.rowHeight + 2, 0);
      }

      // The icon tells default rows apart from user rows.
      if (row < this.defaultCount)
        g.drawImage(defaultIcon, this.x + 8, this.y - this.scrollOffset + 2 + 2 + row * this.rowHeight, 0);
      else {
        g.drawImage(userIcon, this.x + 8, this.y - this.scrollOffset + 2 + 2 + row * this.rowHeight, 0);
      }
    }
    if (this.items.size() <= 0) {
      g.setColor(1648954);
      // The clip is widened to the whole screen so the empty-list message can be centred on the
      // screen rather than inside the box.
      g.setClip(0, 0, FileManagerView.screenWidth, FileManagerView.screenHeight);
      g.drawString(Strings.emptyListText, FileManagerView.centerX - g.getFont().stringWidth(Strings.emptyListText) / 2, FileManagerView.screenHeight / 2 - g.getFont().getHeight(), 0);
    }
  }

  /**
   * Clamps to the range 0 to contentHeight-height-1. For example, with content 160 and height 100,
   * 70 becomes 59 and -5 becomes 0.
   */
  public final void setScrollOffset(int offset) {
    this.scrollOffset = offset;
    if (this.scrollOffset <= 0) {
      this.scrollOffset = 0;
    } else if (this.scrollOffset >= this.contentHeight - this.height) {
      this.scrollOffset = (this.contentHeight - this.height - 1);
    }
  }

  private void scrollUp(int amount) {
    // Does nothing while all rows fit in the box.
    if (this.maxScroll > 0) {
      this.scrollOffset -= amount;
      if (this.scrollOffset < 0)
        this.scrollOffset = 0;
    }
  }

  private void scrollDown(int amount) {
    if (this.maxScroll > 0) {
      this.scrollOffset += amount;
      // Uses the same upper bound as setScrollOffset.
      if (this.scrollOffset >= this.contentHeight - this.height)
        this.scrollOffset = (this.contentHeight - this.height - 1);
    }
  }

  public final void dragScrollbar(int px, int py)
  {
    // The hit zone runs from x+width-10 to x+width-2 and extends 2 px above and below the box.
    if ((px > this.x + this.width - 4 - 4 - 2) && (px < this.x + this.width - 4 + 2) && (py > this.y - 2) && (py < this.y + this.height + 2))
    {
      py -= this.y;
      // The offset is set so the thumb centre follows the pointer. For example, with height 100,
      // thumb 62, half 31 and maxScroll 60, a pointer at 50 gives (50-31)*60/38 = 30. Points
      // within half a thumb of either end snap to the top or bottom.
      int halfThumb = this.thumbHeight >> 1;
      if (py < halfThumb) {
        setScrollOffset(0);
      } else if (py > this.height - halfThumb) {
        setScrollOffset(this.contentHeight - this.height - 1);
      } else {
        setScrollOffset((py - halfThumb) * this.maxScroll / (this.height - this.thumbHeight));
      }
    }
  }

  public final void pressAt(int px, int py)
  {
    int listRight;
    // The clickable row area excludes the scrollbar strip whenever the scrollbar is drawn.
    if (this.maxScroll > 0)
      listRight = this.x + this.width - 4 - 8 - 2;
    else {
      listRight = this.x + this.width;
    }
    if ((px > this.x) && (px < listRight))
    {
      if ((py > this.y) && (py < this.y + this.height))
      {
        for (int j = 0; j < this.items.size(); j++) {
          // A row is chosen only when py lies strictly inside its band. For example, with y 0,
          // offset 16 and rowHeight 16, py 20 falls in row 2's band from 16 to 32.
          if ((py <= this.y - this.scrollOffset + j * this.rowHeight) || (py >= this.y - this.scrollOffset + j * this.rowHeight + this.rowHeight))
            continue;
          select(j);
        }
      }
      else if ((py > this.y - this.rowHeight) && (py <= this.y))
        scrollUp(8);
      else if ((py >= this.y + this.height) && (py < this.y + this.height + this.rowHeight))
        scrollDown(8);
    }
  }
}
