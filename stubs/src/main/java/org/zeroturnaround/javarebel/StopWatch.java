/*
 * Stand-in of the host agent's SDK: times a piece of work and traces how long it took.
 */
package org.zeroturnaround.javarebel;

public class StopWatch {

  private final Logger logger;
  private final String name;
  private final long start = System.nanoTime();

  StopWatch(Logger logger, String name) {
    this.logger = logger;
    this.name = name;
  }

  public void stop() {
    logger.trace("{} took {} us", name, (System.nanoTime() - start) / 1000);
  }
}
