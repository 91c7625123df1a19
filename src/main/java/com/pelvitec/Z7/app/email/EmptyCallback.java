package com.pelvitec.Z7.app.email;

import com.pelvitec.Z7.client.BaseLifecycleListener;

/**
 * Lifecycle listener with no overrides; it keeps every BaseLifecycleListener default.
 */
class EmptyCallback extends BaseLifecycleListener {

    final EmailViewerBase owner;

    EmptyCallback(EmailViewerBase activity) {
        owner = activity;
    }
}
