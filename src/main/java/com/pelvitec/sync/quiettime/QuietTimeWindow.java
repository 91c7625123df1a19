/*
 * Combines QuietTimeSettings with a QuietTimeCalculator to answer whether now is quiet and when
 * that state next changes. getNextChange uses getQuietEnd while quiet and getQuietStart otherwise.
 * Each of those returns null in the cases its checks rule out.
 */
package com.pelvitec.sync.quiettime;

import java.util.Date;

public class QuietTimeWindow {
    private final QuietTimeSettings settings;
    private QuietTimeCalculator calculator;

    public QuietTimeWindow(QuietTimeSettings prefs) {
        settings = prefs;
        calculator = new QuietTimeCalculator(settings);
    }

    /**
     * All-quiet settings take precedence and return true. Otherwise, a true calculator.isQuietNow
     * means not quiet; if it is false, the result is the opposite of isInQuietWindow.
     */
    public boolean isQuietNow() {
        if (settings.isAllQuiet()) {
            return true;
        }
        if (calculator.isQuietNow()) {
            return false;
        }
        return !calculator.isInQuietWindow();
    }

    public Date getQuietStart() {
        if (settings.isAllQuiet()) {
            return null;
        }
        if (calculator.isQuietNow()) {
            return calculator.getNextQuietStart();
        }
        if (!calculator.isInQuietWindow()) {
            return null;
        }
        return calculator.getNextQuietEnd();
    }

    public Date getQuietEnd() {
        if (settings.isAllQuiet()) {
            return null;
        }
        if (calculator.isQuietNow()) {
            return null;
        }
        if (calculator.isInQuietWindow()) {
            return null;
        }
        return calculator.getNextChange();
    }

    public Date getNextChange() {
        return isQuietNow() ? getQuietEnd() : getQuietStart();
    }
}
