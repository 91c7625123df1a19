package com.pelvitec.Z7.servicebundle.ping.modules;

import android.os.Bundle;

/**
 * Receives data bundles from a BundleSource.
 */
public interface BundleListener {
	
	/**
	 * SourceModule queues each bundle onto its own handler thread instead of processing it on the
	 * caller's thread.
	 */
	public void onBundle(Bundle data);
			
}
