/*
 * Adds to an interceptor-applying instantiator a reprocess method, copied from newInstance, that
 * applies the same logic to an existing object instead of a newly created one. It also adds the
 * three-argument reprocess that JrInstantiator declares, which forwards to the copy. The copy's
 * trailing parameter is named existingObject so that the injected replacement can refer to it.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.injection.producer.JrInstantiator;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class InterceptorApplyingInstantiatorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    cp.importPackage("jakarta.enterprise.context.spi");
    cp.importPackage("javax.enterprise.context.spi");
    cp.importPackage("org.jboss.weld.manager");

    ctClass.addInterface(cp.get(JrInstantiator.class.getName()));
    
    CtMethod newInstance = ctClass.getDeclaredMethod("newInstance");
    // Copy of newInstance that works on an existing object instead of creating a new one
    CtMethod reprocess = CtNewMethod.copy(newInstance, "reprocess", ctClass, null);
    // The existing object becomes the last parameter, and addLocalForParameter binds the name
    // existingObject to it at that position.
    reprocess.addParameter(cp.get(Object.class.getName()));
    JavassistUtil.addLocalForParameter(reprocess, reprocess.getParameterTypes().length, "existingObject");
    ctClass.addMethod(reprocess);
    reprocess.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Every call named newInstance inside the copy, including the delegate's, yields
        // existingObject instead, so the interceptor handling wraps the supplied instance.
        if ("newInstance".equals(m.getMethodName())) {
          m.replace("$_ = existingObject;");
        }
      }
    });
    
    // Four parameters mean newInstance took three, so the bridge passes null for the third;
    // otherwise newInstance took two and the bridge forwards the instance directly.
    if (reprocess.getParameterTypes().length == 4) {
      ctClass.addMethod(CtMethod.make("public Object reprocess(Object creationalContext, BeanManagerImpl beanManager, Object instance) {" +
        "  return reprocess((CreationalContext) creationalContext, beanManager, null, instance);" +
        "}", ctClass));
    } else {
      ctClass.addMethod(CtMethod.make("public Object reprocess(Object creationalContext, BeanManagerImpl beanManager, Object instance) {" +
          "  return reprocess((CreationalContext) creationalContext, beanManager, instance);" +
          "}", ctClass));
    }
  }
}
