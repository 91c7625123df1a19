/*
 * Lifecycle listener tied to the viewer; it overrides nothing, so it keeps every default of
 * BaseLifecycleListener.
 */
package com.pelvitec.Z7.app.email;

import com.pelvitec.Z7.account2.BaseLifecycleListener;

class EmptyCallback extends BaseLifecycleListener {

    final EmailViewerBase owner;

    EmptyCallback(EmailViewerBase activity) {
        owner = activity;
    }
}
