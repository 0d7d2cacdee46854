/*
 * Stand-in for the SMS network: MicroEmulator's Connector opens this class for "sms://"
 * addresses, and its own one does nothing. This one gives text messages and prints each sent
 * message on standard output as "SMS to <address>: <text>".
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name.substring(name.indexOf("://") + 3);
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, "sms://" + address);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        return new SmsTextMessage(address);
    }

    /**
     * Always 1 here, whatever the length; WMA counts the segments the message needs.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("this stand-in only sends");
    }

    public void send(Message message) throws IOException {
        String to = message.getAddress();
        System.out.println("SMS to " + to.substring(to.indexOf("://") + 3) + ": "
                + ((SmsTextMessage) message).getPayloadText());
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
