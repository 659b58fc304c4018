/*
 * Something that follows a reloaded class: it is marked dirty when the class reloads, then reloaded.
 */
package org.jboss.weld.bootstrap;

import org.jboss.weld.manager.BeanManagerImpl;

public interface JrReloadable {

  boolean jrIsDirty();

  void jrMarkDirty();

  void jrReload();

  void jrReinject();

  BeanManagerImpl getBeanManager();
}
