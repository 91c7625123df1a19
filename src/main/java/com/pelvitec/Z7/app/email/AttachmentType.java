/*
 * Lists the kinds of attachment the email screens tell apart.
 */
package com.pelvitec.Z7.app.email;

enum AttachmentType {
	OTHER, IMAGE, AUDIO, VIDEO;
}
