package com.pelvitec.Z7.service.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.service.reporting.entries.SizedReportEntry;
import com.pelvitec.Z7.service.reporting.helpers.types.ReportType;
import com.pelvitec.Z7.service.reporting.helpers.types.ReportTypeRegistry;
import com.pelvitec.analytics.report.record.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Reporting as an account wires it: the helpers write entries into the account's SQLite store,
 * the reader hands them back, and the acknowledgement deletes what was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountReportHandlerTest {

    @Test
    public void helperEntriesAreStoredReadAndDeletedPerAccount() {
        ReportTypeRegistry.registerAll();
        AccountReportHandler store = new AccountReportHandler(RuntimeEnvironment.getApplication(), 3);
        AccountReportHandler other = new AccountReportHandler(RuntimeEnvironment.getApplication(), 4);

        new ReportComponents(store).getEmailHelper().reportEmailSent(TransferResult.OK, 1200);
        new ReportComponents(other).getEmailHelper().reportEmailDelete(TransferResult.FAIL);
        assertEquals(1, store.size());
        assertEquals(1, other.size());
        assertEquals("a reopened store counts its account's rows", 1,
                new AccountReportHandler(RuntimeEnvironment.getApplication(), 3).size());

        Record read = store.current();
        assertTrue(read instanceof SizedReportEntry);
        assertEquals(ReportType.EMAIL_SENT.getCode(), read.getType());
        assertNull("only this account's rows are read", store.current());

        Map<Byte, Long> sent = new HashMap<>();
        sent.put(read.getType(), read.getStartNanos());
        assertEquals(1, store.indexOf(sent));
        assertEquals(0, store.size());
        assertEquals(1, other.size());
    }
}
