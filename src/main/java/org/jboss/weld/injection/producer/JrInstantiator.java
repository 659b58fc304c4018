/*
 * Implemented by Weld's interceptor-applying instantiator (InterceptorApplyingInstantiatorCBP):
 * applies the interceptors to an existing object instead of a new one.
 */
package org.jboss.weld.injection.producer;

import org.jboss.weld.manager.BeanManagerImpl;

public interface JrInstantiator {

  Object reprocess(Object creationalContext, BeanManagerImpl beanManager, Object instance);
}
