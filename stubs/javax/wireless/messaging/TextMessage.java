/*
 * Stand-in for the SMS billing service: the part of the JSR-120 Wireless Messaging API
 * (javax.wireless.messaging) that game2.PairTable calls, which MicroEmulator lacks.
 */
package javax.wireless.messaging;

/** A message with a text payload. */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
