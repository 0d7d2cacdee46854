package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 发送彩信
 */
public final class MmsSender extends Thread {
    public MmsSender(String message, String address) {
        this.message = message;
        this.address = address;
    }

    /**
     * Any exception from opening, building or sending is printed and shown to the user as the
     * send-failed alert; nothing is thrown to the caller.
     */
    public final void run() {
        try {
            MessageConnection connection = (MessageConnection) Connector.open("mms://" + address);
            TextMessage mms = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            mms.setPayloadText(message);
            connection.send(mms);
            connection.close();
        } catch (Exception e) {
            e.printStackTrace();
            AppContext.instance.tell(Strings.errorTitle, Strings.sendFailedText, AppContext.instance);
        }
    }

    private String message;
    private String address;
}
