// Replaces a toolkit class: AlphanumComparator, a natural-order comparator for strings.
package com.valbevan.fusionreactor.toolkit;

import java.util.Comparator;

/**
 * Compares strings chunk by chunk, where a chunk is a run of digits or a run of other characters.
 * Digit runs are compared as numbers, so "ColdFusion 11" comes before "ColdFusion 2016".
 */
public class AlphanumComparator implements Comparator<String> {

  public int compare(String s1, String s2) {
    int i1 = 0;
    int i2 = 0;
    while (i1 < s1.length() && i2 < s2.length()) {
      String c1 = chunk(s1, i1);
      String c2 = chunk(s2, i2);
      i1 += c1.length();
      i2 += c2.length();

      int result;
      if (Character.isDigit(c1.charAt(0)) && Character.isDigit(c2.charAt(0))) {
        result = compareNumbers(c1, c2);
      } else {
        result = c1.compareTo(c2);
      }
      if (result != 0) {
        return result;
      }
    }
    if (i1 < s1.length()) {
      return 1;
    }
    if (i2 < s2.length()) {
      return -1;
    }
    // Equal chunk by chunk (e.g. "01" and "1"): fall back to plain order so the result is stable.
    return s1.compareTo(s2);
  }

  private static String chunk(String s, int start) {
    boolean digits = Character.isDigit(s.charAt(start));
    int end = start + 1;
    while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) {
      end++;
    }
    return s.substring(start, end);
  }

  /** Compares digit runs of any length without parsing them, ignoring leading zeros. */
  private static int compareNumbers(String n1, String n2) {
    n1 = stripLeadingZeros(n1);
    n2 = stripLeadingZeros(n2);
    if (n1.length() != n2.length()) {
      return n1.length() - n2.length();
    }
    return n1.compareTo(n2);
  }

  private static String stripLeadingZeros(String n) {
    int i = 0;
    while (i < n.length() - 1 && n.charAt(i) == '0') {
      i++;
    }
    return n.substring(i);
  }
}
