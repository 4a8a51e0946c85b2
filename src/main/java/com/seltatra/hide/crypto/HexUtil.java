/*
 * Converts between strings, byte arrays and lowercase hex text, and turns failures into empty
 * results instead of exceptions.
 */
package com.seltatra.hide.crypto;

public class HexUtil {

  private final static char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6',
      '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  public static byte[] getBytes(String value, String charset) {
    try {
      // A null value or an unknown charset name throws here, and the catch makes the method return
      // an empty array.
      return value.getBytes(charset);
    } catch (Exception e) {

    }
    return new byte[] {};
  }

  public static byte[] hexToBytes(String hexString) {
    if (hexString == null || hexString.equals("")) {
      return new byte[] {};
    }

    // An odd-length input drops its last character, so "abc" decodes to the single byte 0xab.
    final int len = hexString.length() / 2;
    final byte[] result = new byte[len];
    for (int i = 0; i < result.length; i++) {
      final char high = hexString.charAt(i * 2);
      final char low = hexString.charAt(i * 2 + 1);
      // For "7f" this is 7*16+15 = 127, and "ff" gives 255, which the cast stores as -1.
      final int value = hexCharToNibble(high) * 16 + hexCharToNibble(low);
      result[i] = (byte) value;
    }
    return result;
  }

  private static byte hexCharToNibble(char hexChar) {
    if (hexChar >= '0' && hexChar <= '9') {
      return (byte) (hexChar - '0');
    } else if (hexChar >= 'a' && hexChar <= 'f') {
      return (byte) ((hexChar - 'a') + 10);
    } else if (hexChar >= 'A' && hexChar <= 'F') {
      return (byte) ((hexChar - 'A') + 10);
    }
    // Any non-hex character counts as 0, so "zz" decodes to one zero byte.
    return 0;
  }

  public static String bytesToHex(byte[] b) {
    if (b == null || b.length == 0) {
      return "";
    }
    char[] buf = new char[2 * b.length];
    for (int i = 0; i < b.length; i++) {
      byte by = b[i];
      buf[2 * i + 1] = hexDigits[by & 15];
      // The mask undoes the sign extension of a negative byte, so -91 (0xa5) writes 'a' here and
      // '5' in the slot after it.
      buf[2 * i] = hexDigits[(byte) (by >>> 4) & 0x0f];
    }
    return new String(buf);
  }
}
