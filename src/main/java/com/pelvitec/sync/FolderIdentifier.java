/*
 * Identifies a folder by a local id, with a special id and a map item row id carried along, and
 * streams all three as ints. Equality, matching, hashing and getKey use only the local id, while
 * validity depends only on the special id, checked through TextItem.isPercentInRange. writeTo and
 * read share one field order, so each reads what the other wrote.
 */
package com.pelvitec.sync;

import com.pelvitec.token.Result;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FolderIdentifier extends SyncItem {
	private int localId;
	private int specialId;
	/**
	 * Stays -1 until the three-argument constructor, the setter or read supplies a row id.
	 */
	private int mapItemRowId = -1;

	public FolderIdentifier() {
		this.localId = 0;
	}

	public FolderIdentifier(int localId, int specialId) {
		this.localId = localId;
		this.specialId = specialId;
	}

	public FolderIdentifier(int localId, int specialId, int mapItemRowId) {
		this.localId = localId;
		this.specialId = specialId;
		this.mapItemRowId = mapItemRowId;
	}

	@Override
	public boolean isValid() {
		// A special id of 0 is rejected before the range check, so only 1 to 100 pass: 50 is
		// valid, while 0 and 101 are not.
		return this.specialId != 0 ? TextItem.isPercentInRange(this.specialId)
				: false;
	}

	@Override
	public Result read(InputStream inputStream) {
		try {
			DataInputStream dis = new DataInputStream(inputStream);

			this.localId = dis.readInt();
			this.specialId = dis.readInt();
			// On a failure partway through, fields read earlier are already overwritten.
			this.mapItemRowId = dis.readInt();
		} catch (IOException e) {
			return Result.IO_ERROR;
		}

		return Result.OK;
	}

	@Override
	public boolean equals(Object obj) {
		if ((obj != null) && (obj instanceof FolderIdentifier)) {
			return ((FolderIdentifier) obj).localId == this.localId;
		} else {
			return false;
		}
	}

	@Override
	public boolean matches(ItemKey key) {
		if ((key != null) && (key instanceof FolderIdentifier)) {
			return ((FolderIdentifier) key).localId == this.localId;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return this.localId;
	}

	public Result writeTo(OutputStream osw) {
		try {
			DataOutputStream dos = new DataOutputStream(osw);

			dos.writeInt(this.localId);
			dos.writeInt(this.specialId);
			dos.writeInt(this.mapItemRowId);
		} catch (IOException e) {
			return Result.IO_ERROR;
		}

		return Result.OK;
	}

	public int getLocalId() {
		return this.localId;
	}

	public int getSpecialId() {
		return this.specialId;
	}

	public int getMapItemRowId() {
		return this.mapItemRowId;
	}

	public void setMapItemRowId(int mapItemRowId) {
		this.mapItemRowId = mapItemRowId;
	}

	@Override
	public String getKey() {
		return Integer.toString(this.localId);
	}

	@Override
	public Object clone() {
		return new FolderIdentifier(this.localId, this.specialId,
				this.mapItemRowId);
	}

	@Override
	public String toString() {
		return "FolderIdentifier - local id " + this.localId
				+ ", special id " + this.specialId + ", map item row id "
				+ this.mapItemRowId;
	}
}
