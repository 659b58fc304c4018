/*
 * Implemented by Weld's default instantiator (DefaultInstantiatorCBP): rebuilds its constructor
 * injection point.
 */
package org.zeroturnaround.javarebel.weld;

public interface JrDefaultInstantiator {

  void jrReload();
}
