package com.pelvitec.g.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.activesync.InvalidSyncKeyException;
import com.pelvitec.eas.model.CollectionContext;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.activesync.SyncSession;
import com.pelvitec.activesync.http.HttpClient2;
import com.pelvitec.activesync.logging.Logger2;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.Z7.service.eas.task.GalEntry;
import com.pelvitec.eas.http.ApacheHttpEasConnector;
import com.pelvitec.eas.http.RequestLifecycle;
import com.pelvitec.eas.model.EmailAddress;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.eas.sync.ItemList;
import com.pelvitec.net.ping.PingResult;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.eas.request.AbstractEasRequest;
import com.pelvitec.net.ping.PingControl;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.eas.EasStandInServer;

/**
 * The ActiveSync jobs of the g task layer (OPTIONS, Provision with its policy, attachment fetch,
 * GAL search, Ping, SendMail and SmartForward), through the Apache HTTP connector and the WBXML codec, against the loopback
 * stand-in.
 */
public class EasStandInTest {
    private EasStandInServer server;
    private AbstractEasRequest deviceInfo;
    private SyncSession session;

    @Before
    public void setUp() throws Exception {
        server = new EasStandInServer(new FileInputStream("stubs/standin/eas/mailbox.txt"));
        int port = server.start(0);
        final Logger2 log = new Logger2() {
            public void verbose(String t, String m) { }
            public boolean isLoggable(com.pelvitec.activesync.logging.LogLevel l) { return false; }
            public void debug(String t, String m) { }
            public void info(String t, String m) { }
            public void warn(String t, String m) { }
            public void error(String t, String m) { }
            public void warn(String t, String m, Throwable e) { }
            public void error(String t, String m, Throwable e) { }
        };
        LoggerRegistry.setDefaultLogger(log);
        deviceInfo = new AbstractEasRequest() {
            public String buildUrl() { return "TestDevice"; }
            public String getUserAgent() { return "EasStandInTest"; }
        };
        deviceInfo.setHost("http://127.0.0.1:" + port);
        deviceInfo.setUser("test@example.com");
        deviceInfo.setPassword("secret");
        deviceInfo.setDeviceId("device01");
        final HttpClient2 http = new ApacheHttpEasConnector(log, null);
        // The host (the account's session) hands the tasks its HTTP client and device info.
        session = new SyncSession() {
            public void submit(EasTask task) { }
            public void submitDelayed(EasTask task, long delay) { }
            public HttpClient2 getHttpClient() { return http; }
            public AbstractEasRequest getDeviceInfo() { return deviceInfo; }
            public PingControl getState() { return null; }
            public void setState(PingControl state) { }
            public void reset() { }
            public Logger2 getLogger() { return log; }
            public void sync() { }
            public long getTimestamp() { return 0; }
            public com.pelvitec.calendar.sync.SyncSettings getSettings() { return new com.pelvitec.calendar.sync.SyncSettings(deviceInfo); }
        };
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object run(EasTask task) throws ActiveSyncException {
        task.setService(session);
        return task.execute();
    }

    @Test
    public void setupValidatesProvisionsAndFetchesAttachment() throws Exception {
        run(new ValidateAccountTask());
        assertEquals("12.0", deviceInfo.getProtocolVersion());
        assertTrue(deviceInfo.isProvisionSupported());

        // Before provisioning the server refuses commands with 449.
        try {
            run(new DownloadAttachmentTask("report.txt", 0, File.createTempFile("att", ".bin"), null));
            fail("expected provisioning to be required");
        } catch (ActiveSyncException e) {
            assertEquals(37, e.getCode()); // HTTP 449: the connector reports the account blocked until provisioned
        }

        ProvisionData policy = (ProvisionData) run(new CanProvisionTask());
        assertNotNull(policy.getPolicyKey());
        assertEquals(4, policy.getPolicySet().getMinPasswordLength());
        assertEquals(1, policy.getPolicySet().getPasswordMode());
        assertEquals(8, policy.getPolicySet().getMaxPasswordFails());

        deviceInfo.setPolicyKey(policy.getPolicyKey());
        ProvisionData acked = (ProvisionData) run(new AcknowledgeProvisionTask(policy));
        assertNotSame(policy.getPolicyKey(), acked.getPolicyKey());
        deviceInfo.setPolicyKey(acked.getPolicyKey());

        File file = File.createTempFile("att", ".bin");
        final int[] progress = {-1};
        run(new DownloadAttachmentTask("report.txt", 0, file, new ProgressListener() {
            public void onProgress(int percent, int total) { progress[0] = percent; }
        }));
        assertEquals("Quarterly numbers: 1, 2, 3.", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(100, progress[0]);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        deviceInfo.setPassword("wrong");
        try {
            run(new CanProvisionTask());
            fail("expected authentication failure");
        } catch (ActiveSyncException e) {
            assertEquals(401, e.getCode());
        }
    }

    private void provision() throws Exception {
        run(new ValidateAccountTask());
        ProvisionData policy = (ProvisionData) run(new CanProvisionTask());
        deviceInfo.setPolicyKey(policy.getPolicyKey());
        deviceInfo.setPolicyKey(((ProvisionData) run(new AcknowledgeProvisionTask(policy))).getPolicyKey());
    }

    @Test
    public void directorySearchReturnsEveryMatch() throws Exception {
        provision();
        ItemList result = (ItemList) run(new GalSearchTask("+1555"));
        assertEquals(3, result.items.size());
        assertEquals(3, result.changeCount);
        GalEntry bob = (GalEntry) result.items.get(1);
        assertEquals("Bob Brown", bob.displayName);
        assertEquals("bob@example.com", bob.email);
        assertEquals("+15550101", bob.workPhone);
    }

    @Test
    public void pingReportsTheFolderThatChanged() throws Exception {
        provision();
        Folder inbox = new Folder();
        inbox.setServerId("1");
        inbox.setType(2);
        RequestLifecycle lifecycle = new RequestLifecycle() {
            public void beforeRequest() { }
            public void afterRequest() { }
        };
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                server.deliver("1", "dave@example.com", "New mail", "Hello");
            }
        }.start();
        PingResult result = (PingResult) run(new PingTask(new Folder[] {inbox}, 60, true, lifecycle));
        assertEquals(2, result.getStatus());
        assertEquals("1", result.getFolders().get(0));
    }

