/*
 * Rewrites a Weld class transformer at load time so that cached annotated types which have changed
 * are replaced instead of served stale. updateLookupTable is made to prefer the newly supplied
 * slim type over a changed cached one. getEnhancedAnnotatedType evicts a changed enhanced type and
 * rebuilds it. cleanupAfterBoot's bulk clearing of enhancedAnnotatedTypes becomes a loop that
 * drops only entries whose Java class is not reloadable. The importPackage calls must run first,
 * because the injected source strings use short names such as JrSlimAnnotatedType, LoggerFactory,
 * Iterator and AnnotatedType.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import java.util.Map;

import org.jboss.weld.annotated.enhanced.JrEnhancedAnnotatedType;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassTransformerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Both the jakarta and javax spi packages are imported so that AnnotatedType in the injected
    // loops compiles under whichever namespace the Weld version uses.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.weld.annotated.slim");
    cp.importPackage("jakarta.enterprise.inject.spi");
    cp.importPackage("javax.enterprise.inject.spi");

    // slimAnnotatedTypesById has now stale data, update
    ctClass.getDeclaredMethod("updateLookupTable").insertAfter("" +
      "if($_ != $1 && $_ instanceof JrSlimAnnotatedType && ((JrSlimAnnotatedType)$_).hasChanged()){ " +
      " LoggerFactory.getLogger(\"Weld2\").trace(\"Replaced changed {} with {}\" , MiscUtil.identityToString($_), MiscUtil.identityToString($1)); " +
      " slimAnnotatedTypesById.put($1.getIdentifier(), $1);" +
      " $_ = $1;" +
      "}");

    // Check for stale data
    boolean isMap = ctClass.getDeclaredField("enhancedAnnotatedTypes").getType().subtypeOf(cp.get(Map.class.getName()));
    // The injected code evicts with remove when the field is a Map and with invalidate otherwise,
    // then calls getEnhancedAnnotatedType again with the same arguments ($$). That call passes
    // through this same check, and its result replaces the value being returned ($_).
    ctClass.getDeclaredMethod("getEnhancedAnnotatedType", cp.get(new String[]{"org.jboss.weld.annotated.slim.SlimAnnotatedType"}))
        .insertAfter("if ($_ instanceof " + JrEnhancedAnnotatedType.class.getName() + " && ((" + JrEnhancedAnnotatedType.class.getName() + ")$_).hasChanged()) {" +
            " enhancedAnnotatedTypes." + (isMap ? "remove" : "invalidate") + "($1);" +
          " $_ = getEnhancedAnnotatedType($$);}");

    // Only drop non-reloadable types when cleaning up the cache
    ctClass.getDeclaredMethod("cleanupAfterBoot").instrument(new ExprEditor() {

      // Set when the method body reads enhancedAnnotatedTypes, so that only the next invalidateAll
      // or clear call in bytecode order is rewritten. Resetting the flag after each rewrite means
      // one read arms exactly one replacement, and clears of other collections stay untouched.
      boolean skipInvalidate = false;

      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.isReader() && "enhancedAnnotatedTypes".equals(f.getFieldName())) {
          skipInvalidate = true;
        }
      }

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (skipInvalidate && "invalidateAll".equals(m.getMethodName())) {
          skipInvalidate = false;
          // The call's receiver ($0) is used as a cache: its keys are walked through asMap, and
          // only the types whose Java class the reloader reports as non-reloadable are
          // invalidated.
          m.replace("for (Iterator it = $0.asMap().keySet().iterator();"
              + "it.hasNext();){ "
              + " AnnotatedType type = (AnnotatedType)it.next();"
              + " if (!ReloaderFactory.getInstance().isReloadableClass(type.getJavaClass())) {"
              + "   $0.invalidate(type);"
              + " }"
              + "}");
        } else if (skipInvalidate && "clear".equals(m.getMethodName())) {
          skipInvalidate = false;

          // replace with one that keeps the entries of reloadable classes
          if (isMap) {
            // For a Map field the entries are removed through the iterator, which keeps the key
            // set iteration valid while entries are dropped.
            m.replace("for (Iterator it = $0.keySet().iterator();"
                + "it.hasNext();){ "
                + " AnnotatedType type = (AnnotatedType)it.next();"
                + " if (!ReloaderFactory.getInstance().isReloadableClass(type.getJavaClass())) {"
                + "   it.remove();"
                + " }"
                + "}");
          } else {
             // For the non-Map form, the present values are walked instead of the keys, and each
             // non-reloadable type's slim form, the cache's key, is passed to invalidate.
             m.replace("for (Iterator it = $0.getAllPresentValues().iterator();"
                 + "it.hasNext();){ "
                 + " AnnotatedType type = (AnnotatedType)it.next();"
                 + " if (!ReloaderFactory.getInstance().isReloadableClass(type.getJavaClass())) {"
                 + "   $0.invalidate(((org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType)type).slim());"
                 + " }"
                 + "}");
          }
        }
      }
    });
  }
}
