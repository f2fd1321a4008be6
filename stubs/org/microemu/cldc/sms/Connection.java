/*
 * Stand-in for the SMS billing service. MicroEmulator's Connector.open looks up
 * org.microemu.cldc.<protocol>.Connection, so this class answers "sms://" connections.
 * It answers every send unpaid (the send fails with an IOException); only a test's own
 * assignment of paid = true lets a send go through.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection, TextMessage {
    /** false: every send is answered unpaid. Nothing in the game sets it. */
    public static boolean paid;

    public javax.microedition.io.Connection open(String name) throws IOException {
        return this;
    }

    public Message newMessage(String type) {
        return this;
    }

    public void setPayloadText(String data) {
    }

    public void send(Message msg) throws IOException {
        if (!paid) {
            throw new IOException("unpaid");
        }
    }

    public void close() throws IOException {
    }
}
