/*
 * Makes a Weld common bean class implement JrCommonBean by adding two public setters.
 * jrUpdateAttributes replaces the attributes field, and jrUpdateId replaces the bean's identifier
 * field. The name and type of that field depend on the Weld layout.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bean.JrCommonBean;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CommonBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("jakarta.enterprise.inject.spi");
    cp.importPackage("javax.enterprise.inject.spi");

    ctClass.addInterface(cp.get(JrCommonBean.class.getName()));

    // A declared field named id marks the layout where the identifier is a String. Without it, the
    // field is identifier, typed BeanIdentifier.
    boolean isWeld20 = isWeld20(ctClass);

    String idFieldName = isWeld20 ? "id" : "identifier";

    ctClass.addMethod(CtNewMethod.make(
        "public void jrUpdateAttributes(Object beanAttributes) {" +
        "  this.attributes = (BeanAttributes) beanAttributes;" +
        "}", ctClass));

    // The argument is cast to the field's type inside the generated method, so a caller passing
    // the wrong kind of identifier fails with a ClassCastException at runtime.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrUpdateId(Object identifier) {" +
        "    this." + idFieldName + " = (" + (isWeld20 ? "String" : "org.jboss.weld.serialization.spi.BeanIdentifier") + ") identifier;" +
        "}", ctClass));
  }

  private boolean isWeld20(CtClass ctClass) {
    try {
      ctClass.getDeclaredField("id");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }
}
