package game2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testutil.Emulator;

/** An SMS send through the platform's messaging connection, which answers unpaid. */
public class PairTableTest {

    @Test
    public void anUnpaidSendFailsAndOnlyAPaidOneDeliversTheContent() throws Exception {
        Emulator.start();
        PairTable send = new PairTable("10660000", "KT");
        send.run();
        assertEquals("", send.key);
        org.microemu.cldc.sms.Connection.paid = true;
        try {
            send.run();
        } finally {
            org.microemu.cldc.sms.Connection.paid = false;
        }
        assertEquals("KT", send.key);
    }
}
