/*
 * Makes Weld's backed annotated type implement JrSlimAnnotatedType and its enhanced annotated type
 * implement JrEnhancedAnnotatedType. Each keeps how many times its Java class had been reloaded when
 * it was built; hasChanged is true once the class was reloaded since. The enhanced type also keeps
 * its class transformer, so that getLatest can ask it for the type that now stands for the class.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.annotated.enhanced.JrEnhancedAnnotatedType;
import org.jboss.weld.annotated.slim.JrSlimAnnotatedType;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AnnotatedTypeCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public static final String BACKED = "org.jboss.weld.annotated.slim.backed.BackedAnnotatedType";
  public static final String ENHANCED = "org.jboss.weld.annotated.enhanced.jlr.EnhancedAnnotatedTypeImpl";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");
    cp.importPackage("org.jboss.weld.annotated.enhanced");
    cp.importPackage("org.jboss.weld.resources");

    boolean enhanced = ENHANCED.equals(ctClass.getName());
    ctClass.addInterface(cp.get(enhanced ? JrEnhancedAnnotatedType.class.getName() : JrSlimAnnotatedType.class.getName()));
    ctClass.addField(CtField.make("private transient int jrReloadCount;", ctClass));
    String init = "jrReloadCount = ClassReloadRegistry.getInstance().getReloadCount(getJavaClass());";
    if (enhanced) {
      // The enhanced type's only constructor takes the class transformer last.
      ctClass.addField(CtField.make("private transient ClassTransformer jrClassTransformer;", ctClass));
      init += "jrClassTransformer = $4;";
      ctClass.addMethod(CtNewMethod.make("public EnhancedAnnotatedType getLatest() {" +
          " return hasChanged() ? jrClassTransformer.getEnhancedAnnotatedType(slim) : this;" +
          "}", ctClass));
    }
    CBPs.process(cp, ctClass).insertAfterLeafCtors(init);
    ctClass.addMethod(CtNewMethod.make("public boolean hasChanged() {" +
        " return ClassReloadRegistry.getInstance().getReloadCount(getJavaClass()) != jrReloadCount;" +
        "}", ctClass));
  }
}
