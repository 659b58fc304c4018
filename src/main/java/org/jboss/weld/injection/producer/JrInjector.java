/*
 * Implemented by Weld's default injector (DefaultInjectorCBP): rebuilds its injection metadata.
 */
package org.jboss.weld.injection.producer;

public interface JrInjector {

  void jrReload();
}
