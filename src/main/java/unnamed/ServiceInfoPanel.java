/*
 * Shows a service description as a list of text items and opens a phone form when one is chosen.
 * parse fills items from the message text with up to five fields and adds up their heights for the
 * scroll bar. onLoaded then marks the hotline item by setting its label, which onClose checks
 * before dialing. onClose also acts on the two IVR items by their note, either dialing the number
 * or opening a recommendation form whose text comes from toString.
 */
package unnamed;

/**
 * Encapsulates a service information instance.
 */

public final class ServiceInfoPanel extends Message {

  /**
   * Each label array gives parseField a tag, a display name and a trailing string; index 1 is the
   * value that item names are matched against in onLoaded and toString.
   */
  private static final String[] serviceNameLabel = {
    "BN", "\u4E1A\u52A1\u540D\u79F0:", ""};
  private static final String[] introLabel = {
    "INTR", "\u4E1A\u52A1\u4ECB\u7ECD:", ""};
  private static final String[] ivrLabel = {
    "IVR", "IVR\u63A5\u5165\u53F7:", ""};
  private static final String[] hotlineLabel = {
    "ST", "\u5BA2\u670D\u7535\u8BDD:", "\n"};

  /**
   * Constructs a new service info panel.
   */
  public ServiceInfoPanel() {
    // Type 6 is an IVR service code (see Message.detectType).
    super(6);
    onOpen();
  }

  /**
   * Must run before onClose can dial the hotline, since onClose recognizes that item only by the
   * label set here.
   */
  public final void onLoaded() {
    for (int i = 0; i < items.size(); ++i) {
      final TextBlock field = (TextBlock) items.elementAt(i);
      if (field.name.equals(hotlineLabel[1])) {
        field.label = "\u62E8\u6253\u7535\u8BDD";
      }
    }
  }

  /**
   * fill in fields
   *
   * @param message message
   */
  public final void parse(final String message) {
    // Items and total height are reset first, so a repeated parse replaces the list rather than
    // adding to it.
    content = message;
    items.removeAllElements();
    totalHeight = 0;
    TextBlock field = null;
    // service name
    if (!(field = parseField(message, serviceNameLabel)).body.equals("")) {
      items.addElement(field);
      totalHeight += field.height;
    }
    // introduction
    if (!(field = parseField(message, introLabel)).body.equals("")) {
      items.addElement(field);
      totalHeight += field.height;
    }
    // how to listen
    if (!(field = parseField(message, ivrLabel)).body.equals("")) {
      field.note = "\u6211\u8981\u542C";
      items.addElement(field);
      totalHeight += field.height;
    }
    // how to recommend
    if (!(field = parseField(message, ivrLabel)).body.equals("")) {
      field.note = "\u6211\u8981\u63A8\u8350";
      items.addElement(field);
      totalHeight += field.height;
    }
    // hotline number
    if (!(field = parseField(message, hotlineLabel)).body.equals("")) {
      items.addElement(field);
      totalHeight += field.height;
    }
    // Called only after totalHeight holds the sum for every added item.
    updateScrollBar();
  }

  public final void onClose() {
    // Expects selectedIndex to point at an existing item. An item with an empty label is handled
    // by its note, while a non-empty label other than the one onLoaded sets does nothing.
    TextBlock field = (TextBlock) items.elementAt(selectedIndex);
    if (field.label.equals("")) {
      if (null == field.note) {
        return;
      }
    } else if (field.label.equals("\u62E8\u6253\u7535\u8BDD")) {
      AppContext.dialog = new PhoneNumberForm(AppContext.instance,
                                         Strings.dialTitle,
                                         (byte) 32, null, field.body,
                                         3);
      AppContext.instance.navigate(AppContext.FORM);
      return;
    } else {
      return;
    }
    if (field.note.equals("\u6211\u8981\u542C")) {
      AppContext.dialog = new PhoneNumberForm(AppContext.instance,
                                         Strings.dialTitle,
                                         (byte) 32, null, field.body,
                                         3);
      AppContext.instance.navigate(AppContext.FORM);
    } else if (field.note.equals("\u6211\u8981\u63A8\u8350")) {
      AppContext.dialog = new PhoneNumberForm(AppContext.instance,
                                         Strings.recommendTitle,
                                         (byte) 32, toString(), null,
                                         1);
      AppContext.instance.navigate(AppContext.FORM);
    }
  }

  /**
   * Joins the name and body of the first item matching each of four names, in a fixed order, each
   * followed by "; ". Missing items are skipped, and an empty list gives an empty string. Each
   * loop stops at its first match, so at most one item per name is included.
   */
  public final String toString() {
    StringBuffer message = new StringBuffer();
    // service name
    for (int i = 0; i < items.size(); ++i) {
      final TextBlock field = (TextBlock) items.elementAt(i);
      if (field.name.equals(serviceNameLabel[1])) {
        message.append(field.name).append(field.body).append("; ");
        break;
      }
    }
    // service introduction
    for (int i = 0; i < items.size(); ++i) {
      final TextBlock field = (TextBlock) items.elementAt(i);
      if (field.name.equals(introLabel[1])) {
        message.append(field.name).append(field.body).append("; ");
        break;
      }
    }
    // listening method
    for (int i = 0; i < items.size(); ++i) {
      final TextBlock field = (TextBlock) items.elementAt(i);
      if (field.name.equals(ivrLabel[1])) {
        message.append(field.name).append(field.body).append("; ");
        break;
      }
    }
    // hotline number
    for (int i = 0; i < items.size(); ++i) {
      final TextBlock field = (TextBlock) items.elementAt(i);
      if (field.name.equals(hotlineLabel[1])) {
        message.append(field.name).append(field.body).append("; ");
        break;
      }
    }
    return message.toString();
  }
}
