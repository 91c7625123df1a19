/*
 * Empty LifecycleCallback methods, so subclasses override only the notifications they need.
 */
package com.pelvitec.Z7.account2;

public abstract class BaseLifecycleListener implements LifecycleCallback {

	@Override
	public void onStart() {
	}

	@Override
	public void onResult(Object result) {
	}

	@Override
	public void onStop() {
	}

}
