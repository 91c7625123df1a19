package com.pelvitec.sync;

import com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants;
import com.pelvitec.Z7.common.f.CommonUtils;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.token.Result;
import com.pelvitec.token.ShortRecord;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * @brief This object servers as a container for recurrence rule related values.
 */
public class Z7RecurrenceRule extends IntArrayMap {
	/*
	 * This shall be used as values for the value
	 * for the Z7_KEY_CALENDAR_RRULE_FREQUENCY key.
	 */
	public static final int Z7_RRULE_FREQUENCY_DAILY	= 0;
	/**
	 * A frequency outside 0-3 makes getNthOccurrence report no more occurrences.
	 */
	public static final int Z7_RRULE_FREQUENCY_WEEKLY	= 1;
	public static final int Z7_RRULE_FREQUENCY_MONTHLY	= 2;
	public static final int Z7_RRULE_FREQUENCY_YEARLY	= 3;
	
	/**
	 * Each flag equals 1 << (Calendar.DAY_OF_WEEK - 1).
	 */
	public static final int Z7_DOWF_SUNDAY		= 0x01;
	public static final int Z7_DOWF_MONDAY		= 0x02;
	public static final int Z7_DOWF_TUESDAY		= 0x04;
	public static final int Z7_DOWF_WEDNESDAY	= 0x08;
	public static final int Z7_DOWF_THURSDAY	= 0x10;
	public static final int Z7_DOWF_FRIDAY		= 0x20;
	public static final int Z7_DOWF_SATURDAY	= 0x40;
	
	/**
	 * Each value equals Calendar.DAY_OF_WEEK - 1.
	 */
	public static final int Z7_FDOW_SUNDAY		= 0x00;
	public static final int Z7_FDOW_MONDAY		= 0x01;
	public static final int Z7_FDOW_TUESDAY		= 0x02;
	public static final int Z7_FDOW_WEDNESDAY	= 0x03;
	public static final int Z7_FDOW_THURSDAY	= 0x04;
	public static final int Z7_FDOW_FRIDAY		= 0x05;
	public static final int Z7_FDOW_SATURDAY	= 0x06;
	
	/**
	 * Default Constructor.
	 */
	public Z7RecurrenceRule() {
		super();
	}
	
	/**
	 * This constructor initializes this class with an IntArrayMap.
	 * 
	 * @param container The IntArrayMap representing a
	 * 		 valid recurrence rule data.
	 */
	public Z7RecurrenceRule(IntArrayMap container) {
		super(container);
	}
	
	/**
	 * Returns true if the supplied Z7RecurrenceRule has
	 * the same elements as this recurrence rule, ignoring
	 * first day of week and count, so that two recurrence
	 * rules can be checked for equality without taking
	 * into consideration which ones are simpler recurrence
	 * rules.
	 * 
	 * @param rule The rule to be checked for equality.
	 * 
	 * @return True if the rules are equal in terms of elements
	 * 		   that matter, else false.
	 */
	public boolean equalsIgnoreWeekStartAndLength(Z7RecurrenceRule rule) {
		boolean result = false;
		
		// Unset fields compare by their defaults, so a missing interval equals an interval of 1.
		// Count, until and first day of week are not compared.
		if ((rule != null) && getFrequency().equals(rule.getFrequency()) &&
				(getInterval() == rule.getInterval())) {
			if ((getDayOfWeekMask() == rule.getDayOfWeekMask()) &&
					(getByMonthDay() == rule.getByMonthDay()) &&
					(getByMonth() == rule.getByMonth()) && 
					(getDayInstanceNumber() == rule.getDayInstanceNumber())) {
				result = true;
			}
		}
		
		return result;
	}
	
	public Result setFrequency(Integer freq) {
		this.put(Z7Constants.Z7_KEY_CALENDAR_RRULE_FREQUENCY, freq);
		
		return Result.Z7_OK;
	}
	
