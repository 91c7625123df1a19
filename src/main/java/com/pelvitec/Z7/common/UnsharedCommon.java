package com.pelvitec.Z7.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;

import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("all")
/**
 * Common data and methods within unshared UI layer. 
 */
public class UnsharedCommon {

	/** Default attachment file folder name. */
	private static final String DEFAULT_ATTACHMENTS_FOLDER_NAME = "attachments";

	/** Tag used for logging */
	public static final String TAG = "UnsharedCommon";

	/**
	 * Only static members; no instances.
	 */
	private UnsharedCommon() {
	}

	/**
	 * Check whether there is any account set up.
	 * @param context  Used to get a cr.
	 * @return  true if there is at least one account set up.
	 */
	public static boolean hasAccount(Context context) {
		boolean result = false;
		Cursor cursor = null;
		try {
			// We just need a very minimal set of columns
			final String [] projection = {"_id"};
			// The first column of the first row is read as the count, whatever the projection
			// names. Accounts with status 5 are left out. A null cursor or an empty result gives
			// false.
			cursor = context.getContentResolver().query (
					Accounts.accountCountUri,
					projection, "status!=5", null, null);
			if (cursor != null && cursor.moveToFirst()) {
				final long numberOfAccounts = cursor.getLong(0);
				result = numberOfAccounts > 0;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		Z7Logger.d(TAG, "hasAccount=" + result);

		return result;
	}

	/** 
	 * Get the id of the feed account. 
	 * @param context	Used to get a cr.
	 * @return	id of the feed account, otherwise -1.
	 */
	public static int getFeedAccountId(Context context) {
		return getAccountId(context, (short) 7);
	}

	/** 
	 * Get the id of the push notifications account. 
	 * @param context	Used to get a cr.
	 * @return	id of the push notifications account, otherwise -1.
	 */
	public static int getPushNotificationsAccountId(Context context) {
		return getAccountId(context, (short) 6);
	}

	/**
	 * Returns account_id from the first row whose scope equals type. Returns -1 if no row matches
	 * or the query returns null. If several rows match, the provider's default order decides which
	 * one is used.
	 */
	private static int getAccountId(Context context, short type) {
		int result = -1;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query (
					Accounts.accountsUri,
					new String[]{"account_id"},
					"scope = " + type,
					null,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/** Upgrade file its location below data/data/xx/files folder */
	public static final File getUpgradeFile(Context context) throws FileNotFoundException {
		return getUpgradeFile(context, null);
	}

	/** Upgrade file its location below data/data/xx/files folder */
	public static final File getUpgradeFile(Context context, boolean[] downloadedToAppDataDir) throws FileNotFoundException {
		if (downloadedToAppDataDir != null) {
			// Set to true before the lookup, so it is true even if the lookup then throws.
			downloadedToAppDataDir[0] = true;
		}
		File file = null;
		final String packageName = context.getPackageName();
		// Both branches give the same path: the service package's own files folder, reached
		// through a package context from any other package. Only the path is built; the file may
		// not exist.
		if (packageName.equalsIgnoreCase("com.valrevio.Z7")) {
			file = context.getFileStreamPath("Z7.apk");
		} else {
			try {
				final Context serviceContext = context.createPackageContext("com.valrevio.Z7", 0);
				file = serviceContext.getFileStreamPath("Z7.apk");				
			} catch (PackageManager.NameNotFoundException e) {
				final String errorMessage = "Couldn't find upgrade file from service context";
				Z7Logger.e(TAG, "No package com.valrevio.Z7 found", e);
				// NameNotFoundException becomes FileNotFoundException, so the caller handles only
				// the declared exception.
				throw new FileNotFoundException(errorMessage);
			} 		
		}
		return file;
	}

	public static final File getInternalAttachmentPath(Context context, final int accountId, final int messageId,
			final String filename) {
		// Folder is <files>/attachments/<accountId>/<messageId>, e.g. attachments/3/42 for account
		// 3 and message 42.
		final File attachmentDirPath = getAttachmentFile(context, "",
				concatPathParts(DEFAULT_ATTACHMENTS_FOLDER_NAME, String.valueOf(accountId),
						String.valueOf(messageId)));
		return resolveWithin(attachmentDirPath, filename);
	}

	/** Account specific attachment folder */
	public static final File getInternalAttachmentPath(Context context, final int accountId, final String filename) {
		final File attachmentDirPath = getAttachmentFile(context, "",
				concatPathParts(DEFAULT_ATTACHMENTS_FOLDER_NAME, String.valueOf(accountId)));
		return resolveWithin(attachmentDirPath, filename);
	}

	/** Resolves a file name below the given folder, rejecting names that lead outside of it. */
	private static File resolveWithin(File dir, String filename) {
		// A null or empty name returns the folder itself, not a file in it.
		if (filename == null || filename.length() == 0) {
			return dir;
		}
		final File file = new File(dir, filename);
		try {
			final String dirPath = dir.getCanonicalPath();
			// Canonical paths resolve ".." and links. The separator suffix stops a sibling such as
			// "42x" from passing as being inside "42". Example: "../x" under attachments/3/42
			// resolves to attachments/3/x and is rejected. "." resolves to the folder itself and
			// is rejected too.
			if (!file.getCanonicalPath().startsWith(dirPath + File.separator)) {
				throw new IllegalArgumentException("Attachment file name outside of folder: " + filename);
			}
		} catch (IOException e) {
			// Resolution failures also surface as IllegalArgumentException, so callers catch one
			// type.
			throw new IllegalArgumentException("Cannot resolve attachment file name: " + filename, e);
		}
		return file;
	}

	/** Resolves a relative path below the app's files folder. */
	private static final File getAttachmentFile(Context context, String rootPath, String fileRelativePath) {
		return new File(context.getFileStreamPath(rootPath), fileRelativePath);
	}

	/** Get specific sd card into which attachments are stored */
	public static File getExternalAttachmentPath(Context context, int accountId, int messageId, String filename) {
		String attachmentsFolderName;

		final SharedPreferences globalSharedPreferences =
				PreferencesProvider.forGlobal(context);
		// The folder name comes from a global preference and falls back to "attachments" when it
		// is unset.
		attachmentsFolderName =
				globalSharedPreferences.getString("edittext_default_path_to_save_attachments",
						DEFAULT_ATTACHMENTS_FOLDER_NAME);

		final String path = concatPathParts(attachmentsFolderName,String.valueOf(accountId), String.valueOf(messageId));
		final File attachmentDirPath = new File(Environment.getExternalStorageDirectory(), path);
		return resolveWithin(attachmentDirPath, filename);
	}

	/**
	 * Joins the parts with the platform separator and skips null or empty parts. Example:
	 * ("attachments", "3", "42") gives "attachments/3/42".
	 */
	private static String concatPathParts(final String... pathParts) {
		final StringBuilder path = new StringBuilder();
		for (int i = 0; i < pathParts.length; i++) {
			String pathPart = pathParts[i];
			if (pathPart != null && pathPart.length() > 0) {
				if (i > 0) {
					path.append(File.separator);
				}
				path.append(pathPart);
			}
		}
		return path.toString();
	}

	public static final File getInternalAttachmentDirPath(Context context, int accountId) {
		return new File(context.getFileStreamPath(""),
				concatPathParts(DEFAULT_ATTACHMENTS_FOLDER_NAME, String.valueOf(accountId)));
	}

	/**
	 * Starts with a space so it can follow a column name directly. The second list is the first
	 * plus 5.
	 */
	public static final String IN_CLAUSE_EMAIL_ACCOUNTS = " IN (0, 1, 2, 8, 3)";

	public static final String IN_CLAUSE_EMAIL_AND_IM_ACCOUNTS = " IN (0, 1, 2, 8, 3, 5)";

}
