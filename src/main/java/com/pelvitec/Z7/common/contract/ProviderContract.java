/*
 * Declares no members, and its private constructor prevents instances.
 */
package com.pelvitec.Z7.common.contract;

public class ProviderContract
{
	private ProviderContract()
	{}
}
