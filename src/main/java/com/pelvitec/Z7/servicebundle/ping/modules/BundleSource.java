package com.pelvitec.Z7.servicebundle.ping.modules;

/**
 * Source of data bundles delivered to its registered listeners.
 */
public interface BundleSource {
	
	/**
	 * Used to add listeners of this source.
	 * @param l - listener
	 */
	public void addListener(BundleListener l);
	
	
	/**
	 * Used to remove listeners of this source.
	 * @param l - listener
	 */
	public void removeListener(BundleListener l);
			
}
