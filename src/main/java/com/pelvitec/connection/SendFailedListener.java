package com.pelvitec.connection;

public interface SendFailedListener {
	void onSendFailed();
}
