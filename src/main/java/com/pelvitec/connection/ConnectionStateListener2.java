package com.pelvitec.connection;

public interface ConnectionStateListener2 {
	void onConnectionEstablished();
}
