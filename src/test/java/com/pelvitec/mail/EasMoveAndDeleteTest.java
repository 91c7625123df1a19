package com.pelvitec.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import com.pelvitec.Z7.account2.ConnectionManager;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.common.contract.Search;
import com.pelvitec.Z7.mail.service.EmailDataHolder;
import com.pelvitec.Z7.mail.service.EmailRef;
import com.pelvitec.Z7.mail.service.MailService;
import com.pelvitec.Z7.service.eas.policies.PolicyAdminReceiver;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.activesync.SessionManager;
import com.valrevio.Z7.EngineProcess;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowEnvironment;
import standin.eas.EasStandInServer;

/** Mail moved and deleted on the device: MoveItems and the delete reach the server. */
@RunWith(RobolectricTestRunner.class)
public class EasMoveAndDeleteTest extends EasAccountSetup {
    @Test
    public void movingAndDeletingGoToTheServer() throws Exception {
        addAccount();
        // Deleted on the device once the engine waits in Ping: the server moves it to Deleted Items.
        waitFor(() -> server.getCommands().contains("Ping"));
        message("Report").delete();
        waitFor(() -> "3".equals(serverItem("Report").folderId));
        assertEquals("3", serverItem("Report").folderId);
        // Moved on the device into Projects: the server gets MoveItems and files it there.
        message("Welcome").moveToFolder(folderId("Projects"));
        waitFor(() -> "8".equals(serverItem("Welcome").folderId));
        assertTrue(server.getCommands().contains("MoveItems"));
        assertEquals("8", serverItem("Welcome").folderId);
    }
}
