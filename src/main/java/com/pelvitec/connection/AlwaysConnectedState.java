/*
 * Connection state whose isConnected always reports true.
 */
package com.pelvitec.connection;

public class AlwaysConnectedState extends ConnectionState {
    @Override
    public boolean isConnected() {
        return true;
    }
}
