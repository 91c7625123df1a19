/*
 * Keeps weekdays as int bits, bit n for Weekday ordinal n; isDayAvailable is true only while a
 * day's bit is clear, which addDay sets.
 */
package com.pelvitec.Z7.common.config;

public class DayMask {

  private int days;

  public DayMask(int days) {
    this.days = days;
  }

  public DayMask() {
    this.days = 0;
  }

  public boolean isDayAvailable(Weekday day) {
    return isDayAvailable(day.ordinal());
  }

  public boolean isDayAvailable(int day) {
    return ((days >> day) & 0x01) == 0;
  }

  public int getDays() {
    return days;
  }

  public void addDay(Weekday day) {
    days |= 1 << day.ordinal();
  }
}
