/*
 * Implemented by KumuluzEE's REST client bean (InvokerDelegateBeanCBP): given the bean manager, it
 * follows reloads of its REST client interface.
 */
package org.zeroturnaround.jrebel.integration.kumuluz;

public interface JrInvokerDelegateBean {

  void initialize(Object beanManager);
}
