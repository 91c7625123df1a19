package com.pelvitec.Z7.service.account;

/**
 * Thrown when an error occurs while accessing persistent storage.
 */
public class StoreException extends Exception{

	/**
	 * The constructor is package-private, so only this package creates the exception.
	 */
	StoreException(String message){
		
		super(message);
	}
}
