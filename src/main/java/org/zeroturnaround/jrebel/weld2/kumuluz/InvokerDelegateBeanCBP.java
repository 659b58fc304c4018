/*
 * Patches a loaded class with Javassist so it can take part in Weld reloads, adding fields, two
 * interfaces and their methods compiled from source strings. initialize unwraps the given CDI bean
 * manager to Weld's BeanManagerImpl, stores it, and registers a ReloadableClassEventListener on the
 * hierarchy of the REST client type. jrMarkDirty and jrIsDirty share the volatile jrDirty flag,
 * and jrReload asks the stored manager's client proxy provider to rebuild this bean's proxy, then
 * clears that flag. jrReload reads jrBeanManager, so initialize has to succeed before it is
 * called.
 */
package org.zeroturnaround.jrebel.weld2.kumuluz;

import javax.enterprise.inject.spi.BeanManager;

import org.jboss.weld.bean.proxy.JrClientProxyProvider;
import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.manager.BeanManagerImpl;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.kumuluz.JrInvokerDelegateBean;
import org.zeroturnaround.jrebel.weld2.helper.BeanManagerUnwrapper;
import org.zeroturnaround.jrebel.weld2.helper.ClassReloadRegistry;
import org.zeroturnaround.jrebel.weld2.helper.ReloadableClassEventListener;

/**
 * The injected source reads this.restClientType in both jrReload and initialize, so the class
 * being patched must already declare that field or compiling those methods fails.
 */
public class InvokerDelegateBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports let the source strings below use simple names;
        // org.zeroturnaround.javarebel is what supplies Logger and LoggerFactory for the jrLogger
        // field initializer.
        cp.importPackage(BeanManager.class.getName());
        cp.importPackage(BeanManagerImpl.class.getName());
        cp.importPackage(BeanManagerUnwrapper.class.getName());
        cp.importPackage(ClassReloadRegistry.class.getName());
        cp.importPackage(JrClientProxyProvider.class.getName());
        cp.importPackage(ReloadableClassEventListener.class.getName());
        cp.importPackage("org.zeroturnaround.javarebel");

        ctClass.addField(CtField.make("private BeanManagerImpl jrBeanManager;", ctClass));
        // Volatile, so a mark set by jrMarkDirty on one thread is visible to a jrIsDirty check on
        // another.
        ctClass.addField(CtField.make("private volatile boolean jrDirty = false;", ctClass));
        ctClass.addField(CtField.make("private final Logger jrLogger = LoggerFactory.getLogger(\"Weld2\");", ctClass));
        // Only cel.weak is passed to the registry in initialize, so this field is what keeps the
        // listener itself referenced for as long as this object lives.
        ctClass.addField(CtField.make("private ReloadableClassEventListener cel;", ctClass));

        ctClass.addInterface(cp.get(JrReloadable.class.getName()));

        // Returns null until initialize receives a manager that unwraps to a BeanManagerImpl;
        // after an unexpected manager is logged it stays null.
        ctClass.addMethod(CtNewMethod.make("public BeanManagerImpl getBeanManager() {" +
                " return jrBeanManager;" +
                "}", ctClass));

        ctClass.addMethod(CtNewMethod.make("public boolean jrIsDirty() {" +
                " return jrDirty;" +
                "}", ctClass));

        // Only sets the flag; jrReload clears it after its attempt, whether the provider was not a
        // JrClientProxyProvider, the reload succeeded, or it threw and was logged.
        ctClass.addMethod(CtNewMethod.make("public void jrMarkDirty() {" +
                " jrDirty = true;" +
                "}", ctClass));

        // Rebuilds the client proxy through the bean manager's proxy provider when it supports reloading
        ctClass.addMethod(CtNewMethod.make("public void jrReload() {" +
                " Object clientProxyProvider = jrBeanManager.getClientProxyProvider();" +
                " if (clientProxyProvider instanceof JrClientProxyProvider) {" +
                "   try {" +
                "     ((JrClientProxyProvider) clientProxyProvider).jrReload(this);" +
                "   } catch (Exception e) {" +
                "     jrLogger.warn(\"Failed to reload client proxy for \" + this.restClientType, e);" +
                "   }" +
                " }" +
                " jrDirty = false;" +
                "}", ctClass));

        ctClass.addMethod(CtNewMethod.make("public void jrReinject() {" +
                "}", ctClass));


        ctClass.addInterface(cp.get(JrInvokerDelegateBean.class.getName()));

        // Registers a reload listener for the REST client type once the Weld bean manager is known
        ctClass.addMethod(CtNewMethod.make("public void initialize(Object beanManager) {" +
                " BeanManagerImpl beanManagerImpl = BeanManagerUnwrapper.unwrap((BeanManager)beanManager);" +
                " if (beanManagerImpl != null) {" +
                "   jrBeanManager = beanManagerImpl;" +
                "   cel = new ReloadableClassEventListener(this);" +
                "   ClassReloadRegistry.getInstance().addHierarchyReloadListener(this.restClientType, cel.weak);" +
                " } else {" +
                "   jrLogger.warn(\"Unexpected beanManager: {}\", beanManager);  " +
                " }" +
                "}", ctClass));
    }
}
