package com.dalvavio.mobilecontrol.server.tools;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.PasswordTooWeakException;

import de.rtner.security.auth.spi.PBKDF2Engine;
import de.rtner.security.auth.spi.PBKDF2Formatter;
import de.rtner.security.auth.spi.PBKDF2HexFormatter;
import de.rtner.security.auth.spi.PBKDF2Parameters;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * Class with helper methods for user password hashing and verification.
 *
 */
public class UserPasswordUtils {

    private static final Logger logger = Logger.getLogger(UserPasswordUtils.class);

    private static final int NUMBER_OF_SPECIAL_CHARACTER = 0;

    private static final int COUNT_OF_NUMBER = 6;

    private static final int  NUMBER_OF_UPPER_CASE = 6;

    private static final int NUMBER_OF_LOWERCASE = 6;

    private static final int SSHA1_SALT_LENGTH = 8;

    private static final String SSHA1_HASH_SCHEME = "{SSHA}";

    private static final String PBKDF2_ALGORITHM = "HmacSHA256";

    private static final String PBKDF2_HMAC_CHARSET = "ISO-8859-1";

    private static final int PBKDF2_ITERATIONS = 100000;

    public static final String PLACEHOLDER_RESET_TOKEN_LINK = "_RESET_TOKEN_LINK_";

    public static final String PLACEHOLDER_NEW_PASSWORD = "_NEW_PASSWORD_";

    public static final String PLACEHOLDER_FIRSTNAME = "_FIRSTNAME_";

    public static final String PLACEHOLDER_LASTNAME = "_LASTNAME_";

    public static final String PLACEHOLDER_LOGIN_NAME = "_LOGINNAME_";

    public static final String PLACEHOLDER_CUSTOMER_NAME = "_CUSTOMERNAME_";

    public static final String PARAM_CUSTOMERID = "";

    public static final String PARAM_USERID = "";

    public static final String PARAM_TOKEN = "";

    public static final String PARAM_USERTYPE = "";

    public static final String USERTYPE_ADMIN = "";

    public static final String USERTYPE_SSP = "";

    private static final String PREVIOUS_PASSWORD_DELIM = ",";

    private UserPasswordUtils() {
        // empty
    }

    /**
     * checks if the given password in clear form matches the given hash value.
     *
     * since not (SSHA1 scheme) hashes are distinguishable after the legacy
     * implementation by the content of the string, there is at least minimal
     * parsing applied
     *
     * @param enteredClear
     * @param expectedHash
     * @return true if password matches the hash
     */
    public static boolean verifyPasswordPBKDF2(char[] enteredClear, String expectedHash) {
        boolean result = false;
        if (enteredClear == null || enteredClear.length == 0) {
            logger.info("password verification failed, password is empty");
            return false;
        }

        PBKDF2Formatter formatter = new PBKDF2HexFormatter();
        PBKDF2Parameters p = new PBKDF2Parameters();
        p.setHashAlgorithm(PBKDF2_ALGORITHM);
        p.setHashCharset(PBKDF2_HMAC_CHARSET);
        if (formatter.fromString(p, expectedHash)) {
            throw new IllegalArgumentException("expected hash data does not have correct format (\"" + expectedHash
                    + "\")");
        }

        PBKDF2Engine e = new PBKDF2Engine(p);
        result = e.verifyKey(new String(enteredClear));
        return result;
    }

    /**
     * generates a PBKDF2 hash from the given password in clear form with a random salt.
     *
     * @param password
     * @return PBKDF2 hash string
     * @throws NoSuchAlgorithmException
     */
    public static synchronized String hashPasswordPBKDF2(String password) throws NoSuchAlgorithmException {
        SecureRandom sr = SecureRandom.getInstance("");
        byte[] salt = new byte[32];
        sr.nextBytes(salt);
        return hashPasswordPBKDF2(password, salt);
    }

    /**
     * generates a PBKDF2 hash from the given password in clear form with the given salt.
     *
     * @param password
     * @param saltBytes
     * @return PBKDF2 hash string
     */
    public static synchronized String hashPasswordPBKDF2(String password, byte[] saltBytes) {
        PBKDF2Formatter formatter = new PBKDF2HexFormatter();
        PBKDF2Parameters params = new PBKDF2Parameters(PBKDF2_ALGORITHM, PBKDF2_HMAC_CHARSET,
                saltBytes, PBKDF2_ITERATIONS);
        PBKDF2Engine e = new PBKDF2Engine(params);
        params.setDerivedKey(e.deriveKey(password));
        return formatter.toString(params);
    }

