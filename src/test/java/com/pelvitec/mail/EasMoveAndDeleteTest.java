package com.pelvitec.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.service.reporting.AccountReportHandler;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.helpers.types.ReportType;
import com.pelvitec.analytics.report.record.Record;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.eas.EasStandInServer;

/** Mail moved and deleted on the device: MoveItems and the delete reach the server. */
@RunWith(RobolectricTestRunner.class)
public class EasMoveAndDeleteTest extends EasAccountSetup {
    @Test
    public void movingAndDeletingGoToTheServer() throws Exception {
        addAccount();
        // Deleted on the device while the first Syncs may still run: the server moves it to
        // Deleted Items.
        message("Report").delete();
        waitFor(() -> "3".equals(serverItem("Report").folderId));
        assertEquals("3", serverItem("Report").folderId);
        // Moved on the device into Projects: the server gets MoveItems and files it there.
        message("Welcome").moveToFolder(folderId("Projects"));
        waitFor(() -> "8".equals(serverItem("Welcome").folderId));
        assertTrue(server.getCommands().contains("MoveItems"));
        assertEquals("8", serverItem("Welcome").folderId);
    }

    /**
     * A move answered by a network's sign-in page (HTTP 200 with HTML, not a MoveItems document)
     * has not happened on the server: the account records the move as failed, not as done.
     */
    @Test
    public void moveAnsweredByASignInPageIsRecordedAsFailed() throws Exception {
        addAccount();
        Field field = EasStandInServer.class.getDeclaredField("http");
        field.setAccessible(true);
        HttpServer http = (HttpServer) field.get(server);
        Method handle = EasStandInServer.class.getDeclaredMethod("handle", HttpExchange.class);
        handle.setAccessible(true);
        // The network answers MoveItems with its sign-in page; everything else reaches the server.
        http.removeContext("/Microsoft-Server-ActiveSync");
        http.createContext("/Microsoft-Server-ActiveSync", ex -> {
            if (String.valueOf(ex.getRequestURI().getRawQuery()).contains("Cmd=MoveItems")) {
                ex.getRequestBody().readAllBytes();
                byte[] page = "<html><body>Sign in to the network</body></html>".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "text/html");
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
                ex.close();
                return;
            }
            try {
                handle.invoke(server, ex);
            } catch (ReflectiveOperationException e) {
                throw new java.io.IOException(e);
            }
        });
        message("Welcome").moveToFolder(folderId("Projects"));
        waitFor(() -> moveReport() != null);
        assertEquals("1", serverItem("Welcome").folderId);
        assertEquals(TransferResult.FAIL, moveReport());
    }

    /** The status of the account's recorded move, or null while none is recorded. */
    private Object moveReport() {
        AccountReportHandler store = new AccountReportHandler(app, 1);
        try {
            for (Record r = store.current(); r != null; r = store.current()) {
                if (r.getType() == ReportType.EMAIL_MOVE.getCode()) {
                    return r.getObject(0);
                }
            }
            return null;
        } finally {
            store.reset();
        }
    }
}
