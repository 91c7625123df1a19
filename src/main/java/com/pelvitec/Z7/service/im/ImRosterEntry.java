package com.pelvitec.Z7.service.im;

import android.text.TextUtils;

import com.pelvitec.Z7.common.Z7AttributeIds;
import com.pelvitec.Z7.common.Z7Base;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.PresenceList;
import com.pelvitec.protocol.Z7ProtocolBase;
import com.pelvitec.protocol.Z7RosterPresence;
import com.pelvitec.redact.LogFormatter;

import java.util.Date;
import java.util.List;

/**
 * Encapsulates a single Buddy Entry for a User
 */
public class ImRosterEntry extends Z7ProtocolBase {
	private int sortOrder = -1;
	private boolean changed = false;
	private int pending = 0;
	private int count = 0;
	private boolean hidden = false;
	private Integer unreadCount;
	private List<String> contactLists;
	private boolean linked;
	private boolean pendingResync;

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
		return getBooleanAttribute(Z7Base.FLAGS, false);
	}

	void setActive(boolean active) {
		setAttribute(Z7Base.FLAGS, Boolean.valueOf(active));
	}

	boolean hasActiveFlag() {
		return hasAttribute(Z7Base.FLAGS);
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
			removeAttribute(Z7Base.RESOURCE_MAP_KEY);
			copyFrom(r);
			return;
		}
		PresenceList p = (PresenceList) getAttribute(Z7Base.RESOURCE_MAP_KEY);
		// if resource is not available drop it from the list
		if (r.getPresence() == 7) {
			if (p != null)
				p.remove(r.getResource());
		} else {
			if (p == null) {
				p = new PresenceList();
				setAttribute(Z7Base.RESOURCE_MAP_KEY, p);
			}
			// put it there if there is no value put it otherwise replace.
			p.put(r.getResource(), r);
		}
		// When the last resource is dropped, the entry takes r's values directly rather than
		// keeping an empty list.
		if (p == null || p.isEmpty()) {
			removeAttribute(Z7Base.RESOURCE_MAP_KEY);
			copyFrom(r);
		} else {
			this.choosePresence();
		}
	}

	// this is the presence that will be returned for all the query get the
	// latest presence.
	void choosePresence() {
		// Requires an existing, non-empty presence list; addPresence calls this only in that case.
		Z7Logger.fine("Z7ClientRosterEntry", "choosePresence" + ":" + this.getNickname() + " ."
				+ this.getKey());
		// picks one presence from the list by presence state and timestamp
		PresenceList p = (PresenceList) getAttribute(Z7Base.RESOURCE_MAP_KEY);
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
		setPresenceMode(select.getPresence());
		setTimestamp(select.getTimestamp());
		this.setSortOrder(select.getSortOrder());
		Z7Logger.finest("Z7ClientRosterEntry", "choosePresence" + ". done:" + select
				+ " ." + getKey());
	}

	// removes all presence attributes and reports whether any of them was set
	public boolean hasPresenceData() {
		boolean found = removeAttribute(Z7Base.RESOURCE_MAP_KEY) != null;
		// found sits to the right of || so every remove still runs after the first hit.
		found = removeAttribute(KEY_MODE) != null || found;
		found = removeAttribute(KEY_PRESENCE) != null || found;
		found = removeAttribute(KEY_STATUS) != null || found;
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
		removeAttribute(KEY_FROM_SUBSCRIPTION);
	}

	/**
	 * Indicates that the roster entry has no presence.
	 * 
	 * @return true if roster has no presence data
	 */
	public boolean isNotPresent() {
		// False only when base and extended presence are both set and both 0. For example, base 0
		// with no extended presence gives true.
		return !(hasFromSubscriptionStatus() && getFromSubscriptionStatus() == 0 && hasToSubscriptionStatus()
				&& getToSubscriptionStatus() == 0);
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

	/** The roster key of this entry: its user id. */
	public String getKey() {
		return getUserId();
	}

	/** Presence mode as sent on the wire (KEY_PRESENCE, else KEY_MODE). */
	public int getPresenceMode() {
		return getInt(KEY_PRESENCE, getMode());
	}

	public void setPresenceMode(int mode) {
		put(KEY_PRESENCE, Integer.valueOf(mode));
	}

	public boolean hasPresenceMode() {
		return containsKey(KEY_PRESENCE) || containsKey(KEY_MODE);
	}

	public Date getTimestamp() {
		return getDate(KEY_TIMESTAMP);
	}

	public void setTimestamp(Date timestamp) {
		put(KEY_TIMESTAMP, timestamp);
	}

	public boolean hasTimestamp() {
		return containsKey(KEY_TIMESTAMP);
	}

	/** Whether the entry carries a delete request (KEY_DELETED set at all). */
	public boolean hasDeletedFlag() {
		return containsKey(KEY_DELETED);
	}

	public String getStatusText() {
		return getString(KEY_STATUS);
	}

	public void setStatusText(String text) {
		put(KEY_STATUS, text);
	}

	/** The presence of each resource, kept by addPresence. */
	PresenceList getResourceMap() {
		return (PresenceList) getAttribute(Z7Base.RESOURCE_MAP_KEY);
	}

	void setResourceMap(PresenceList map) {
		setAttribute(Z7Base.RESOURCE_MAP_KEY, map);
	}

	boolean hasResourceMap() {
		return hasAttribute(Z7Base.RESOURCE_MAP_KEY);
	}

	/** Online in some mode other than offline (7). */
	boolean hasActivePresence() {
		return hasPresenceMode() && getPresenceMode() != 7;
	}

	public boolean hasAvatar() {
		return containsKey(KEY_AVATAR_HASH);
	}

	public String getAvatar() {
		return getString(KEY_AVATAR_HASH);
	}

	public int getUnreadCount() {
		return unreadCount == null ? 0 : unreadCount.intValue();
	}

	public void setUnreadCount(int count) {
		this.unreadCount = Integer.valueOf(count);
	}

	public boolean hasUnreadCount() {
		return unreadCount != null;
	}

	public List<String> getContactLists() {
		return contactLists;
	}

	public void setContactLists(List<String> lists) {
		this.contactLists = lists;
	}

	public boolean hasContactLists() {
		return contactLists != null;
	}

	/** Whether the entry is linked to a phone contact ("contact" column). */
	public boolean isLinked() {
		return linked;
	}

	public void setLinked(boolean linked) {
		this.linked = linked;
	}

	/** Marks a contact dropped locally until the server lists it again. */
	void setPendingResync(boolean pendingResync) {
		this.pendingResync = pendingResync;
	}

	public void clearStatus() {
		removeAttribute(KEY_TO_SUBSCRIPTION);
	}
}
