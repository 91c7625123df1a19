/*
 * Week days from SUN to SAT; ordinals 0 to 6 index DayMask bits.
 */
package com.pelvitec.Z7.common.config;

public enum Weekday {

  SUN,
  MON,
  TUE,
  WED,
  THU,
  FRI,
  SAT;
}