	public Integer getFrequency() {
		// An unset frequency reads as daily.
		return new Integer(this.getInt(Z7Constants.Z7_KEY_CALENDAR_RRULE_FREQUENCY,
			Z7_RRULE_FREQUENCY_DAILY));
	}
	
	/**
	 * This sets the day of the week, in the form of
	 * a mask as reported by the Z7_DOWF_x keys
	 * for each occurrence of the recurrence rule.
	 */
	public Result setDayOfWeekMask(short mask) {
		this.put(Z7Constants.Z7_KEY_CALENDAR_RRULE_DOW_MASK, new Short(mask));
		
		return Result.Z7_OK;
	}
	
	/**
	 * This gets the day of the week mask set for the
	 * recurrence rule date series.
	 * 
	 * @return The day of the week mask set for the
	 * 		   recurrence rule.
	 */
	public short getDayOfWeekMask() {
		// An unset mask is 0, which matches no weekday in the weekly and weekday-based cases.
		return this.getShort(Z7Constants.Z7_KEY_CALENDAR_RRULE_DOW_MASK, (short)0);
	}
	
	/**
	 * This indicates whether the day of week mask
	 * has been set for this recurrence rule.
	 * 
	 * @return true if it has been set.
	 */
	public boolean hasDayOfWeekMask() {
		boolean	status	= false;
		
		if (containsKey(Z7Constants.Z7_KEY_CALENDAR_RRULE_DOW_MASK)) {
			status = true;
		} // else status remains false
		
		return status;
	}
	
	/**
	 * If this is set, a "day" of 32 indicates the last day of the
	 * corresponding month.
	 */
	public Result setByMonthDay(short monthDay) {
		this.put(Z7Constants.Z7_KEY_CALENDAR_RRULE_BY_MONTH_DAY, new Short(monthDay));
		
		return Result.Z7_OK;
	}
	
	public short getByMonthDay() {
		return getShort(Z7Constants.Z7_KEY_CALENDAR_RRULE_BY_MONTH_DAY, (short)0);
	}
	
	public boolean hasByMonthDay() {
		boolean	status	= false;
		
		if (containsKey(Z7Constants.Z7_KEY_CALENDAR_RRULE_BY_MONTH_DAY)) {
			status = true;
		} // else status remains false
		
		return status;
	}
	
	/**
	 * If this is set, the recurring event will only occur
	 * for the month identified by this value.
	 */
	public Result setByMonth(short month) {
		this.put(Z7Constants.Z7_KEY_CALENDAR_RRULE_BY_MONTH, new Short(month));
		
		return Result.Z7_OK;
	}
	
	/**
	 * This returns the month of the year (1-12) in which
	 * the recurrence repeats.
	 * 
	 * @return The month to use as a base for computations
	 */
	public short getByMonth() {
		return getShort(Z7Constants.Z7_KEY_CALENDAR_RRULE_BY_MONTH, (short)0);
	}
	
	/**
	 * Indicates whether the by month has been set.
	 * 
	 * @return True if it has been set, else false.
	 */
	public boolean hasByMonth() {
		boolean	status	= false;
		
		if (containsKey(Z7Constants.Z7_KEY_CALENDAR_RRULE_BY_MONTH)) {
			status = true;
		} // else status remains false
		
		return status;
	}
	
	/**
	 * If this set, a "instance" of 4 in conjunction with a day of week mask
	 * of Friday & Saturday indicates the 4th Friday & Saturday of the monthly
	 * interval.
	 */
	public Result setDayInstanceNumber(short num) {
		this.put(Z7Constants.Z7_KEY_CALENDAR_RRULE_DAY_INSTANCE, new Short(num));
		
		return Result.Z7_OK;
	}
	
	/**
	 * This gets the instance of the day in the event that the recurrence repeats
	 * on e.g. the 2nd Thursday of the month.  It is only valid when
	 * the day of the week mask is set.
	 * 
	 * @return The day instance to use in the date computation.
	 */
	public short getDayInstanceNumber() {
		// An unset instance reads as 1, the first matching weekday of the month.
		return getShort(Z7Constants.Z7_KEY_CALENDAR_RRULE_DAY_INSTANCE, (short)1);
	}
	
