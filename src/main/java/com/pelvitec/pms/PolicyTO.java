/*
 * Represents one policy setting as an IntArrayMap with a name, a value and an optional list of
 * children, which can nest further PolicyTO nodes into a tree. Constructors go through the
 * setters, so every form writes the same keys. equals treats two policies as equal when names and
 * values match null-safely and childrenEquals finds the child lists equal element by element in
 * order. Any other object is left to IntArrayMap's own equals. The namespace and application
 * strings are constants for callers to use.
 */
package com.pelvitec.pms;

import com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.util.List;

public class PolicyTO extends IntArrayMap {

	// --------------------------------------------------------------------------
	// Public constants.
	// --------------------------------------------------------------------------

	public static final String NAMESPACE_PROTOCOL 				= "protocol";
	public static final String NAMESPACE_APPLICATION 			= "application";
	public static final String NAMESPACE_RESOURCE 				= "resource";

	public static final String APPLICATION_ASIMOV			 	= "asimov";

	// --------------------------------------------------------------------------
	// Private constants.
	// --------------------------------------------------------------------------

	private static final long serialVersionUID 					= 1L;

	// --------------------------------------------------------------------------
	// Public constructors.
	// --------------------------------------------------------------------------

	public PolicyTO() {}

	public PolicyTO(final IntArrayMap map) {
		super(map);
	}

	/**
	 * Children are left unset, so hasChildren reports false until setChildren is called.
	 */
	public PolicyTO(
			final String name,
			final String value) {

		setName(name);
		setValue(value);
	}

	public PolicyTO(
			final String name,
			final String value,
			final List children) {

		setName(name);
		setValue(value);
		setChildren(children);
	}

	// --------------------------------------------------------------------------
	// Public methods.
	// --------------------------------------------------------------------------

	public String getName() {
		return getString(Z7Constants.Z7_KEY_PM_POLICY_NAME);
	}

	public void setName(
			final String name) {

		put(Z7Constants.Z7_KEY_PM_POLICY_NAME, name);
	}

	public String getValue() {
		return getString(Z7Constants.Z7_KEY_PM_POLICY_VALUE);
	}

	public void setValue(
			final String value) {

		put(Z7Constants.Z7_KEY_PM_POLICY_VALUE, value);
	}

	public List getChildren() {
		return getList(Z7Constants.Z7_KEY_PM_POLICY_LIST);
	}

	public void setChildren(
			final List children) {

		put(Z7Constants.Z7_KEY_PM_POLICY_LIST, children);
	}

	public boolean hasChildren() {
		// Requires a non-null value as well as the key, so a key holding null counts as no
		// children.
		return (containsKey(Z7Constants.Z7_KEY_PM_POLICY_LIST) &&
				get(Z7Constants.Z7_KEY_PM_POLICY_LIST) != null);
	}

	// --------------------------------------------------------------------------
	// Overwritten methods..
	// --------------------------------------------------------------------------

	/**
	 * Check PolicyTO equality.
	 *
	 * @param obj Specifies the object on the other side of the equal sign.
	 * @return <CODE>true</CODE> objects are equal, <CODE>false</CODE> otherwise
	 */
	public boolean equals(
			final Object obj) {

		boolean equal = false;
		
		if ((obj != null) &&
				(obj instanceof PolicyTO)) {
			
			final PolicyTO otherPolicy = (PolicyTO)obj;

			// Name and value each match when both are null or both are equal strings; for example,
			// names null and "x" make the policies unequal, and childrenEquals then does not run.
			if ((getName() == null && otherPolicy.getName() == null || (getName() != null) && getName().equals(otherPolicy.getName())) && 
				(getValue() == null && otherPolicy.getValue() == null || (getValue() != null) && getValue().equals(otherPolicy.getValue())) && 
				childrenEquals(otherPolicy)) {
					
				equal = true;
			}
		} else {
			// Reached when obj is null or not a PolicyTO, so those cases follow IntArrayMap's
			// equals.
			equal = super.equals(obj);
		}

		return equal;		
	}
	
	/**
	 * Compares policy children
	 * @param otherPolicy
	 * @return <CODE>true</CODE> if children are equal, <CODE>false</CODE> otherwise.
	 */
	private boolean childrenEquals(final PolicyTO otherPolicy) {
		
		final List ownChildren = getChildren();
		final List otherChildren = otherPolicy.getChildren();
		
		boolean equal = false;
		
		// Two missing lists are equal, but a missing list and an empty one are not, since the
		// second branch needs both lists non-null.
		if ((ownChildren == null) && 
			(otherChildren == null)) {
			equal = true;
		} else if ((ownChildren != null) && 
				   (otherChildren != null) && 
				   (ownChildren.size() == otherChildren.size())) {
			
			for (int i=0; i < ownChildren.size(); i++ ) {
				// Compares children by position using their own equals, which recurses for
				// PolicyTO children; the same children in another order are unequal.
				if (!ownChildren.get(i).equals(otherChildren.get(i))) {
					return equal;
				}	
			}
			
			equal = true;
		}
		
		return equal;
	}
}
