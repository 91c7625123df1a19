/*
 * Chooses which recipient list, To, Cc or Bcc, an address lookup returns.
 */
package com.pelvitec.Z7.common.pim;

public enum RecipientType {
	TO,
	CC,
	BCC
}
