/*
 * Serves settings of content type 258 from stored preferences through SynchronizedConfiguration,
 * and overrides getValue for two properties. Property 10 returns a one-item list holding
 * "sync_categories". Property 3 returns a ContactFieldSet that populateSchema builds anew on each
 * call, so no two callers get the same instance. Every other key goes to the base lookup.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.config.PreferenceEntry;
import com.pelvitec.Z7.common.config.SynchronizedConfiguration;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.contact2.ContactFieldSet;
import com.pelvitec.contact2.ContactRecord;
import com.pelvitec.contact2.TagList;
import com.pelvitec.setting.Setting;
import com.pelvitec.setting.SettingValue;

import java.util.ArrayList;
import java.util.List;

public class ContactSettings extends SynchronizedConfiguration {
	// entries without a preference key are answered with fixed values in getValue
	private static final PreferenceEntry[] settings = {
		PreferenceEntry.create("contact_hold_server_updates", (short) 258, 0, 4),
		PreferenceEntry.create(null, (short) 258, 0, 3),
		PreferenceEntry.create("contact_synchronize_dist_lists", (short) 258, 0, 2),
		PreferenceEntry.create("contact_truncation_limit", (short) 258, 0, 1),
		PreferenceEntry.create(null, (short) 258, 0, 10),
	};

	public ContactSettings(Z7Preferences preferences) {
		super(preferences, settings, 258);
	}

	// builds the contact field schema returned for the field set setting
	private static void populateSchema(ContactFieldSet set)
	{
		// Each field is added in a fixed order with an id, a template value, a number and a tag
		// list; every entry with -1 carries TagList("ANY"), and every entry with 1 carries an
		// empty TagList. Ids 7 and 6 are each added twice, so the set holds repeated ids.
		set.addField(0, "", 1, new TagList());
		set.addField(1, ContactFieldSet.newFiveFieldEntry("", "", "", "", ""), 1, new TagList());
		set.addField(4, "", -1, new TagList("ANY"));
		set.addField(21, "", 1, new TagList());
		set.addField(8, ContactFieldSet.newSevenFieldEntry("", "", "", "", "", "", ""), -1, new TagList("ANY"));
		set.addField(5, "", -1, new TagList("ANY"));
		set.addField(7, ContactFieldSet.newTwoFieldEntry(null, ""), 1, new TagList());
		set.addField(6, "", 1, new TagList());
		set.addField(22, "", -1, new TagList("ANY"));
		set.addField(13, "", 1, new TagList());
		set.addField(14, null, 1, new TagList());
		set.addField(15, null, 1, new TagList());
		set.addField(9, "", -1, new TagList("ANY"));
		set.addField(3, "", 1, new TagList());
		set.addField(7, ContactFieldSet.newTwoFieldEntry("", ""), 1, new TagList());
		set.addField(6, "", 1, new TagList());
		set.addField(12, new ArrayList<String>(), 1, new TagList());
		// Field 10's template is a named entry with its own field 4 preset to an empty string,
		// while field 20 uses a plain named entry.
		ContactRecord base = ContactFieldSet.newNamedEntry("");
        base.setField(4, (Object) "");
		set.addField(10, base, 1, new TagList());
		set.addField(20, ContactFieldSet.newNamedEntry(""), 1, new TagList());
	}

	@Override
	public SettingValue getValue(Setting key, short defaultFlag)
	{
		SettingValue result;
		if(key.getContentType() == 258 && key.getProperty() == 10)
		{
			final List<String> values = new ArrayList<String>();
			values.add("sync_categories");
			result = new SettingValue((short) 258, 0, 10, values, defaultFlag);
		}
		else if(key.getContentType() == 258 && key.getProperty() == 3)
		{
			ContactFieldSet fields = new ContactFieldSet();
			populateSchema(fields);
			// The 0x41 bits are cleared from the caller's flag, e.g. 0x43 becomes 0x02, so the
			// schema is never reported with those bits; the other override passes the flag
			// unchanged.
			result = new SettingValue((short) 258, 0, 3, fields, (short) (defaultFlag & ~0x41));
		}
		 else result = super.getValue(key, defaultFlag);
		return result;
	}
}
