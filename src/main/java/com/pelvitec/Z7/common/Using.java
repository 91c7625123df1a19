package com.pelvitec.Z7.common;

/**
 * Receives one value, for example the Intent of a broadcast that an alarm registration delivers.
 */
public interface Using<T>
{
	public void use(T value);
}
