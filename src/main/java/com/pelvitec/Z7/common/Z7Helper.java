/*
 * Static lookups for account data and private file locations. Account queries go through the
 * context's ContentResolver and close their cursor whenever one was returned. File helpers build
 * paths under the context's files directory by joining the non-empty components with joinPath. The
 * upgrade lookup may switch to another package's context to find its file.
 */
package com.pelvitec.Z7.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.File;
import java.io.FileNotFoundException;

public class Z7Helper
{
	private Z7Helper() {
	}

	public static boolean hasAccount(Context ctx)
	{
		String[] projection = { "_id" };
		String selection = "status!=5";

		boolean hasAccount = false;
		ContentResolver resolver = ctx.getContentResolver();
		// The count is read from column 0 of the first row, whatever the _id projection says, and
		// rows with status 5 are left out; a null cursor or an empty result gives false.
		Cursor cursor = resolver.query(Accounts.accountCountUri, projection, selection, null, null);

		if (cursor != null)
		{
			try
			{
				long cnt = cursor.moveToFirst() ? cursor.getLong(0) : 0;
				hasAccount = cnt > 0;
			}
			finally
			{
				cursor.close();
			}
		}

		Z7Logger.fine("UnsharedCommon", "hasAccount="+hasAccount);

		return hasAccount;
	}

	public static int getScopeSevenAccountId(Context ctx)
	{
		return getAccountIdForScope(ctx, (short) 7);
	}

	public static int getScopeSixAccountId(Context ctx)
	{
		return getAccountIdForScope(ctx, (short) 6);
	}

	private static int getAccountIdForScope(Context ctx, short scope)
	{
		Cursor accountCursor = null;
		// -1 is returned when the query gives no cursor or no row; when several rows match, the
		// first row's account_id is used.
		int id = -1;

		try
		{
			ContentResolver resolver = ctx.getContentResolver();
			String[] projection = { "account_id" };
			String selection = "scope = " + scope;
			accountCursor = resolver.query(Accounts.accountsUri, projection, selection, null, null);
			if (null == accountCursor)
				return id;

			if (!accountCursor.moveToFirst())
				return id;

			id = accountCursor.getInt(0);
		}
		finally
		{
			if (null != accountCursor)
				accountCursor.close();
		}

		return id;
	}

	public static final File getUpgradeFile(Context ctx) throws FileNotFoundException
	{
		return resolveUpgradeFile(ctx, null);
	}

	public static final File resolveUpgradeFile(Context ctx, boolean[] isFromServiceContext)
			throws FileNotFoundException
	{
		File downloadPath = null;
		if (isFromServiceContext != null)
			isFromServiceContext[0] = true;

		// Inside the service package, its own files directory holds the upgrade file; elsewhere a
		// package context is created to reach that package's directory, and a missing package
		// becomes a FileNotFoundException.
		if (ctx.getPackageName().equalsIgnoreCase("com.valrevio.Z7"))
			downloadPath = ctx.getFileStreamPath("Z7.apk");
		else
		{
			try
			{
				Context localContext = ctx.createPackageContext("com.valrevio.Z7", 0);
				downloadPath = localContext.getFileStreamPath("Z7.apk");
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Z7Logger.severe("UnsharedCommon", "No package com.valrevio.Z7 found", e);
				throw new FileNotFoundException("Couldn't find upgrade file from service context");
			}
		}

		return downloadPath;
	}

	public static final File getAttachmentFile(Context ctx, int folderId, int attachmentId, String name)
	{
		// Gives attachments/<folderId>/<attachmentId>/<name> under the files directory; a null or
		// empty name is dropped, which leaves the attachment-id directory.
		return getFileIn(
				ctx, "", joinPath("attachments", String.valueOf(folderId), String.valueOf(attachmentId), name));
	}

	public static final File getAttachmentFileNamed(Context ctx, int folderId, String file)
	{
		return getFileIn(ctx, "", joinPath("attachments", String.valueOf(folderId), file));
	}

	private static final File getFileIn(Context ctx, String subdir, String name)
	{
		File dir = ctx.getFileStreamPath(subdir);
		return new File(dir, name);
	}

	private static String joinPath(String... pathComps)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pathComps.length; i++)
		{
			String comp = pathComps[i];
			// Null or empty parts are skipped, so ("attachments", "12", null, "a.pdf") gives
			// attachments/12/a.pdf; a separator goes before each kept part after index 0, so an
			// empty first part yields a leading separator.
			if (comp != null && comp.length() > 0)
			{
				if (i > 0)
					sb.append(File.separator);
				sb.append(comp);
			}
		}

		return sb.toString();
	}

	public static final File getAttachmentDir(Context ctx, int folderId)
	{
		File dir = ctx.getFileStreamPath("");
		return new File(dir, joinPath("attachments", String.valueOf(folderId)));
	}
}
