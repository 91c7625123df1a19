/*
 * Collects ContentValues into one Z7EmailData object, which UriValuesCall later reads through
 * getData.
 */
package com.pelvitec.Z7.mail.service;

import android.content.ContentValues;

import com.pelvitec.Z7.common.Z7EmailData;

public class EmailDataHolder {
  private Z7EmailData data = new Z7EmailData();

  Z7EmailData getData() {
    return data;
  }

  public void putValues(ContentValues values) {
    data.values.putAll(values);
  }
}
