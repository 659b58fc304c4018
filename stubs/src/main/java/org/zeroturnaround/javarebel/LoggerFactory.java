/*
 * Stand-in of the host agent's SDK: named loggers writing to System.err.
 */
package org.zeroturnaround.javarebel;

public class LoggerFactory {

  public static Logger getLogger(String name) {
    return new Logger(name);
  }
}
