/*
 * Plain holder of seven package-visible fields, with no behaviour.
 */
package com.pelvitec.codec;

class Record
{
  String text;
  int startIndex;
  int endIndex;
  int offset;
  int length;
  int kind;
  int flags;
}