    /**
     * checks if the given password is a previous used one. returns the position within the previous password list when a
     * previous was found, Integer.MAX_VALUE otherwise
     *
     * @param clear
     * @param previousPasswords
     * @return position in list of previous passwords (beginning with 0) of Integer.MAX_VALUE if not found
     * @throws IOException
     */
    private static synchronized int isPreviousPassword(String clear, List<String> previousPasswords)
            throws IOException {
        int pos = 0;
        for (String previous : previousPasswords) {
            if (isSSHA1Hash(previous)) {
                if (isPreviousPasswordSSHA1(clear, previous)) {
                    return pos;
                }
            } else if (isPBKDF2Hash(previous)) {
                if (isPreviousPasswordPBKDF2(clear, previous)) {
                    return pos;
                }
            }
            pos++;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * checks if the given clear password is the same as the PBKDF2 hashed previous password
     *
     * @param clear
     * @param previous
     * @return <code>true</code> if the given clear password is the same as the PBKDF2 hashed previous password
     */
    private static synchronized boolean isPreviousPasswordPBKDF2(String clear, String previous) {
        return verifyPasswordPBKDF2(clear, previous);
    }

    /**
     * checks if the given password in clear form matches the given hash value.
     *
     * since not (SSHA1 scheme) hashes are distinguishable after the legacy
     * implementation by the content of the string, there is at least minimal
     * parsing applied
     *
     * @param enteredClear
     * @param expectedHash
     * @return true if password matches the hash
     */
    public static boolean verifyPasswordPBKDF2(String enteredClear, String expectedHash) {
        boolean result = false;
        if (enteredClear == null || enteredClear.length() == 0) {
            logger.info("password verification failed, password is empty");
            return false;
        }

        PBKDF2Formatter formatter = new PBKDF2HexFormatter();
        PBKDF2Parameters p = new PBKDF2Parameters();
        p.setHashAlgorithm(PBKDF2_ALGORITHM);
        p.setHashCharset(PBKDF2_HMAC_CHARSET);
        if (formatter.fromString(p, expectedHash)) {
            throw new IllegalArgumentException("expected hash data does not have correct format (\"" + expectedHash
                    + "\")");
        }

        PBKDF2Engine e = new PBKDF2Engine(p);
        result = e.verifyKey(enteredClear);
        return result;
    }

    /**
     * checks if the given string contains PBKDF2 data
     *
     * @param value
     * @return
     */
    public static boolean isPBKDF2Hash(String value) {
        if (value == null || value.length() == 0) {
            return false;
        }

        if (value.length() != 136) {
            return false;
        }

        if (!value.contains("")) {
            return false;
        }

        return true;
    }

    /**
     * checks if the given string contains SSHA1 data
     *
     * @param value
     * @return
     */
    public static boolean isSSHA1Hash(String value) {
        if (value == null || value.length() == 0) {
            return false;
        }

        if (!value.startsWith(SSHA1_HASH_SCHEME)) {
            return false;
        }

        if (!value.matches("")) {
            return false;
        }

        return true;
    }

    /**
     * checks if the given clear password is the same as the SSHA1 hashed previous password
     *
     * @param clear
     * @param previous
     * @return <code>true</code> if the given clear password is the same as the SSHA1 hashed previous password
     * @throws IOException
     */
    private static synchronized boolean isPreviousPasswordSSHA1(String clear, String previous) throws IOException {
        // get the salt from the SSHA1 hash of the previous password
        byte[] salt = extractSSHA1SaltFromHash(previous);

        String pwdHash = hashPasswordPBKDF2(clear, salt);

        if (hashPasswordSSHA1(pwdHash, salt).equals(previous)) {
            return true;
        }

        return false;
    }

    /**
     * generates the SSHA1 hash string ( {SSHA}ABCDEFGH.... ) from the given password in clear test.
     *
     * @param password
     * @param saltBytes
     * @return SSHA1 hash string
     */
    public static synchronized String hashPasswordSSHA1(String password, byte[] saltBytes) {
        // get password bytes
        byte[] pwdBytes = null;
        try {
            pwdBytes = password.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("could not get UTF-8 bytes from password", e);
            pwdBytes = password.getBytes();
        }

        // append salt to password bytes
        byte[] saltedPwd = new byte[pwdBytes.length + SSHA1_SALT_LENGTH];
        System.arraycopy(pwdBytes, 0, saltedPwd, 0, pwdBytes.length);
        System.arraycopy(saltBytes, 0, saltedPwd, pwdBytes.length, SSHA1_SALT_LENGTH);

        // get SHA1 digest
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            byte[] digest = md.digest(saltedPwd);

            // append salt to digest
            byte[] hashAndSalt = new byte[digest.length + SSHA1_SALT_LENGTH];
            System.arraycopy(digest, 0, hashAndSalt, 0, digest.length);
            System.arraycopy(saltBytes, 0, hashAndSalt, digest.length, SSHA1_SALT_LENGTH);

            // base64 encode
            return SSHA1_HASH_SCHEME + Base64.encodeBase64String(hashAndSalt);
        } catch (NoSuchAlgorithmException e) {
            logger.error("could not calculate password hash", e);
        }

        return null;
    }

    /**
     * gets the last eight bytes from the decoded form of the given SSHA1 hash, which is the salt
     *
     * @return
     */
    private static byte[] extractSSHA1SaltFromHash(String hash) throws IOException {
        String withoutScheme = hash.replace(SSHA1_HASH_SCHEME, "");
        byte[] hashBytes = null;

        hashBytes = Base64.decodeBase64(withoutScheme);

        byte[] salt = new byte[SSHA1_SALT_LENGTH];
        System.arraycopy(hashBytes, hashBytes.length - SSHA1_SALT_LENGTH, salt, 0, SSHA1_SALT_LENGTH);

        return salt;
    }

    /**
     *
     * Checks the given password for password strength according to the customers password policy.
     *
     * @param password The password to be checked.
     * @param customer The customer to get the password policy from.
     * @param checkHistory Whether to check previous passwords (according to the password policy)
     * @param previousPasswordsString The string containing the previous passwords.
     * @throws PasswordTooWeakException Is thrown when any violation of the password policy was detected.
     */
    public static void checkPasswordComplexity(final String password, final Customer customer,
            final String previousPasswordsString, boolean checkHistory)
        throws PasswordTooWeakException {

        Map<Integer, Integer> violatedRestrictions = new HashMap<>();

        Integer minLength = IntegerParser.parseInt(
                customer.getPropertyValue("pwdpolicy.minLength"));
        Integer minLowerCase = IntegerParser.parseInt(
                customer.getPropertyValue("pwdpolicy.minLowerCase"));
        Integer minUpperCase = IntegerParser.parseInt(
                customer.getPropertyValue("pwdpolicy.minUpperCase"));
        Integer minDigits = IntegerParser.parseInt(
                customer.getPropertyValue("pwdpolicy.minDigits"));
        Integer minSymbols = IntegerParser.parseInt(
                customer.getPropertyValue("pwdpolicy.minSymbols"));
        Integer historyLength = IntegerParser.parseInt(
                customer.getPropertyValue("pwdpolicy.historyLength"));

        if (minLength != null) {
            if (password.length() < minLength) {
                // too short
                violatedRestrictions.put(PasswordTooWeakException.MIN_LENGTH, minLength);
            }
        }

        if (minLowerCase != null) {
            int lowerCase = 0;
            for (int i = 0; i < password.length(); i++) {
                if (Character.isLowerCase(password.charAt(i))) {
                    lowerCase++;
                }
            }
            if (lowerCase < minLowerCase) {
                // too few lower case characters
                violatedRestrictions.put(PasswordTooWeakException.MIN_LOWERCASE, minLowerCase);
            }
        }

        if (minUpperCase != null) {
            int upperCase = 0;
            for (int i = 0; i < password.length(); i++) {
                if (Character.isUpperCase(password.charAt(i))) {
                    upperCase++;
                }
            }
            if (upperCase < minUpperCase) {
                // too few upper case characters
                violatedRestrictions.put(PasswordTooWeakException.MIN_UPPERCASE, minUpperCase);
            }
        }

        if (minDigits != null) {
            int digits = 0;
            for (int i = 0; i < password.length(); i++) {
                if (Character.isDigit(password.charAt(i))) {
                    digits++;
                }
            }
            if (digits < minDigits) {
                // too few digits
                violatedRestrictions.put(PasswordTooWeakException.MIN_DIGITS, minDigits);
            }
        }

        if (minSymbols != null) {
            int symbols = 0;
            for (int i = 0; i < password.length(); i++) {
                if (!Character.isLetterOrDigit(password.charAt(i))) {
                    symbols++;
                }
            }
            if (symbols < minSymbols) {
                // too few symbols
                violatedRestrictions.put(PasswordTooWeakException.MIN_SYMBOLS, minSymbols);
            }
        }

        if (checkHistory && historyLength != null) {
            List<String> previousPasswords = getPreviousPasswordsAsList(previousPasswordsString);

            try {
                int lastUsed = 0;
                if (previousPasswords != null && !previousPasswords.isEmpty()) {
                    // passwords to check history for

                    lastUsed = isPreviousPassword(password, previousPasswords);

                    if (lastUsed < historyLength) {
                        // the password was used within the password history
                        violatedRestrictions.put(PasswordTooWeakException.HISTORY, historyLength);
                    }
                }
            } catch (IOException e) {
                logger.warn("could not check previous passwords", e);
            }
        }

        if (!violatedRestrictions.isEmpty()) {
            PasswordTooWeakException e = new PasswordTooWeakException(
                    "password does not satisfy the password policy of customer \"" + customer + "\"",
                    violatedRestrictions);
            throw e;
        }
    }

    private static List<String> getPreviousPasswordsAsList(String previousPasswordsString) {
        List<String> previousPwds = new ArrayList<>();

        String tmp = previousPasswordsString;
        if (tmp == null) {
            // no previous passwords
            return previousPwds;
        }
        String[] passwords = tmp.split(PREVIOUS_PASSWORD_DELIM);
        for (String password : passwords) {
            previousPwds.add(password);
        }
        return previousPwds;
    }

    /**
     * Returns <code>true</code> when the timestamp of the last password change is older than the preferred
     * "change interval".
     *
     * @param customer The customer of the user.
     * @param lastChange The timestamp of the last password change.
     * @return <code>true</code> when the password has expired.
     */
    public static boolean isPasswordExpired(final Customer customer, final Date lastChange) {

        Integer changeInterval = IntegerParser.parseInt(
                customer.getPropertyValue("pwdpolicy.changeIntervalDays"));

        if (changeInterval == null || changeInterval < 1) {
            // no or a negative change interval does not provoke password change requirement
            return false;
        }

        // get long value of last change time stamp. if it is null its ok to use 0 instead
        long timestamp;
        if (lastChange == null) {
            timestamp = 0;
        } else {
            timestamp = lastChange.getTime();
        }

        long age = System.currentTimeMillis() - timestamp;
        // to get days
        age = age / 1000;
        age = age / 60;
        age = age / 60;
        age = age / 24;
        return (age > changeInterval);
    }

    /** New password generation according to the minimum password requirements
    *
    * @return The password to be used (which satisfies the minimum requirements)
    */
   public static String generateInitialPassword(){
       StringBuilder initialPassword = new StringBuilder();
       //Practically decide the Password length to randomize the password
       int numberOfLowerCase =  NUMBER_OF_LOWERCASE;
       int numberOfUpperCase = NUMBER_OF_UPPER_CASE;
       int numberOfNumber = COUNT_OF_NUMBER;
       int numberOfSpecial = NUMBER_OF_SPECIAL_CHARACTER;
       int lengthOfPw = numberOfLowerCase + numberOfUpperCase + numberOfNumber + numberOfSpecial;
       Random rand = new SecureRandom();
       while(initialPassword.length() < lengthOfPw){
           int choice = rand.nextInt(4);
           switch(choice){
           case 0:
               if(numberOfNumber>0) {
                   int pickedNumber = rand.nextInt(10) + 48;
                   initialPassword.append(String.valueOf((char)pickedNumber));
                   numberOfNumber--;
               }
               break;
           case 1:
               if(numberOfUpperCase>0) {
                   int pickedNumber = rand.nextInt(26) + 65;
                   initialPassword.append(String.valueOf((char)pickedNumber));
                   numberOfUpperCase--;
               }
               break;
           case 2:
               if(numberOfLowerCase>0) {
                   int pickedNumber = rand.nextInt(26) + 97;
                   initialPassword.append(String.valueOf((char)pickedNumber));
                   numberOfLowerCase--;
               }
               break;
           case 3:
               if(numberOfSpecial>0) {
                   int choiceOfSpecialCharacter = rand.nextInt(4);
                   switch(choiceOfSpecialCharacter){
                   case 0:
                       int pickedNumber = rand.nextInt(15) + 33;
                       initialPassword.append(String.valueOf((char)pickedNumber));
                       break;
                   case 1:
                       pickedNumber = rand.nextInt(7) + 58;
                       initialPassword.append(String.valueOf((char)pickedNumber));
                       break;
                   case 2:
                       pickedNumber = rand.nextInt(6) + 91;
                       initialPassword.append(String.valueOf((char)pickedNumber));
                       break;
                   case 3:
                       pickedNumber = rand.nextInt(4) + 123;
                       initialPassword.append(String.valueOf((char)pickedNumber));
                       break;
                   }
                   numberOfSpecial--;
               }
               break;
           }
       }
       return initialPassword.toString();
   }

    /**
     * Generates a random token string to be stored on the DB to be used to reset a users password.
     * The token is set to a length of 16 characters with only letters and numbers present. This is in line
     * with the generation of the initial password.
     * @return A random token string
     */
   public static String generateResetToken(){
       Random random = new SecureRandom();
       StringBuilder sb = new StringBuilder();
       for(int i = 0; i < 16; i++ ){
           int choice = random.nextInt(3);
           int pickedNumber = 0;
           switch(choice){
           case 0:
               pickedNumber = random.nextInt(10) + 48;
               break;
           case 1:
               pickedNumber = random.nextInt(26) + 65;
               break;
           default:
               pickedNumber  = random.nextInt(26) + 97;
               break;
           }
           sb.append(String.valueOf((char)pickedNumber));
       }
       return sb.toString();
   }

   /**
    * Creates the link to be sent to the user via E-Mail to be used to reset the password.
    * The link will take the user to the SSP's landing page, which will parse the params
    * and handles the logic for password change.
    * @param resetToken The reset token of the user
    * @param userId The user ID
    * @param serverFqdn The server URL (with https://)
    * @param customerId The customer ID
    * @param type The user type (like USERTYPE_SSP)
    * @return The email link.
    */
   public static String generateResetPasswordLink(String resetToken, Long userId, String serverFqdn, Long customerId, String type) {
       StringBuilder sb = new StringBuilder();
       sb.append(serverFqdn);
       sb.append("?");
       sb.append(PARAM_CUSTOMERID + customerId);
       sb.append("&");
       sb.append(PARAM_USERID + userId );
       sb.append("&");
       sb.append(PARAM_TOKEN + resetToken);
       sb.append("&");
       sb.append(PARAM_USERTYPE + type);
    return sb.toString();
}


    /**
     * verifies a legacy SSHA1 hash; failures result in <code>false</code>
     */
    public static boolean legacySSHA1Verification(String pwdHash, String expected) {
        // convert legacy hash of password
        try {
            String hash = hashPasswordSSHA1(pwdHash, extractSSHA1SaltFromHash(expected));
            return hash.equals(expected);
        } catch (IOException e) {
            return false;
        }
    }

    /*
     * Generate the secret key from the key generation service in memory and
     * retrieves the value returns from key generation condition is satisfied
     * on retrieving any exception return null;
     */
    @SuppressWarnings("unchecked")
    public static <T> T doSaveKeyGeneration(MdmSystemConfiguration config, long customerId, SuccessAction successAction,
            ErrorAction errorAction) {
        byte[] customerKey = new byte[0];
        Object value = null;

        try {
            customerKey = config.generateCustomerSpecificKey(customerId);
            value = successAction.perform(customerKey);
        } catch (Exception e) {
            errorAction.perform(e);
            value = null;
        } finally {
            if (customerKey != null) {
                // soft wiping of key
                Arrays.fill(customerKey, (byte) 0);
                customerKey = null;
            }
        }

        return (T) value;
    }

    public static interface SuccessAction {
        public Object perform(byte[] key) throws Exception;
    }

    public static interface ErrorAction {
        public void perform(Exception e);
    }
}
