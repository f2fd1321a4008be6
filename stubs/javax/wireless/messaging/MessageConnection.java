/*
 * Stand-in for the SMS billing service: the part of the JSR-120 Wireless Messaging API
 * (javax.wireless.messaging) that game2.PairTable calls, which MicroEmulator lacks.
 */
package javax.wireless.messaging;

import java.io.IOException;

/** What Connector.open("sms://number") returns. */
public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
