/*
 * Represents a profile as an IntArrayMap holding a name and a list of apps. equals matches two
 * profiles when their names are both null or equal and appsEquals finds the app lists equal in
 * order. For null or non-ProfileTO arguments it defers to IntArrayMap's equals.
 */
package com.pelvitec.pms;

import com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.util.List;

public class ProfileTO extends IntArrayMap {

	// --------------------------------------------------------------------------
	// Private constants.
	// --------------------------------------------------------------------------

	private static final long serialVersionUID 					= 1L;

	// --------------------------------------------------------------------------
	// Public constructors.
	// --------------------------------------------------------------------------

	public ProfileTO() {}

	/**
	 * Gives typed access to an IntArrayMap built elsewhere; sharing or copying of entries is
	 * decided by the IntArrayMap constructor.
	 */
	public ProfileTO(final IntArrayMap map) {
		super(map);
	}

	// --------------------------------------------------------------------------
	// Public methods.
	// --------------------------------------------------------------------------

	public String getName() {
		return getString(Z7Constants.Z7_KEY_PM_PROFILE_NAME);
	}

	public void setName(
			final String name) {

		put(Z7Constants.Z7_KEY_PM_PROFILE_NAME, name);
	}

	public List getApps() {
		return getList(Z7Constants.Z7_KEY_PM_PROFILE_APPS);
	}

	public void setApps(
			final List apps) {

		put(Z7Constants.Z7_KEY_PM_PROFILE_APPS, apps);
	}

	// --------------------------------------------------------------------------
	// Overwritten methods..
	// --------------------------------------------------------------------------

	/**
	 * Check ProfileTO equality.
	 *
	 * @param obj Specifies the object on the other side of the equal sign.
	 * @return <CODE>true</CODE> objects are equal, <CODE>false</CODE> otherwise
	 */
	public boolean equals(
			final Object obj) {

		boolean equal = false;
		
		if ((obj != null) &&
				(obj instanceof ProfileTO)) {
			
			final ProfileTO otherProfile = (ProfileTO)obj;

			// The name is checked first, and appsEquals runs only when the names match.
			if ((getName() == null && otherProfile.getName() == null || (getName() != null) && getName().equals(otherProfile.getName())) && 
				appsEquals(otherProfile)) {
					
				equal = true;
			}
		} else {
			equal = super.equals(obj);
		}

		return equal;		
	}
	
	/**
	 * Compares Profile apps
	 * @param otherProfile
	 * @return <CODE>true</CODE> if apps are equal, <CODE>false</CODE> otherwise.
	 */
	private boolean appsEquals(final ProfileTO otherProfile) {
		
		final List ownApps = getApps();
		final List otherApps = otherProfile.getApps();
		
		boolean equal = false;
		
		// Both lists missing counts as equal, while a missing list against an empty list is
		// unequal because the other branch requires both lists.
		if ((ownApps == null) && 
			(otherApps == null)) {
			equal = true;
		} else if ((ownApps != null) && 
				   (otherApps != null) && 
				   (ownApps.size() == otherApps.size())) {
			
			for (int i=0; i < ownApps.size(); i++ ) {
				// Apps are compared position by position with their own equals, so [a, b] and [b,
				// a] differ, and the loop stops at the first mismatch.
				if (!ownApps.get(i).equals(otherApps.get(i))) {
					return equal;
				}	
			}
			
			equal = true;
		}
		
		return equal;
	}
}
