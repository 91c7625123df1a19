package com.pelvitec.Z7.app.im;

/**
 * Progress of an IM account's re-login as the contact list tracks it.
 */
enum ReloginState {
    RELOGIN_NOT_STARTED,
    RELOGIN_IN_PROGRESS,
    RELOGIN_SUCCESSFUL,
    RELOGIN_FAILED
}
