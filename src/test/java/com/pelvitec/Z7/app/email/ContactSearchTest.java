package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pelvitec.Z7.provider.AddressBook;
import com.valrevio.Z7.WithEngine;
import com.valrevio.Z7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contact search screen asks the engine's directory search and hears its answer. */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchTest extends WithEngine {

    @Test
    public void searchGoesToTheEngineAndItsAnswerEndsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UiWithEngine.previousRun(app);
        // The phone's address book, empty: the local part of the search finds nobody.
        AddressBook.install();
        UiWithEngine.startProgram();
        ContactSearch search = Robolectric.buildActivity(ContactSearch.class,
                new Intent(Intent.ACTION_PICK).setClass(app, ContactSearch.class)).setup().get();
        EditText input = search.findViewById(R.id.contact_search);
        input.setText("ann");
        search.findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(input.isEnabled());
        assertTrue(UiWithEngine.until(input::isEnabled));
    }
}
