/*
 * Receives the outcome of each dynamic configuration attempt.
 */
package com.pelvitec.dynamicconfig;

public abstract interface DynamicConfigurationListener {
    public abstract void onConfigApplied(boolean configChanged);

    public abstract void onConfigFailed();
}
