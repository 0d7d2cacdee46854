/*
 * Keeps a scrolling list of saved messages, each a title in items paired with a Message at the
 * same index in values. load and save move the entries after the default ones to and from one
 * record named by storageKey. setLayout derives row and scrollbar sizes from the font and item
 * count, and paint draws rows, type icons and scrollbar from those sizes. setLayout must run again
 * after items are added or removed, since paint relies on the sizes it computed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 保存的识别结果列表
 * 
 */
public final class RecordListView extends ScrollList
{
  private int itemHeight;
  
  public RecordListView(AppContext listener, String storageKey, String title, boolean wrap, String[] defaultItems,
                        String[] defaultValues)
  {
    super(listener, storageKey, title, wrap, defaultItems, defaultValues);
  }
  
  
  /**
   * 从RMS中恢复列表数据
   *
   */
  public final void load()
  {
    try
    {
      byte[] data = RecordStoreHelper.loadRecord(storageKey);
    
      ByteArrayInputStream is = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(is);
      
      // Record layout: an entry count, then for each entry a UTF title, a byte length and that
      // many bytes of a serialized Message, matching what save writes. Loaded entries are appended
      // after any items the list already holds.
      int size = dis.readInt();
      for(int i = 0; i < size; i++){
        String item = dis.readUTF();

        int length = dis.readInt();
        byte[] bytes = new byte[length];
        
        // A record cut short drops this and the remaining entries; an entry that does not parse is
        // skipped.
        dis.readFully(bytes);
        Message msg = Message.fromBytes(bytes);
        if(msg != null)
        {
          items.addElement(item);
          values.addElement(msg);
        }
      }
      dis.close();
      is.close();
    }
    catch(Exception e)
    {
    }
  }
  
  /**
   * 保存列表到RMS
   *
   */
  public final void save()
  {
    try
    {
      byte[] data = null;
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(os);
      // Entries before defaultCount are not written, so the default items come from the
      // constructor rather than the record; any exception skips saving entirely.
      dos.writeInt(items.size() - defaultCount);
      
      for(int i = defaultCount; i < items.size(); i++){
        
        dos.writeUTF((String)items.elementAt(i));
        
        Message m = (Message)values.elementAt(i);
        byte[] bytes = m.toBytes();
        dos.writeInt(bytes.length);
        dos.write(bytes);
      }
      data = os.toByteArray();
      dos.close();
      os.close();
      
      RecordStoreHelper.saveRecord(storageKey, data);
    }
    catch(Exception e)
    {
    }
  }
  
  /**
   * 初始化视图，保存位置和大小
   * @param x 左边的位置（相对当前窗口）
   * @param y 上边的位置（相对当前窗口）
   * @param w 宽度
   * @param h 高度
   * @param f 列表的字体
   */
  public final void setLayout(int x, int y, int w, int h, Font f)
  {
    this.x = x;
    this.y = y;
    this.width = w;
    this.height = h;
    font = f;
    
    itemHeight = font.getHeight();
    // Rows get two pixels of padding. For example a 14-pixel font gives 16-pixel rows, 20 items
    // give contentHeight 320, and with height 200 maxScroll is 120 and the thumb is 200*200/320 =
    // 125 pixels.
    rowHeight = itemHeight + 2;
    
    // 列表所有条目的高度
    contentHeight = (rowHeight * items.size());
    maxScroll = contentHeight - height;
    // When everything fits, maxScroll is zero or negative, no scrollbar is drawn and thumbHeight
    // keeps its earlier value.
    if(maxScroll > 0)
    {
      thumbHeight = (height * height) / contentHeight;
      // 滚动条的最小高度
      if(thumbHeight < 5)
        thumbHeight = 5;
    }
  }
  
  /**
   * 绘制列表
   *
   * @param g
   */
  public final void paint(Graphics g, int trackColor, int thumbColor)
  {
    // 剪切矩形区域
    g.setClip(x, y, width + 1, height + 1);
    
    // 垂直滚动条
    if(maxScroll > 0)
    {
      int scrollX = x + width - 4 - 2;
      g.setColor(trackColor);
      g.fillRect(scrollX - 1, y, 2, height);
      g.setColor(thumbColor);
      // The thumb moves in proportion to scrollOffset: with the numbers above, scrollOffset 60
      // places it 60*(200-125)/120 = 37 pixels below y.
      g.fillRect(scrollX - 1 - 2, y + (scrollOffset * (height - thumbHeight)) / maxScroll, 4, thumbHeight);
    }
    
    // 每条保存的结果
    Font oldFont = g.getFont();
    g.setFont(FileManagerView.plainFont);
    // Every row is drawn at its scrolled position and the clip hides those outside the view; when
    // a scrollbar is shown the highlight leaves 14 pixels on the right for it.
    for(int i = 0; i < items.size(); i++)
    {
      if(i == selectedIndex)
      {
        g.setColor(0xFF6565);
        if(maxScroll > 0)
          g.fillRect(x, y - scrollOffset + (i * rowHeight), width - 4 - 8 - 2, rowHeight);
        else
          g.fillRect(x, y - scrollOffset + (i * rowHeight), width, rowHeight);
      }
      
      Message msg = (Message)values.elementAt(i);
      Image image = null;
      // 按消息类型选择图标
      switch(msg.type)
      {
        case 2:
          image = FileManagerView.textIcon;
          break;
        case 3:
          image = FileManagerView.mailIcon;
          break;
        case 4:
          image = FileManagerView.smsIcon;
          break;
        case 5:
          image = FileManagerView.isadIcon;
          break;
        case 6:
          image = FileManagerView.iiadIcon;
          break;
        case 7:
          image = FileManagerView.wadIcon;
          break;
        case 8:
          image = FileManagerView.cardIcon;
          break;
      }
      
      String item = (String)items.elementAt(i);
      StringBuffer str = new StringBuffer();
      int w;
      if(maxScroll > 0)
        w = width - 4 - 8 - 2;
      else
        w = width;
      if(i == selectedIndex)
        g.setColor(0xFFFFFF);
      else
        g.setColor(0x192A3A);
      g.drawImage(image, x + 8, y - scrollOffset + (i * rowHeight) + 2, 0);
      // 文字过长时截断并加省略号
      if(g.getFont().stringWidth(item) > w - 8 - 16)
      {
        int tw = w - 8 - 16 - g.getFont().stringWidth(Strings.ellipsis);
        for(int j = 0; j < item.length(); j++)
        {
          str.append(item.charAt(j));
          if(g.getFont().stringWidth(str.toString()) > tw)
          {
            str.deleteCharAt(str.length() - 1);
            str.append(Strings.ellipsis);
            break;
          }
        }
        g.drawString(str.toString(), x + 8 + 16,
          y - scrollOffset + (i * rowHeight) + 2, 0);
      }
      else
        g.drawString(item, x + 8 + 16,
          y - scrollOffset + (i * rowHeight) + 2, 0);
    }
    // Restores the caller's font, which also measures the empty-list text below.
    g.setFont(oldFont);
    
    // paints empty text
    if(items.size() <= 0)
    {
      g.setColor(0x192A3A);
      // The clip is widened to the whole screen so the empty-list text is centered on the screen,
      // not within the list area.
      g.setClip(0, 0, FileManagerView.screenWidth, FileManagerView.screenHeight);
      g.drawString(Strings.emptyListText, FileManagerView.centerX - g.getFont().stringWidth(Strings.emptyListText)/2,
        (FileManagerView.screenHeight/2 - g.getFont().getHeight()), 0);
    }
  }
}
