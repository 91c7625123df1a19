package com.pelvitec.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.Z7.app.email.ContactSearch;
import com.valrevio.Z7.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The contact search screen's pick asks the server's directory (Search, GAL) and returns the address. */
@RunWith(RobolectricTestRunner.class)
public class EasDirectorySearchTest extends EasAccountSetup {
    @Test
    public void directoryPickReturnsTheAddressOfTheNameShown() throws Exception {
        // The device's contacts (EasAccountSetup), which the search looks in first, hold none.
        addAccount();
        // As the editor's To field picks a contact.
        ContactSearch search = Robolectric.buildActivity(ContactSearch.class,
                new Intent(Intent.ACTION_PICK).setClass(app, ContactSearch.class)).setup().get();
        ((EditText) search.findViewById(R.id.contact_search)).setText("Bob");
        search.findViewById(R.id.search_button).performClick();
        waitFor(() -> !searchRows().isEmpty());
        assertTrue(server.getCommands().contains("Search"));
        // The row shows the directory's name; picking it returns its address.
        assertEquals(List.of("Bob Brown"), searchRows());
        ListView rows = search.findViewById(android.R.id.list);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        TextView name = rows.getAdapter().getView(0, null, rows).findViewById(R.id.text);
        assertEquals("Bob Brown", name.getText().toString());
        rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(List.of("bob@example.com"), shadowOf(search).getResultIntent().getStringArrayListExtra("emails"));
    }
}
