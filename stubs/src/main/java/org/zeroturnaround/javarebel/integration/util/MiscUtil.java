/*
 * Stand-in of the host agent's SDK: small helpers.
 */
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {

  /** What Object.toString would give, whatever the class overrides. */
  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }
}
