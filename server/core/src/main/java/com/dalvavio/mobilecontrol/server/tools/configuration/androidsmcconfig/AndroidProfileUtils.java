/*
 * Builds a random password that meets the strictest of a list of password policy sections.
 * generatePasswordFromPasswordPolicies resets the shared static fields, folds every section's
 * complexity and minimum counts into them, and then calls generatePassword, which picks a
 * character scheme from the merged complexity. Complexity "4" hands off to
 * generateComplexPassword, which consumes the minimum counters as it appends characters. Because
 * the requirements live in static fields rather than being passed along, the entry point is
 * synchronized, and the private helpers rely on it having filled those fields first.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.RandomStringUtils;

/**
 * This class computes and creates a secure password from the given password policy sections.
 *
 */
public class AndroidProfileUtils {

    /**
     * One shared generator serves every RandomStringUtils call and every random character-class
     * choice.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Stays null when no section sets a complexity, which sends generatePassword to its numeric
     * fallback.
     */
    private static String complexity;
    // minimum password length is set by default to 4 characters
    private static int minLength = 4;
    private static int minLetters = 0;
    private static int minLowerCase = 0;
    private static int minNonLetter = 0;
    private static int minNumeric = 0;
    private static int minSymbol = 0;
    private static int minUpperCase = 0;

    /**
     * Default constructor
     */
    private AndroidProfileUtils() {}

    /**
     * Creates a password from the given password policy sections.
     *
     * @param passwordPolicySections the password policy sections to fulfil
     * @return the generated password
     */
    public static synchronized String generatePasswordFromPasswordPolicies(List<ProfileSection> passwordPolicySections) {
        // The fields are static, so values from the previous call remain until they are reset
        // here; skipping the reset would let an earlier, stricter policy leak into this one.
        complexity = null;
        minLength = 4;
        minLetters = 0;
        minLowerCase = 0;
        minNonLetter = 0;
        minNumeric = 0;
        minSymbol = 0;
        minUpperCase = 0;

        // Integer.parseInt throws NumberFormatException for a non-numeric minimum, and that
        // exception propagates out of this method.
        if (passwordPolicySections != null && !passwordPolicySections.isEmpty()) {
            for (ProfileSection pse : passwordPolicySections) {
                if (pse.getParameter("complexity") != null) {
                    String passwordType = pse.getParameterValue("complexity");
                    checkComplexity(passwordType);
                }

                if (pse.getParameter("minimumLength") != null) {
                    int passwordMinLength = Integer.parseInt(pse
                            .getParameterValue("minimumLength"));
                    // Each minimum only ever rises, so the strictest section wins; minLength also
                    // starts at 4, so a section asking for 2 still yields 4.
                    if (minLength <= passwordMinLength)
                        minLength = passwordMinLength;
                }

                if (pse.getParameter("minimumLetters") != null) {
                    int passwordMinLetters = Integer.parseInt(pse
                            .getParameterValue("minimumLetters"));
                    if (minLetters <= passwordMinLetters)
                        minLetters = passwordMinLetters;
                }

                if (pse.getParameter("minimumLowerCase") != null) {
                    int passwordMinLowerCase = Integer.parseInt(pse
                            .getParameterValue("minimumLowerCase"));
                    if (minLowerCase <= passwordMinLowerCase)
                        minLowerCase = passwordMinLowerCase;
                }

                if (pse.getParameter("minimumNonLetter") != null) {
                    int passwordMinNonLetter = Integer.parseInt(pse
                            .getParameterValue("minimumNonLetter"));
                    if (minNonLetter <= passwordMinNonLetter)
                        minNonLetter = passwordMinNonLetter;
                }

                if (pse.getParameter("minimumNumeric") != null) {
                    int passwordMinNumeric = Integer.parseInt(pse
                            .getParameterValue("minimumNumeric"));
                    if (minNumeric <= passwordMinNumeric)
                        minNumeric = passwordMinNumeric;
                }

                if (pse.getParameter("minimumSymbols") != null) {
                    int passwordMinSymbol = Integer.parseInt(pse
                            .getParameterValue("minimumSymbols"));
                    if (minSymbol <= passwordMinSymbol)
                        minSymbol = passwordMinSymbol;
                }

                if (pse.getParameter("minimumUpperCase") != null) {
                    int passwordMinUpperCase = Integer.parseInt(pse
                            .getParameterValue("minimumUpperCase"));
                    if (minUpperCase <= passwordMinUpperCase)
                        minUpperCase = passwordMinUpperCase;
                }

            }
            return generatePassword();
        } else {
            // if there are no password policies create and return a numeric password
            complexity = "1";
            // Complexity "1" has no branch of its own in generatePassword, so it falls through to
            // the numeric password.
            return generatePassword();
        }
    }

