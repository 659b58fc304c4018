/*
 * A Weld service, one in the services of each bean manager, added by the first getInstance. When the
 * host reports a class as reloaded, it reloads the default instantiators registered for that class
 * and reinjects the host's managed instances of it.
 */
package org.zeroturnaround.jrebel.weld2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.spi.CreationalContext;

import org.jboss.weld.bootstrap.api.Service;
import org.jboss.weld.bootstrap.api.ServiceRegistry;
import org.jboss.weld.manager.BeanManagerImpl;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.weld.JrDefaultInstantiator;
import org.zeroturnaround.jrebel.weld2.helper.ClassReloadRegistry;
import org.zeroturnaround.jrebel.weld2.weblogic.JrWeldBeanManager;

/**
 * One reloader per bean manager's service registry, shared by every caller of getInstance for that
 * manager.
 */
public class Weld2Reloader implements Service, ClassEventListener {

  /**
   * Synchronized wrapper, so iteration must hold the map's own lock, which copy does.
   */
  private final Map<JrDefaultInstantiator, Class<?>> instantiators = Collections.synchronizedMap(new WeakIdentityHashMap<>());
  /**
   * Volatile so other threads see the flag that onClassEvent raises for the length of one reload.
   */
  private volatile boolean reloadingBeanDefinitions;
  private volatile Map<?, ?> managedInstanceMap;
  private volatile JrWeldBeanManager weldBeanManager;

  public static Weld2Reloader getInstance(BeanManagerImpl manager) {
    ServiceRegistry services = manager.getServices();
    // Locking the registry makes the get-then-add one step, so two threads cannot each add a
    // reloader for the same manager.
    synchronized (services) {
      Weld2Reloader reloader = services.get(Weld2Reloader.class);
      if (reloader == null) {
        reloader = new Weld2Reloader();
        services.add(Weld2Reloader.class, reloader);
        // Listening on Object.class hears every reported class, because Object is assignable from
        // any class.
        ClassReloadRegistry.getInstance().addHierarchyReloadListener(Object.class, reloader);
      }
      return reloader;
    }
  }

  /**
   * Putting the same instantiator again replaces the class it was registered for.
   */
  public void registerDefaultInstantiator(Class<?> klass, JrDefaultInstantiator instantiator) {
    instantiators.put(instantiator, klass);
  }

  public boolean isReloadingBeanDefinitions() {
    return reloadingBeanDefinitions;
  }

  public void setJrManagedInstanceMap(Map<?, ?> managedInstanceMap) {
    this.managedInstanceMap = managedInstanceMap;
  }

  public void setJrWeldBeanManager(JrWeldBeanManager weldBeanManager) {
    this.weldBeanManager = weldBeanManager;
  }

  @Override
  public void onClassEvent(Class<?> klass) {
    // Raised before any reload work and lowered in finally, so a throwing jrReload or jrReinject
    // still clears it.
    reloadingBeanDefinitions = true;
    try {
      // Iterating a copy keeps a jrReload that registers instantiators from changing the map
      // mid-loop.
      for (Map.Entry<JrDefaultInstantiator, Class<?>> entry : copy(instantiators)) {
        // Identity match only: an instantiator registered for CtorBean.class reloads on a CtorBean
        // report, not on a report of its subclass.
        if (entry.getValue() == klass) {
          entry.getKey().jrReload();
        }
      }
      // Read once into a local so the null check and the loop use the same map even if cleanup
      // runs meanwhile.
      Map<?, ?> managed = managedInstanceMap;
      if (managed != null && weldBeanManager != null) {
        for (Map.Entry<?, ?> entry : copy(managed)) {
          // Unlike the instantiator check, isInstance also matches instances of subclasses of the
          // reported class.
          if (klass.isInstance(entry.getKey())) {
            weldBeanManager.jrReinject(entry.getKey(), (CreationalContext<?>) entry.getValue());
          }
        }
      }
    } finally {
      reloadingBeanDefinitions = false;
    }
  }

  /**
   * A synchronized map locks on itself, so holding its monitor makes the entry snapshot
   * consistent.
   */
  private static <K, V> List<Map.Entry<K, V>> copy(Map<K, V> map) {
    synchronized (map) {
      return new ArrayList<>(map.entrySet());
    }
  }

  /** The container is shut down: forget its instantiators and managed instances. */
  @Override
  public void cleanup() {
    instantiators.clear();
    managedInstanceMap = null;
    weldBeanManager = null;
  }
}