	/**
	 * This indicates if the day instance is set.
	 * 
	 * @return True if it has been set.
	 */
	public boolean hasDayInstanceNumber() {
		boolean	status	= false;
		
		if (containsKey(Z7Constants.Z7_KEY_CALENDAR_RRULE_DAY_INSTANCE)) {
			status = true;
		} // else status remains false
		
		return status;
	}
	
	/**
	 * This sets the interval of the recurring event.
	 * 
	 * @param interval The interval of the recurring event,
	 * 		  usually indicated by daily, weekly, monthly,
	 * 		  or yearly.
	 * 
	 * @return Z7_OK
	 */
	public Result setInterval(int interval) {
		this.put(Z7Constants.Z7_KEY_CALENDAR_RRULE_INTERVAL, new Integer(interval));
		
		return Result.Z7_OK;
	}
	
	/**
	 * This gets the interval of the recurring event.
	 * 
	 * @return int The interval of the recurring event.
	 */
	public int getInterval() {
		return getInt(Z7Constants.Z7_KEY_CALENDAR_RRULE_INTERVAL, 1);
	}
	
	/**
	 * This indicates whether the interval has been set.
	 * 
	 * @return true if it has been set.
	 */
	public boolean hasInterval() {
		boolean	status	= false;
		
		if (containsKey(Z7Constants.Z7_KEY_CALENDAR_RRULE_INTERVAL)) {
			status = true;
		} // else status remains false
		
		return status;
	}
	
	/**
	 * This sets the week start day of the recurrence rule.
	 */
	public Result setFirstDayOfWeek(short weekStartDay) {
		put(Z7Constants.Z7_KEY_CALENDAR_RRULE_FIRST_DAY_OF_WEEK, new Short(weekStartDay));
		
		return Result.Z7_OK;
	}
	
	public short getFirstDayOfWeek() {
		return getShort(Z7Constants.Z7_KEY_CALENDAR_RRULE_FIRST_DAY_OF_WEEK, (short)0);
	}
	
	/**
	 * This sets the number of totals occurrences
	 * for the recurrence rule.
	 * 
	 * @param count The total occurrences for the recurrence rule.
	 */
	public Result setCount(int count) {
		put(Z7Constants.Z7_KEY_CALENDAR_RRULE_COUNT, new Integer(count));
		
		return Result.Z7_OK;
	}
	
	/**
	 * This gets the number of occurrences for the event recurrence.
	 * 
	 * @return The total number of occurrences for the event.
	 */
	public int getCount() {
		return getInt(Z7Constants.Z7_KEY_CALENDAR_RRULE_COUNT, 0);
	}
	
	/**
	 * This indicates whether the recurrence count occurrences
	 * are set for the recurrence rule.
	 * 
	 * @return true if count occurrences is set.
	 */
	public boolean hasCount() {
		boolean	status	= false;

		if (containsKey(Z7Constants.Z7_KEY_CALENDAR_RRULE_COUNT)) {
			status = true;
		} // else status remains false
		
		return status;
	}
	
	/**
	 * This sets a date whose start digits match the
	 * last occurrence of the recurring event.
	 * 
	 * @param until The last occurrence to consider.
	 */
	public Result setUntil(Date until) {
		put(Z7Constants.Z7_KEY_CALENDAR_RRULE_UNTIL, until);
		
		return Result.Z7_OK;
	}
	
	/**
	 * This gets a date whose start digits match the
	 * last occurrence of the recurring event.
	 * 
	 * @return The data representing the last occurrence
	 * 		   to consider.
	 */
	public Date getUntil() {
		return getDate(Z7Constants.Z7_KEY_CALENDAR_RRULE_UNTIL);
	}
	
	/**
	 * This indicates whether the until recurrence
	 * date is set for the appointment.
	 * 
	 * @return true if until date is set for the recurrence.
	 */
	public boolean hasUntil() {
		boolean	status	= false;
		
		if (containsKey(Z7Constants.Z7_KEY_CALENDAR_RRULE_UNTIL)) {
			status = true;
		} // else status remains false
		
		return status;
	}
	
