/*
 * The example: boots Weld SE under the host stand-in with the plug-in, then plays the host's part
 * once, reporting bean classes as reloaded, and prints what the patched Weld code does.
 */
package org.zeroturnaround.jrebel.weld2.example;

import javax.enterprise.inject.spi.Bean;

import org.eclipse.microprofile.rest.client.inject.RestClient;
import org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType;
import org.jboss.weld.bean.JrCommonBean;
import org.jboss.weld.bean.ManagedBean;
import org.jboss.weld.bean.StringBeanIdentifier;
import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.jboss.weld.injection.producer.BasicInjectionTarget;
import org.jboss.weld.injection.producer.DefaultInstantiator;
import org.jboss.weld.injection.producer.JrInstantiator;
import org.jboss.weld.manager.BeanManagerImpl;
import org.jboss.weld.resources.ClassTransformer;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.jrebel.weld2.helper.BeanManagerUnwrapper;

import com.kumuluz.ee.configuration.utils.ConfigurationImpl;
import com.kumuluz.ee.configuration.utils.ConfigurationUtil;
import com.kumuluz.ee.rest.client.mp.cdi.RestClientExtension;
import com.oracle.injection.integration.WebLogicBeanManager;

/**
 * Runs the reload scenario once, printing before-and-after identity checks instead of asserting
 * them.
 */
public class Example {

  /** Boots the example's container; KumuluzEE's runtime would set up its configuration and extension, discovery off skips the latter. */
  public static WeldContainer boot() {
    // Configuration is set before Weld starts, as the KumuluzEE runtime would before its extension
    // runs.
    ConfigurationUtil.initialize(new ConfigurationImpl());
    // With discovery off only the listed classes become beans, and the interceptor is enabled
    // explicitly so @Counted takes effect.
    return new Weld().disableDiscovery()
        .addBeanClasses(Greeting.class, FieldBean.class, CtorBean.class, InterceptedBean.class, CountingInterceptor.class, GreetingClient.class)
        .interceptors(CountingInterceptor.class).addExtension(new RestClientExtension()).initialize();
  }

  /** An injection target of the bean class, built without the resource injector that skips the patched inject. */
  static <T> BasicInjectionTarget<T> target(BeanManagerImpl manager, Class<T> type) {
    // The cast holds because the builder returns Weld's injection target for a plain class.
    return (BasicInjectionTarget<T>) manager.createInjectionTargetBuilder(manager.createAnnotatedType(type))
        .setResourceInjectionEnabled(false).build();
  }

  /** The instantiator of a managed bean's injection target. */
  static Object instantiator(Bean<?> bean) {
    // Works only for managed beans whose producer is a BasicInjectionTarget; any other bean throws
    // ClassCastException.
    return ((BasicInjectionTarget<?>) ((ManagedBean<?>) bean).getProducer()).getInstantiator();
  }

  static Bean<?> bean(BeanManagerImpl manager, Class<?> type) {
    // REST client beans carry @RestClient, so interfaces resolve with that qualifier and classes
    // with @Default; resolve returns null on no match and throws on ambiguity.
    return manager.resolve(manager.getBeans(type, type.isInterface() ? RestClient.LITERAL : javax.enterprise.inject.Default.Literal.INSTANCE));
  }

