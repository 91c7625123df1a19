/*
 * Result of an IM call: a code plus either a message or a list, depending on the constructor used.
 * The no-argument form gives code -1, a null message and a null list.
 */
package com.pelvitec.Z7.service.im;

import java.util.ArrayList;

public class ImResult {

	public ImResult() {
		this.code = -1;
		this.message = null;
	}
	
	public ImResult(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public ImResult(int code, ArrayList list) {
		this.code = code;
		this.list = list;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
	
	public ArrayList getList() {
		return list;
	}
	
	private int code;
	private String message;
	private ArrayList list;

}
