package com.pelvitec.report.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.service.reporting.AccountReportHandler;
import com.pelvitec.Z7.service.reporting.ReportComponents;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.helpers.types.ReportTypeRegistry;
import com.pelvitec.provisioning.ActivityTransport;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reporting content (289) as an account's reporter hands records on: entries that the email
 * helpers put in the account's report store are read back in order and encoded, one block with
 * its own headers per record type, into the packet that goes to the relay.
 */
@RunWith(RobolectricTestRunner.class)
public class TpReportProtocolTest {

    @Test
    public void storedEntriesAreEncodedOneBlockPerType() throws Exception {
        ReportTypeRegistry.registerAll();
        AccountReportHandler store = new AccountReportHandler(RuntimeEnvironment.getApplication(), 3);
        ReportComponents reporter = new ReportComponents(store);
        reporter.getEmailHelper().reportEmailSent(TransferResult.OK, 1200);
        reporter.getEmailHelper().reportEmailSent(TransferResult.OK, 800);
        reporter.getEmailHelper().reportEmailDelete(TransferResult.OK);

        // As EasAccount builds it on the relay connection, and as the report writer drives it.
        TpReportProtocol protocol = new TpReportProtocol(new ActivityTransport(null, null, null), 15, (byte) 3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(protocol.start(out));
        int added = 0;
        while (protocol.add(store.current())) {
            added++;
        }
        assertTrue(protocol.finish());
        store.reset();

        assertEquals(3, added);
        String packet = new String(out.toByteArray(), "ISO-8859-1");
        int sent = packet.indexOf("email_sent");
        int deleted = packet.indexOf("email_delete");
        assertTrue(packet, sent > 0 && deleted > sent);
        assertEquals("one header per block", sent, packet.lastIndexOf("email_sent"));
        // A stream that is finished can't take records until it is started again.
        assertFalse(protocol.add(store.current()));
    }
}
