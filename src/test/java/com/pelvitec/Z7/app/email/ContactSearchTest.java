package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contact search screen asks the engine's directory search and hears its answer. */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchTest {

    @BeforeClass
    public static void bindDeclaredServices() {
        EngineProcess.bindDeclaredServices();
    }

    @AfterClass
    public static void plainBinds() {
        EngineProcess.plainBinds();
    }

    @Before
    public void newProcess() throws Exception {
        UiWithEngine.newProcess();
    }

    /** The phone's address book, empty: the local part of the search finds nobody. */
    public static class NoContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(projection == null ? new String[] { "_id" } : projection);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void searchGoesToTheEngineAndItsAnswerEndsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UiWithEngine.previousRun(app);
        Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
        UiWithEngine.startProgram();
        ContactSearch search = Robolectric.buildActivity(ContactSearch.class,
                new Intent(Intent.ACTION_PICK).setClass(app, ContactSearch.class)).setup().get();
        EditText input = search.findViewById(R.id.contact_search);
        input.setText("ann");
        search.findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(input.isEnabled());
        for (int i = 0; i < 50 && !input.isEnabled(); i++) {
            UiWithEngine.idle(100);
        }
        assertTrue(input.isEnabled());
    }
}
