package com.pelvitec.Z7.common.account;

/**
 * Tells whether an account or folder supports a named feature.
 */
public interface FeatureVerifier
{
	public boolean isFeatureSupported(String name);
}
