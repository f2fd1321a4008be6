package game2;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * One pending SMS send: content goes to phone on its own thread. key is set once the send has
 * finished: to the content when it went through, to "" when it failed (answered unpaid).
 */
public final class PairTable implements Runnable {
    private String phone;
    private String content;
    volatile String key;
    /** A finished pair is dropped, not handled again. */
    boolean persistent = true;

    public PairTable(String phone, String content) {
        this.phone = phone;
        this.content = content;
        new Thread(this).start();
    }

    public void run() {
        try {
            MessageConnection conn = (MessageConnection) Connector.open("sms://" + phone);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(content);
            conn.send(msg);
            conn.close();
            key = content;
        } catch (Exception e) {
            key = "";
        }
    }
}
