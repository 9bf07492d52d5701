package com.dalvavio.mobilecontrol.server.commons.tools;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.owasp.html.HtmlChangeListener;
import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;

public class StringUtils {

  public static final PolicyFactory STRICT_POLICY = Sanitizers.FORMATTING;
  public static final PolicyFactory PRETTY_POLICY = Sanitizers.BLOCKS
      .and(Sanitizers.FORMATTING)
      .and(Sanitizers.LINKS)
      .and(Sanitizers.STYLES)
      .and(Sanitizers.TABLES);

  public static final List<String> CUSTOM_UNALLOWED = Collections.unmodifiableList(Arrays.asList("<!--", "</label>"));

  public static String byteToHexStr(byte[] buf) {
    StringBuilder sb = new StringBuilder(2 * buf.length);
    for (int i = 0; i < buf.length; i++) {
      int h = (buf[i] & 0xf0) >> 4; //high nibble
      int l = buf[i] & 0xf;         //low nibble

      sb.append((char) (h > 9 ? (97 + h - 10) : (48 + h))); //lowercase hex digit
      sb.append((char) (l > 9 ? (97 + l - 10) : (48 + l)));
    }
    return sb.toString();
  }

  /**
   * converts a hex string to a byte-array
   *
   * @throws NumberFormatException on any non hex input.
   */
  public static byte[] hexStringToByteArray(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      int index = i * 2;
      int v = Integer.parseInt(s.substring(index, index + 2), 16);
      b[i] = (byte) v;
    }
    return b;
  }

  public static byte[] getBytesUtf8(final String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static String removeFourByteUTF8Characters(String input) {
    return input.replaceAll("[^\\u0000-\\uFFFF]", "");
  }

  /**
   * generates a random string of digits and letters
   *
   * @param length the length of the generated string
   * @return generated string
   */
  public static String generateRandomStringOfLowerCaseLettersAndDigits(int length) {
    StringBuilder stringBuilder = new StringBuilder(length);
    SecureRandom secureRandom = new SecureRandom();
    char[] letters = "abcdefghijklmnopqrstuvwxyz123456789".toCharArray();

    for (int i = 0; i < length; i++) {
      int index = secureRandom.nextInt(letters.length);
      stringBuilder.append(letters[index]);
    }

    return stringBuilder.toString();
  }

  /**
   * @return true, if the string is empty or null
   */
  public static boolean isEmpty(String value) {
    return org.apache.commons.lang3.StringUtils.isEmpty(value);
  }

  /**
   * @return true, if the string is neither empty nor null
   */
  public static boolean isNotEmpty(String value) {
    return org.apache.commons.lang3.StringUtils.isNotEmpty(value);
  }

  public static boolean isBlank(String value) {
    return org.apache.commons.lang3.StringUtils.isBlank(value);
  }

  public static String lowerCase(String value) {
    return org.apache.commons.lang3.StringUtils.lowerCase(value);
  }

  public static boolean isNotBlank(String value) {
    return org.apache.commons.lang3.StringUtils.isNotBlank(value);
  }

  public static void replaceAll(StringBuilder sb, String from, String to) {
    for (int index = sb.indexOf(from); index != -1; index = sb.indexOf(from, index + to.length())) {
      sb.replace(index, index + from.length(), to);
    }
  }

  public static int countStrictPolicyDiscarded(String content) {
    return findDiscarded(content, STRICT_POLICY).size();
  }

  public static List<String> findDiscarded(String message, PolicyFactory policy) {
    final List<String> discarded = new ArrayList<>();
    policy.sanitize(message, new HtmlChangeListener<Void>() {
      @Override
      public void discardedTag(Void context, String elementName) {
        discarded.add(elementName);
      }

      @Override
      public void discardedAttributes(Void context, String tagName, String... attributeNames) {
        discarded.addAll(Arrays.asList(attributeNames));
      }
    }, null);

    for (String unallowed : CUSTOM_UNALLOWED) {
      if (message.contains(unallowed)) {
        discarded.add(unallowed);
      }
    }

    return discarded;
  }

  /**
   * check if a string is an int-value
   */
  public static boolean isIntegerValue(String value) {
    try {  
        Integer.valueOf(value);  
    } catch(NumberFormatException e) {  
        return false;  
    }  
    return true;  
  }
  
  public static String abbreviate(String toAbbreviate, int maxWidth) {
    return org.apache.commons.lang3.StringUtils.abbreviate(toAbbreviate, maxWidth);
  }
  
  public static String substringAfter(String str, String separator) {
    return org.apache.commons.lang3.StringUtils.substringAfter(str, separator);
  }
  
  // Replace every character except the first, the last, '@', '[' and ']' by *
  public static String obfuscate(String str) {
    
    if(StringUtils.isBlank(str)) {
      return str;
    }
  
    if(str.length() < 4) {
      return "***";
    }
    
    StringBuilder sb = new StringBuilder();
    sb.append(str.charAt(0));
    for(int i = 1; i < str.length() - 1; i++) {
      if(str.charAt(i) == '@') {
        sb.append('@');
      } else if(str.charAt(i) == '[') {
        sb.append('[');
      } else if(str.charAt(i) == ']') {
        sb.append(']');
      } else {
        sb.append('*');
      }
    }
    sb.append(str.charAt(str.length() - 1));
    return sb.toString();
  }
}
