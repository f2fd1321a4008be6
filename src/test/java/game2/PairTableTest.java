package game2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testutil.Emulator;

/** An SMS send through the platform's messaging connection, which answers unpaid. */
public class PairTableTest {

    /** The key the send sets on its own thread once it has finished. */
    private static String finished(PairTable send) throws InterruptedException {
        for (int i = 0; i < 100 && send.key == null; i++) {
            Thread.sleep(20);
        }
        return send.key;
    }

    @Test
    public void anUnpaidSendFailsAndOnlyAPaidOneDeliversTheContent() throws Exception {
        Emulator.start();
        assertEquals("", finished(new PairTable("10660000", "KT")));
        org.microemu.cldc.sms.Connection.paid = true;
        try {
            assertEquals("KT", finished(new PairTable("10660000", "KT")));
        } finally {
            org.microemu.cldc.sms.Connection.paid = false;
        }
    }
}
