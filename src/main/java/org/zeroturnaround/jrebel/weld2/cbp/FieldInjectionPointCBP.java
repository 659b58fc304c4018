/*
 * Edits Weld's field injection point inject method in two ways. A prologue records, per target
 * instance and field, the producer of the bean being injected. It returns early when that producer
 * is unchanged. Calls that fetch the reference to inject are wrapped, so a failed lookup during
 * bean-definition reloading is logged before being rethrown. All instances of the class share one
 * static map: it goes from target instance to a map from the field's generic string to a weak
 * reference to the producer.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Remembers the producer of each injected field per target instance and skips reinjecting
 * the field when the producer hasn't changed since the last injection.
 */
public class FieldInjectionPointCBP extends CacheAwareJavassistClassBytecodeProcessor  {

  /**
   * A source fragment spliced into the injected code rather than a logger instance.
   */
  private static final String LOG = "LoggerFactory.getLogger(\"Weld2\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("jakarta.enterprise.inject.spi");
    cp.importPackage("javax.enterprise.inject.spi");
    cp.importPackage("org.jboss.weld.bean");
    cp.importPackage("org.jboss.weld.bean.proxy");
    cp.importPackage("org.jboss.weld.interceptor.util.proxy");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.Weld2Reloader");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Wrapped with Collections.synchronizedMap because this one static map is shared by every
    // injection point of the class.
    ctClass.addField(CtField.make(
      "private static final Map __jrProducersAtInjectionTime = Collections.synchronizedMap(new WeakIdentityHashMap());",
      ctClass));

    // Depending on the Weld version TargetInstanceProxy has either weld_getTargetInstance() or getTargetInstance()
    String getTargetInstance = JavassistUtil.hasDeclaredMethod(cp, "org.jboss.weld.interceptor.util.proxy.TargetInstanceProxy", "weld_getTargetInstance")
        ? "weld_getTargetInstance" : "getTargetInstance";

    CtMethod m = ctClass.getDeclaredMethod("inject");
    // Runs only for cacheable injection points. The target is unwrapped from a TargetInstanceProxy
    // unless it is a DecoratorProxy, so the real instance becomes the key. On the first injection
    // no entry exists, so one is stored and injection proceeds. A second injection with the same
    // producer logs and returns. After a reload the producer differs, the entry is overwritten and
    // injection runs. If the producer has been collected, ref.get() is null and injection also
    // runs.
    m.insertBefore(new StringBuilder()
        .append("if (this.cacheable) {")
        .append("  Object target = $1;")
        .append("  if (!($1 instanceof DecoratorProxy) && $1 instanceof TargetInstanceProxy) ")
        .append("    target = ((TargetInstanceProxy) $1).").append(getTargetInstance).append("();   ")
        .append(" Bean bean = $2.resolve($2.getBeans($0));")
        .append("  if (bean instanceof AbstractBean) {")
        .append("    Producer producer = ((AbstractBean) bean).getProducer();")
        .append("    Map producersByField = __jrProducersAtInjectionTime.get(target);")
        .append("    if (producersByField != null && producer != null) {")
        .append("      WeakReference ref = (WeakReference) producersByField.get(accessibleField.toGenericString());")
        .append("      if (ref != null && producer == ref.get()) {")
        .append("        ").append(LOG).append(".info(\"Not reinjecting {}.{} because the producer hasn't changed\", ")
        .append("         MiscUtil.identityToString(target), accessibleField.toGenericString());")
        .append("        return;")
        .append("      }")
        .append("    }")
        .append("    if (producer != null) {")
        .append("      if (producersByField == null) {")
        .append("        producersByField = new HashMap();")
        .append("        __jrProducersAtInjectionTime.put(target, producersByField);")
        .append("      }")
        .append("      producersByField.put(accessibleField.toGenericString(), new WeakReference(producer));")
        .append("    }")
        .append("  }")
        .append("}")
        .toString());

    // The exception is always rethrown, so injection behaves as before; the warning is only added
    // while Weld2Reloader reports that bean definitions are reloading.
    String methodCall = "try { "
        + " $_ = $proceed($$);"
        + "} catch (IllegalArgumentException e) { "
        + " if (Weld2Reloader.getInstance(manager).isReloadingBeanDefinitions()) { "
        + "    LoggerFactory.getLogger(\"Weld2\").warnEcho(\"Failed to inject field '{}' in bean instance '{}'. The intended object to inject was not found or did not qualify.\", new Object[] { accessibleField.getName(), instanceToInject }); "
        + " }"
        + " throw e;"
        + "}";

    // Every call named getInjectableReference or getReference inside inject is wrapped, with its
    // original call kept through $proceed.
    m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
            if (m.getMethodName().equals("getInjectableReference") || m.getMethodName().equals("getReference")) {
                m.replace(methodCall);
            }
        }
    });
  }

  /**
   * The generated bytecode differs by which target-instance accessor name was spliced in, so
   * cached output is keyed on whether weld_getTargetInstance exists.
   */
  @Override
  protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(
        JavassistUtil.hasDeclaredMethod(cp, "org.jboss.weld.interceptor.util.proxy.TargetInstanceProxy", "weld_getTargetInstance"));
  }

}
