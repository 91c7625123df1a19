/*
 * Callback contract that receives a single int through onIndex.
 */
package com.pelvitec.account.proxy;

public interface IndexCallback {

	void onIndex(int index);
	
}
