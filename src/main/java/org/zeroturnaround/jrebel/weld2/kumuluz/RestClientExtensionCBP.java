/*
 * Makes KumuluzEE's REST client extension hand its bean manager to each InvokerDelegateBean it adds,
 * through JrInvokerDelegateBean.initialize.
 */
package org.zeroturnaround.jrebel.weld2.kumuluz;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.kumuluz.JrInvokerDelegateBean;

public class RestClientExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // afterBean(AfterBeanDiscovery, BeanManager): the bean manager is its second parameter.
    ctClass.getDeclaredMethod("afterBean").instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if (e.getClassName().endsWith(".InvokerDelegateBean")) {
          e.replace("{ $_ = $proceed($$); ((" + JrInvokerDelegateBean.class.getName() + ")$_).initialize(beanManager); }");
        }
      }
    });
  }
}
