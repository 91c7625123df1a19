/*
 * Static helpers for external storage: readability, free bytes from filesystem block counts, a
 * free-space check, content length through a ContentResolver, and whether a file lies under the
 * storage directory.
 */
package com.pelvitec.Z7.common;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;

import com.pelvitec.Z7.shared.Z7Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class StorageUtils
{
	public static boolean isExternalStorageReadable()
	{
		return Environment.getExternalStorageDirectory().canRead();
	}

	@SuppressWarnings("deprecation")
	private static long getAvailableBytes(String dir)
	{
		StatFs stat = new StatFs(dir);
		// Widening to long before multiplying keeps large products, such as 1,000,000 blocks of
		// 4096 bytes, from overflowing int.
		return ((long)stat.getAvailableBlocks()) * stat.getBlockSize();
	}

	/**
	 * Returns space available on external storage device.
	 *
	 * @return number of bytes available on external storage.
	 */
	public static long getExternalAvailableBytes()
	{
		String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
		return getAvailableBytes(sd);
	}

	public static boolean hasSpaceFor(long nbytes)
	{
		// The comparison is strict, so asking for exactly the free amount gives false.
		if (nbytes < getExternalAvailableBytes())
			return true;
		return false;
	}

	public static long getContentLength(ContentResolver cr, Uri uri) throws FileNotFoundException
	{
		long length = 0;

		// Contacts URIs are opened as an asset file descriptor (AFD)
		if ("com.android.contacts".equals(uri.getAuthority()))
		{
			AssetFileDescriptor info = null;
			try
			{
				info = cr.openAssetFileDescriptor(uri, "r");
				length = info.getLength();
			}
			finally
			{
				// A close failure is only logged, so the length already read is still returned.
				if (info != null)
				{
					try
					{
						info.close();
					}
					catch (IOException e)
					{
						Z7Logger.finest("SDTools", "Failed to close AFD for uri: "+uri);
					}
				}
			}
		}
		else
		{
			ParcelFileDescriptor info = null;
			try
			{
				// getStatSize reports -1 when the descriptor is not a regular file, and that value
				// is returned unchanged.
				info = cr.openFileDescriptor(uri, "r");
				length = info.getStatSize();
			}
			finally
			{
				if (info != null)
				{
					try
					{
						info.close();
					}
					catch (IOException e)
					{
						Z7Logger.finest("SDTools", "Failed to close PFD for uri: "+uri);
					}
				}
			}
		}

		return length;
	}

	public static boolean isOnExternalStorage(File file)
	{
		File dir = Environment.getExternalStorageDirectory();
		File f = file;

		// Compares each ancestor with the storage directory by path text, so with a storage
		// directory of /mnt/sd, the file /mnt/sd/a/b.txt matches at /mnt/sd; the filesystem root
		// itself is never compared.
		while (f.getParentFile() != null)
		{
			if (f.equals(dir))
				return true;
			f = f.getParentFile();
		}

		return false;
	}
}
