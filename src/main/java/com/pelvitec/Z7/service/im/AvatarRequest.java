/*
 * Pairs a user with the hash an in-flight avatar fetch is getting.
 */
package com.pelvitec.Z7.service.im;

class AvatarRequest {
	
	String username;
	String hash;

	public AvatarRequest(String username, String avatarHash) {
		this.username = username;
		hash = avatarHash;
	}
	
}
