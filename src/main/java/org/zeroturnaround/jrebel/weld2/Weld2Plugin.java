/*
 * The plug-in's start: the host starts it, and it registers each processor for the class it patches.
 */
package org.zeroturnaround.jrebel.weld2;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.weld2.cbp.AnnotatedTypeCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ClassTransformerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ClientProxyProviderCBP;
import org.zeroturnaround.jrebel.weld2.cbp.CommonBeanCBP;
import org.zeroturnaround.jrebel.weld2.cbp.DefaultInjectorCBP;
import org.zeroturnaround.jrebel.weld2.cbp.DefaultInstantiatorCBP;
import org.zeroturnaround.jrebel.weld2.cbp.FieldInjectionPointCBP;
import org.zeroturnaround.jrebel.weld2.cbp.InterceptorApplyingInstantiatorCBP;
import org.zeroturnaround.jrebel.weld2.kumuluz.InvokerDelegateBeanCBP;
import org.zeroturnaround.jrebel.weld2.kumuluz.RestClientExtensionCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.WeldBeanManagerCBP;

/**
 * Registers processors only: each is keyed by the fully qualified name of the class it rewrites,
 * and nothing here loads or patches a class itself.
 */
public class Weld2Plugin implements Plugin {

  @Override
  public void preinit() {
    // One integration singleton takes every registration, so the test can compare its processor
    // keys with its patched keys.
    IntegrationFactory integration = IntegrationFactory.getInstance();
    // The remaining Weld core registrations patch the types that cache or build bean metadata:
    // transformer, bean, injector, instantiators, injection point.
    integration.addIntegrationProcessor("org.jboss.weld.resources.ClassTransformer", new ClassTransformerCBP());
    integration.addIntegrationProcessor("org.jboss.weld.bean.CommonBean", new CommonBeanCBP());
    integration.addIntegrationProcessor("org.jboss.weld.injection.producer.DefaultInjector", new DefaultInjectorCBP());
    integration.addIntegrationProcessor("org.jboss.weld.injection.producer.DefaultInstantiator", new DefaultInstantiatorCBP());
    integration.addIntegrationProcessor("org.jboss.weld.injection.FieldInjectionPoint", new FieldInjectionPointCBP());
    integration.addIntegrationProcessor("org.jboss.weld.injection.producer.InterceptorApplyingInstantiator", new InterceptorApplyingInstantiatorCBP());
    // One processor class serves both annotated type kinds; it checks the class name to choose
    // which interface and members to add.
    integration.addIntegrationProcessor(AnnotatedTypeCBP.BACKED, new AnnotatedTypeCBP());
    integration.addIntegrationProcessor(AnnotatedTypeCBP.ENHANCED, new AnnotatedTypeCBP());
    integration.addIntegrationProcessor("org.jboss.weld.bean.proxy.ClientProxyProvider", new ClientProxyProviderCBP());
    // WebLogic and KumuluzEE classes are optional hosts: their processors matter only where those
    // classes exist.
    integration.addIntegrationProcessor("com.oracle.injection.integration.WebLogicBeanManager", new WeldBeanManagerCBP());
    // Gives each REST client bean a way to learn its bean manager.
    integration.addIntegrationProcessor("com.kumuluz.ee.rest.client.mp.cdi.InvokerDelegateBean", new InvokerDelegateBeanCBP());
    integration.addIntegrationProcessor("com.kumuluz.ee.rest.client.mp.cdi.RestClientExtension", new RestClientExtensionCBP());
  }
}
