package au.net.jalrimex.util;

import java.util.Calendar;

public class DateUtil {

    private DateUtil() {

    }

    /**
     * Get the number of days in a specific month
     * 
     * @param month
     * @param addOne if the month index starts from zero then we need to increase index by 1.
     * @return the number of days, or -1 for an invalid month
     */
    public static int getNumOfDays(int month, boolean addOne) {
        int days = -1;
        // Set addOne for zero-based months such as Calendar.MONTH, where 0 means January.
        int mth = addOne ? (month + 1) : month;
        switch (mth) {
        case 1:
        case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12:
            days = 31;
            break;
        case 2:
            days = isLeapYear() ? 29 : 28;
            break;
        case 4:
        case 6:
        case 9:
        case 11:
            days = 30;
            break;
        }
        return days;

    }

    public static boolean isLeapYear() {
        boolean isLeap = false;

        Calendar cal = Calendar.getInstance();
        int theYear = cal.get(Calendar.YEAR);

        // Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
        if ((theYear % 4) == 0) {
            if (((theYear % 100) == 0) && ((theYear % 400) != 0)) {
                isLeap = false;
            } else {
                isLeap = true;
            }
        } else {
            isLeap = false;
        }

        return isLeap;
    }

}
