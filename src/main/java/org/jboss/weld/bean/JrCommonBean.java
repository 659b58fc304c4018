/*
 * Implemented by Weld's common bean (CommonBeanCBP): its attributes and identifier can be replaced.
 */
package org.jboss.weld.bean;

public interface JrCommonBean {

  void jrUpdateAttributes(Object beanAttributes);

  void jrUpdateId(Object identifier);
}
