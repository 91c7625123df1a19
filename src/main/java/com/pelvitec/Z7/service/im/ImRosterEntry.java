package com.pelvitec.Z7.service.im;

import android.text.TextUtils;

import com.pelvitec.Z7.common.Z7AttributeIds;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.PresenceList;
import com.pelvitec.protocol.Z7ProtocolBase;
import com.pelvitec.protocol.Z7RosterPresence;
import com.pelvitec.redact.LogFormatter;

import java.util.Date;

/**
 * Encapsulates a single Buddy Entry for a User
 */
public class ImRosterEntry extends Z7ProtocolBase {
	private int sortOrder = -1;
	private boolean changed = false;
	private int pending = 0;
	private int count = 0;
	private boolean hidden = false;

	public ImRosterEntry() {
	}

	public ImRosterEntry(Z7ProtocolBase protocol) {
		super(protocol);
	}

	public ImRosterEntry(FeedEntry object) {
		super(object);
	}

	/**
	 * Returns the stored object when it is already an ImContactInfo; otherwise it wraps it in a
	 * new ImContactInfo on every call.
	 */
	public ImContactInfo getPresenceObject() {
		FeedEntry fe = (FeedEntry) getAttribute(Z7AttributeIds.Z7_ATTRIBUTE_PRESENCE_OBJECT);

		if (fe instanceof ImContactInfo) {
			return (ImContactInfo) fe;
		} else
			return new ImContactInfo(fe);
	}

	void setPresenceObject(FeedEntry entry) {
		setAttribute(Z7AttributeIds.Z7_ATTRIBUTE_PRESENCE_OBJECT,
				entry);
	}

	boolean hasPresenceObject() {
		return hasAttribute(Z7AttributeIds.Z7_ATTRIBUTE_PRESENCE_OBJECT);
	}

	int getPriority() {
		return getIntAttribute(Z7AttributeIds.Z7_ATTRIBUTE_PRIORITY, 0);
	}

	void setPriority(int p) {
		setAttribute(Z7AttributeIds.Z7_ATTRIBUTE_PRIORITY, Integer.valueOf(p));
	}

	boolean hasPriority() {
		return hasAttribute(Z7AttributeIds.Z7_ATTRIBUTE_PRIORITY);
	}

	boolean isActive() {
		return getBooleanAttribute(Z7AttributeIds.Z7_ATTRIBUTE_ACTIVE, false);
	}

	void setActive(boolean active) {
		setAttribute(Z7AttributeIds.Z7_ATTRIBUTE_ACTIVE, Boolean.valueOf(active));
	}

	boolean hasActiveFlag() {
		return hasAttribute(Z7AttributeIds.Z7_ATTRIBUTE_ACTIVE);
	}

	/**
	 * Keeps one presence per resource and recomputes this entry's own presence from them. A
	 * presence without a timestamp gets the current time first, so every stored presence can be
	 * compared by time.
	 */
	void addPresence(Z7RosterPresence r) {
		// Put to the list of presence owned by this roster entry
		if (!r.hasTimestamp())
			r.setTimestamp(new Date());
		// we only keep 1 per resource
		if (!r.isValid() || r.getResource() == null || TextUtils.isEmpty(r.getResource())) {
			// invalid presence or no resource: just replace the previous one
			// clean first.
			removeAttribute(Z7AttributeIds.Z7_ATTRIBUTE_PRESENCE_LIST);
			copyFrom(r);
			return;
		}
		PresenceList p = (PresenceList) getAttribute(Z7AttributeIds.Z7_ATTRIBUTE_PRESENCE_LIST);
		// if resource is not available drop it from the list
		if (r.getPresence() == 7) {
			if (p != null)
				p.remove(r.getResource());
		} else {
			if (p == null) {
				p = new PresenceList();
				setAttribute(Z7AttributeIds.Z7_ATTRIBUTE_PRESENCE_LIST, p);
			}
			// put it there if there is no value put it otherwise replace.
			p.put(r.getResource(), r);
		}
		// When the last resource is dropped, the entry takes r's values directly rather than
		// keeping an empty list.
		if (p == null || p.isEmpty()) {
			removeAttribute(Z7AttributeIds.Z7_ATTRIBUTE_PRESENCE_LIST);
			copyFrom(r);
		} else {
			this.choosePresence();
		}
	}