  public static void main(String[] args) {
    System.setProperty("host.trace", "true");
    // Closing the container when the block ends shuts Weld down, which runs service cleanup.
    try (WeldContainer container = boot()) {
      BeanManagerImpl manager = BeanManagerUnwrapper.unwrap(container.getBeanManager());
      ReloaderFactory host = ReloaderFactory.getInstance();

      // Each object captured here is compared by identity after the reloads, so a rebuild shows as
      // true.
      ClassTransformer transformer = ClassTransformer.instance(manager);
      EnhancedAnnotatedType<FieldBean> type = transformer.getEnhancedAnnotatedType(FieldBean.class, manager.getId());
      BasicInjectionTarget<FieldBean> target = target(manager, FieldBean.class);
      FieldBean bean = container.select(FieldBean.class).get();
      WebLogicBeanManager weblogic = new WebLogicBeanManager(manager);
      // The WebLogic manager creates and injects the instance, so inits is 1 before any reload.
      ManagedThing thing = weblogic.newManagedInstance(ManagedThing.class);
      // Printed before the REST client is selected; classes loaded later appear only in later
      // reads.
      System.out.println("Patched: " + IntegrationFactory.getInstance().getPatched().keySet());
      System.out.println("Failed: " + IntegrationFactory.getInstance().getFailures().keySet());
      Object client = container.select(GreetingClient.class, RestClient.LITERAL).get();
      Bean<?> restBean = bean(manager, GreetingClient.class);
      Object proxy = manager.getClientProxyProvider().getClientProxy(restBean);
      ManagedBean<?> ctorBean = (ManagedBean<?>) bean(manager, CtorBean.class);
      DefaultInstantiator<?> instantiator = (DefaultInstantiator<?>) instantiator(ctorBean);
      Object constructor = instantiator.getConstructorInjectionPoint();

      Bean<?> intercepted = bean(manager, InterceptedBean.class);
      InterceptedBean existing = container.select(InterceptedBean.class).get();
      // Set on the field, so keeping it through reprocess shows the same object was reused.
      existing.state = 42;
      InterceptedBean reprocessed = (InterceptedBean) ((JrInstantiator) instantiator(intercepted))
          .reprocess(manager.createCreationalContext(intercepted), manager, existing);
      // Read after reprocess; the print then calls state(), which is intercepted, so the line
      // shows N -> N+1.
      int calls = CountingInterceptor.calls;
      System.out.println("Reprocessed existing instance: same " + (reprocessed == existing) + ", state " + reprocessed.state()
          + ", interceptor calls " + calls + " -> " + CountingInterceptor.calls);

      System.out.println("-- host: FieldBean, CtorBean, ManagedThing and GreetingClient reloaded");
      // Reported one by one; each report's listeners finish before the next report starts.
      host.reportReloaded(FieldBean.class);
      host.reportReloaded(CtorBean.class);
      host.reportReloaded(ManagedThing.class);
      host.reportReloaded(GreetingClient.class);
      // True when the transformer built a new enhanced type after the reload.
      System.out.println("New enhanced type: " + (transformer.getEnhancedAnnotatedType(FieldBean.class, manager.getId()) != type));
      Object fields = target.getInjector().getInjectableFields();
      // The injectable-fields comparison is made after this inject, which the tests expect to
      // rebuild the injector.
      target.inject(bean, manager.createCreationalContext(null));
      System.out.println("Injector rebuilt: " + (target.getInjector().getInjectableFields() != fields));
      System.out.println("Instantiator rebuilt: " + (instantiator.getConstructorInjectionPoint() != constructor));
      System.out.println("WebLogic managed instance reinjected: inits " + thing.inits);
      // Dirty prints false because the listener marks the bean dirty and reloads it in the same
      // call.
      System.out.println("REST client proxy rebuilt: "
          + (manager.getClientProxyProvider().getClientProxy(restBean) != proxy) + ", client " + client.getClass().getSimpleName()
          + ", dirty " + ((JrReloadable) restBean).jrIsDirty() + " (the plug-in's listener marks it dirty and reloads it)");

      ((JrCommonBean) ctorBean).jrUpdateId(new StringBeanIdentifier("example-ctor-bean"));
      ((JrCommonBean) ctorBean).jrUpdateAttributes(manager.createBeanAttributes(manager.createAnnotatedType(FieldBean.class)));
      // After the updates the id is the new string and the types are FieldBean's, not CtorBean's.
      System.out.println("CtorBean's bean now: id " + ctorBean.getIdentifier() + ", types " + ctorBean.getTypes());
    }
  }
}
