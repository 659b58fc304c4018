/*
 * Stand-in of the host agent's SDK: its configuration, of which only the check interval (ms, the
 * system property host.check_interval, 1000 by default) is read.
 */
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {

  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  public int getCheckInterval() {
    return Integer.getInteger("host.check_interval", 1000);
  }
}
