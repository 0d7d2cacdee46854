/*
 * Business details screen. parse pulls the name, introduction, code and phone fields out of raw
 * content with Message.parseField. It keeps only the non-empty ones as TextBlock items, sums their
 * heights and refreshes the scroll bar. onLoaded then labels the phone item for dialing. onClose
 * acts on the selected item: a code item either runs a search or opens a recommendation SMS built
 * by toString, and the phone item opens a call form.
 */
package unnamed;

/**
 * 商家信息窗口
 */
public final class BusinessForm extends Message {
    public BusinessForm() {
        super(7);
        onOpen();
    }

    public final void onOpen() {
        // tagTable holds the four row descriptors in display order; each row is a tag, a display
        // name and a trailing string.
        tagTable = new String[4][2];
        tagTable[0] = nameRow;
        tagTable[1] = introRow;
        tagTable[2] = codeRow;
        tagTable[3] = phoneRow;
    }

    /**
     * 将客服电话一项的提示设为“拨打电话”
     */
    public final void onLoaded() {
        for (int i = 0; i < items.size(); i++) {
            TextBlock t = (TextBlock) items.elementAt(i);
            // Items are matched by display name, so the phone item is found wherever it sits in
            // the list.
            if (t.name.equals(phoneRow[1])) t.label = "拨打电话";
        }
    }

    /**
     * 把原始内容中的信息解析出来，保存到界面文本域
     *
     * @param s 原始内容
     */
    public final void parse(String s) {
        content = s;
        items.removeAllElements();
        // Items and height are cleared so that repeated parse calls do not pile up entries.
        totalHeight = 0;
        TextBlock t = null;

        t = Message.parseField(content, nameRow);
        if (!t.body.equals("")) {
            items.addElement(t);
            totalHeight += t.height;
        }

        t = Message.parseField(content, introRow);
        if (!t.body.equals("")) {
            items.addElement(t);
            totalHeight += t.height;
        }

        t = Message.parseField(content, codeRow);
        if (!t.body.equals("")) {
            t.note = "我要访问";
            items.addElement(t);
            totalHeight += t.height;
        }

        // The code field is parsed a second time to make a second item with the same body; the
        // note, not the name, tells the visit entry from the recommend entry in onClose.
        t = Message.parseField(content, codeRow);
        if (!t.body.equals("")) {
            t.note = "我要推荐";
            items.addElement(t);
            totalHeight += t.height;
        }

        t = Message.parseField(content, phoneRow);
        if (!t.body.equals("")) {
            items.addElement(t);
            totalHeight += t.height;
        }

        updateScrollBar();
    }

    /**
     * 根据当前选中项执行访问、推荐或拨打电话
     */
    public final void onClose() {
        // selectedIndex must point at an existing item, because elementAt throws on an empty list.
        // Items with an empty label are dispatched by their note.
        TextBlock t = (TextBlock) items.elementAt(selectedIndex);
        // 提示信息为空
        if (t.label.equals("")) {
            if (t.note != null) {
                if (t.note.equals("我要访问")) {
                    try {
                        // Search failures are swallowed and the screen stays as it is.
                        AppContext.instance.fetcher.search(t.body, 1);
                    } catch (Exception ex) {
                    }
                } else if (t.note.equals("我要推荐")) {
                    // The SMS body is this form's toString summary, and no recipient is preset.
                    AppContext.dialog = new PhoneNumberForm(AppContext.instance,
                            Strings.smsTitle, (byte) 38, toString(), null, 1);
                    AppContext.instance.navigate(AppContext.FORM);
                }
            }
        }
        // 提示信息非空
        else if (t.label.equals("拨打电话")) {
            // The phone item's body is passed as the number to call.
            AppContext.dialog = new PhoneNumberForm(AppContext.instance,
                    Strings.callTitle, (byte) 38, null, t.body, 3);
            AppContext.instance.navigate(AppContext.FORM);
        }
    }

    /**
     * 组织要作为推荐内容的信息
     */
    public final String toString() {
        // For each row in order, appends the first item whose name matches, as name + body + "; ".
        // For example, with the intro and phone absent the result is "业务名称:X; 代码:C; ". Only the
        // first of the two code items is used.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            TextBlock tb = (TextBlock) items.elementAt(i);
            if (tb.name.equals(BusinessForm.nameRow[1])) {
                sb.append(tb.name);
                sb.append(tb.body);
                sb.append("; ");
                break;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            TextBlock tb = (TextBlock) items.elementAt(i);
            if (tb.name.equals(BusinessForm.introRow[1])) {
                sb.append(tb.name);
                sb.append(tb.body);
                sb.append("; ");
                break;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            TextBlock tb = (TextBlock) items.elementAt(i);
            if (tb.name.equals(BusinessForm.codeRow[1])) {
                sb.append(tb.name);
                sb.append(tb.body);
                sb.append("; ");
                break;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            TextBlock tb = (TextBlock) items.elementAt(i);
            if (tb.name.equals(BusinessForm.phoneRow[1])) {
                sb.append(tb.name);
                sb.append(tb.body);
                sb.append("; ");
                break;
            }
        }
        return sb.toString();
    }

    // 商家名称
    private static final String[] nameRow = {"BN", "业务名称:", ""};

    // 商家业务简要介绍
    private static final String[] introRow = {"INTR", "业务介绍:", ""};

    // 商品代码
    private static final String[] codeRow = {"COD", "代码:", ""};

    // 联系电话
    private static final String[] phoneRow = {"ST", "客服电话:", "\n"};
}
