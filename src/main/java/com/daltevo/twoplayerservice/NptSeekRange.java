/*
 * Parses an NPT range into milliseconds; for example, "npt=10.5-20/60" gives start 10500, end
 * 20000 and total 60000.
 */
package com.daltevo.twoplayerservice;

import com.daltevo.common.Utility;

import java.math.BigDecimal;

public class NptSeekRange {
    public long startMilliseconds;
    public long endMilliseconds;
    public long totalMilliseconds;
    /**
     * Returns null when the prefix is missing or a range value fails to parse. A bad total is
     * ignored and leaves totalMilliseconds at 0. text must not be null.
     */
    public static   NptSeekRange parse(String text) {
        if (text.startsWith("npt=")) {
            String times = text.substring(4);

            String totalTimeString=null;

            int timeTotalIndex = times.indexOf('/');

            NptSeekRange npt = new NptSeekRange();
            if (timeTotalIndex !=-1) {
                totalTimeString = times.substring(timeTotalIndex + 1);
                times = times.substring(0, timeTotalIndex);
                try {
                    npt.totalMilliseconds = parseNptValue(totalTimeString);
                }
                catch (Exception ex) {

                }
            }

            // split drops trailing empty parts, so "5-" gives one part and end becomes -1, while
            // "-20" gives an empty start that parses to -1. More than two parts leave start and
            // end at 0.
            String[] timeValues =times.split("-");
            if (timeValues!=null) {
                try {

                    if (timeValues.length == 2) {
                        npt.startMilliseconds = parseNptValue(timeValues[0]);
                        npt.endMilliseconds = parseNptValue(timeValues[1]);
                    } else if (timeValues.length == 1) {
                        npt.startMilliseconds = parseNptValue(timeValues[0]);
                        npt.endMilliseconds = -1;
                    }
                }
                catch (Throwable ex){
                    return null;
                }
            }
            return npt;
        }
        return null;
    }

    private static long parseNptValue(String seconds) throws Exception
    {
        if (seconds.length() == 0)
            return -1;

        // Colon forms go through Utility.durationToMilliseconds, and a -1 result from it counts as
        // invalid.
        if (seconds.indexOf(':') != -1)
        {
            long milliseconds = Utility.durationToMilliseconds(seconds);
            if (milliseconds == -1)
                throw new Exception("Invalid duration.");
            return milliseconds;
        }

        // Plain seconds are scaled by 1000 and truncated, so "1.2345" gives 1234.
        return BigDecimal.valueOf(Double.parseDouble(seconds)).movePointRight(3).longValue();
    }
}
