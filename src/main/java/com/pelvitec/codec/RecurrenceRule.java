/*
 * Holds a yearly rule in one of two forms and prints it as an iCalendar recurrence value: type 2
 * is a fixed day of a month, type 1 a weekday ordinal within a month.
 */
package com.pelvitec.codec;

class RecurrenceRule
{
  int type;
  int month;
  int monthDay;
  int dayIndex;
  int weekOrdinal;

  RecurrenceRule(int month, int monthDay)
  {
    this.type = 2;
    this.month = month;
    this.monthDay = monthDay;
  }

  RecurrenceRule(int month, int weekdayIndex, int weekOrdinal) {
    this.type = 1;
    this.month = month;
    this.dayIndex = weekdayIndex;
    this.weekOrdinal = weekOrdinal;
  }

  public String toString()
  {
    if (this.type == 1) {
      // dayIndex is 1-based, so index 1 picks SHORT_NAMES[0]; ordinal 2 in month 3 gives
      // BYMONTH=3;BYDAY=2 followed by that name.
      return "FREQ=YEARLY;BYMONTH=" + this.month + ";BYDAY=" + 

        this.weekOrdinal + CalendarUtilities.SHORT_NAMES[(this.dayIndex - 1)];
    }

    return "FREQ=YEARLY;BYMONTH=" + this.month + ";BYMONTHDAY=" + this.monthDay;
  }
}
