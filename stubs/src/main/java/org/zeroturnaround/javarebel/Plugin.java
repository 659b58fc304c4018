/*
 * Stand-in of the host agent's SDK: what the host starts in a plug-in.
 */
package org.zeroturnaround.javarebel;

public interface Plugin {

  void preinit();
}
