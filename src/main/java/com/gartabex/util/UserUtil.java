package com.gartabex.util;

import com.gartabex.data.Matchable;
import com.gartabex.data.Persona;
import com.gartabex.data.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers that read display values from a User. Each getter returns an empty string (or 0
 * for age) instead of throwing when the user or the needed field is missing, and logs the value it
 * returns.
 */
public class UserUtil {

    private static final String TAG = UserUtil.class.getSimpleName();

    /**
     * Method used to fetch a verified email associated to this user in the
     * matchables section. If several are found, the last one wins. If none is
     * found, this method returns "".
     *
     * @param user
     *            The user object to retrieve the email from.
     *
     * @return The last verified email address found or empty string.
     */
    public static String getVerifiedEmailAddress(User user) {
        String emailAddress = "";

        if (user != null) {
            List<Matchable> matchables = user.getMatchables();
            if (matchables != null && matchables.size() > 0) {
                // Every entry is scanned with no early exit, so when several qualify, the last one
                // in list order is returned.
                for (Matchable matchable : matchables) {
                    // EMAIL_PRIMARY entries must also have a valid address format
                    if (Matchable.MatchableStatus.VERIFIED.equals(matchable.getStatus())
                            && (Matchable.MatchableType.EMAIL.equals(matchable.getType())
                            || (Matchable.MatchableType.EMAIL_PRIMARY.equals(matchable.getType())
                            && 1 == Validator.isEmailValid(matchable.getValue())))) {
                        // Plain EMAIL entries need only VERIFIED status, and their value is
                        // returned without a format check.
                        emailAddress = matchable.getValue();
                    }
                }
            }
        }
        Logger.debug(TAG, "Verified Email Address = " + emailAddress);
        return emailAddress;
    }

    /**
     * This method is used to retrieve the username.
     *
     * @param user user object to get the username for
     *
     * @return String of username
     */
    public static String getUsername(User user) {
        String username = "";
        if (user != null) {
            Persona persona = user.getCurrentPersona();
            if (persona != null) {
                // The username is returned as stored, so a null value from the persona is passed
                // through and logged as "null".
                username = persona.getUserName();
            }
        }
        Logger.debug(TAG, "Username = " + username);
        return username;
    }

    /**
     * This returns the user's TPTN from the
     * {@link com.gartabex.data.User} object. This method returns an empty
     * string if no number exists.
     *
     * @param user
     *            The user object being used.
     *
     * @return The {@link java.lang.String} TPTN or empty string.
     */
    public static String getTPTN(User user) {
        String phoneNumber = "";
        if (user != null) {
            try {
                Persona persona = user.getCurrentPersona();
                // The catch below also covers a null TPTN list, which would make isEmpty throw;
                // the result then stays empty.
                if (persona != null && !persona.getTptns().isEmpty()) {
                    //Get first TPTN
                    phoneNumber = persona.getTptns().get(0).getPhoneNumber();
                }
            } catch (Exception e) {
                Logger.error(TAG ,e);
            }
        }
        Logger.debug(TAG, "Phone Number = " + phoneNumber);
        return phoneNumber;
    }

    /**
     * Method used to retrieve the gender character from a specified user
     * object. This method returns an empty string if the gender value could
     * not be resolved when trying to read the persona.
     *
     * @param user
     *            The user object to retrieve the gender from.
     *
     * @return The {@link java.lang.String} representing the gender character
     *         or empty string.
     */
    public static String getGenderCharacter(User user) {
        String gender = "";
        if (user != null) {
            try {
                Persona persona = user.getCurrentPersona();
                // Only "M" or "F" in either case is accepted. The stored value is returned
                // unchanged, so "m" comes back lowercase.
                if (persona != null && ("M".equalsIgnoreCase(persona.getSex()) || "F"
                        .equalsIgnoreCase(persona.getSex()))) {
                    gender = persona.getSex();
                }
            } catch (Exception e) {
                Logger.error(TAG ,e);
            }
        }
        Logger.debug(TAG, "Gender Character = " + gender);
        return gender;
    }

    /**
     * This method returns the birth date based on the date format passed into
     * it.
     *
     * @param user   The user object to retrieve the date of birth from.
     * @param format The {@link java.text.SimpleDateFormat} pattern to apply,
     *               evaluated in UTC.
     *
     * @return The formatted date string, or empty string on failure.
     */
    public static String getFormattedDateOfBirth(User user, String format) {
        String dateStr = "";
        if (user != null) {
            try {
                // Locale.US keeps month names and digits the same whatever the device language. A
                // pattern SimpleDateFormat rejects, or a null format or birth date, is caught and
                // yields "".
                DateFormat df = new SimpleDateFormat(format, Locale.US);
                // Formatting in UTC gives the same calendar day on every device, whatever its
                // local zone.
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                dateStr = df.format(user.getDateOfBirth());
            } catch (Exception e) {
                Logger.error(TAG ,e);
            }
        }
        Logger.debug(TAG, "Formatted Date of Birth = " + dateStr);
        return dateStr;
    }

