/*
 * Computes the number of calendar days between two Calendar values, whichever order they are
 * passed in.
 */
package fenvaza.ivory.server.license;

import java.util.Calendar;

public class CalendarUtils {
    static int daysBetween(Calendar left, Calendar right) {
        if (left.after(right)) {
            Calendar temp = left;
            left = right;
            right = temp;
        }

        int days = right.get(Calendar.DAY_OF_YEAR) - left.get(Calendar.DAY_OF_YEAR);
        int year = right.get(Calendar.YEAR);
        if (left.get(Calendar.YEAR) != year) {
            Calendar cal = (Calendar) left.clone();
            do {
                // Adds the actual length of each year, starting with the earlier one. For example,
                // Dec 31 2023 to Jan 1 2024 gives 1 - 365 + 365 = 1.
                days += cal.getActualMaximum(Calendar.DAY_OF_YEAR);
                cal.add(Calendar.YEAR, 1);
            } while (cal.get(Calendar.YEAR) != year);
        }
        return days;
    }
}
