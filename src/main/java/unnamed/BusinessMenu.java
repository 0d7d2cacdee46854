/*
 * Turns a tagged text message into up to five labelled text blocks and maps a selection on them to
 * a phone form. parse extracts each field through the tag rows, keeps the non-empty ones in a
 * fixed order and marks the order and SMS blocks with notes. onLoaded relabels the hotline block.
 * onClose then reads the selected block's label and note to choose which PhoneNumberForm to build,
 * stores it in AppContext.dialog and navigates to the form screen.
 */
package unnamed;

public final class BusinessMenu extends Message {

    // Each row: tag, display label, terminator.
    private static final String[] businessNameRow;
    private static final String[] introRow;
    private static final String[] orderRow;
    private static final String[] smsIdRow;
    private static final String[] hotlineRow;

    static {
        businessNameRow = new String[]{"BN", "业务名称:", ""};
        introRow = new String[]{"INTR", "业务介绍:", ""};
        orderRow = new String[]{"DG", "定购指令:", ""};
        smsIdRow = new String[]{"SID", "SP短信代码:", ""};
        hotlineRow = new String[]{"ST", "客服电话:", "\n"};
    }

    public BusinessMenu() {
        super(5);
        // onOpen runs here so tagTable holds the five rows from construction on.
        onOpen();
    }

    public final void onOpen() {
        // Rows are stored in the same order parse reads them, and each slot refers to the shared
        // static row array.
        tagTable = new String[5][2];
        tagTable[0] = businessNameRow;
        tagTable[1] = introRow;
        tagTable[2] = orderRow;
        tagTable[3] = smsIdRow;
        tagTable[4] = hotlineRow;
    }

    public final void onLoaded() {
        for (int i = 0; i < items.size(); i++) {
            TextBlock block;
            // Blocks are matched by name against the hotline row's label; the new label is what
            // onClose checks to open the call form.
            if ((block = (TextBlock) items.elementAt(i)).name.equals(hotlineRow[1])) {
                block.label = "拨打电话";
            }
        }
    }

    /**
     * Returns {SMS code body, order command body} from the current items, or null unless both
     * blocks are present; index 0 holds the SMS code and index 1 the order command, and onClose
     * passes them in the opposite order.
     */
    private String[] collectOrderAndSms() {
        String[] ss = new String[2];
        for (int i = 0; i < items.size(); i++) {
            TextBlock block;
            if ((block = (TextBlock) items.elementAt(i)).name.equals(orderRow[1])) {
                ss[1] = block.body;
            } else if (block.name.equals(smsIdRow[1])) {
                ss[0] = block.body;
            }
        }
        if (ss[0] != null && ss[1] != null) {
            return ss;
        }
        return null;
    }

    public final void onClose() {
        TextBlock block;
        // Only the selected block is examined: a block with an empty label is dispatched by the
        // note parse attached to it, while the hotline block is recognised by the label onLoaded
        // gave it.
        if ((block = (TextBlock) items.elementAt(selectedIndex)).label.equals("")) {
            if (block.note != null) {
                if (block.note.equals("我要定购")) {
                    String[] ss;
                    // If the order or SMS block is missing, no form opens and the method just
                    // ends.
                    if ((ss = collectOrderAndSms()) != null) {
                        AppContext.dialog = new PhoneNumberForm(
                                AppContext.instance, Strings.sendFormTitle, (byte) 34, ss[1], ss[0], 4
                        );
                        AppContext.instance.navigate(AppContext.FORM);
                        // After navigating, the new form's contents are cleared and replaced with
                        // the order prompt.
                        AppContext.dialog.form.deleteAll();
                        AppContext.dialog.form.append(Strings.orderPrompt);
                        return;
                    }
                } else if (block.note.equals("我要推荐")) {
                    // The whole message text from toString() is passed as the body.
                    AppContext.dialog = new PhoneNumberForm(
                            AppContext.instance, Strings.sendFormTitle, (byte) 34, toString(), null, 1
                    );
                    AppContext.instance.navigate(AppContext.FORM);
                    return;
                }
            }
        } else if (block.label.equals("拨打电话")) {
            // The hotline block's body is handed to the call form.
            AppContext.dialog = new PhoneNumberForm(
                    AppContext.instance, Strings.callFormTitle, (byte) 34, null, block.body, 3
            );
            AppContext.instance.navigate(AppContext.FORM);
        }
    }

    public final void parse(String content) {
        this.content = content;
        // Previous blocks and height are discarded so repeated parses don't accumulate.
        items.removeAllElements();
        totalHeight = 0;

        TextBlock businessName;
        // Fields with an empty body are skipped, so items holds zero to five blocks and
        // totalHeight sums only those kept.
        if (!(businessName = Message.parseField(content, businessNameRow)).body.equals("")) {
            items.addElement(businessName);
            totalHeight += businessName.height;
        }

        TextBlock intro;
        if (!(intro = Message.parseField(content, introRow)).body.equals("")) {
            items.addElement(intro);
            totalHeight += intro.height;
        }

        TextBlock order;
        if (!(order = Message.parseField(content, orderRow)).body.equals("")) {
            // This note is what onClose matches to start an order; the SMS block below gets the
            // note that starts the send form.
            order.note = "我要定购";
            items.addElement(order);
            totalHeight += order.height;
        }

        TextBlock smsId;
        if (!(smsId = Message.parseField(content, smsIdRow)).body.equals("")) {
            smsId.note = "我要推荐";
            items.addElement(smsId);
            totalHeight += smsId.height;
        }

        TextBlock hotline;
        if (!(hotline = Message.parseField(content, hotlineRow)).body.equals("")) {
            items.addElement(hotline);
            totalHeight += hotline.height;
        }

        // Called once totalHeight is final so the scroll bar reflects every added block.
        updateScrollBar();
    }
}