    /**
     * The birth year stored within the user object. This returns a string
     * representation of the year. If the birth year cannot be determined,
     * this method returns an empty string.
     *
     * @param user
     *            The user object to retrieve the year from.
     *
     * @return The {@link java.lang.String} representing the integer value of
     *         the year of birth.
     */
    public static String getBirthYear(User user) {
        String year = "";
        if (user != null) {
            try {
                // The year is read in UTC, matching the formatted date of birth.
                Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(user.getDateOfBirth().getTime());
                year = Integer.toString(cal.get(Calendar.YEAR));
            } catch (Exception e) {
                Logger.error(TAG ,e);
            }
        }
        Logger.debug(TAG, "Birth Year = " + year);
        return year;
    }

    /**
     * Returns the current age of the {@link com.gartabex.data.User} object.
     * This method returns a integer representation of the number of years
     * from the birth date to today's day.
     *
     * @param user The user object to compute age for
     *
     * @return The integer value of the age of the user. 0 will indicate failure.
     */
    public static int getAge(User user) {
        // 0 also means failure, so a user born this year or with a future birth date gives the
        // same result as a missing date.
        int age = 0;
        if (user != null) {
            try {
                // First get today's date time information
                Calendar cal = new GregorianCalendar();
                int currentYear = cal.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based for both dates, so comparing the raw values is
                // still correct.
                int currentMonth = cal.get(Calendar.MONTH);
                int currentDay = cal.get(Calendar.DAY_OF_MONTH);

                // Now get the birth date information from the user object.
                Calendar cal_01 = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                cal_01.setTimeInMillis(user.getDateOfBirth().getTime());
                int birthYear = cal_01.get(Calendar.YEAR);
                int birthMonth = cal_01.get(Calendar.MONTH);
                int birthDay = cal_01.get(Calendar.DAY_OF_MONTH);

                // Next use the information to calculate the age.
                age = currentYear - birthYear;
                // A birth year equal to or after the current year returns 0 before the month and
                // day adjustment.
                if (age <= 0) {
                    return 0;
                }
                // If birth month is after current month --> age--
                if (currentMonth < birthMonth) {
                    age--;
                } else if (currentMonth == birthMonth) {
                    if (currentDay < birthDay) {
                        age--;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG ,e);
            }
        }
        Logger.debug(TAG, "Age = " + age);
        return age;
    }

    /**
     * Obtains the formatted balance of the user based on the currency type
     * assigned to them.
     *
     * @param user
     *            The user object to retrieve information from.
     *
     * @return The properly formatted currency string with the appropriate
     *         symbol included with the query.
     */
    public static String fetchFormattedBalance(User user) {
        String balanceStr = "";
        if (user != null) {
            try {
                Currency currency = null;
                // Fall back to USD if the user's currency type is not recognized
                try {
                    // Currency.getInstance throws for a null or unrecognized ISO 4217 code. Either
                    // case falls back to USD instead of leaving the balance empty.
                    currency = Currency.getInstance(user.getCurrencyType());
                } catch (Exception ee) {
                    Logger.error(TAG, ee);
                    currency = Currency.getInstance("USD");
                } // End try-catch
                // Both the symbol and the decimal separator follow the default locale. With a US
                // locale and USD, a balance of 3.456 gives "$3.46". An exception here, such as a
                // balance type %.2f cannot format, leaves the result "".
                balanceStr = currency.getSymbol() + String.format("%.2f", user.getBalance());
            } catch (Exception e) {
                Logger.error(TAG ,e);
            }
        }
        return balanceStr;
    }


    /**
     * This method is used to obtain the range of ages based on the integer
     * value of age passed into it. For example, if the age is 18, this method
     * returns 18-24.
     *
     * @param age
     *            The age to check against.
     *
     * @return The range of the age.
     */
    public static String getAgeRange(int age) {
        String ageRange = "";
        // The bands are contiguous from 13 through 64, with 65+ above. Any age below 13, including
        // 0 from a failed getAge, returns "".
        if (age == 13 || age == 14 || age == 15 || age == 16 || age == 17) {
            ageRange = "13-17";

        } else if (age == 18 || age == 19 || age == 20 || age == 21 || age == 22 || age == 23
                || age == 24) {
            ageRange = "18-24";

        } else if (age == 25 || age == 26 || age == 27 || age == 28 || age == 29 || age == 30
                || age == 31 || age == 32 || age == 33 || age == 34) {
            ageRange = "25-34";

        } else if (age == 35 || age == 36 || age == 37 || age == 38 || age == 39 || age == 40
                || age == 41 || age == 42 || age == 43 || age == 44) {
            ageRange = "35-44";

        } else if (age == 45 || age == 46 || age == 47 || age == 48 || age == 49 || age == 50
                || age == 51 || age == 52 || age == 53 || age == 54) {
            ageRange = "45-54";

        } else if (age == 55 || age == 56 || age == 57 || age == 58 || age == 59 || age == 60
                || age == 61 || age == 62 || age == 63 || age == 64) {
            ageRange = "55-64";

        } else if (age >= 65) {
            ageRange = "65+";
        }
        return ageRange;
    }
}
