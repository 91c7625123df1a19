/*
 * Reads, writes and deletes avatar rows through the ContentResolver at Avatars.avatarsUri. Each
 * row is keyed by contact name together with this store's account id, so the same contact under
 * another account is untouched. getAvatarHash returns null when no row exists. saveAvatar updates
 * in place and inserts only when the update changes nothing.
 */
package com.pelvitec.Z7.service.im;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelvitec.Z7.common.contract.Avatars;
import com.pelvitec.Z7.shared.Z7Logger;

class AvatarStore {
	
	private Context context;
	private final int accountId;

	AvatarStore(Context context, int accountId) {
		this.context = context;
		this.accountId = accountId;
	}

	final String getAvatarHash(String username) {
		final ContentResolver resolver = context.getContentResolver();
		String[] projection = {
				"hash" };
		String querySelection = "contact=? AND account_id=?";

		String[] selectionArgs = {
				username, Integer.toString(accountId) };

		String hash = null;
		Cursor cursor = resolver.query(Avatars.avatarsUri, projection, querySelection,
				selectionArgs, null);

		if (cursor != null) {
			try {
				// Only the first matching row is read; a null cursor or no row leaves the result
				// null.
				if (cursor.moveToFirst())
					hash = cursor.getString(cursor.getColumnIndexOrThrow("hash"));
			}
			finally {
				cursor.close();
			}
		}

		return hash;
	}
	
	final void saveAvatar(String username, byte[] data, String oldHash, String hash) {
		ContentValues values = new ContentValues();
		values.put("account_id", accountId);
		values.put("contact", username);
		values.put("data", data);
		values.put("hash", hash);

		String whereClause = "contact=? AND account_id=?";
		String[] selectionArgs = new String[] {
				username, Integer.toString(accountId) };

		int changedRows = context.getContentResolver().update(Avatars.avatarsUri,
				values, whereClause, selectionArgs);
		Z7Logger.fine("AvatarManager",
				"Updating avatar in db, changed " + changedRows + " rows");
		// For example, for a contact's first avatar the update changes 0 rows, so the same values
		// are inserted as a new row.
		if (changedRows < 1) {
			Z7Logger.fine("AvatarManager", "Nothing to update, inserting new avatar in db");
			context.getContentResolver().insert(Avatars.avatarsUri, values);
		}
	}
	
	final void deleteAvatar(String username) {
        Z7Logger.fine("AvatarManager", "Removing avatar for user " + username);

        final ContentResolver resolver = context.getContentResolver();
        final String where = "contact=? AND account_id=?";
        final String[] selectionArgs = new String[] {
                username, Integer.toString(accountId) };

        // Deleting a contact with no row removes 0 rows and is only logged.
        final int numRemoved = resolver.delete(Avatars.avatarsUri, where, selectionArgs);
        Z7Logger.fine("AvatarManager", "removed " + numRemoved + " avatars");
	}

}
