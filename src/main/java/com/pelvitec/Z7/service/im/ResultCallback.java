package com.pelvitec.Z7.service.im;

/**
 * PendingImOperations calls this after its batch is applied, once per registered operation.
 */
public interface ResultCallback {
	
	/**
	 * @param result id parsed from the operation's result URI, or -1
	 */
	public void onResult(int result);

}
