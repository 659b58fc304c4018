/*
 * Implemented by WebLogic's CDI bean manager (WeldBeanManagerCBP): re-runs injection on an existing
 * object.
 */
package org.zeroturnaround.jrebel.weld2.weblogic;

import javax.enterprise.context.spi.CreationalContext;

public interface JrWeldBeanManager {

  void jrReinject(Object object, CreationalContext creationalContext);
}