	/**
	 * This determines the nth occurrence of an appointment
	 * (with a recurrence rule), searching from the given date.
	 * <br>
	 * The algorithm used by this method is only suitable for "small"
	 * values (in order of 10's of occurrences) as it gets time intensive
	 * with huge values
	 * 
	 * @param aptStartTime Appointment start time.
	 * @param startSearchFrom start searching from this time.
	 * @param z7t The time zone of the appointment.
	 * @param occurrence nth occurrence
	 * @param noMoreOccurrences boolean array whose first element is set
	 * 		  to true if no such occurrence was found.
	 * @param outTZ receives the time zone of the found occurrence.
	 * 
	 * @return The date of the nth occurrence, or startSearchFrom if
	 * 		   it was not found.
	 */
	public Date getNthOccurrence(
		Date aptStartTime, Date startSearchFrom, ShortRecord z7t, 
		int occurrence, boolean[] noMoreOccurrences, TimeZone[] outTZ) {
		// date of the nth occurrence of the recurrence_rule
		Date eventDate	= null;
		
		// A null start returns null and leaves both output arrays unchanged. Otherwise
		// noMoreOccurrences must have at least one element.
		if (startSearchFrom != null) {
			noMoreOccurrences[0] = false;
			
			// A request for an occurrence past the count is refused without scanning.
			if (!hasCount() || (occurrence <= getCount())) {
				// easiest way of searching for nth occurrence given
				// any or all of frequency/interval/days/weeks/etc.
				// is by searching the next most probable candidate
				// incrementally until the nth one is found or we've
				// searched for some reasonably large coverage
				int daysBetween, daysToScan	= 0;
				
				Calendar rruleStartCal = Calendar.getInstance(
					z7t.getTimeZone(aptStartTime));
				rruleStartCal.setTime(aptStartTime);
				int referenceMonth		= rruleStartCal.get(Calendar.MONTH);
				int referenceYear		= rruleStartCal.get(Calendar.YEAR);
				int referenceDayOfWeek	= rruleStartCal.get(Calendar.DAY_OF_WEEK);
				int referenceDay		= rruleStartCal.get(Calendar.DAY_OF_MONTH);
				
				// pay attention to the time component of the startDate
				Calendar cal = Calendar.getInstance(
					TimeZone.getTimeZone(z7t.getCurrentTimeZoneID()));
				int referenceHour	= rruleStartCal.get(Calendar.HOUR_OF_DAY);
				int referenceMinute	= rruleStartCal.get(Calendar.MINUTE);
				int referenceSecond	= rruleStartCal.get(Calendar.SECOND);
				int referenceMillis	= rruleStartCal.get(Calendar.MILLISECOND); 
				cal.setTime(startSearchFrom);
				// The search date keeps the appointment's time of day, read in the appointment's
				// time zone, while the calendar runs in the current zone.
				CommonUtils.setCalTime(cal, referenceHour, referenceMinute,
					referenceSecond, referenceMillis);
				
				int year		= cal.get(Calendar.YEAR);
				int month		= cal.get(Calendar.MONTH);
				int day			= cal.get(Calendar.DAY_OF_MONTH);
				int hour		= cal.get(Calendar.HOUR_OF_DAY);
				int minute		= cal.get(Calendar.MINUTE);
				int second		= cal.get(Calendar.SECOND);
				int millis		= cal.get(Calendar.MILLISECOND);
				int dayOfWeek	= cal.get(Calendar.DAY_OF_WEEK);
				
				// Build out an array to track the number
				// of occurrences for each day of the week
				int[] instance	= new int [7];
				
				for (int i = day; i > 0; i--) {
					// Weekday index (0 = Sunday) of day i of the current month, counted back from
					// today's weekday. For example, with day 10 on a Tuesday (dayOfWeek 3), i = 3
					// gives (2 + 3 + 7 - 3) % 7 = 2, also Tuesday. Afterwards instance[k] holds
					// how many of that weekday have passed so far this month, today included.
					int n = (dayOfWeek - 1 + i + 7 - (day % 7)) % 7;
					instance[n]++;
				} // end of for
				
				int frequency = getFrequency();
				int interval = getInterval();
				
				// An interval below 1 would make the modulo tests below divide by zero or never
				// match, so it is treated as 1.
				if (interval < 1) {
					interval = 1;
				} // end of if
				
				// guess the number of days to scan as the number of
				// days we should need to find the nth occurrence
				switch (frequency) {
					case Z7_RRULE_FREQUENCY_DAILY: {
						// Upper bound on the days to walk: (occurrence + 1) periods of interval
						// length. For example, weekly, interval 2, occurrence 3 gives 4 * 2 * 7 =
						// 56 days.
						daysToScan = (occurrence + 1) * interval;
						break;
					}
						
					case Z7_RRULE_FREQUENCY_WEEKLY: {
						daysToScan = (occurrence + 1) * interval * 7;
						break;
					}
	
					case Z7_RRULE_FREQUENCY_MONTHLY: {
						daysToScan = (occurrence + 1) * interval * 31;
						break;
					}
					
					case Z7_RRULE_FREQUENCY_YEARLY: {
						daysToScan = (occurrence + 1) * interval * 366;
						break;
					}
					
					default: {
						noMoreOccurrences[0] = true;
						return startSearchFrom;
					}
				}
	
				int dayOfWeekMask = getDayOfWeekMask();
				// Without a by month day, monthly and yearly rules use the search start's day of
				// month.
				int monthDay = day;
			
				if (hasByMonthDay()) {
					// A mask of -1 switches the monthly and yearly cases to matching by month day
					// instead of weekday.
					dayOfWeekMask = -1;
					monthDay = getByMonthDay();
				} // -1 marks that the by month day is used instead of the day of week mask
	
				int monthOfYear = month;
				
				if (hasByMonth()) {
					// ByMonth is 1-12, while Calendar months are 0-11.
					monthOfYear = getByMonth() - 1;
				}
				
				int dayInstance = getDayInstanceNumber();				
				
				// number of days scanned so far
				int daysScanned = 0;
				
				// this doesn't help DST stuff, but it does help account
				// most of the leap stuff.
				daysBetween = CommonUtils.getDaysBetween(referenceMonth, referenceDay, referenceYear, month, day, year);
				
				// Checking the interval makes things a little trickier.
				// For example weekly in 2 week intervals changes depending
				// on the start day.  Monthly by date goes back to the
				// reference date. And monthly by day of week is based
				// on something like the 3rd saturday.  ALSO the order
				// that things are done in may be significant, please
				// remember this when modifying anything.
				while ((occurrence != 0) && (daysScanned < daysToScan)) {
					// Days in the current month, recomputed each pass because month and year
					// advance.
					int num = CommonUtils.getNumDays(month, year);
					
					int n;
					
					switch (frequency) {
						case Z7_RRULE_FREQUENCY_DAILY: {
							if (interval == 1) {
								--occurrence;
							} else {
								// For example, interval 3 counts days at offsets 0, 3, 6 from the
								// start.
								int m = daysBetween % interval;
								
								if (m == 0) {
									--occurrence;
								} // end of if (m == 0)
	 						} // end of else
							
							break;
						}
						
						case Z7_RRULE_FREQUENCY_WEEKLY: {
							// The shift binds tighter than &, and Calendar's Sunday = 1 maps to
							// bit 0x01, matching the Z7_DOWF_x flags.
							n = 1 << (dayOfWeek - 1) & dayOfWeekMask;
							
							if (n != 0) {
								if (interval == 1) {
									--occurrence;
								} else {
									int adjustedDaysBetween = daysBetween;
									// This shifts daysBetween by the weekday gap to the reference
									// start, so the modulo selects whole weeks. For example, with
									// reference Friday, the next Saturday has daysBetween 1 and
									// diff -1, giving 0, and 0 % 14 counts it for interval 2.
									int dayOfWeekDiff = referenceDayOfWeek - dayOfWeek;
									
									if (dayOfWeekDiff < 0) {
										// ex: was - Fri, now- Mon diff = -4
										adjustedDaysBetween += dayOfWeekDiff;
									} else if (dayOfWeekDiff > 0) {
										// ex: was - Fri, now - Sun, diff = 2
										adjustedDaysBetween += dayOfWeekDiff;
									} // end of else if (dayOfWeekDiff > 0)
									
									long m = adjustedDaysBetween % (interval * 7);
									
									if (m == 0) {
										--occurrence ;
			 						} // end of if (m == 0)
		 						} // end of else
	 						} // end of if (n != 0)
							
							break;
						}
	
						case Z7_RRULE_FREQUENCY_MONTHLY: {
							
							if (dayOfWeekMask == -1) {
								// A month day past the month's length falls on the last day. For
								// example, month day 31 (or 32) in a 30-day month matches day 30.
								if ((day == monthDay) || (day == num && monthDay > day)) {
									int m = CommonUtils.getMonthsBetween(referenceMonth, referenceYear, month, year);
	
									// Months are counted from the appointment's start month, so
									// interval 2 takes every other month.
									if (m % interval == 0) {
										--occurrence;
			 						} // end of if (m % interval == 0)
								} // end of if (day == monthDay)
							} else {
								n = 1 << (dayOfWeek - 1) & dayOfWeekMask;
								
								if (n != 0) {
									int m = CommonUtils.getMonthsBetween(referenceMonth, referenceYear, month, year);

									if (dayInstance > 0) {
										// instance[dayOfWeek - 1] is today's rank among its
										// weekday this month, so an instance of 2 matches the
										// second Thursday.
										if (instance[(dayOfWeek - 1)] == dayInstance) {
				 							if (m % interval == 0) {
												--occurrence;
				 							} // end of if (m % interval == 0)
				 						} // else do nothing
	 								} else {
										// A day instance of 0 or less picks the last such weekday:
										// no later one fits when fewer than 7 days remain in the
										// month.
										if (num - day < 7) {
				 							if (m % interval == 0) {
												--occurrence;
											} // end of if (m % interval == 0)
			 							} // end of if (num - day < 7)
			 						} // end of else
	 							} // else do nothing because it does not occur on this day
							} // end of else
							
							break;
						}
						
						case Z7_RRULE_FREQUENCY_YEARLY: {
							if (dayOfWeekMask == -1) {
								int mday = monthDay;
								
								// As in the monthly case, a month day past the month's end is
								// clamped to its last day.
								if ((day == num) && monthDay > num) {
									mday = num;
								} // end of if (day == num)
								
								// Without ByMonth, the yearly match uses the search start's month.
								if ((day == mday) && (month == monthOfYear) && ((year - referenceYear) % interval == 0)) {
									--occurrence;
			 					} // end of if ((day == mday) && (month == monthOfYear))
							} else {
								n = 1 << (dayOfWeek - 1) & dayOfWeekMask; 
								
								if ((n != 0) && (month == monthOfYear) && ((year - referenceYear) % interval == 0)) {
									if (dayInstance > 0) {
										if (instance[(dayOfWeek - 1)] == dayInstance) {
											--occurrence;
				 							} // end of if (instance[(dayOfWeek - 1)] == dayInstance)
			 						} else {
										if ((num - day) < 7) {
											--occurrence ;
				 							} // end of if ((num - day) < 7)
			 						} // end of else
			 					} // end of ((n != 0) && (month == monthOfYear))
							} // end of else
							
							break;
						}
						
						default: {
							// nothing to do
							break;
						}
					}

					// The date only moves forward while occurrences remain, so when occurrence
					// reaches 0, year, month and day hold the matching date.
					if (occurrence != 0) {
						++daysScanned;
						++daysBetween;
						++dayOfWeek;
						
						if (dayOfWeek > 7) {
							dayOfWeek = 1;
						} // end of if (dayOfWeek > 7) {
						
						++day;
						
						if (day > num) {
							day = 1;
							// The counts restart at each new month, and the increment below sets
							// day 1's weekday to 1.
							instance = new int [7];
							++month;
							
							if (month > 11) {
								month = 0;
								++year;
							} // end of if (month > 11) {
						} // end of if (day > num) {
						
						instance[(dayOfWeek - 1)]++;
					} // end of if (occurrence != 0)
				} // end of while ((occurrence != 0) && (daysScanned < daysToScan))
				
				// A request not met within daysToScan returns startSearchFrom and flags no more
				// occurrences; outTZ is left untouched.
				if (occurrence > 0) {
					eventDate = startSearchFrom;
					noMoreOccurrences[0] = true;
				} else {
					ShortRecord tz = z7t;
					
					// Whether DST applies is decided from the found wall-clock date, and the
					// chosen zone then builds the result.
					if (tz.isInDST(year, month, day, dayOfWeek, hour, minute)) {
						outTZ[0] = tz.getDSTTimeZone();
					} else {
						outTZ[0] = tz.getStandardTimeZone();
					}
					
					eventDate = CommonUtils.fillAndGetDate(year, month, day, hour, minute, 
						second, millis, outTZ[0]);
				}
			} else { // exceeds count
				eventDate = startSearchFrom;
				noMoreOccurrences[0] = true;
			}
		} // else nth occurrence cannot be calculated
		
		return eventDate;
	}
	
