/*
 * Checks each patched Weld behaviour against one container booted once for the whole class and
 * shared by every test. Most tests capture a Weld object, report its class reloaded through the
 * host, then compare identities, so they do not depend on how many reloads earlier tests reported.
 * The container, the bean manager and CountingInterceptor.calls are shared, which is why counter
 * checks read the counter just before the call they measure.
 */
package org.zeroturnaround.jrebel.weld2.example;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Collections;

import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.Bean;

import org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType;
import org.jboss.weld.annotated.slim.backed.BackedAnnotatedType;
import org.jboss.weld.bean.CommonBean;
import org.jboss.weld.bean.JrCommonBean;
import org.jboss.weld.bean.StringBeanIdentifier;
import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.environment.se.WeldContainer;
import org.jboss.weld.injection.producer.BasicInjectionTarget;
import org.jboss.weld.injection.producer.DefaultInstantiator;
import org.jboss.weld.injection.producer.JrInjector;
import org.jboss.weld.injection.producer.JrInstantiator;
import org.jboss.weld.manager.BeanManagerImpl;
import org.jboss.weld.resources.ClassTransformer;
import org.jboss.weld.util.cache.ComputingCache;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.jrebel.weld2.helper.BeanManagerUnwrapper;

import com.oracle.injection.integration.WebLogicBeanManager;

/** Each test boots nothing itself: the container runs through the plug-in's start under the host stand-in. */
public class Weld2PluginTest {

  /**
   * The host's singleton, shared with the plug-in, so reportReloaded reaches its listeners.
   */
  private static final ReloaderFactory host = ReloaderFactory.getInstance();
  private static WeldContainer container;
  private static BeanManagerImpl manager;

  @BeforeClass
  public static void boot() {
    container = Example.boot();
    manager = BeanManagerUnwrapper.unwrap(container.getBeanManager());
  }

  @AfterClass
  public static void shutdown() {
    container.close();
  }

  @Test
  public void everyProcessorPatchesItsClass() {
    // Constructing it loads WebLogic's bean manager class, so its processor has patched it before
    // the comparison.
    new WebLogicBeanManager(manager);
    IntegrationFactory integration = IntegrationFactory.getInstance();
    assertEquals(Collections.emptyMap(), integration.getFailures());
    // Every registered processor must have patched its class, with no failures recorded.
    assertEquals(integration.getProcessors().keySet(), integration.getPatched().keySet());
  }

  @Test
  public void changedAnnotatedTypesAreReplaced() {
    ClassTransformer transformer = ClassTransformer.instance(manager);
    // Captured before the reload so the assertion can show a different object is returned after.
    EnhancedAnnotatedType<FieldBean> type = transformer.getEnhancedAnnotatedType(FieldBean.class, manager.getId());
    host.reportReloaded(FieldBean.class);
    assertNotSame(type, transformer.getEnhancedAnnotatedType(FieldBean.class, manager.getId()));

    // After disposal a new backed type is built, and lookup by its identifier must return that
    // same object.
    transformer.disposeBackedAnnotatedType(FieldBean.class, manager.getId(), null);
    BackedAnnotatedType<FieldBean> fresh = transformer.getBackedAnnotatedType(FieldBean.class, manager.getId());
    assertSame(fresh, transformer.getSlimAnnotatedTypeById(fresh.getIdentifier()));
  }

  @Test
  public void cleanupAfterBootKeepsOnlyReloadableTypes() throws Exception {
    ClassTransformer transformer = ClassTransformer.instance(manager);
    transformer.getEnhancedAnnotatedType(FieldBean.class, manager.getId());
    // Cleanup after boot is expected to keep FieldBean's enhanced type, and every kept type must
    // belong to a reloadable class.
    transformer.cleanupAfterBoot();
    // The cache is private, so it is read by reflection.
    Field field = ClassTransformer.class.getDeclaredField("enhancedAnnotatedTypes");
    field.setAccessible(true);
    Iterable<?> types = ((ComputingCache<?, ?>) field.get(transformer)).getAllPresentValues();
    assertTrue(types.toString(), types.toString().contains(FieldBean.class.getName()));
    for (Object type : types) {
      assertTrue(type.toString(), host.isReloadableClass(((AnnotatedType<?>) type).getJavaClass()));
    }
  }

