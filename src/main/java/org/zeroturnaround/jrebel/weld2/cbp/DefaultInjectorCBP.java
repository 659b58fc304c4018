/*
 * Instruments Weld's default injector so that its field and initializer metadata is recomputed
 * after the bean's enhanced annotated type is replaced. The constructor swaps the incoming type
 * for its latest version. For reloadable classes it also keeps the type, bean and manager in added
 * fields. Each inject call first checks whether a newer type exists and, if so, forces jrReload,
 * which rebuilds injectableFields and initializerMethods from those fields. The fields are added
 * before any method or constructor code that refers to them is compiled.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.injection.producer.JrInjector;
import org.jboss.weld.manager.BeanManagerImpl;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DefaultInjectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.weld.manager");
    cp.importPackage("org.jboss.weld.injection");
    cp.importPackage("java.util.concurrent.atomic");
    cp.importPackage("org.jboss.weld.annotated.enhanced");
    cp.importPackage("org.jboss.weld.annotated.slim");
    cp.importPackage("org.jboss.weld.util");
    cp.importPackage("jakarta.enterprise.inject.spi");
    cp.importPackage("javax.enterprise.inject.spi");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weld2\");", ctClass));
    // CHECK_INTERVAL and lastCheck throttle jrReload: a call returns early when fewer than
    // CHECK_INTERVAL ms have passed since the last reload and no forced reload is pending. For
    // example, with an interval of 1000, a last reload at t=5000 and a call at t=5500, the call
    // returns without reloading.
    ctClass.addField(CtField.make("private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();", ctClass));
    ctClass.addField(CtField.make("private volatile long lastCheck = System.currentTimeMillis();", ctClass));
    // A pending forced reload that bypasses the throttle; jrReload consumes it with
    // getAndSet(false).
    ctClass.addField(CtField.make("private AtomicBoolean _needsReload = new AtomicBoolean();", ctClass));
    // Stays null for classes that are not reloadable, which makes the inject prologue a no-op for
    // them.
    ctClass.addField(CtField.make("private EnhancedAnnotatedType _type = null;", ctClass));
    ctClass.addField(CtField.make("private Bean _bean = null;", ctClass));
    ctClass.addField(CtField.make("private BeanManagerImpl _beanManager = null;", ctClass));

    // The Bean parameter type is chosen by whether the jakarta Bean class is in the pool, so the
    // right constructor overload is found under either namespace.
    CtConstructor c = ctClass.getDeclaredConstructor(cp.get(new String[] {
        "org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType",
        cp.getOrNull("jakarta.enterprise.inject.spi.Bean") != null ? "jakarta.enterprise.inject.spi.Bean" : "javax.enterprise.inject.spi.Bean",
        "org.jboss.weld.manager.BeanManagerImpl"}));
    // Runs before the original constructor body, so that body already works with the latest type.
    // This assumes the argument is a JrEnhancedAnnotatedType.
    c.insertBefore("$1 = ((JrEnhancedAnnotatedType)$1).getLatest();");
    c.insertAfter("{ if (ReloaderFactory.getInstance().isReloadableClass($1.getJavaClass())) {" +
        "   _type = $1;" +
        "   _bean = $2;" +
        "   _beanManager = $3;" +
        " }}");

    implementJrInjector(cp, ctClass);

    // Looks up the three-argument inject that takes the javax CreationalContext. If that signature
    // is absent, it falls back to a lookup of inject by name alone.
    CtMethod injectMethod = null;
    try {
      CtClass[] injectParameterTypes = new CtClass[] { cp.get(Object.class.getName()), cp.get("javax.enterprise.context.spi.CreationalContext"), cp.get(BeanManagerImpl.class.getName()) };
      injectMethod = ctClass.getDeclaredMethod("inject", injectParameterTypes);
    } catch (NotFoundException e) {
      injectMethod = ctClass.getDeclaredMethod("inject");
    }

    // When getLatest returns a different object than the stored type, the new type is stored, the
    // force flag is set so the throttle is bypassed, and the metadata is rebuilt before the
    // original injection runs.
    injectMethod.insertBefore("{ " +
        "if (_type != null) { " +
        "  JrEnhancedAnnotatedType _oldType = null; " +
        "  if (_type instanceof JrEnhancedAnnotatedType) { " +
        "    _oldType = _type;" +
        "    _type = ((JrEnhancedAnnotatedType)_type).getLatest(); " +
        "  }" +
        "  if (_oldType != _type) {" +
        "    _needsReload.set(true); " +
        "    jrReload();" +
        "  } " +
        " }" +
        "}");
  }

  /**
   * lastCheck is updated in the finally block, so even a reload that throws restarts the throttle
   * interval. The stop watch is stopped only when one was created.
   */
  public void implementJrInjector(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrInjector.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
      "public void jrReload() {" +
      "  if (lastCheck + CHECK_INTERVAL > System.currentTimeMillis() && !_needsReload.getAndSet(false)) {" +
      "    return;" +
      "  }" +
      "  StopWatch sw = jrLogger.createStopWatch(\"WeldInjectorReload\");" +
      "  try { " +
      "    jrLogger.trace(\"Reloading injector metadata for {} with type {}\", $0, _type);" +
      "     this.injectableFields = InjectionPointFactory.instance().getFieldInjectionPoints(_bean, _type, _beanManager);" +
      "    this.initializerMethods = BeanMethods.getInitializerMethods(_bean, _type, _beanManager);" +
      "  } finally {" +
      "    if (sw != null)" +
      "      sw.stop();" +
      "    lastCheck = System.currentTimeMillis();" +
      "  }" +
      "}", ctClass));
  }

}
