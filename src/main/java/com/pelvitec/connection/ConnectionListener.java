package com.pelvitec.connection;

/**
 * ConnectionState fires onStart on reaching CONNECTED and onStop on disconnect.
 */
public interface ConnectionListener {
    void onStart();

    void onStop();
}
