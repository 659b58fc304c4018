/*
 * Stand-in of WebLogic's CDI bean manager (WebLogic is a host and is not served by any registry):
 * it wraps the container's Weld bean manager and keeps each managed instance it made with its
 * creational context.
 */
package com.oracle.injection.integration;

import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.InjectionTarget;

import org.jboss.weld.manager.BeanManagerImpl;

public class WebLogicBeanManager {

  private final BeanManagerImpl m_weldManager;
  private Map<Object, CreationalContext<?>> managedInstanceMap = new HashMap<>();

  public WebLogicBeanManager(BeanManagerImpl weldManager) {
    m_weldManager = weldManager;
  }

  public BeanManager getCDIBeanManager() {
    return m_weldManager;
  }

  /** Creates, injects and keeps a managed instance of the class, as the server does for a servlet. */
  public <T> T newManagedInstance(Class<T> type) {
    CreationalContext<T> ctx = m_weldManager.createCreationalContext(null);
    InjectionTarget<T> target = m_weldManager.getInjectionTargetFactory(m_weldManager.createAnnotatedType(type)).createInjectionTarget(null);
    T instance = target.produce(ctx);
    target.inject(instance, ctx);
    target.postConstruct(instance);
    managedInstanceMap.put(instance, ctx);
    return instance;
  }
}
