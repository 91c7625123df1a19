/*
 * Declares a one-method contract for anything that reports an integer count.
 */
package com.pelvitec.Z7.shared;

public interface IntProvider
{
	public int count();
}
