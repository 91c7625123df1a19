package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvitec.Z7.provider.AddressBook;
import com.pelvitec.Z7.service.EngineBridge;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.contact.ClientContext;
import com.valrevio.Z7.WithEngine;
import com.valrevio.Z7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The contact search screen asks the engine's directory search and hears its answer; a directory
 * that needs the password again opens the password screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchTest extends WithEngine {

    @Test
    public void searchGoesToTheEngineAndItsAnswerEndsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UiWithEngine.previousRun(app);
        // The phone's address book, empty: the local part of the search finds nobody.
        AddressBook.install();
        ClientContext client = UiWithEngine.startProgram();
        ContactSearch search = Robolectric.buildActivity(ContactSearch.class,
                new Intent(Intent.ACTION_PICK).setClass(app, ContactSearch.class)).setup().get();
        EditText input = search.findViewById(R.id.contact_search);
        input.setText("ann");
        search.findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(input.isEnabled());
        assertTrue(UiWithEngine.until(input::isEnabled));

        // the account's directory asks for its password again (as ContactSearchManager tells the
        // UI): the search opens the password screen, whose next signs the account in again
        EngineBridge engine = client.getClientHost().getServiceRegistry();
        engine.sendBundle(engine.buildBundle(CallbackType.Z7_CALLBACK_RELOGIN_REQUIRED_CONTACT_SEARCH.getValue(), 5), 1);
        assertTrue(UiWithEngine.until(() -> shadowOf(search).peekNextStartedActivity() != null));
        Intent relogin = shadowOf(search).getNextStartedActivity();
        assertEquals(ContactSearchReloginActivity.class.getName(), relogin.getComponent().getClassName());
        ContactSearchReloginActivity password = Robolectric.buildActivity(ContactSearchReloginActivity.class, relogin)
                .setup().get();
        assertEquals("test@example.com", ((TextView) password.findViewById(R.id.user_name)).getText().toString());
        assertTrue(((TextView) password.findViewById(R.id.desc)).getText().toString().contains("Work"));
        ((EditText) password.findViewById(R.id.password)).setText("secret");
        password.findViewById(R.id.next_button).performClick();
        assertTrue(password.isFinishing());
    }
}
