/*
 * Holds one decoded message together with its on-screen list of TextBlock items, and implements
 * the panel's scrolling and drawing. Raw text enters through parse, which splits it into items and
 * sums their heights into totalHeight; updateScrollBar then derives maxScroll and thumbHeight from
 * that total. scrollDown, scrollUp, pointerPressed and setScrollOffset move selectedIndex and
 * scrollOffset, and paint reads those values to place each item. toBytes and fromBytes store the
 * type code and raw content, and fromBytes picks the subclass from the stored code before
 * reparsing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Message {
  
  /**
   * Numeric kind of message; the codes 2 to 8 are matched in fromBytes, buildFileName and
   * typeLabel, and detectType returns 0 or 1 for text it cannot classify.
   */
  public int type;
  
  /**
   * content keeps the raw text given to parse. tagTable rows are read by parseItem: column 0 is
   * matched against a field name, column 1 becomes the item name, and column 2 chooses how commas
   * are rewritten.
   */
  public String content, tagTable[][];
  
  /**
   * Pixel layout and scroll state; scrollOffset is how far the item list is shifted up inside the
   * view, and selectedIndex indexes into items.
   */
  public int top, left, width, titleHeight, viewHeight, totalHeight, scrollOffset, maxScroll, thumbHeight, selectedIndex = 0;
  
  public Vector items = new Vector();
  
  /**
   * Records whether the last keyboard scroll was downward; paint passes it to drawItem to choose
   * whether the selected item's label box goes above or below it.
   */
  private boolean scrolledDown = false;
  
  public void onOpen(){
    
  }
  
  /**
   * Empty hook that fromBytes calls right after parse has rebuilt the items.
   */
  public void onLoaded(){
    
  }
  
  public void onClose(){
    
  }
  
  /**
   * Selects the first item and shows the list from its top without recomputing the scroll bar.
   */
  public final void resetScroll(){
    selectedIndex = 0;
    scrollOffset = 0;
  }
  
  /**
   * Writes the type as an int followed by content as modified UTF-8, the same order fromBytes
   * reads them back; returns null if writing throws, for example when content has not been set.
   */
  public final byte[] toBytes(){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] bytes = null;
        try {
          dos.writeInt(type);
          dos.writeUTF(content);
          bytes = baos.toByteArray();
      }
      catch (Exception e) {
          e.printStackTrace();
      } finally {
          try {
              dos.close();
              baos.close();
          }
          catch (Exception ex) {
              ex.printStackTrace();
          }
      }
        return bytes;
    }
  
  /**
   * Reads the int type and the UTF string written by toBytes, creates the subclass matching the
   * type, then runs parse and onLoaded on it. If reading or parsing throws, the stack trace is
   * printed and null is returned.
   */
  public static final Message fromBytes(final byte[] bytes) {
        Message message = null;
        final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        final DataInputStream dis = new DataInputStream(bais);
        try {
          final int msg_type = dis.readInt();
          final String content = dis.readUTF();
          switch (msg_type){
            case 4:
              message = new SmsForm();
              break;
            case 3:
              message = new MailForm();
              break;
            case 7:
              message = new BusinessForm();
              break;
            case 6:
              message = new ServiceInfoPanel();
              break;
            case 5:
              message = new BusinessMenu();
              break;  
            case 8:
              message = new ContactManager();
              break;  
            case 2:
              message = new SubtitleTypeTable();
              break;
          }
          // A type code outside the cases above leaves message null, so this call throws and the
          // method returns null.
          message.parse(content);
          message.onLoaded();
        }
        catch (Exception e) {
          e.printStackTrace();
        } finally {
            try {
              dis.close();
              bais.close();
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
        }
        return message;
    }

  
  //construct message layout parameters
  public Message(){
    // Layout is taken from FileManagerView's static panel fields, so they must already be set when
    // a Message is built; the list area starts below a title band five pixels taller than the
    // title font and keeps a three-pixel bottom margin.
    titleHeight = FileManagerView.titleFont.getHeight() + 5;
    left = FileManagerView.panelX; top = FileManagerView.panelY + titleHeight; width = FileManagerView.panelWidth; viewHeight = FileManagerView.panelHeight - titleHeight - 3;
  }
  
  public Message(int type){
    this.type = type;
    titleHeight = FileManagerView.titleFont.getHeight() + 5;
    left = FileManagerView.panelX; top = FileManagerView.panelY + titleHeight; width = FileManagerView.panelWidth; viewHeight = FileManagerView.panelHeight - titleHeight - 3;
  }
  
  /**
   * Moves down by one item, or pages through the selected item when it is taller than the view. d
   * is the list offset of the selected item's top. Example with viewHeight 100, item heights 40,
   * 50 and 30, selectedIndex 1 and scrollOffset 0: d is 40, cur_h 50 and next_h 30; selection
   * moves to 2, and since 40+50+30 exceeds 100 the offset becomes 120-100 = 20, so the new item's
   * bottom meets the view's bottom.
   */
  public final void scrollDown() {
        scrolledDown = true;
        int d = 0;
        int cur_h, next_h = 0;
        boolean next_exist = selectedIndex < items.size() - 1;
        TextBlock above;
        for (int i = 0; i < selectedIndex; ++i) {
            above = (TextBlock) items.elementAt(i);
            d += above.height;
        }
        cur_h = ((TextBlock) items.elementAt(selectedIndex)).height;
        if (next_exist)
            next_h = ((TextBlock) items.elementAt(selectedIndex + 1)).height;
        // An item taller than the view is paged by viewHeight-32, keeping 32 pixels of overlap;
        // only once its bottom is on screen does the selection advance to the next item.
        if (cur_h > viewHeight) {
            if (top - scrollOffset + d + cur_h < top + viewHeight) {
                scrollOffset = d + cur_h + next_h - viewHeight;
                if (next_exist) ++selectedIndex;
                else scrollOffset = totalHeight - viewHeight;
            } else {
                scrollOffset += (viewHeight - 32);
                if (top - scrollOffset + d + cur_h < top + viewHeight) {
                    scrollOffset = d + cur_h + next_h - viewHeight;
                }
            }
        } else {
            // A short last item cannot move further down, so nothing changes.
            if (!next_exist) return;
            ++selectedIndex;
            if (top - scrollOffset + d + cur_h + next_h > top + viewHeight) {
                if (next_h > viewHeight) scrollOffset = d + cur_h;
                else scrollOffset = d + cur_h + next_h - viewHeight;
            }
        }
    }

    /**
     * Mirror of scrollDown. Example with heights 40, 50 and 30, selectedIndex 2 and scrollOffset
     * 60: d is 90 and last_h 50; selection moves to 1, and because the new item's top, 90-50-60,
     * lies above the view, the offset becomes 90-50 = 40, its top edge.
     */
    public final void scrollUp() {
        scrolledDown = false;
        int d = 0;
        int cur_h, last_h = 0;
        boolean last_exist = selectedIndex > 0;
        TextBlock above;
        for (int i = 0; i < selectedIndex; ++i) {
            above = (TextBlock) items.elementAt(i);
            d += above.height;
        }
        cur_h = ((TextBlock) items.elementAt(selectedIndex)).height;
        if (last_exist)
            last_h = ((TextBlock) items.elementAt(selectedIndex - 1)).height;
        if (cur_h > viewHeight) {
            // The tall item's top is already visible, so the selection moves up; otherwise the
            // item is paged upward by viewHeight-32, never below zero.
            if (top - scrollOffset + d > top) {
                if (last_exist) --selectedIndex;
                else scrollOffset = 0;
            } else {
                scrollOffset -= (viewHeight - 32);
                if (scrollOffset < 0) scrollOffset = 0;
            }
        } else {
            // At the first item an up press just returns to the top of the list.
            if (!last_exist) scrollOffset = 0;
            else {
                --selectedIndex;
                if (top - scrollOffset + d - last_h < top) {
                    // A previous item taller than the view is scrolled only until its bottom meets
                    // the view's bottom, rather than to its top.
                    if (last_h > viewHeight) scrollOffset = d - viewHeight;
                    else scrollOffset = d - last_h;
                }
            }
        }
    }
  
  /**
   * Builds a name from a prefix chosen by type plus a timestamp, prefix, yyMMdd, underscore,
   * HHmmss, then ".mbc". The fixed substring positions depend on Date.toString's standard layout
   * of weekday, month abbreviation, day, hh:mm:ss, zone and year; an unmatched type leaves the
   * prefix null, which StringBuffer appends as the text "null".
   */
  public final String buildFileName(){
    String fx = null;
    switch (type){
      case 4:
        fx = "DuanXin";
        break;
      case 3:
        fx = "YouJian";
        break;
      case 7:
        fx = "WAP";
        break;
      case 6:
        fx = "IVR";
        break;
      case 5:
        fx = "SMS";
        break;
      case 8:
        fx = "MingPian";
        break;
      case 2:
        fx = "WenBen";
        break;
    }
    Calendar cal = Calendar.getInstance();
    Date d = cal.getTime();
    String ds = d.toString();
    String yy = ds.substring(ds.length() - 2);
    String mm = ds.substring(4, 7);
    mm = monthToNumber(mm);
    String dd = ds.substring(8, 10);
    String hr = ds.substring(11, 13);
    String mi = ds.substring(14, 16);
    String ss = ds.substring(17, 19);
    StringBuffer fname = new StringBuffer();
    fname.append(fx);
    fname.append(yy);fname.append(mm);fname.append(dd);fname.append('_');fname.append(hr);fname.append(mi);fname.append(ss);
    fname.append(".mbc");
    return fname.toString();
  }
  
  private static final String[] MONTHS = {
    "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
  
  /**
   * Maps the three-letter month from Date.toString to a two-digit number, returning "00" for
   * anything not in MONTHS.
   */
  private final static String monthToNumber(String m){
    if (m.equals(MONTHS[0])) return "01";
    if (m.equals(MONTHS[1])) return "02";
    if (m.equals(MONTHS[2])) return "03";
    if (m.equals(MONTHS[3])) return "04";
    if (m.equals(MONTHS[4])) return "05";
    if (m.equals(MONTHS[5])) return "06";
    if (m.equals(MONTHS[6])) return "07";
    if (m.equals(MONTHS[7])) return "08";
    if (m.equals(MONTHS[8])) return "09";
    if (m.equals(MONTHS[9])) return "10";
    if (m.equals(MONTHS[10])) return "11";
    if (m.equals(MONTHS[11])) return "12";
    return "00";
  }
  
  /**
   * A message made only of ASCII letters and digits, including an empty one, yields 1. Otherwise
   * the first six characters are searched for the codes in the order listed, so the first match
   * wins; text shorter than six characters or with no code yields 0. Example: "MAIL:abc" contains
   * ':', so it is checked, and "MAIL:a" contains MAIL, giving 3.
   */
  public static final int detectType(String msg){
    boolean invalid = false;
    for (int i = 0; i < msg.length(); i++){
      char c = msg.charAt(i);
      if ((c < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) invalid = true;
    }
    if (invalid) {
      if (msg.length() < 6) return 0;
      else {
        String code = msg.substring(0, 6);
        if (code.indexOf("CARD") >= 0) return 8;
        else if (code.indexOf("MAIL") >= 0) return 3;
        else if (code.indexOf("DTXT") >= 0) return 2;
        else if (code.indexOf("WAD") >= 0) return 7;
        else if (code.indexOf("SAD") >= 0) return 5;
        else if (code.indexOf("IAD") >= 0) return 6;
        else if (code.indexOf("SMS") >= 0) return 4;
        else return 0;
      }
    }
    return 1;
  }
  
  /**
   * Draws one item whose top is at y. Items wholly above or below the view are skipped, which
   * keeps painting cheap for long lists.
   */
  private void drawItem(Graphics g, TextBlock ti, int x, int y, boolean highlight, boolean upDirection) {
    if (y + ti.height < top || y > top + viewHeight) {
      return;
    }
    g.setFont(FileManagerView.bodyFont);
    if (highlight){
      g.setColor(16374782);
      // The highlight is six pixels narrower when a scroll bar is drawn, leaving room for the bar.
      if (maxScroll > 0) g.fillRect(x + 2, y, width - 10, ti.height); else g.fillRect(x + 2, y, width - 4, ti.height);
      // A non-empty label is drawn in a box right-aligned to the highlight, placed above the item
      // when upDirection is true and below it otherwise.
      if (!ti.label.equals("")) {
        int label_width = FileManagerView.bodyFont.stringWidth(ti.label) + 4;
        int label_height = FileManagerView.bodyFont.getHeight() + 4;
        int label_x = x + 2 + width - 10 - label_width - 2;
        int label_y;
        if (upDirection) label_y = y - label_height;
        else label_y = y + ti.height;
        g.fillRect(label_x, label_y, label_width, label_height);
        g.setColor(255);
        g.drawString(ti.label, label_x + 2, label_y + 2, 0);
      }
    }
    // Items without a note show the name, then the body lines indented by 32 pixels with one extra
    // pixel between lines; items with a note show only that note, centred in the item.
    if (ti.note == null) {
      g.setColor(1648954);
      g.drawString(ti.name, x + 8, y, 0);
      g.setColor(1648954);
      int body_line_y = FileManagerView.bodyFont.getHeight() + 3;
      for (int i = 0; i < ti.lines.size(); i ++) {
        g.drawString((String) ti.lines.elementAt(i), x + 32, y + body_line_y + i * (FileManagerView.bodyFont.getHeight() + 1), 0);
      }
    } else {
      g.setColor(255);
      g.drawString(ti.note, x + (2 + width - 10 - FileManagerView.bodyFont.stringWidth(ti.note)) / 2, y + (ti.height - FileManagerView.bodyFont.getHeight()) / 2, 0);
    }
  }
  
  /**
   * Draws the panel frame and title, then the items of currentItem, clipped to the list area. Item
   * positions use this object's scrollOffset and scrolledDown, while the items and the selection
   * come from currentItem.
   */
  public final void paint(Graphics g, Message currentItem) {
    //draw the panel background and border
    g.setClip(FileManagerView.panelX, FileManagerView.panelY, FileManagerView.panelWidth, FileManagerView.panelHeight);
    g.setColor(0xffffff);
    g.fillRect(FileManagerView.panelX, FileManagerView.panelY, FileManagerView.panelWidth, FileManagerView.panelHeight);
    g.setColor(0x0);
    g.drawRect(FileManagerView.panelX, FileManagerView.panelY, FileManagerView.panelWidth - 1, FileManagerView.panelHeight - 1);
    g.drawLine(FileManagerView.panelX, FileManagerView.panelY + 1 + titleHeight, FileManagerView.panelX + FileManagerView.panelWidth, FileManagerView.panelY + 1 + titleHeight);
    
    //draw the title
    g.setColor(23196);
    g.setFont(FileManagerView.titleFont);
    String tt = null;
    // For type 8 the title puts the first item's body before the type label and is cut one
    // character at a time until it fits panelWidth-16, ending in Strings.ellipsis; this needs at
    // least one item to be present.
    if (type == 8){
      String title = ((TextBlock)items.elementAt(0)).body + "的" + typeLabel();
      int maxW = FileManagerView.panelWidth - 16;
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < title.length(); i ++){
        sb.append(title.charAt(i));
        if (g.getFont().stringWidth(sb.toString()) > maxW){
          sb.deleteCharAt(sb.length() - 1);
          sb.append(Strings.ellipsis);
          break;
        }
      }
      tt = sb.toString();
    } else {
      tt = typeLabel();
    }
    g.drawString(tt, FileManagerView.centerX - g.getFont().stringWidth(tt) / 2, FileManagerView.panelY + 1 + 2, 0);
   
    int y_offset = top + 2;
    g.setClip(FileManagerView.panelX, y_offset, FileManagerView.panelWidth, viewHeight);
    //draw the content
    int y_cursor = 0;
    // y_cursor is the running sum of item heights, so each item is drawn at its list offset minus
    // scrollOffset.
    for (int i = 0; i < currentItem.items.size(); i++) {
      final TextBlock ti = (TextBlock) currentItem.items.elementAt(i);
      if (currentItem.selectedIndex == i) {
        drawItem(g, ti, left, y_offset + y_cursor - scrollOffset, true, scrolledDown);
      } else {
        drawItem(g, ti, left, y_offset + y_cursor - scrollOffset, false, false);
      }
      y_cursor += ti.height;
    }
    
    FileManagerView.resetClip(g);
    // The thumb moves from the track top at offset 0 to viewHeight-thumbHeight lower at maxScroll;
    // with viewHeight 100, thumbHeight 20 and maxScroll 200, an offset of 100 puts it 40 pixels
    // down.
    if (maxScroll > 0) {
      final int _sx2 = left + width + 2 - 8;
      g.setColor(1648954);
      g.fillRect(_sx2 - 1, y_offset, 2, viewHeight);
      g.setColor(16737637);
      g.fillRect(left + width - 8, y_offset + scrollOffset * (viewHeight - thumbHeight) / maxScroll, 4, thumbHeight);
    }
  }
  
  /**
   * Returns the heading text for the current type; any code without its own case gets the same
   * text as 0.
   */
  public final String typeLabel(){
    switch (type){
      case 4:
        return "短信";
      case 3:
        return "邮件";
      case 7:
        return "WAP业务营销";
      case 6:
        return "IVR业务营销";
      case 0:
        return "不规范的编码";
      case 5:
        return "SMS业务营销";
      case 2:
        return "文本";
      case 8:
        return "名片";
    }
    return "不规范的编码";
  }
  
  /**
   * Presses inside a band around the scroll bar, eight pixels wider than the list area above and
   * below, set the offset in proportion to where the thumb's centre would sit. Example with
   * viewHeight 100, thumbHeight 20 and maxScroll 200: a press 60 pixels below top gives
   * (60-10)*200/80 = 125; presses within half a thumb of either end jump to that end.
   */
  public final void pointerPressed(int x, int y) {
    if (x > left + width - 8 - 8 - 8 && x < left + width - 8 + 4 + 8 && y > top - 8 && y < top + viewHeight + 8) {
      int y1 = y - top;
      int hv = (thumbHeight >> 1);
      if (y1 < hv) {
        setScrollOffset(0);
      } else if (y1 > viewHeight - hv) {
        setScrollOffset(totalHeight - viewHeight - 1);
      } else {
        setScrollOffset((y1 - hv) * maxScroll / (viewHeight - thumbHeight));
      }
    }
  }
  
  /**
   * Clamps to zero at the low end and to one less than totalHeight-viewHeight at the high end.
   */
  public final void setScrollOffset(int i){
    scrollOffset = i;
    if (scrollOffset <= 0){
      scrollOffset = 0;
    } else if (scrollOffset >= totalHeight - viewHeight){
      scrollOffset = totalHeight - viewHeight - 1;
    }
  }
  
  /**
   * Recomputes the scroll bar from totalHeight and returns to the top. The thumb is scaled as
   * viewHeight squared over totalHeight, e.g. 100*100/300 = 33, with a 5-pixel minimum; when the
   * list fits, maxScroll is zero or negative and thumbHeight is left unchanged, and paint then
   * draws no bar.
   */
  public final void updateScrollBar() {
    scrollOffset = 0;
    maxScroll = totalHeight - viewHeight;
    if (maxScroll > 0) {
      thumbHeight = (viewHeight * viewHeight) / totalHeight;
      if (thumbHeight < 5) thumbHeight = 5;
    }
  }
  
  //parse the original text
  public void parse(String originalText) {
    // Everything up to the first ':' is skipped, and the rest is split on ';'. A '%' makes the
    // next character literal, so "%;" adds a ';' instead of ending the item. Text after the last
    // ';' is never turned into an item, and items that parseItem rejects or that have an empty
    // body are dropped and add no height.
    content = originalText;
    items.removeAllElements();
    System.out.println(content);
    totalHeight = 0;
    int prefixEnd = content.indexOf(':');
    StringBuffer sb = new StringBuffer();
    for (int i = prefixEnd + 1; i < content.length(); i ++){
      char c = content.charAt(i);
      if (c == ';') {
        String s = sb.toString();
        System.out.println(s);
        final TextBlock ti = parseItem(s);
        if (ti != null && !ti.body.equals("")) {
          items.addElement(ti);
          totalHeight += ti.height;
        }
        sb = new StringBuffer();
      } else if (c == '%'){
        i ++;
        sb.append(content.charAt(i));
      } else {
        sb.append(c);
      }
    }
    updateScrollBar();
  }
  
  /**
   * Splits at the first ':' and looks the name up in tagTable; no ':' or an empty name returns
   * null, as does a name with no row. Mode "\n" turns ASCII and full-width commas into line
   * breaks, and mode "\b" turns them into spaces.
   */
  public final TextBlock parseItem(String itemText){
    int index = itemText.indexOf(':');
    if (index <= 0){
      return null;
    } else {
      String fieldName = itemText.substring(0, index);
      String fieldValue = itemText.substring(index + 1);
      for (int i = 0; i < tagTable.length; i ++){
        if (fieldName.equals(tagTable[i][0])){
          if (tagTable[i][2].equals("\n")){
            fieldValue = fieldValue.replace(',', '\n');
            fieldValue = fieldValue.replace('，', '\n');
          } else if (tagTable[i][2].equals("\b")){
            fieldValue = fieldValue.replace(',', ' ');
            fieldValue = fieldValue.replace('，', ' ');
          }
          return new TextBlock(tagTable[i][1], fieldValue);
        }
      }
      return null;
    }
  }

  //copy content and layout from another message, resetting the scroll position
  public final void copyFrom(Message item) {
    content = item.content;
    items = item.items;
    totalHeight = item.totalHeight;
    scrollOffset = 0;
    selectedIndex = 0;
    maxScroll = item.maxScroll;
    thumbHeight = item.thumbHeight;
    left = item.left;
    top = item.top;
    width = item.width;
    viewHeight = item.viewHeight;
    titleHeight = item.titleHeight;
    type = item.type;
    updateScrollBar();
  }
  
  /**
   * Extracts one field by searching body for the tag in config[0], skipping the tag and the one
   * character after it, and reading until ';'. A match at position 0 is treated the same as not
   * found and gives an empty value. Only mode "" honours '%' escapes; modes "\n" and "\b" rewrite
   * commas as parseItem does, and any other mode collects nothing.
   */
  public static final TextBlock parseField(String body, String[] config){
    String value = null;
    int index = body.indexOf(config[0]);
    if (index > 0 && index < body.length()){
      index += (config[0].length() + 1);
      StringBuffer sb = new StringBuffer();
      for (int i = index; i < body.length(); i ++){
        char c = body.charAt(i);
        if (config[2].equals("")){  //to String
          if (';' == c) break;
          if ('%' == c) {
            i ++;
            c = body.charAt(i);
          }
          sb.append(c);
        } else if (config[2].equals("\n")) {
          if (c == ',' || c == '，') c = '\n';
          else if (';' == c) break;
          sb.append(c);
        } else if (config[2].equals("\b")) {
          if (c == ',' || c == '，') c = ' ';
          else if (';' == c) break;
          sb.append(c);
        }
      }
      value = sb.toString();
    } else {
      value = "";
    }
    return new TextBlock(config[1], value);
  }
  
  /**
   * Concatenates each item's name and body, each pair followed by "; ".
   */
  public String toString(){
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < items.size(); i ++){
      TextBlock tb = (TextBlock)items.elementAt(i);
      sb.append(tb.name);sb.append(tb.body);sb.append("; ");
    }
    return sb.toString();
  }
}
