/*
 * Stores hours, minutes and seconds read by parse and turns them into milliseconds with toMillis;
 * AutoSyncPreferences uses it for its pull interval.
 */
package com.pelvitec.Z7.shared;

/**
 *
 *  iso 8601 duration
 *
 *  Format is defined as: P7DT8H6M1S
 *  P=period, D=days, etc. If no longer specific exists, then not mentioned, ie. P7D

 *  Current parser doesn't do days, weeks, months or years; only hours, minutes and seconds after T are supported.
 */

public class IsoDuration {

    private int minutes;
    private int hours;
    private int seconds;

    public IsoDuration(int hours, int minutes, int seconds) {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    /**
     * Only positive fields are added, so a negative field counts as zero. The 60L and 1000L
     * literals keep the products in long arithmetic: 2 hours and 30 seconds give 7,200,000 +
     * 30,000 = 7,230,000.
     */
    public long toMillis() {
        long result = 0;
        if (hours > 0) {
            result = hours*60L*60*1000;
        }
        if (minutes > 0) {
            result += minutes*60L*1000;
        }
        if (seconds > 0) {
            result += seconds*1000L;
        }
        return result;

    }

    /**
     * Digits collect in buf until a designator letter consumes them. Trace of "PT1H30M": P sets
     * isPeriod, T clears it, "1" then H sets hours to 1, and "30" then M sets minutes to 30. Input
     * starting with T, such as "T15M", skips the P step.
     */
    public static IsoDuration parse(String period) {

        // Anything not starting with T or P is rejected at once.
        if (period.startsWith("T") || period.startsWith("P")) {

            int hours = 0;
            int minutes = 0;
            int seconds = 0;

            // a leading P must be followed by T before any time field
            boolean isPeriod = period.startsWith("P");

            StringBuilder buf = new StringBuilder();
            for (int i=1; i < period.length(); ++i) {
                char ch = period.charAt(i);
                switch (ch) {
                    case 'D':
                    case 'Y':
                    case 'W':
                        throw new IllegalArgumentException("Not implemented");
                    case 'M':
                        // An M with no digits before it makes Integer.valueOf throw
                        // NumberFormatException, which is an IllegalArgumentException; H and S
                        // behave the same.
                        Integer mins = Integer.valueOf(buf.toString());
                        // M before T would be months, so "P1M" is rejected.
                        if (!isPeriod) {
                            minutes = mins;
                        } else {
                            throw new IllegalArgumentException("Not implemented");
                        }
                        buf = new StringBuilder();
                        break;
                    case 'H':
                        if (!isPeriod) {
                            hours = Integer.valueOf(buf.toString());
                        } else {
                            throw new IllegalArgumentException();
                        }
                        buf = new StringBuilder();
                        break;
                    case 'S':
                        if (!isPeriod) {
                            seconds = Integer.valueOf(buf.toString());
                        } else {
                            throw new IllegalArgumentException();
                        }
                        buf = new StringBuilder();
                        break;
                    case 'P':
                        throw new IllegalArgumentException();
                    case 'T':
                        // T is accepted only once and only after a leading P, so "T1HT" and "PTT"
                        // throw.
                        if (isPeriod) {
                            buf = new StringBuilder();
                            isPeriod = false;
                        } else {
                            throw new IllegalArgumentException();
                        }
                        break;
                    default:
                        // Any other character, such as a space or a sign, throws with the whole
                        // input as the message.
                        if (Character.isDigit(ch)) {
                            buf.append(ch);
                        } else {
                            throw new IllegalArgumentException(period);
                        }
                        break;
                }
            }
            return new IsoDuration(hours, minutes, seconds);

        }else {
            throw new IllegalArgumentException(period);
        }
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

}
