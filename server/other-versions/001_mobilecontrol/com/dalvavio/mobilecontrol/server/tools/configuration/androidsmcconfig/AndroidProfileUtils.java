/*
 * Merges several password policy sections into the strictest combined requirements and generates
 * one random password from them. generatePasswordFromPasswordPolicies raises each minimum to the
 * largest value found and merges complexity codes through checkComplexity. generatePassword then
 * picks one generator by the merged code. The private helpers read and consume the shared
 * counters, so they are only valid inside that synchronized call.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Builds a random password that meets the strictest of several password policy sections. All state
 * is static and is reset at the start of each call.
 */
public class AndroidProfileUtils {

    /**
     * One shared SecureRandom feeds every RandomStringUtils call and the category choice.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Complexity code compared as the strings "0" to "4"; null until a section supplies one.
     */
    private static String complexity;

    /**
     * minLength starts at 4 for each call and is only raised, so it never drops below 4.
     */
    private static int minLength = 4;
    private static int minLetters = 0;
    private static int minLowerCase = 0;
    private static int minNonLetter = 0;
    private static int minNumeric = 0;
    private static int minSymbol = 0;
    private static int minUpperCase = 0;

    private AndroidProfileUtils() {
    }

    /**
     * Synchronized because every call rewrites the shared static counters; a non-numeric minimum
     * value makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public static synchronized String generatePasswordFromPasswordPolicies(List<ProfileSection> passwordPolicySections) {
        complexity = null;
        minLength = 4;
        minLetters = 0;
        minLowerCase = 0;
        minNonLetter = 0;
        minNumeric = 0;
        minSymbol = 0;
        minUpperCase = 0;
        // With no sections the code is forced to "1", which reaches the default branch and yields
        // 4 random digits.
        if (passwordPolicySections == null || passwordPolicySections.isEmpty()) {
            complexity = "1";

            return generatePassword();
        }
        for (ProfileSection pse : passwordPolicySections) {
            if (pse.getParameter("complexity") != null) {
                String passwordType = pse.getParameterValue("complexity");
                checkComplexity(passwordType);
            }
            if (pse.getParameter("minimumLength") != null) {
                int passwordMinLength = Integer.parseInt(pse.getParameterValue("minimumLength"));
                // Keeps the maximum across sections, so values 6 and 8 give 8, and a value below 4
                // leaves the starting 4 in place.
                if (minLength <= passwordMinLength) {
                    minLength = passwordMinLength;
                }
            }
            if (pse.getParameter("minimumLetters") != null) {
                int passwordMinLetters = Integer.parseInt(pse.getParameterValue("minimumLetters"));
                if (minLetters <= passwordMinLetters) {
                    minLetters = passwordMinLetters;
                }
            }
            if (pse.getParameter("minimumLowerCase") != null) {
                int passwordMinLowerCase = Integer.parseInt(pse.getParameterValue("minimumLowerCase"));
                if (minLowerCase <= passwordMinLowerCase) {
                    minLowerCase = passwordMinLowerCase;
                }
            }
            if (pse.getParameter("minimumNonLetter") != null) {
                int passwordMinNonLetter = Integer.parseInt(pse.getParameterValue("minimumNonLetter"));
                if (minNonLetter <= passwordMinNonLetter) {
                    minNonLetter = passwordMinNonLetter;
                }
            }
            if (pse.getParameter("minimumNumeric") != null) {
                int passwordMinNumeric = Integer.parseInt(pse.getParameterValue("minimumNumeric"));
                if (minNumeric <= passwordMinNumeric) {
                    minNumeric = passwordMinNumeric;
                }
            }
            if (pse.getParameter("minimumSymbols") != null) {
                int passwordMinSymbol = Integer.parseInt(pse.getParameterValue("minimumSymbols"));
                if (minSymbol <= passwordMinSymbol) {
                    minSymbol = passwordMinSymbol;
                }
            }
            if (pse.getParameter("minimumUpperCase") != null) {
                int passwordMinUpperCase = Integer.parseInt(pse.getParameterValue("minimumUpperCase"));
                if (minUpperCase <= passwordMinUpperCase) {
                    minUpperCase = passwordMinUpperCase;
                }
            }
        }
        return generatePassword();
    }

    private static String generatePassword() {

        // Code "0" gives minLength - 1 lower-cased letters plus one digit, so minLength 6 yields 5
        // letters and then a digit.
        if ("0".equals(complexity)) {
            return RandomStringUtils.random(minLength - 1, 0, 0, true, false, null, RANDOM).toLowerCase()
                    + RandomStringUtils.random(1, 0, 0, false, true, null, RANDOM);
        }
        // Code "3" gives lower-cased letters only.
        if ("3".equals(complexity)) {
            return RandomStringUtils.random(minLength, 0, 0, true, false, null, RANDOM).toLowerCase();
        }
        if ("4".equals(complexity)) {
            return generateComplexPassword();
        }
        // Any other code, including "1", "2" or null (when no section has a complexity), gives
        // digits only.
        return RandomStringUtils.random(minLength, 0, 0, false, true, null, RANDOM);
    }

    private static String generateComplexPassword() {
        StringBuilder password = new StringBuilder();
        char[] specialcharacters = getSpecialCharacters();

        Random rand = RANDOM;

        // Each pass picks one of four categories at random; a category with nothing still required
        // appends nothing and the loop tries again, until every counter is zero or below.
        while (minLetters > 0 || minLowerCase > 0 || minNumeric > 0 || minSymbol > 0 || minUpperCase > 0 || minNonLetter > 0) {
            int choice = rand.nextInt(4);
            switch (choice) {
                case 0:
                    if (minNumeric > 0 || minNonLetter > 0) {
                        password.append(RandomStringUtils.random(1, 0, 0, false, true, null, RANDOM));
                        // Both counters drop together and may go negative: with minNumeric 2 and
                        // minNonLetter 0, two digit picks leave minNumeric 0 and minNonLetter -2.
                        minNumeric--;
                        minNonLetter--;
                    }
                    break;
                case 1:
                    if (minUpperCase > 0 || minLetters > 0) {
                        // One pick counts toward both minUpperCase and minLetters, so upper-case
                        // letters can satisfy the general letter minimum.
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
                    if (minSymbol > 0) {
                        // Picks one character from the full punctuation array built by
                        // getSpecialCharacters.
                        password.append(RandomStringUtils.random(1, 0, specialcharacters.length, false, false, specialcharacters, RANDOM));
                        minSymbol--;
                        minNonLetter--;
                    }
                    break;
            }
        }
        // Pads with lower-cased letters and digits after the required characters; with minLength 8
        // and 3 characters from the loop, 5 are appended.
        if (password.length() < minLength) {
            int missingCharacters = minLength - password.length();
            password.append(RandomStringUtils.random(missingCharacters, 0, 0, true, true, null, RANDOM).toLowerCase());
        }
        return password.toString();

    }

    /**
     * Fills exactly 32 slots with the printable ASCII characters that are neither letters nor
     * digits: 15 from 33 to 47, 7 from 58 to 64, 6 from 91 to 96 and 4 from 123 to 126.
     */
    private static char[] getSpecialCharacters() {
        char[] specialCharacters = new char[32];
        int index = 0;
        for (int i = 33; i < 48; i++) {
            specialCharacters[index++] = (char) i;
        }
        for (int i = 58; i < 65; i++) {
            specialCharacters[index++] = (char) i;
        }
        for (int i = 91; i < 97; i++) {
            specialCharacters[index++] = (char) i;
        }
        for (int i = 123; i < 127; i++) {
            specialCharacters[index++] = (char) i;
        }

        return specialCharacters;
    }

    /**
     * The first code is adopted, and later codes replace it only in set cases: "2" yields to any
     * other value, "1" to "3", "0" or "4", "3" to "0" or "4", and "0" only to "4", while "4" is
     * never replaced; for instance "1" then "3" then "0" ends at "0".
     */
    private static void checkComplexity(String passwordType) {
        if (complexity == null) {
            complexity = passwordType;

        } else if (complexity.equals("0") && "4".equals(passwordType)) {
            complexity = passwordType;
        } else if (complexity.equals("1") && ("3".equals(passwordType) || "0".equals(passwordType) || "4".equals(passwordType))) {
            complexity = passwordType;
        } else if (complexity.equals("2") && !"2".equals(passwordType)) {
            complexity = passwordType;
        } else if (complexity.equals("3") && ("0".equals(passwordType) || "4".equals(passwordType))) {
            complexity = passwordType;
        }
    }

}