	// this is the presence that will be returned for all the query get the
	// latest presence.
	void choosePresence() {
		// Requires an existing, non-empty presence list; addPresence calls this only in that case.
		Z7Logger.fine("Z7ClientRosterEntry", "choosePresence" + ":" + this.getName() + " ."
				+ this.getKey());
		// picks one presence from the list by presence state and timestamp
		PresenceList p = (PresenceList) getAttribute(Z7AttributeIds.Z7_ATTRIBUTE_PRESENCE_LIST);
		int i = 1; // first one is already selected.
		Z7RosterPresence select = new Z7RosterPresence(
				(FeedEntry) p.get(0));
		while (i < p.size()) {
			Z7RosterPresence r = new Z7RosterPresence(
					(FeedEntry) p.get(i));
			// A presence other than 2 or 5 beats a 2 or 5 regardless of time. Within the same
			// group the later timestamp wins. A tie or a missing timestamp keeps the current pick,
			// so earlier list entries win ties.
			if (select.getPresence() != 2
					&& select.getPresence() != 5
					|| r.getPresence() == 2
					|| r.getPresence() == 5) {
				if (r.getPresence() != 2
						&& r.getPresence() != 5
						|| select.getPresence() == 2
						|| select.getPresence() == 5) {
					if (!r.hasTimestamp() || !select.hasTimestamp()
							|| !select.getTimestamp().before(r.getTimestamp()))
						;
					else {
						Z7Logger.fine("Z7ClientRosterEntry", "choosePresence: chose:" + r);
						select = r;
					}
				}
			} else {
				select = r;
			}
			i++;
		}
		setPresence(select.getPresence());
		setTimestamp(select.getTimestamp());
		this.setSortOrder(select.getSortOrder());
		Z7Logger.finest("Z7ClientRosterEntry", "choosePresence" + ". done:" + select
				+ " ." + getKey());
	}

	// removes all presence attributes and reports whether any of them was set
	public boolean hasPresenceData() {
		boolean found = removeAttribute(Z7AttributeIds.Z7_ATTRIBUTE_PRESENCE_LIST) != null;
		// found sits to the right of || so every remove still runs after the first hit.
		found = removeAttribute(Z7AttributeIds.Z7_ATTRIBUTE_BASE_PRESENCE) != null || found;
		found = removeAttribute(Z7AttributeIds.Z7_ATTRIBUTE_EXTENDED_PRESENCE) != null || found;
		found = removeAttribute(Z7AttributeIds.Z7_ATTRIBUTE_EXTENDED_PRESENCE_TEXT) != null || found;
		return found;
	}

	int getExtraFlags() {
		return getIntAttribute(4096, 0);
	}

	void setExtraFlags(int f) {
		setAttribute(
				4096,
				Integer.valueOf(f));
	}

	boolean hasExtraFlags() {
		return hasAttribute(4096);
	}

	// these are used but are not attributes. It is just to easy the ui
	protected void setSortOrder(int order) {
		this.sortOrder = order;
	}

	protected boolean isChanged() {
		return this.changed;
	}

	protected void setChanged(boolean changed) {
		this.changed = changed;
	}

	protected int getPending() {
		return this.pending;
	}

	protected void setPending(int pending) {
		this.pending = pending;
	}

	public int getCount() {
		return this.count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Resets the roster flag to its initial value
	 */
	protected void resetRosterFlag() {
		removeAttribute(Z7AttributeIds.Z7_ATTRIBUTE_ROSTER_FLAG);
	}

	/**
	 * Indicates that the roster entry has no presence.
	 * 
	 * @return true if roster has no presence data
	 */
	public boolean isNotPresent() {
		// False only when base and extended presence are both set and both 0. For example, base 0
		// with no extended presence gives true.
		return !(hasBasePresence() && getBasePresence() == 0 && hasExtendedPresence()
				&& getExtendedPresence() == 0);
	}

	@Override
	public String toString() {
		return LogFormatter.formatMasked(this);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ImRosterEntry) {
			ImRosterEntry imre = (ImRosterEntry) o;
			// Two roster entries are equal when their keys match; any other type falls back to the
			// base equals.
			return (getKey()
					.equals(imre.getKey()));
		}
		return super.equals(o);
	}

	public void clearStatus() {
		removeAttribute(Z7AttributeIds.Z7_ATTRIBUTE_STATUS);
	}
}