  @Test
  public void beanTakesNewAttributesAndIdentifier() {
    AnnotatedType<CtorBean> type = manager.createAnnotatedType(CtorBean.class);
    // A fresh bean, so changing its attributes and id does not disturb the container's beans.
    Bean<CtorBean> bean = manager.createBean(manager.createBeanAttributes(type), CtorBean.class, manager.getInjectionTargetFactory(type));
    ((JrCommonBean) bean).jrUpdateAttributes(manager.createBeanAttributes(manager.createAnnotatedType(FieldBean.class)));
    ((JrCommonBean) bean).jrUpdateId(new StringBeanIdentifier("replaced"));
    assertTrue(bean.getTypes().contains(FieldBean.class));
    assertEquals("replaced", ((CommonBean<?>) bean).getIdentifier().asString());
    try {
      ((JrCommonBean) bean).jrUpdateId("replaced");
      fail();
    } catch (ClassCastException expected) {
    }
  }

  @Test
  public void injectorRebuildsAfterReloadThrottledByInterval() {
    BasicInjectionTarget<FieldBean> target = Example.target(manager, FieldBean.class);
    // Captured so the checks below compare by identity.
    Object fields = target.getInjector().getInjectableFields();
    ((JrInjector) target.getInjector()).jrReload();
    // jrReload without a reported reload leaves the same fields, since the class did not change.
    assertSame(fields, target.getInjector().getInjectableFields());

    host.reportReloaded(FieldBean.class);
    FieldBean bean = new FieldBean();
    // Injection after the report is where the rebuilt fields appear, and the field must still be
    // injected.
    target.inject(bean, manager.createCreationalContext(null));
    assertNotSame(fields, target.getInjector().getInjectableFields());
    assertNotNull(bean.greeting);
  }

  @Test
  public void instantiatorRebuildsConstructorOnReload() {
    DefaultInstantiator<?> instantiator = (DefaultInstantiator<?>) Example.instantiator(Example.bean(manager, CtorBean.class));
    Object constructor = instantiator.getConstructorInjectionPoint();
    // The report alone must rebuild the constructor point, and new instances still get their
    // Greeting.
    host.reportReloaded(CtorBean.class);
    assertNotSame(constructor, instantiator.getConstructorInjectionPoint());
    assertNotNull(container.select(CtorBean.class).get().greeting);
  }

  @Test
  public void fieldIsNotReinjectedWhileProducerIsUnchanged() {
    BasicInjectionTarget<FieldBean> target = Example.target(manager, FieldBean.class);
    FieldBean bean = new FieldBean();
    target.inject(bean, manager.createCreationalContext(null));
    assertNotNull(bean.greeting);
    // The second inject, with no reload between, is expected to leave the field null rather than
    // inject again.
    bean.greeting = null;
    target.inject(bean, manager.createCreationalContext(null));
    assertNull(bean.greeting);
  }

  @Test
  public void reprocessAppliesInterceptorsToExistingObject() {
    Bean<?> bean = Example.bean(manager, InterceptedBean.class);
    InterceptedBean existing = container.select(InterceptedBean.class).get();
    existing.state = 42;
    // reprocess must return the very object given, keeping its state of 42.
    Object result = ((JrInstantiator) Example.instantiator(bean))
        .reprocess(manager.createCreationalContext(bean), manager, existing);
    // Read after reprocess; state() below is intercepted and must raise the counter by exactly
    // one.
    int calls = CountingInterceptor.calls;
    assertSame(existing, result);
    assertEquals(42, ((InterceptedBean) result).state());
    assertEquals(calls + 1, CountingInterceptor.calls);
  }

  @Test
  public void webLogicManagedInstanceIsReinjected() {
    ManagedThing thing = new WebLogicBeanManager(manager).newManagedInstance(ManagedThing.class);
    // The @Inject method ran once on creation; the report must run it again, as Weld2Reloader
    // reinjects managed instances of the reported class.
    assertEquals(1, thing.inits);
    host.reportReloaded(ManagedThing.class);
    assertEquals(2, thing.inits);
  }

  @Test
  public void restClientProxyIsRebuiltOnReload() {
    Bean<?> bean = Example.bean(manager, GreetingClient.class);
    Object proxy = manager.getClientProxyProvider().getClientProxy(bean);
    host.reportReloaded(GreetingClient.class);
    // The listener marks the bean dirty and reloads it in one call, so it is clean afterwards, and
    // the next lookup builds a new proxy.
    assertFalse(((JrReloadable) bean).jrIsDirty());
    assertNotSame(proxy, manager.getClientProxyProvider().getClientProxy(bean));
  }
}
