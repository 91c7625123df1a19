/*
 * Identifies one message by account, folder and message id. A ref can be built from plain values,
 * from a Cursor row or from EmailData. Refs compare by value, so two refs for the same message
 * match with equals and in hash-based collections. toEmailId turns a ref into the Z7EmailId form
 * that the service calls take.
 */
package com.pelvitec.Z7.mail.service;

import android.database.Cursor;

import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.common.pim.EmailData;

/**
 * Object which specifies an email message by account id, folder id, and message id.
 * Allows field comparison to find EmailRef's corresponding to a particular message.
 */
public class EmailRef {
  private final long messageId;
  private final int folderId;
  private final int accountId;

  public EmailRef(long messageId, int folderId, int accountId) {
    this.messageId = messageId;
    this.folderId = folderId;
    this.accountId = accountId;
  }

  /**
   * Reads the row the cursor currently points at, and throws IllegalArgumentException if any of
   * the _id, folder_id or account_id columns is missing.
   */
  public EmailRef(Cursor cursor) {
    messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    folderId = cursor.getInt(cursor.getColumnIndexOrThrow("folder_id"));
    accountId = cursor.getInt(cursor.getColumnIndexOrThrow("account_id"));
  }

  public EmailRef(EmailData emailData) {
    messageId = emailData.getId();
    folderId = emailData.getFolderId();
    accountId = emailData.getAccountId();
  }

  public long getMessageId() {
    return messageId;
  }

  public int getFolderId() {
    return folderId;
  }

  public int getAccountId() {
    return accountId;
  }

  /**
   * Z7EmailId takes its arguments in the order account, folder, message, which differs from this
   * class's first constructor.
   */
  Z7EmailId toEmailId() {
    return new Z7EmailId(accountId, folderId, messageId);
  }

  @Override public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    EmailRef that = (EmailRef) obj;
    return accountId == that.accountId && folderId == that.folderId
        && messageId == that.messageId;
  }

  @Override public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + accountId;
    result = prime * result + folderId;
    // Folds the 64-bit id into 32 bits by XOR-ing its high and low halves, the same scheme
    // Long.hashCode uses; for example, id (1L<<32)|1 gives 0x100000000, which casts to 0.
    result = prime * result + (int) (messageId ^ (messageId >>> 32));
    return result;
  }
}
