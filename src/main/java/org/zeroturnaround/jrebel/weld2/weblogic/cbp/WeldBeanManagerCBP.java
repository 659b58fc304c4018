/*
 * Patches a WebLogic CDI bean manager class so it implements JrWeldBeanManager. It adds
 * jrReinject, which re-runs Weld injection on an already created object. It also appends code to
 * every constructor that wraps managedInstanceMap in a synchronized map and hands that map, along
 * with this manager, to a Weld2Reloader found in the Weld services. The target class must already
 * provide getCDIBeanManager, m_weldManager and managedInstanceMap.
 */
package org.zeroturnaround.jrebel.weld2.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.weblogic.JrWeldBeanManager;

public class WeldBeanManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Both the jakarta and javax CDI packages are imported so that simple names such as
        // BeanManager, AnnotatedType and InjectionTarget in the source strings can resolve under
        // either namespace.
        cp.importPackage("org.jboss.weld.bootstrap");
        cp.importPackage("com.oracle.injection.integration");
        cp.importPackage("weblogic.application.utils.annotation");
        cp.importPackage("weblogic.utils.classloaders");
        cp.importPackage("weblogic.utils.jars");
        cp.importPackage("jakarta.enterprise.context.spi");
        cp.importPackage("jakarta.enterprise.inject.spi");
        cp.importPackage("javax.enterprise.context.spi");
        cp.importPackage("javax.enterprise.inject.spi");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.jrebel.weld2");
        cp.importPackage("org.zeroturnaround.jrebel.weld2.weblogic");
        cp.importPackage("com.zeroturnaround.javarebel.util.monitor");
        cp.importPackage("java.util");

        ctClass.addInterface(cp.get(JrWeldBeanManager.class.getName()));

        // The annotated type comes from the object's runtime class, not a declared type, so
        // injection follows the class the instance actually has; a null object fails at
        // getClass().
        ctClass.addMethod(CtMethod.make("public void jrReinject(Object object, CreationalContext creationalContext) {" +
                " BeanManager beanManager = this.getCDIBeanManager();" +
                " AnnotatedType annotatedType = beanManager.createAnnotatedType(object.getClass()); " +
                " InjectionTarget injectionTarget = this.m_weldManager.fireProcessInjectionTarget(annotatedType);" +
                " injectionTarget.inject(object, creationalContext);" +
                "}", ctClass));

        // Makes the managed instance map thread-safe and hands it, with this manager, to the Weld reloader
        for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
            // insertAfter runs on each constructor's normal return, and reassigning the field
            // means this class and the reloader share one synchronized wrapper; if the services
            // hold no Weld2Reloader, the map is still wrapped but nothing is registered.
            ctConstructor.insertAfter(
                    "{" +
                            "  managedInstanceMap = Collections.synchronizedMap(managedInstanceMap);" +
                            "  Object reloader = m_weldManager.getServices().get(Weld2Reloader.class);" +
                            "  if (reloader instanceof Weld2Reloader) {" +
                            "    ((Weld2Reloader)reloader).setJrManagedInstanceMap(managedInstanceMap);" +
                            "    ((Weld2Reloader)reloader).setJrWeldBeanManager(this);" +
                            "  }" +
                            "}");
        }
    }
}
