/*
 * Per-account, folder, message and attachment-type checks that return boxed Boolean results, which
 * may therefore be null.
 */
package com.pelvitec.Z7.common;

public interface Z7FeatureGate {
	Boolean isAllowedForAccount(String accountLabel);
	Boolean isAllowedForFolder(String folderName);
	Boolean isAllowedForMessage(String folderName);
	Boolean isAllowedForAttachment(String mime);
}
