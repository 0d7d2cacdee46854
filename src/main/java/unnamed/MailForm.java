/*
 * Mail editing screen: calls the Message constructor with 3 and then onOpen, which fills tagTable
 * with the recipient, subject and body rows in that order.
 */
package unnamed;

/**
 * 发送邮件编辑窗口
 */
public final class MailForm extends Message {
    public MailForm() {
        super(3);
        onOpen();
    }

    public final void onOpen() {
        tagTable = new String[3][2];
        tagTable[0] = toRow;
        tagTable[1] = subjectRow;
        tagTable[2] = bodyRow;
    }

    // 收件人
    private final static String[] toRow = {"TO", "邮件收件人:", ""};

    // 主题
    private final static String[] subjectRow = {"SUB", "标题:", ""};

    // 正文
    private final static String[] bodyRow = {"TXT", "正文:", ""};
}
