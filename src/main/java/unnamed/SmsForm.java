/*
 * SMS editing screen. tagTable holds the recipient and content rows. sendSms uses item 0's body as
 * the number and item 1's body as the text, opens a PhoneNumberForm and navigates to the form
 * view.
 */
package unnamed;

/**
 * 短信编辑窗口
 */
public final class SmsForm extends Message {
    public SmsForm() {
        super(4);
        onOpen();
    }

    public final void onOpen() {
        tagTable = new String[2][2];
        tagTable[0] = recipientRow;
        tagTable[1] = contentRow;
    }

    /**
     * 发送短信。
     * 打开号码输入窗口，带上短信内容和收件人
     */
    public final void sendSms() {
        String s = "";
        // The text stays empty when there is no second item, but item 0 must exist or elementAt
        // throws.
        if (items.size() >= 2) {
            s = ((TextBlock) items.elementAt(1)).body;
        }
        AppContext.dialog =
                new PhoneNumberForm(AppContext.instance, Strings.smsTitle, (byte) 36, s,
                        ((TextBlock) items.elementAt(0)).body, 1);
        AppContext.instance.navigate(AppContext.FORM);
    }

    /**
     * 收件人电话号码
     */
    private final static String[] recipientRow = {"SM", "收件人:", "\n"};

    /**
     * 短信内容
     */
    private final static String[] contentRow = {"TXT", "短信内容:", ""};
}
