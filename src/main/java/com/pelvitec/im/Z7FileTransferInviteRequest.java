/*
 * Holds a file-transfer invitation as entries of an IntArrayMap, each field stored under its own
 * Z7Constants key: session id, sender and recipient user ids and resources, a timestamp, and a
 * list of offered files. Every scalar field has a getter, a setter and a has-check that only tests
 * whether the key is present. Files live in one list under a single key. Each element is a
 * one-entry ArrayMap from file name to its size as an Integer, built by addFile and read back by
 * position through getFileName and getFileSize.
 */
package com.pelvitec.im;

import com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants;
import com.pelvitec.util.ArrayMap;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.token.Result;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @exclude
 */
public class Z7FileTransferInviteRequest extends IntArrayMap {

	// -------------------------------------------------------------------------
	// Public constructors
	// -------------------------------------------------------------------------

	public Z7FileTransferInviteRequest() {
		super();
	}

	/**
	 * Gives typed access to an IntArrayMap built elsewhere; whether its entries are shared or
	 * copied is up to the IntArrayMap constructor.
	 */
	public Z7FileTransferInviteRequest(
		final IntArrayMap map) {
		super(map);
	}

	// -------------------------------------------------------------------------
	// Public methods
	// -------------------------------------------------------------------------

	public String getSessionId() {
		return getString(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_SESSION_ID);
	}

	public void setSessionId(
		final String sid) {
		put(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_SESSION_ID, sid);
	}

	public boolean hasSessionId() {
		return containsKey(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_SESSION_ID);
	}

	public String getFromUserId() {
		return getString(Z7Constants.Z7_KEY_IM_FROM_USER_ID);
	}

	public void setFromUserId(
			final String fromUserId) {

		put(Z7Constants.Z7_KEY_IM_FROM_USER_ID, fromUserId);
	}

	public boolean hasFromUserId() {

		return containsKey(Z7Constants.Z7_KEY_IM_FROM_USER_ID);
	}

	public String getFromResource() {
		return getString(Z7Constants.Z7_KEY_IM_FROM_RESOURCE);
	}

	public void setFromResource(
			final String fromResource) {

		put(Z7Constants.Z7_KEY_IM_FROM_RESOURCE, fromResource);
	}

	public boolean hasFromResource() {

		return containsKey(Z7Constants.Z7_KEY_IM_FROM_RESOURCE);
	}

	public String getToUserId() {
		return getString(Z7Constants.Z7_KEY_IM_TO_USER_ID);
	}

	public void setToUserId(
			final String toUserId) {

		put(Z7Constants.Z7_KEY_IM_TO_USER_ID, toUserId);
	}

	public boolean hasToUserId() {

		return containsKey(Z7Constants.Z7_KEY_IM_TO_USER_ID);
	}

	public String getToResource() {
		return getString(Z7Constants.Z7_KEY_IM_TO_RESOURCE);
	}

	public void setToResource(
			final String toResource) {

		put(Z7Constants.Z7_KEY_IM_TO_RESOURCE, toResource);
	}

	public boolean hasToResource() {

		return containsKey(Z7Constants.Z7_KEY_IM_TO_RESOURCE);
	}

	public Date getTimestamp() {

		// The stored value is cast to Date, so anything else under this key throws
		// ClassCastException.
		return (Date) get(Z7Constants.Z7_KEY_IM_TIMESTAMP);
	}

	public void setTimestamp(
					final Date timestamp) {

			put(Z7Constants.Z7_KEY_IM_TIMESTAMP, timestamp);
	}

	public boolean hasTimestamp() {

			return containsKey(Z7Constants.Z7_KEY_IM_TIMESTAMP);
	}

	public Result addFile(
		final String fileName,
		final int fileSize) {

		// The list is created on the first call and stored under the file-list key before any
		// entry goes in, so later calls find it under the same key.
		List fileList = getList(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILELIST);

		if (fileList == null) {

			fileList = new ArrayList();
			put(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILELIST, fileList);
		}

		// Each file gets its own one-entry map, so adding the same name twice yields two entries,
		// and the method always reports Z7_OK.
		ArrayMap fileMap = new ArrayMap();
		fileMap.put(fileName, new Integer(fileSize));

		fileList.add(fileMap);

		return Result.Z7_OK;
	}

	public boolean hasFile() {
		return containsKey(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILELIST);
	}

	public int getNumberOfFile() {

		List fileList = getList(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILELIST);

		// An invitation with no files added has no list and reports 0.
		return fileList == null ? 0 : fileList.size();
	}

	public String getFileName(
		final int index) {

		String result = null;
		List fileList = getList(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILELIST);

		// A negative index or one past the end returns null instead of throwing; with two files,
		// index 2 gives null.
		if (fileList != null && index >= 0 && index < fileList.size()) {

			ArrayMap arrayMap = (ArrayMap) fileList.get(index);

			if (arrayMap.size() != 0) {
				// The name is the key of the map's only entry, and the size is its value.
				result = (String) arrayMap.getKeyAt(0);
			}
		}

		return result;
	}

	public int getFileSize(
		final int index) {

		// -1 marks a missing list, an out-of-range index or an empty entry map.
		int result = -1;
		List fileList = getList(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_FILELIST);

		if (fileList != null && index >= 0 && index < fileList.size()) {

			ArrayMap arrayMap = (ArrayMap) fileList.get(index);

			if (arrayMap.size() != 0) {
				result = ((Integer) arrayMap.getAt(0)).intValue();
			}
		}

		return result;
	}
}
