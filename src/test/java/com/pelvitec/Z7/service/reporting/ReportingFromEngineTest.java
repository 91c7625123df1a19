package com.pelvitec.Z7.service.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.analytics.report.record.Record;
import com.pelvitec.constants.FieldIds;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.Z7.service.reporting.helpers.types.ReportType;
import com.pelvitec.Z7.service.reporting.helpers.types.ReportTypeRegistry;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.record.IntPairRecord;
import com.pelvitec.report.protocol.ReportChannel;
import com.pelvitec.report.protocol.ResultListener;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import java.io.OutputStream;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Reporting from the engine's start: an ActiveSync account of the running engine wires its report
 * store, and the email, contact and calendar helpers that its sync code calls collect entries into
 * it; the executor acknowledges what the relay's reporting content accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportingFromEngineTest extends WithEngine {

    @Test
    public void engineAccountCollectsReportEntriesIntoItsStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientContext client = EngineProcess.start(app);

        Z7Account account = client.newAccount(8);
        assertTrue(account instanceof EasAccount);
        account.getConnectionInfo().setEndpoint(new TransportAddress(0, 1, (byte) account.accountId));
        ReportComponents reporter = account.getReporter();
        assertSame("the account keeps its reporter", reporter, account.getReporter());
        reporter.getEmailHelper().reportEmailSent(TransferResult.OK, 1200);
        reporter.getContactHelper().reportRemoteContactSearch(TransferResult.FAIL);
        reporter.getCalendarHelper().reportMeetingResponse(3);

        assertEquals("entries stored for the account", 3,
                new AccountReportHandler(app, account.accountId).size());
    }

    @Test
    public void partialFailureAcknowledgesTheRecordsBeforeTheFailedOne() {
        ReportTypeRegistry.registerAll();
        AccountReportHandler store = new AccountReportHandler(RuntimeEnvironment.getApplication(), 9);
        ReportComponents reporter = new ReportComponents(store);
        reporter.getEmailHelper().reportEmailSent(TransferResult.OK, 10);
        reporter.getEmailHelper().reportEmailSent(TransferResult.OK, 20);
        reporter.getEmailHelper().reportEmailSent(TransferResult.OK, 30);
        reporter.getEmailHelper().reportEmailDelete(TransferResult.OK);
        reporter.getEmailHelper().reportEmailDelete(TransferResult.OK);
        assertEquals(5, store.size());

        SchedulerReportExecutor executor = new SchedulerReportExecutor(null, null);
        executor.source = store;
        executor.sender = new AcceptingChannel();
        new ReportStreamWriter(executor).wrap(null);
        assertEquals("two type batches written", 2, executor.batches.size());

        // The relay failed the second batch (email deletes) after its first record: the sent
        // emails and that first delete are acknowledged and deleted, one delete stays.
        IntPairRecord reply = new IntPairRecord();
        reply.put(FieldIds.CF_FIRST_INT, Integer.valueOf(1));
        reply.put(FieldIds.CF_SECOND_INT, Integer.valueOf(0));
        executor.onFailure(reply);
        assertEquals(1, store.size());
        assertEquals(ReportType.EMAIL_DELETE.getCode(), store.current().getType());
        assertTrue(executor.batches.isEmpty());
    }

    /** Takes every record that the writer hands it. */
    static class AcceptingChannel implements ReportChannel {
        public void reset() {
        }

        public boolean start(OutputStream outputStream) {
            return true;
        }

        public boolean add(Record record) {
            return record != null;
        }

        public boolean finish() {
            return true;
        }

        public boolean execute(Map params) {
            return true;
        }

        public void addListener(ResultListener listener) {
        }
    }
}
