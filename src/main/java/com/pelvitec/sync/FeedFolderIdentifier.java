/*
 * Identifies a feed folder by a numeric feed id, carrying a feed name and a map item row id
 * alongside it, and streams all three as binary data. Identity rests on the feed id alone: equals,
 * matches, hashCode and getKey read only that field, so two instances with different names or row
 * ids still compare equal. writeTo and read use one field order, int, UTF string, int, so each
 * reads back what the other wrote.
 */
package com.pelvitec.sync;

import com.pelvitec.token.Result;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FeedFolderIdentifier extends SyncItem {
	private int feedId;
	private String feedName;
	/**
	 * Stays -1 under the first two constructors until setMapItemRowId or read supplies a row id.
	 */
	private int mapItemRowId = -1;

	public FeedFolderIdentifier() {
	}

	public FeedFolderIdentifier(int feedId, String feedName) {
		this.feedId = feedId;
		this.feedName = feedName;
	}

	public FeedFolderIdentifier(int feedId, String feedName, int mapItemRowId) {
		this.feedId = feedId;
		this.feedName = feedName;
		this.mapItemRowId = mapItemRowId;
	}

	public int getFeedId() {
		return this.feedId;
	}

	public int getMapItemRowId() {
		return this.mapItemRowId;
	}

	public void setMapItemRowId(int rowId) {
		this.mapItemRowId = rowId;
	}

	@Override
	public boolean isValid() {
		// Every instance reports itself as not valid, whatever its fields hold.
		return false;
	}

	@Override
	public Object clone() {
		return new FeedFolderIdentifier(this.feedId, this.feedName,
				this.mapItemRowId);
	}

	public Result writeTo(OutputStream osw) {
		try {
			DataOutputStream dos = new DataOutputStream(osw);

			dos.writeInt(this.feedId);
			// feedName must be non-null here; a name whose modified UTF-8 form exceeds 65535 bytes
			// makes writeUTF throw an IOException, which is returned as IO_ERROR.
			dos.writeUTF(this.feedName);
			dos.writeInt(this.mapItemRowId);
		} catch (IOException e) {
			return Result.IO_ERROR;
		}
		return Result.OK;
	}

	@Override
	public Result read(InputStream inputStream) {
		try {
			DataInputStream dis = new DataInputStream(inputStream);

			// If the stream ends or fails midway, fields read before the failure keep their new
			// values while later ones keep their old ones.
			this.feedId = dis.readInt();
			this.feedName = dis.readUTF();
			this.mapItemRowId = dis.readInt();
		} catch (IOException e) {
			return Result.IO_ERROR;
		}
		return Result.OK;
	}

	@Override
	public boolean matches(ItemKey key) {
		if ((key != null) && (key instanceof FeedFolderIdentifier)) {
			return ((FeedFolderIdentifier) key).feedId == this.feedId;
		} else {
			return false;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if ((obj != null) && (obj instanceof FeedFolderIdentifier)) {
			return ((FeedFolderIdentifier) obj).feedId == this.feedId;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return this.feedId;
	}

	@Override
	public String getKey() {
		return Integer.toString(this.feedId);
	}

	@Override
	public String toString() {
		return "Z7FeedFolderIdentifier  " + this.feedId + " , " + this.feedName
				+ " , " + this.mapItemRowId;
	}
}
