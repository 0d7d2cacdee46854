package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 发送手机短信
 */
public final class SmsSender extends Thread {
    /**
     * The first argument is the message text and the second is the destination address.
     */
    public SmsSender(String s, String s1) {
        text = s;
        address = s1;
    }

    /**
     * 发送手机短信
     */
    public final void run() {
        // Runs on its own thread because sending may block. Failures are only printed, so the
        // caller never learns of them.
        try {
            String s = "sms://" + address;
            MessageConnection messageconnection = (MessageConnection) Connector.open(s);
            TextMessage textmessage = (TextMessage) messageconnection.newMessage("text");
            textmessage.setPayloadText(text);
            messageconnection.send(textmessage);
            // close is skipped when send throws.
            messageconnection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String text;
    private String address;
}
