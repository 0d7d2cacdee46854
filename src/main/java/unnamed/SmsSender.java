package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 发送手机短信
 */
public final class SmsSender extends Thread {
    public SmsSender(String text, String address) {
        this.text = text;
        this.address = address;
    }

    /**
     * 发送手机短信
     */
    public final void run() {
        // Runs on its own thread because sending may block. A failure is told to the user.
        MessageConnection messageconnection = null;
        try {
            messageconnection = (MessageConnection) Connector.open("sms://" + address);
            TextMessage textmessage = (TextMessage) messageconnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textmessage.setPayloadText(text);
            messageconnection.send(textmessage);
        } catch (Exception e) {
            e.printStackTrace();
            AppContext.instance.tell(Strings.errorTitle, Strings.sendFailedText, AppContext.instance);
        } finally {
            try {
                messageconnection.close();
            } catch (Exception e) {
            }
        }
    }

    private String text;
    private String address;
}
