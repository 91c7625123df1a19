package com.pelvitec.Z7.common.util;

/**
 * Supplies a value each time it is asked, for example a delay that depends on current settings.
 */
public interface Source<T>
{
	public T get();
}
