/*
 * Makes Weld's default instantiator implement JrDefaultInstantiator and able to rebuild its
 * constructor injection point. The constructors that the helper selects store the bean, type and
 * manager in added fields. They also register the instance with the manager's Weld2Reloader, keyed
 * by the type's Java class. jrReload later recomputes constructor from the stored type, so it
 * depends on that constructor code having run.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.weld.JrDefaultInstantiator;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;

public class DefaultInstantiatorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld.util");
    cp.importPackage("org.jboss.weld.injection");
    cp.importPackage("jakarta.enterprise.inject.spi");
    cp.importPackage("javax.enterprise.inject.spi");
    cp.importPackage("org.jboss.weld.annotated.enhanced");
    cp.importPackage("org.jboss.weld.manager");
    cp.importPackage(Weld2Reloader.class.getName());
    cp.importPackage(JrDefaultInstantiator.class.getName());

    ctClass.addInterface(cp.get(JrDefaultInstantiator.class.getName()));
    // The final modifier is removed from constructor so that jrReload can assign it after
    // construction.
    JavassistUtil.removeFinalModifer(ctClass, "constructor");

    // These fields are final, so the injected constructor code must assign each of them exactly
    // once on every construction path.
    ctClass.addField(CtField.make("private final Bean jrBean;", ctClass));
    ctClass.addField(CtField.make("private final EnhancedAnnotatedType jrType;", ctClass));
    ctClass.addField(CtField.make("private final BeanManagerImpl jrManager;", ctClass));

    // The injected code refers to the constructor parameters by the names bean, type and manager,
    // and passes this to the reloader cast to JrDefaultInstantiator.
    CBPs.process(cp, ctClass)
      .insertAfterLeafCtors(
          "jrBean = bean;" +
          "jrType = type;" +
          "jrManager = manager;" +
          "Weld2Reloader.getInstance(manager).registerDefaultInstantiator(type.getJavaClass(), (JrDefaultInstantiator)this);");

    // Reload
    ctClass.addMethod(CtNewMethod.make("public void jrReload() {" +
        "  this.constructor = InjectionPointFactory.instance().createConstructorInjectionPoint(jrBean, jrType.getJavaClass(), Beans.getBeanConstructor(jrType), jrManager);" +
        "}", ctClass));
  }
}
