/*
 * Represents one mail address as a FeedEntry whose values, keyed by ContactFields constants, hold
 * an id, an address, a display name and a type. Mail stores these objects as its sender and
 * recipients and checks them with isValid, which looks only at the Java type of each stored value.
 */
package com.pelvitec.sync;

import com.pelvitec.constants.ContactFields;
import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;
import app.logging.TagLogger;

public class MailAddress extends FeedEntry {

	private static final TagLogger log = TagLogger.forName("com.pelvitec.sync.Z7MailAddress");

	public MailAddress() {
		// Passes 3 to FeedEntry as its flags.
		this(3);
	}

	public MailAddress(int flags) {
		super(flags);
	}

	public MailAddress(int id, String address, String displayName, int type) {
		// Starts from the no-argument constructor, so it gets the same flags as MailAddress(),
		// then stores each value through its setter.
		this();
		this.setId(id);
		this.setAddress(address);
		this.setDisplayName(displayName);
		this.setType(type);
	}

	public MailAddress(FeedEntry fd) {
		super(fd);
	}

	public Result setId(int id) {
		setValue(ContactFields.KEY_MAIL_ADDRESS_ID, new Integer(id));
		return Result.OK;
	}

	public Result setAddress(String address) {
		setValue(ContactFields.KEY_MAIL_ADDRESS, address);
		return Result.OK;
	}

	public String getAddress() {
		return getString(ContactFields.KEY_MAIL_ADDRESS);
	}

	public Result setDisplayName(String displayName) {
		setValue(ContactFields.KEY_MAIL_ADDRESS_DISPLAY_NAME, displayName);
		return Result.OK;
	}

	public String getDisplayName() {
		return getString(ContactFields.KEY_MAIL_ADDRESS_DISPLAY_NAME);
	}

	public Result setType(int type) {
		setValue(ContactFields.KEY_MAIL_ADDRESS_TYPE, new Integer(type));
		return Result.OK;
	}

	public boolean isValid() {
		// Absent values pass, and the first present value of the wrong type fails and is logged.
		// An empty address therefore counts as valid, and string contents such as the address
		// format are not checked.
		boolean valid = true;
		if ((getValue(ContactFields.KEY_MAIL_ADDRESS_ID) != null)
				&& !(getValue(ContactFields.KEY_MAIL_ADDRESS_ID) instanceof Integer)) {
			log
					.severe("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_ID) is invalid type");
			return false;
		} else if ((getValue(ContactFields.KEY_MAIL_ADDRESS) != null)
				&& !(getValue(ContactFields.KEY_MAIL_ADDRESS) instanceof String)) {
			log.severe("get(Z7Constants.Z7_KEY_MAIL_ADDRESS) is invalid type");
			return false;
		} else if ((getValue(ContactFields.KEY_MAIL_ADDRESS_DISPLAY_NAME) != null)
				&& !(getValue(ContactFields.KEY_MAIL_ADDRESS_DISPLAY_NAME) instanceof String)) {
			log
					.severe("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME) is invalid type");
			return false;
		} else if ((getValue(ContactFields.KEY_MAIL_ADDRESS_TYPE) != null)
				&& !(getValue(ContactFields.KEY_MAIL_ADDRESS_TYPE) instanceof Integer)) {
			log
					.severe("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE) is invalid type");
			return false;
		}

		return valid;
	}
}