    @Test
    public void sendsNewMailAndForwardsWithTheOriginal() throws Exception {
        provision();
        EmailMessage mail = new EmailMessage();
        mail.setFrom(new EmailAddress("test@example.com", "Test"));
        mail.setTo(new EmailAddress[] {new EmailAddress("bob@example.com", "Bob Brown")});
        mail.setSubject("Lunch");
        mail.setBody("See you at noon.");
        run(new SendEmailTask(mail));

        SyncItem report = new SyncItem("1:101");
        report.setParentId("1");
        EmailMessage forward = new EmailMessage();
        forward.setFrom(new EmailAddress("test@example.com", "Test"));
        forward.setTo(new EmailAddress[] {new EmailAddress("carol@example.com", null)});
        forward.setSubject("Fwd: Report");
        forward.setBody("FYI");
        forward.setOriginalMessage(report);
        forward.setActionType(3);
        run(new SendEmailTask(forward));

        assertEquals(2, server.getSent().size());
        assertTrue(server.getSent().get(0).startsWith("SendMail:"));
        assertTrue(server.getSent().get(0).endsWith(":Lunch"));
        assertTrue(server.getSent().get(1).startsWith("SmartForward:"));
        int forwardedWithAttachment = 0;
        for (EasStandInServer.Item it : server.getItems().values()) {
            if ("4".equals(it.folderId) && "report.txt".equals(it.get("attachment"))) {
                forwardedWithAttachment++;
            }
        }
        assertEquals(1, forwardedWithAttachment);
    }

    @Test
    public void folderHierarchySyncsFromKeyZeroAndRefusesAnUnknownKey() throws Exception {
        provision();
        CollectionContext hierarchy = new CollectionContext();
        hierarchy.setSyncKey("0");
        SyncResponse response = (SyncResponse) run(new SyncTask(hierarchy));
        assertEquals("1", response.getSyncKey());
        assertEquals(8, response.getCollection().getNewItems().size());
        Folder inbox = (Folder) response.getCollection().getNewItems().get(0);
        assertEquals("Inbox", inbox.getName());
        assertEquals(2, inbox.getType());

        // A key the server does not know: FolderSyncTask starts over from key 0 on this exception.
        hierarchy.setSyncKey("99");
        try {
            run(new SyncTask(hierarchy));
            fail("expected an invalid sync key");
        } catch (InvalidSyncKeyException e) {
            assertEquals(9, e.getCode());
        }
    }
}
