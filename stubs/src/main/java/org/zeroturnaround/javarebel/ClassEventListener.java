/*
 * Stand-in of the host agent's SDK: hears that the host reloaded a class.
 */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {

  void onClassEvent(Class<?> klass);
}
