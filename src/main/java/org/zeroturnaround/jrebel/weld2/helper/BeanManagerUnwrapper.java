/*
 * Finds Weld's BeanManagerImpl behind a bean manager handed to an extension or a host.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import javax.enterprise.inject.spi.BeanManager;

import org.jboss.weld.bean.builtin.BeanManagerProxy;
import org.jboss.weld.manager.BeanManagerImpl;

public class BeanManagerUnwrapper {

  /** The BeanManagerImpl behind a Weld bean manager or its proxy, else null. */
  public static BeanManagerImpl unwrap(BeanManager beanManager) {
    if (beanManager instanceof BeanManagerProxy) {
      return ((BeanManagerProxy) beanManager).delegate();
    }
    return beanManager instanceof BeanManagerImpl ? (BeanManagerImpl) beanManager : null;
  }
}
