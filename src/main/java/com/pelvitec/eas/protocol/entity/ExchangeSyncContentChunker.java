/*
 * Splits an ExchangeSyncContent into successive chunks of at most chunkSize items, each for the
 * same collection id. New items are taken first, then updated, then deleted, and each item stays
 * in its own kind of list. The cursor fields remember which list and offset were reached, so each
 * next() resumes where the last stopped; the total item count is fixed at construction.
 */
package com.pelvitec.eas.protocol.entity;

import java.util.Iterator;
import java.util.List;

public class ExchangeSyncContentChunker<T extends SyncCollection> implements
		Iterator<ExchangeSyncContent<T>> {

	private static final int NEW = 0;
	private static final int UPDATED = NEW + 1;
	private static final int DELETED = UPDATED + 1;
	private static final int LISTS_NUM = DELETED + 1;

	private ExchangeSyncContent<T> mContent;
	private int mChunkSize;
	private List[] mLists = new List[LISTS_NUM];

	private int mCurListIdx = 0;
	private int mCurOffset = 0;
	private int mFullOffset = 0;
	private int mFullLenght = 0;

	public ExchangeSyncContentChunker(ExchangeSyncContent<T> content,
			int chunkSize) {
		super();
		mContent = content;
		mChunkSize = chunkSize;
		mLists[NEW] = content.getNewItems();
		mLists[UPDATED] = content.getChanged();
		mLists[DELETED] = content.getDeleted();
		//calculate full length
		if (content.hasChanges()) {
			mFullLenght = (mLists[NEW].size() + mLists[UPDATED].size() + mLists[DELETED]
					.size());
		}

	}

	@Override
	public boolean hasNext() {
		// Compares the number of items handed out with the total counted at construction.
		return mFullOffset < mFullLenght;
	}

	@Override
	public ExchangeSyncContent<T> next() {
		// Once every item has been handed out, next() returns null instead of throwing.
		ExchangeSyncContent<T> result = null;
		if (hasNext()) {
			result = new ExchangeSyncContent<T>();
			result.setCollectionId(mContent.getCollectionId());
			int addCnt = 0;
			// With 3 new, 2 updated, 1 deleted and chunkSize 4, the first chunk gets 3 new and 1
			// updated, and the second 1 updated and 1 deleted; chunkSize must be positive, since
			// with 0 nothing is added and hasNext() stays true.
			while (mCurListIdx < LISTS_NUM && addCnt < mChunkSize) {
				while (mCurOffset < mLists[mCurListIdx].size() && addCnt < mChunkSize) {
					switch (mCurListIdx) {
					case NEW: {
						result.addNewItem((T) mLists[mCurListIdx].get(mCurOffset));
						break;
					}
					case UPDATED: {
						result.addUpdate((T) mLists[mCurListIdx].get(mCurOffset));
						break;
					}
					case DELETED: {
						result.addDeleted((T) mLists[mCurListIdx].get(mCurOffset));
						break;
					}
					default:
						break;
					}
					addCnt++;
					mFullOffset++;
					mCurOffset++;
				}
				// move to the next list only once the current one is exhausted
				if (mCurOffset >= mLists[mCurListIdx].size()) {
					mCurListIdx++;
					mCurOffset = 0;
				}
			}
		}
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
