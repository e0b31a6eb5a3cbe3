/*
 * Computes the lowercase hex MD5 of a string's UTF-8 bytes, returning an empty string if hashing
 * or encoding throws.
 */
package com.torrono.tv.lib.plugin.reflect;

import java.security.MessageDigest;

public class Md5Utils {

  public static String md5(final String str) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(str.getBytes("UTF8"));
      final byte[] digest = md.digest();
      String result = "";
      for (int i = 0; i < digest.length; ++i) {
        // OR-ing with 0xFFFFFF00 always yields eight hex digits, so substring(6) keeps the last
        // two: byte 0x0A gives ffffff0a, then 0a.
        result += Integer.toHexString((0x000000FF & digest[i]) | 0xFFFFFF00).substring(6);
      }
      return result;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }
}
