/*
 * Stand-in of the host agent's SDK: a logger writing to System.err, "{}" replaced by the arguments in
 * turn. Trace lines are written only when the system property host.trace is true.
 */
package org.zeroturnaround.javarebel;

public class Logger {

  private final String name;

  Logger(String name) {
    this.name = name;
  }

  // fixed arities, not varargs: the processors' Javassist source can't call a varargs method
  public void trace(String message, Object arg1, Object arg2) {
    if (Boolean.getBoolean("host.trace")) {
      log("TRACE", message, arg1, arg2);
    }
  }

  public void info(String message, Object arg) {
    log("INFO", message, arg);
  }

  public void info(String message, Object arg1, Object arg2) {
    log("INFO", message, arg1, arg2);
  }

  public void warn(String message, Object arg) {
    log("WARN", message, arg);
  }

  public void warn(String message, Throwable e) {
    log("WARN", message + ": " + e);
  }

  /** Warns, and echoes the message to the console. */
  public void warnEcho(String message, Object[] args) {
    log("WARN", message, args);
    System.out.println(format(message, args));
  }

  public StopWatch createStopWatch(String watchName) {
    return new StopWatch(this, watchName);
  }

  private void log(String level, String message, Object... args) {
    System.err.println("[" + name + "] " + level + " " + format(message, args));
  }

  private static String format(String message, Object[] args) {
    StringBuilder sb = new StringBuilder();
    int from = 0;
    for (Object arg : args) {
      int at = message.indexOf("{}", from);
      if (at < 0) {
        break;
      }
      sb.append(message, from, at).append(arg);
      from = at + 2;
    }
    return sb.append(message.substring(from)).toString();
  }
}