	/**
	 * This checks if the object has the mandatory
	 * parameters set for it.  If any of the parameters
	 * are not valid, it returns false.
	 * 
	 * @return true if the object is valid.
	 */
	public boolean isValidObject() {
		boolean status = false;
		Object	o	   = null;
		
		if (this instanceof IntArrayMap) {
			// check if the frequency is set.
			o = get(Z7Constants.Z7_KEY_CALENDAR_RRULE_FREQUENCY);
			
			// Frequency is mandatory. The other keys may be absent but must have the expected type
			// when present.
			if ((o != null) && (o instanceof Integer)) {
				status = true;
				o = get(Z7Constants.Z7_KEY_CALENDAR_RRULE_DOW_MASK);
				
				if ((o != null) && !(o instanceof Short)) {
					status = false;
				} else {
					o = get(Z7Constants.Z7_KEY_CALENDAR_RRULE_BY_MONTH_DAY);
					
					if ((o != null) && !(o instanceof Short)) {
						status = false;
					} else {
						o = get(Z7Constants.Z7_KEY_CALENDAR_RRULE_BY_MONTH);
						
						if ((o != null) && !(o instanceof Short)) {
							status = false;
						} else {
							o = get(Z7Constants.Z7_KEY_CALENDAR_RRULE_DAY_INSTANCE);
							
							if ((o != null) && !(o instanceof Short)) {
								status = false;
							} else {
								o = get(Z7Constants.Z7_KEY_CALENDAR_RRULE_INTERVAL);
								
								if ((o != null) && !(o instanceof Integer)) {
									status = false;
								} else {
									o = get(Z7Constants.Z7_KEY_CALENDAR_RRULE_FIRST_DAY_OF_WEEK);
									
									// Unlike the other optional keys, first day of week must be
									// present as a Short for the rule to be valid.
									if ((o != null) && (o instanceof Short)) {
										o = get(Z7Constants.Z7_KEY_CALENDAR_RRULE_COUNT);
										
										if ((o != null) && !(o instanceof Integer)) {
											status = false;
										} else {
											o = get(Z7Constants.Z7_KEY_CALENDAR_RRULE_UNTIL);
											
											if ((o == null) || (o instanceof Date)) {
												status = true;
											} else {
												status = false;
											}
										}
									} else {
										status = false;
									}
								}
							}
						}
					}
				}
			} else {
				status = false;
			}
		} // else its not a container object
		
		return status;
	}
}