    /**
     * Generates the password.
     *
     * @return the automatically generated password
     */
    private static String generatePassword() {

        // create a lower-case alphabetic password ending with one digit
        if ("0".equals(complexity)) {
            // Produces minLength - 1 letters, lower-cased, plus one digit; with minLength 6 that
            // gives five letters and a trailing digit.
            return RandomStringUtils.random(minLength - 1, 0, 0, true, false, null, RANDOM).toLowerCase()
                    + RandomStringUtils.random(1, 0, 0, false, true, null, RANDOM);
        }

        // create a lower-case alphabetic password
        else if ("3".equals(complexity)) {
            return RandomStringUtils.random(minLength, 0, 0, true, false, null, RANDOM).toLowerCase();
        }

        // create a complex password with all the given standards from admin.
        else if ("4".equals(complexity)) {
            return generateComplexPassword();
        }

        // create a numeric password. Default length is set to min length value
        else
            return RandomStringUtils.random(minLength, 0, 0, false, true, null, RANDOM);
    }

    /**
     * Appends one character per satisfied draw until every minimum counter reaches zero or below,
     * then pads up to minLength. For example, minNumeric 2, minUpperCase 1 and minLength 6 give
     * two digits and one capital in random order, followed by three padding characters.
     */
    private static String generateComplexPassword() {

        StringBuilder password = new StringBuilder();
        char[] specialcharacters = getSpecialCharacters();
        Random rand = RANDOM;

        while (true) {
            // Every counter has at least one case that decrements it, so the loop ends; draws
            // whose counters are already used up append nothing and simply retry.
            if (minLetters <= 0 && minLowerCase <= 0 && minNumeric <= 0 && minSymbol <= 0 && minUpperCase <= 0 && minNonLetter <= 0)
                break;
            int choice = rand.nextInt(4);
            switch (choice) {
                case 0:
                    // A digit also counts toward minNonLetter, so both counters drop together and
                    // either may go negative. For example, minNumeric 2 and minNonLetter 1 end at
                    // 0 and -1.
                    if (minNumeric > 0 || minNonLetter > 0) {
                        password.append(RandomStringUtils.random(1, 0, 0, false, true, null, RANDOM));
                        minNumeric--;
                        minNonLetter--;
                    }
                    break;
                case 1:
                    // Capitals serve minLetters too, so minLetters can be met by a mix of case 1
                    // and case 2 draws.
                    if (minUpperCase > 0 || minLetters > 0) {
                        password.append(RandomStringUtils.random(1, 0, 0, true, false, null, RANDOM).toUpperCase());
                        minUpperCase--;
                        minLetters--;
                    }
                    break;
                case 2:
                    if (minLowerCase > 0 || minLetters > 0) {
                        password.append(RandomStringUtils.random(1, 0, 0, true, false, null, RANDOM).toLowerCase());
                        minLowerCase--;
                        minLetters--;
                    }
                    break;
                case 3:
                    // Symbols draw from the 32-character array built by getSpecialCharacters and
                    // also reduce minNonLetter, just as digits do.
                    if (minSymbol > 0) {
                        password.append(RandomStringUtils.random(1, 0, specialcharacters.length, false, false,
                                specialcharacters, RANDOM));
                        minSymbol--;
                        minNonLetter--;
                    }
                    break;
            }
        }

        // Padding uses lower-cased letters or digits, so it adds no capitals or symbols beyond the
        // required counts.
        if (password.length() < minLength) {
            int missingCharacters = minLength - password.length();
            password.append(RandomStringUtils.random(missingCharacters, 0, 0, true, true, null, RANDOM).toLowerCase());
        }
        return password.toString();
    }

    /**
     * @return array of the printable ASCII special characters
     */
    private static char[] getSpecialCharacters() {
        // The four ranges hold 15, 7, 6 and 4 code points, which is exactly the 32 array slots.
        // They are the ASCII characters between '!' and '~' that are neither letters nor digits.
        char[] specialCharacters = new char[32];
        int index = 0;
        for (int i = 33; i < 48; i++)
            specialCharacters[index++] = (char) i;
        for (int i = 58; i < 65; i++)
            specialCharacters[index++] = (char) i;
        for (int i = 91; i < 97; i++)
            specialCharacters[index++] = (char) i;
        for (int i = 123; i < 127; i++)
            specialCharacters[index++] = (char)i;
        return specialCharacters;

    }

    /**
     * Checks the given complexity of some password policy with other sections
     * and assigns the complexity as the highest found.
     *
     * @param passwordType the complexity of the current password policy section
     */
    private static void checkComplexity(String passwordType) {
        // Whether a new value replaces the current one gives an effective strictness order of 2,
        // then 1, then 3, then 0, then 4. Once the complexity is "4", no later value replaces it.
        if (complexity == null) {
            complexity = passwordType;
        } else if (complexity.equals("0")
                && "4".equals(passwordType)) {
            complexity = passwordType;
        } else if (complexity.equals("1")
                && ("3".equals(passwordType)
                || "0".equals(passwordType)
                || "4".equals(passwordType))) {
            complexity = passwordType;
        } else if (complexity.equals("2")
                && !"2".equals(passwordType)) {
            // "2" is replaced by any other value, including the numeric-only "1". A complexity
            // value outside "0" to "4" is never replaced once it is set.
            complexity = passwordType;
        } else if (complexity.equals("3")
                && ("0".equals(passwordType)
                || "4".equals(passwordType))) {
            complexity = passwordType;

        }
    }

}
