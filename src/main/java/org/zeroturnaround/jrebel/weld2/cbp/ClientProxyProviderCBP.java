/*
 * Makes Weld's client proxy provider implement JrClientProxyProvider: jrReload drops the bean's
 * cached client proxy, so that the next lookup builds a new one. Proxies cached for a requested type
 * are keyed by a private holder that can't be matched to the bean here, so all of them are dropped.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bean.proxy.JrClientProxyProvider;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClientProxyProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrClientProxyProvider.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public void jrReload(Object bean) {" +
        " beanTypeClosureProxyPool.invalidate(bean);" +
        " requestedTypeClosureProxyPool.clear();" +
        "}", ctClass));
  }
}
